package cat.christian.gcmremotealarm;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Alarm screen started by GcmIntentService with "Mensaje", "Remitente" and "Tipo alarma". Type 1
 * plays sound and vibration on AlarmThread, and type 2 only vibrates. With any other type nothing
 * plays and the stop button does nothing.
 */
public class PopUpScreen extends Activity {

    // Alarm duration
    public static final int ALARM_DURATION = 10000;
    /**
     * Both values are in milliseconds: sound with vibration lasts 10 s, and vibration alone lasts
     * 30 s.
     */
    public static final int VIBRATION_DURATION = 30000;

    // New line separator
    public static String newline = System.getProperty("line.separator");

    // Button
    Button button;

    // Alarm type
    int alarm_type;

    // Alarm thread
    AlarmThread mAlarmThread;

    // Audio init
    AudioManager myAudioManager;

    // Audio buzzing
    Ringtone ringtone;

    // Vibration
    Vibrator vibrator;

    // Variables for showing the alarm received
    TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("");

        // requestWindowFeature has to come before setContentView; the feature drawable is set only
        // after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.popup);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_logo_wide);

        // Get the reference to the buttons
        button = (Button) findViewById(R.id.stop_button);

        text = (TextView) findViewById(R.id.mensaje_recibido);

        // For vibrating
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Read the received parameters
        Intent intent = getIntent();
        // A missing type defaults to 2, vibration only.
        alarm_type = intent.getIntExtra("Tipo alarma",2);
        String message = intent.getStringExtra("Mensaje");
        // matches takes a regex, but "No message" has no special characters, so it acts like
        // equals. The extra must be present, or this throws.
        if (message.matches("No message"))
            message = getString(R.string.no_message);
        String remitente = intent.getStringExtra("Remitente");

        // Define a new thread to play the alarm
        mAlarmThread = new AlarmThread();

        // Init audio buzzing
        myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs for every type. The alarm stream is raised to its maximum and stays there after the
        // activity ends.
        myAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        int maxVolume = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        myAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, AudioManager.FLAG_VIBRATE);

        // Creates the uri from a resource
        Uri buzz = Uri.parse("android.resource://cat.christian.gcmremotealarm/" + R.raw.buzz);

        // Prepare the buzzer
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), buzz);
        ringtone.setStreamType(AudioManager.STREAM_ALARM);

        // Show the alarm details
        String complete_message = getString(R.string.message_from) + " " + remitente + ": " + newline + message;
        text.setText(complete_message);

        // Turn the screen on if it's off
        screenON();

        // When the stop button is touched, interrupt the thread and quit playing
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // finish() leads to onDestroy, which cancels vibration and stops the ringtone for
                // either type.
                if (alarm_type == 1) {
                    // Interrupt the alarm thread
                    synchronized(mAlarmThread){
                        mAlarmThread.interrupt();
                    }
                    finish();
                }
                else if(alarm_type == 2){
                    // Quit the alarm vibration
                    vibrator.cancel();
                    finish();
                }
            }

        });

        // If we are playing buzzing lauch the thread
        if (alarm_type == 1) {
            mAlarmThread.start();
        }
        // Otherwise just vibrate for our vibration duration
        else if(alarm_type == 2){

            // Launch vibrating
            vibrator.vibrate(VIBRATION_DURATION);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Any loss of focus ends the alarm and closes the screen, not only the stop button.
        if(!hasFocus) {

            // Stop buzzing when losing focus
            synchronized(mAlarmThread){
                mAlarmThread.interrupt();
            }
            // Stop vibrating when losing focus
            vibrator.cancel();
            // Stop buzzing when losing focus
            ringtone.stop();
            // Finish activity
            finish();
        }
    }

    // On back pressed stop everything and finish
    @Override
    public void onBackPressed() {
        // Interrupt the alarm thread
        synchronized(mAlarmThread){
            mAlarmThread.interrupt();
        }
        // Stop vibrating
        vibrator.cancel();
        // Stop buzzing
        ringtone.stop();
        finish();
    }

    /**
     * Stops vibration and sound whatever the type, so every way of leaving the screen silences it.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Interrupt the alarm thread
        synchronized(mAlarmThread){
            mAlarmThread.interrupt();
        }
        // Stop vibrating
        vibrator.cancel();
        // Stop buzzing
        ringtone.stop();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    // Thread for the alarm to be played
    public class AlarmThread extends Thread {

        /**
         * Vibration and sleep share ALARM_DURATION, so both stop together after 10 s unless the
         * activity stops them first.
         */
        @Override
        public void run() {

            // Vibrate for our alarm duration
            vibrator.vibrate(ALARM_DURATION);

            // Start playing buzzer
            ringtone.play();

            // Wait our alarm duration
            try {
                Thread.sleep(ALARM_DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Stop vibrating
            vibrator.cancel();

            // Stop the buzzing
            ringtone.stop();

        }

    }


    /**
     * Sleeps 2000 ms on the calling thread and leaves the alarm stream at maximum volume.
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
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Stop the buzzing
        ringtone.stop();

    }

    /**
     * Returns at once; the 20000 ms vibration runs on in the background.
     */
    public void onlyVibrate() {

        // Vibration
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Start vibration
        vibrator.vibrate(20000);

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

        // Acts only when the screen is off. The lock wakes the screen and is released after 10000
        // ms; ON_AFTER_RELEASE keeps the screen on briefly after that.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(10000);
        }
    }

}
