/*
 * Exercises password restore from the login screen: a restored password arrives in the printed
 * mail and logs in, an accented name reaches the backend intact, and bad names, accounts without a
 * mail address and a stopped backend each put their message in the screen's info text.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class RestoreTest extends BackendTestBase {

    @Test
    public void restoredPasswordIsMailedAndLogsIn() {
        createAccount("eleonor", "secret1", "e@example.org");
        logOutOnDevice();
        FirstScreen first = launch();
        click(first, R.id.forgot);
        RestoreScreen restore = next(first, RestoreScreen.class);

        // Typed with a capital, yet the backend looks names up exactly, so the mail going out
        // shows the name reached it as "eleonor".
        type(restore, R.id.user_restore, "Eleonor");
        click(restore, R.id.restorebutton);
        String mail = printed(() -> answerDialog(DialogInterface.BUTTON_POSITIVE)).trim();

        assertTrue(mail, mail.startsWith("MAIL to e@example.org"));
        next(restore, FirstScreen.class);
        // The mail line ends in the new password, so the text after its last space logs in.
        next(login("eleonor", mail.substring(mail.lastIndexOf(' ') + 1)), FragmentMain.class);
    }

    @Test
    public void accentedNameRestoresAsItWasCreated() {
        createAccount("éléonore", "secret1", "e@example.org");
        logOutOnDevice();
        FirstScreen first = launch();
        click(first, R.id.forgot);
        RestoreScreen restore = next(first, RestoreScreen.class);
        type(restore, R.id.user_restore, "éléonore");
        click(restore, R.id.restorebutton);
        String mail = printed(() -> answerDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(mail, mail.startsWith("MAIL to e@example.org"));
    }

    @Test
    public void badNameNoMailAndServerDownAreShown() {
        createAccount("fabianna", "secret1", "");
        RestoreScreen restore = open(RestoreScreen.class, new Intent());
        for (String name : new String[] {"fabi", "1fabianna"}) {
            type(restore, R.id.user_restore, name);
            click(restore, R.id.restorebutton);
            // Neither name needs the confirmation dialog answered before this message shows.
            assertEquals(restore.getString(R.string.wrong_username), info(restore));
        }
        for (String name : new String[] {"fabianna", "nobody12"}) {
            type(restore, R.id.user_restore, name);
            click(restore, R.id.restorebutton);
            // The backend answers 0 both for an account with an empty mail address and for an
            // unknown name, so both show the same message.
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(restore.getString(R.string.noemail), info(restore));
        }
        stopServer();
        click(restore, R.id.restorebutton);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(restore.getString(R.string.server_error_2), info(restore));
    }

    static String info(RestoreScreen restore) {
        return ((TextView) restore.findViewById(R.id.info_restore_screen)).getText().toString();
    }
}
