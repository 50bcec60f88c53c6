/*
 * Covers account creation from the launcher's create-account form. A successful creation lands on
 * FragmentMain with the user saved and marked logged in. Invalid forms are rejected locally before
 * any activity starts, and a name already taken is refused. Expected messages are named by string
 * resource and looked up with getIdentifier.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

public class CreateAccountTest extends BackendTestBase {

    @Test
    public void newAccountIsLoggedInOnFragmentMain() {
        FragmentMain main = createAccount("annabel", "secret1", "annabel@example.org");

        assertEquals("annabel", FirstScreen.getUserSaved().getUsername());
        assertEquals("annabel", FragmentMain.u2.getUsername());
        assertTrue(prefs().getBoolean(FirstScreen.LOGGED, false));
        assertEquals(3, main.getActionBar().getTabCount());
    }

    @Test
    public void formChecksComeBeforeTheServer() {
        FirstScreen first = launch();
        click(first, R.id.newuser);
        // Each row holds the username, password, email and the string resource the info text must
        // show. Three characters are too short for a name or a password, a leading digit in the
        // name is refused, and so is a mail without an at sign.
        String[][] cases = {
                {"ann", "secret1", "", "user_short"},
                {"annabel", "sec", "", "pass_short"},
                {"ann", "sec", "", "user_pass_short"},
                {"1annabel", "secret1", "", "firstletter_error"},
                {"annabel", "secret1", "annabel.example.org", "wrongemail"},
        };
        for (String[] c : cases) {
            type(first, R.id.username, c[0]);
            type(first, R.id.password, c[1]);
            type(first, R.id.email, c[2]);
            click(first, R.id.add);
            int message = first.getResources().getIdentifier(c[3], "string", first.getPackageName());
            assertEquals(c[3], first.getString(message), ((TextView) first.findViewById(R.id.info)).getText().toString());
        }
        // No activity was started, so every case was stopped before an account could be created.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void noMailAsksFirstAndTakenNameIsRefused() {
        FirstScreen first = launch();
        click(first, R.id.newuser);
        type(first, R.id.username, "bernard");
        type(first, R.id.password, "secret1");
        click(first, R.id.add);
        // With the email left empty, the form first asks for confirmation, and accepting it goes
        // on to create the account.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        next(first, FragmentMain.class);

        logOutOnDevice();
        FirstScreen again = launch();
        click(again, R.id.newuser);
        type(again, R.id.username, "bernard");
        type(again, R.id.password, "other12");
        type(again, R.id.email, "b@example.org");
        click(again, R.id.add);
        assertEquals(again.getString(R.string.userexists), ((TextView) again.findViewById(R.id.info)).getText().toString());
    }
}
