/*
 * Drives FragmentMain's account menu against the test backend: changing the password, logging out
 * and deleting the account. Each test reaches FragmentMain through the shared helpers, clicks a
 * menu item and answers the dialogs it opens. It then checks both the screen and the backend's
 * view through FirstScreen.userSvc. AlarmTest also calls change, so that helper's dialog ids and
 * toast result are relied on elsewhere.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountMenuTest extends BackendTestBase {

    @Test
    public void changedPasswordIsKeptAndLogsIn() {
        FragmentMain main = createAccount("wolfgang", "secret1", "w@example.org");
        // Each row holds the new password, its repeat and the name of the string resource the
        // dialog's info text must show; getIdentifier resolves that name below.
        String[][] refused = {{"", "secret2", "emptypass"}, {"abc", "abc", "pass_short"},
                {"secret2", "secret3", "diffpass"}};
        for (String[] c : refused) {
            shadowOf(main).clickMenuItem(R.id.change);
            idle();
            change(c[0], c[1]);
            TextView info = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.infopass);
            assertEquals(main.getString(main.getResources().getIdentifier(c[2], "string", main.getPackageName())),
                    info.getText().toString());
        }
        // A new password that differs from its repeat only in case is still accepted, and the
        // stored value equals the hash of the lowercase form.
        assertEquals(main.getString(R.string.password_changed), change("Secret2", "secret2"));
        String hash = FragmentMain.computeSHAHash("secret2");
        assertEquals(hash, FragmentMain.u2.getPassword());
        // Marking the device logged out makes the launcher show the login form, so the new
        // password is proven by a real login.
        logOutOnDevice();
        next(login("wolfgang", "secret2"), FragmentMain.class);
    }

    @Test
    public void logoutShowsOfflineToPairsAndNextStartShowsTheLoginForm() {
        FragmentMain main = PairingTest.loginWith("ulrike", () -> pair("valentin", "ulrike"));
        shadowOf(main).clickMenuItem(R.id.logout);
        idle();
        next(main, FirstScreen.class);
        // Logging out reaches the backend: the paired peer's pairsOnline now reports a single
        // Offline entry.
        assertEquals("[Offline]", FirstScreen.userSvc.pairsOnline(PairingTest.user("valentin")).toString());
        FirstScreen first = launch();
        assertEquals(View.VISIBLE, first.findViewById(R.id.login).getVisibility());
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void deletedAccountIsGoneFromSearchAndPairs() {
        FragmentMain main = PairingTest.loginWith("ulrike", () -> pair("valentin", "ulrike"));
        shadowOf(main).clickMenuItem(R.id.destroy);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        next(main, FirstScreen.class);
        assertEquals(main.getString(R.string.delete_ok), toast());
        assertEquals("[]", FirstScreen.userSvc.search("ulrike").toString());
        assertEquals("[]", FirstScreen.userSvc.paired(PairingTest.user("valentin")).toString());
    }

    @Test
    public void deleteWithARestoredPasswordOffersTheChange() {
        FragmentMain main = createAccount("xaverius", "secret1", "x@example.org");
        FirstScreen.userSvc.restorePassword("xaverius");
        shadowOf(main).clickMenuItem(R.id.destroy);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // With a restored password, confirming the delete leads to a second dialog. Accepting it
        // opens the change-password fragment instead of deleting, so search still finds the
        // account.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("changepassword"));
        assertEquals("[xaverius]", FirstScreen.userSvc.search("xaverius").toString());
    }

    /** Fills the open change-password dialog and presses change; returns the latest toast. */
    static String change(String password, String repeated) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newpass)).setText(password);
        ((EditText) dialog.findViewById(R.id.repeatpass)).setText(repeated);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return toast();
    }
}
