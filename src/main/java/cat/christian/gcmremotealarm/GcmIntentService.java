package cat.christian.gcmremotealarm;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver})
 * holds a partial wake lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    public static NotificationManager mNotificationManager;
    public static Notification notification;
    // New line separator
    public static String newline = System.getProperty("line.separator");

    int notification_id = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Empty extras or an
     * unrecognized message type fall through to completeWakefulIntent, so the receiver's wake lock
     * is still released.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        /*
         * Filter messages based on message type. Since it is likely that GCM
         * will be extended in the future with new message types, just ignore
         * any message types you're not interested in, or that you don't
         * recognize.
         */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("test", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("test", "Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // que_es picks the action: "alarma", "news" or "loggedoff"; any other value is
                // ignored. It must be present in a regular message, since equals is called on it.
                String que_es = extras.getString("que_es");

                if (que_es.equals("alarma")) {

                    String remitente = extras.getString("remitente");
                    // "No message" is a sentinel. It survives only if the message extra is missing or
                    // decoding fails, and is then swapped for the localized text below. PopUpScreen
                    // checks the same literal.
                    String message = "No message";
                    try {
                        // The message extra is URL-encoded, so "Hola%20amic" and "Hola+amic" both
                        // decode to "Hola amic".
                        message = URLDecoder.decode(extras.getString("message", message),
                                "UTF-8"); } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    }
                    String type = extras.getString("type");
                    extras.toString();

                    // Manage "No message"
                    if (message.equals("No message"))
                        message = getString(R.string.no_message);

                    // Send alarm notification with info

                    String complete_message = getString(R.string.message_from) + " " + remitente + ": " + newline + message;
                    // Posted before the popup starts, so the notification stays even if the popup
                    // is dismissed at once.
                    sendNotification(getString(R.string.alarm_received), complete_message);

                    // Launch popup screen
                    Intent intent_popup = new Intent(getBaseContext(), PopUpScreen.class);
                    intent_popup.putExtra("Mensaje", message);
                    intent_popup.putExtra("Remitente", remitente);
                    // type must be a decimal integer string, or parseInt throws. PopUpScreen plays
                    // sound and vibration for 1 and vibration only for 2.
                    intent_popup.putExtra("Tipo alarma", Integer.parseInt(type));
                    // The application context has no task of its own, so NEW_TASK is required to
                    // start an activity from it. MULTIPLE_TASK makes each alarm open a new task
                    // instead of bringing an existing one forward.
                    intent_popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_popup.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    getApplication().startActivity(intent_popup);

                }
                // If a request (being sent news) is received
                else if (que_es.equals("news")) {

                    sendNotification("Ping!", getString(R.string.news));
                }

                else if (que_es.equals("loggedoff")) {

                    Intent intent_loggedoff = new Intent(getBaseContext(), FirstScreen.class);
                    intent_loggedoff.putExtra("LoggedOff", "LoggedOff");
                    intent_loggedoff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent_loggedoff);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg) {
        // Each call posts a separate notification. The notification id and the PendingIntent
        // request code both come from the current time, so two notifications replace each other
        // only when posted in the same millisecond.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Obtain a new request code
        String s = "someString";
        // hashCode may be negative; notification ids and request codes accept any int.
        int randomRequestCode = (s + System.currentTimeMillis()).hashCode();
        Intent intent = new Intent(this, FirstScreen.class);
        intent.putExtra("randomRequestCode",randomRequestCode);
        // PendingIntents that differ only in extras count as the same one, so the distinct request
        // code is what keeps each notification's own randomRequestCode extra. With flags 0, a
        // repeated code returns the existing intent with its old extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, randomRequestCode, intent, 0);



        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_stat_notify_p).setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        // Cancelling the notification when it is clicked
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(randomRequestCode,mBuilder.build());

    }

    /**
     * Sleeps 2000 ms on the calling thread and leaves the alarm stream at maximum volume
     * afterwards.
     */
    public void playAlarm() {

        // Vibration
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Audio init
        AudioManager myAudioManager;

        // Init audio manager
        myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Raise the volume of the ALARM stream (1,16 means 1 level up, vibrate)
        myAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);

        int maxVolume = myAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Set the volume to maximum
        myAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume,
                AudioManager.FLAG_VIBRATE);

        // Creates the uri from a resource
        Uri buzz = Uri.parse("android.resource://cat.christian.gcmremotealarm/" + R.raw.buzz);

        // Start playing buzzer
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), buzz);

        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        ringtone.play();

        // Start vibration
        vibrator.vibrate(2000);

        // Wait until have finished vibrating/buzzing
        try {
            // Matches the 2000 ms vibration, so the ringtone stops at about the time vibration
            // ends.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Stop the buzzing
        ringtone.stop();

    }

    /**
     * Blocks the calling thread for the 2000 ms the vibration lasts.
     */
    public void onlyVibrate() {

        // Vibration
        Vibrator vibrator = (Vibrator) this
                .getSystemService(Context.VIBRATOR_SERVICE);

        // Start vibration
        vibrator.vibrate(2000);

        // Wait until have finished vibrating/buzzing
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void showPopup() {
        new AlertDialog.Builder(this).setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    // Check Screen is ON
    public void screenON() {

        // Acts only when the screen is off. The lock wakes the screen and is released by its 10000
        // ms timeout; ON_AFTER_RELEASE keeps the screen on a little longer after that.
        PowerManager powerManager = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(10000);
        }
    }

}
