/*
 * Exercises AlarmScreen against the test backend. alarmScreen logs a user in with one paired peer
 * and opens the screen by tapping that peer's row. The tests then send loud and quiet alarms and
 * read the pushed payload through printed. They also cover an offline recipient, a restored
 * password and unpairing.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class AlarmTest extends BackendTestBase {

    @Test
    public void loudAndQuietAlarmsArePushedWithTheirMessageThenWait() {
        AlarmScreen alarm = alarmScreen();
        type(alarm, R.id.sms, "Wake up\nnow");
        click(alarm, R.id.send_alarm);
        // The backend replacement prints each push, so capturing stdout while the confirmation is
        // accepted yields the exact payload. The typed newline and spaces arrive as plus signs:
        // "Wake up", newline, "now" becomes Wake+up+now.
        String pushes = printed(() -> answerDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(pushes, pushes.contains("PUSH to regid-valentin: {\"que_es\":\"alarma\","
                + "\"remitente\":\"ulrike\",\"type\":\"1\",\"message\":\"Wake+up+now\"}"));
        assertEquals(alarm.getString(R.string.alarm_sent), toast());
        assertFalse(alarm.findViewById(R.id.send_alarm).isEnabled());
        assertFalse(alarm.findViewById(R.id.quietalarm).isEnabled());

        // After ten simulated seconds on the main looper the quiet button is enabled again, so the
        // lockout after sending lasts no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(alarm.findViewById(R.id.quietalarm).isEnabled());
        type(alarm, R.id.sms, "");
        pushes = printed(() -> click(alarm, R.id.quietalarm));
        // An empty text is sent as the placeholder No+message, and the quiet alarm carries type 2
        // where the loud one carries type 1.
        assertTrue(pushes, pushes.contains("\"type\":\"2\",\"message\":\"No+message\"}"));
        assertFalse(alarm.findViewById(R.id.send_alarm).isEnabled());
    }

    @Test
    public void offlineRecipientCannotBeRung() {
        Intent intent = new Intent().putExtra("recipient", "valentin").putExtra("isonline", false);
        AlarmScreen alarm = open(AlarmScreen.class, intent);
        // The isonline extra alone decides the offline label and the disabled buttons; no backend
        // call is needed.
        assertEquals("valentin (offline)", ((TextView) alarm.findViewById(R.id.paired_text)).getText().toString());
        assertFalse(alarm.findViewById(R.id.send_alarm).isEnabled());
        assertFalse(alarm.findViewById(R.id.quietalarm).isEnabled());
    }

    @Test
    public void restoredPasswordOffersTheChangeWhichTheServerAccepts() {
        AlarmScreen alarm = alarmScreen();
        FirstScreen.userSvc.restorePassword("ulrike");
        click(alarm, R.id.quietalarm);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        FragmentMain main = next(alarm, FragmentMain.class);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("changepassword"));
        assertEquals(main.getString(R.string.password_changed), AccountMenuTest.change("newpass1", "newpass1"));
        logOutOnDevice();
        next(login("ulrike", "newpass1"), FragmentMain.class);
    }

    @Test
    public void unpairedUserLeavesBothPairedTabs() {
        AlarmScreen alarm = alarmScreen();
        click(alarm, R.id.unpair_button);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alarm.isFinishing());
        // Unpairing clears the pair in two places: the paired tab's adapter on this device and the
        // pairing on the backend.
        assertEquals(0, ListFragment1.getMiAdapter1().getCount());
        assertEquals("[]", FirstScreen.userSvc.paired(PairingTest.user("valentin")).toString());
    }

    /** ulrike, paired with valentin, taps him in the paired tab. */
    static AlarmScreen alarmScreen() {
        FragmentMain main = PairingTest.loginWith("ulrike", () -> pair("valentin", "ulrike"));
        list(main, 0, R.id.list1).getChildAt(0).performClick();
        return next(main, AlarmScreen.class);
    }
}
