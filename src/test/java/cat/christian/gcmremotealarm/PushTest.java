/*
 * Delivers GCM pushes as a phone receives them and checks what the app does with each. push builds
 * the broadcast. deliver sends it, runs the GcmIntentService the receiver started, and returns the
 * activity intent that the service started. Alarm pushes open PopUpScreen with a notification and
 * vibration, and the loud type also rings; news only notifies; loggedoff opens FirstScreen with a
 * dialog.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends BackendTestBase {

    /**
     * The expected start of an alarm text in both the notification and the popup; it ends with the
     * platform line separator.
     */
    static final String FROM_ULRIKE = "Message from ulrike: " + System.getProperty("line.separator");

    /**
     * Registers a media entry with a 500 ms duration and no preparation delay for the raw buzz
     * resource's URI, so ShadowMediaPlayer has a source for it.
     */
    @Before
    public void buzzCanPlay() {
        // The buzz is there to play, as on a phone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                Uri.parse("android.resource://cat.christian.gcmremotealarm/" + R.raw.buzz)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void loudAlarmNotifiesAndRingsUntilStopped() throws Exception {
        ActivityController<PopUpScreen> screen =
                Robolectric.buildActivity(PopUpScreen.class, deliver(push("alarma", "1", "Wake+up+now"))).setup();
        PopUpScreen popup = screen.get();

        assertEquals(FROM_ULRIKE + "Wake up now", lastNotification().getContentText().toString());
        assertEquals(FROM_ULRIKE + "Wake up now", shown(popup));
        // isPlaying is polled up to 100 times at 20 ms intervals, about two seconds in all, since
        // playback may begin after setup returns.
        for (int i = 0; i < 100 && !popup.ringtone.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertTrue(popup.ringtone.isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());

        click(popup, R.id.stop_button);
        assertTrue(popup.isFinishing());
        // The ringtone and vibration are checked as off only after the activity has been paused,
        // stopped and destroyed.
        screen.pause().stop().destroy();
        assertFalse(popup.ringtone.isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // The alarm thread is interrupted and joined so that it does not outlive the test.
        popup.mAlarmThread.interrupt();
        popup.mAlarmThread.join();
    }

    @Test
    public void quietAlarmOnlyVibratesAndShowsNoMessageAsSuch() {
        PopUpScreen popup = open(PopUpScreen.class, deliver(push("alarma", "2", "No+message")));
        String noMessage = popup.getString(R.string.no_message);
        assertEquals(FROM_ULRIKE + noMessage, lastNotification().getContentText().toString());
        assertEquals(FROM_ULRIKE + noMessage, shown(popup));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(PopUpScreen.VIBRATION_DURATION, shadowOf(vibrator()).getMilliseconds());

        click(popup, R.id.stop_button);
        assertTrue(popup.isFinishing());
        assertFalse(shadowOf(vibrator()).isVibrating());

        // A message that cannot be decoded, such as a bare percent sign, or no message at all also
        // falls back to the no_message text.
        for (String undecodable : new String[] {"100%", null}) {
            assertEquals(FROM_ULRIKE + noMessage, shown(open(PopUpScreen.class, deliver(push("alarma", "2", undecodable)))));
        }
    }

    @Test
    public void newsNotifiesAndLoggedOffLogsTheDeviceOut() {
        createAccount("yolanda", "secret1", "y@example.org");
        // A news push starts no activity and only posts a notification.
        assertNull(deliver(push("news", null, null)));
        assertEquals(app().getString(R.string.news), lastNotification().getContentText().toString());

        // The loggedoff push opens FirstScreen with loggedoff_msg in a dialog, and after
        // confirming it the next launch shows the login form.
        FirstScreen first = open(FirstScreen.class, deliver(push("loggedoff", null, null)));
        assertEquals(first.getString(R.string.loggedoff_msg),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, launch().findViewById(R.id.login).getVisibility());
    }

    /** A GCM push as the phone receives it: a RECEIVE broadcast with the push's data as extras. */
    static Intent push(String what, String type, String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("cat.christian.gcmremotealarm").putExtra("que_es", what);
        // Only alarm pushes pass a type; they also get the sender and the message, while news and
        // loggedoff carry que_es alone.
        if (type != null) {
            push.putExtra("remitente", "ulrike").putExtra("type", type).putExtra("message", message);
        }
        return push;
    }

    /** Broadcasts the push, runs the service that the receiver starts, and returns the activity it opens. */
    static Intent deliver(Intent push) {
        app().sendBroadcast(push);
        idle();
        Intent work = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // The service runs synchronously through handleIntent, so its notification and its started
        // activity exist before this returns.
        Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();
        // This is null when the push opens no activity, as with news.
        return shadowOf(app()).getNextStartedActivity();
    }

    static org.robolectric.shadows.ShadowNotification lastNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
        return shadowOf(all.get(all.size() - 1));
    }

    static String shown(PopUpScreen popup) {
        return ((TextView) popup.findViewById(R.id.mensaje_recibido)).getText().toString();
    }

    static Vibrator vibrator() {
        return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
