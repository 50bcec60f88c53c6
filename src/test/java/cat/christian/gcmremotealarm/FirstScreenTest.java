/*
 * Checks the launcher activity without a backend. It resolves the package's launch intent, builds
 * whichever activity that intent names, and checks which form widgets are visible at first. It
 * then checks the switch that the newuser button makes to the create-account form.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void launcherOpensLoginFormAndNewUserSwitchesToCreateAccount() throws Exception {
        // Going through the launch intent instead of naming FirstScreen also checks that the
        // manifest's launcher entry points at this form.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cat.christian.gcmremotealarm");
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.email).getVisibility());

        screen.findViewById(R.id.newuser).performClick();

        assertEquals(View.GONE, screen.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.forgot).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email).getVisibility());
        // The newuser button itself is relabelled Back while the create-account form is shown.
        assertEquals("Back", ((Button) screen.findViewById(R.id.newuser)).getText().toString());
    }
}
