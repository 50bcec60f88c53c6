/*
 * Drives the main screen's list refresh against the test backend: by the refresh menu item, by its
 * timer, and with the backend stopped; the second test checks that the refresh queued on the main
 * handler survives a failed load and is dropped while paused.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RefreshTest extends BackendTestBase {

    @Test
    public void menuAndTimerReloadTheListsAndServerDownIsShown() {
        FragmentMain main = createAccount("lorenzo", "secret1", "l@example.org");
        peer("marianne", false);
        peer("napoleon", false);

        // The request goes straight through the service, so only a refresh can bring it into
        // lorenzo's incoming list and change the third tab's icon.
        FirstScreen.userSvc.request("marianne", "lorenzo");
        shadowOf(main).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(main.getString(R.string.refresh_ok), toast());
        assertEquals("marianne", ListFragment1.getMiAdapter3().getItem(0));
        assertEquals(R.drawable.ic_tab_news, MainScreenTest.resId(FragmentMain.actionBar.getTabAt(2).getIcon()));

        FirstScreen.userSvc.request("napoleon", "lorenzo");
        // Ten seconds of main-looper time and no click: a second row appearing shows the timer
        // reloaded the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, ListFragment1.getMiAdapter3().getCount());

        stopServer();
        shadowOf(main).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(main.getString(R.string.server_error_2), toast());
    }

    @Test
    public void automaticRefreshOutlivesServerDownAndWaitsWhilePaused() {
        createAccount("lorenzo", "secret1", "l@example.org");
        // As after the system restarted the app's process on this screen.
        FirstScreen.paired_list = FirstScreen.pairsOnline = FirstScreen.incoming = FirstScreen.outcoming = null;
        ActivityController<FragmentMain> screen = Robolectric.buildActivity(FragmentMain.class).setup();
        FragmentMain main = screen.get();
        stopServer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The load failed with the backend stopped, yet the next refresh is still queued.
        assertTrue(main.handler.hasCallbacks(main.refresh));

        main.refresh.run();
        screen.pause();
        idle();
        assertFalse(main.handler.hasCallbacks(main.refresh));
        screen.resume();
        assertTrue(main.handler.hasCallbacks(main.refresh));
    }
}
