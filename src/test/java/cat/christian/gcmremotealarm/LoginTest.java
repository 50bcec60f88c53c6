/*
 * Tests logging in from the launcher against the test backend, each time after an account has been
 * created and the device marked logged out. It covers a successful login and the splash path on
 * the next start. It also covers accented names and the messages for bad credentials and for an
 * unreachable server.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends BackendTestBase {

    @Test
    public void loginOpensFragmentMainAndNextStartGoesThroughSplash() {
        createAccount("carmela", "secret1", "c@example.org");
        logOutOnDevice();

        // The password is typed with a capital letter, unlike the one created, yet the login
        // succeeds.
        FirstScreen first = login("carmela", "Secret1");
        next(first, FragmentMain.class);
        assertEquals("carmela", FirstScreen.getUserSaved().getUsername());

        SplashScreen splash = next(launch(), SplashScreen.class);
        idle();
        next(splash, FragmentMain.class);
    }

    @Test
    public void accentedNameLogsInAsItWasCreated() {
        createAccount("joséluis", "secret1", "j@example.org");
        logOutOnDevice();
        next(login("joséluis", "secret1"), FragmentMain.class);
        // The saved username has its accent removed, although the login used the accented
        // spelling.
        assertEquals("joseluis", FirstScreen.getUserSaved().getUsername());
    }

    @Test
    public void wrongUserOrPasswordAndServerDownAreShown() {
        createAccount("carmela", "secret1", "c@example.org");
        logOutOnDevice();

        FirstScreen first = login("carmela", "wrong12");
        assertEquals(first.getString(R.string.wrong_user_pass), info(first));
        first = login("nobody1", "secret1");
        assertEquals(first.getString(R.string.wrong_user_pass), info(first));

        // With the backend stopped, the form shows login_error instead of wrong_user_pass, and no
        // screen opens.
        stopServer();
        first = login("carmela", "secret1");
        assertEquals(first.getString(R.string.login_error), info(first));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    static String info(FirstScreen first) {
        return ((TextView) first.findViewById(R.id.info)).getText().toString();
    }
}
