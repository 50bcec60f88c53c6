/*
 * Checks that the splash screen shows the server error and a retry button when its load fails, and
 * that retrying once the backend is back reaches the main screen.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class SplashScreenTest extends BackendTestBase {

    @Test
    public void serverDownShowsErrorAndRetryTriesAgain() throws Exception {
        createAccount("dorothea", "secret1", "d@example.org");
        // Cleared so the final check can show that the retry loaded it again.
        FirstScreen.paired_list = null;
        stopServer();

        SplashScreen splash = next(launch(), SplashScreen.class);
        idle();
        assertEquals(splash.getString(R.string.server_error),
                ((TextView) splash.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.retry).getVisibility());

        restartServer();
        click(splash, R.id.retry);
        next(splash, FragmentMain.class);
        assertNotNull(FirstScreen.paired_list);
    }
}
