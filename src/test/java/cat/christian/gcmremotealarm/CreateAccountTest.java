package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreateAccountTest extends BackendTestBase {

    @Test
    public void newAccountIsLoggedInOnFragmentMain() {
        FragmentMain main = createAccount("annabel", "secret1", "annabel@example.org");

        assertEquals("annabel", FirstScreen.getUserSaved().getUsername());
        assertEquals("annabel", FragmentMain.u2.getUsername());
        assertTrue(main.getSharedPreferences("FirstScreen", 0).getBoolean(FirstScreen.LOGGED, false));
        assertEquals(3, main.getActionBar().getTabCount());
    }
}
