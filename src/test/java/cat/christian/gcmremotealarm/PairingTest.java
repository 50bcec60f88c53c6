/*
 * Tests the cancel, accept and reject actions in FragmentMain's lists, checking both the device's
 * adapters and the backend. loginWith creates the account, lets an online peer act through the
 * backend, then logs in again so the lists load from the server. user builds a bare User carrying
 * only a name, for the backend queries.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cat.christian.gcmremotealarm.retrofit.User;

import org.junit.Test;

public class PairingTest extends BackendTestBase {

    @Test
    public void cancelledRequestLeavesBothSides() {
        FragmentMain main = loginWith("ulrike", () -> FirstScreen.userSvc.request("ulrike", "valentin"));
        // Tab 1 holds outgoing requests, and its first row is the request just made.
        list(main, 1, R.id.list2).getChildAt(0).findViewById(R.id.cancel_button).performClick();
        idle();
        assertEquals(0, ListFragment1.getMiAdapter2().getCount());
        assertEquals("[]", FirstScreen.userSvc.pending(user("valentin")).toString());
    }

    @Test
    public void acceptedRequestPairsBothUsers() {
        FragmentMain main = loginWith("ulrike", () -> FirstScreen.userSvc.request("valentin", "ulrike"));
        list(main, 2, R.id.list3).getChildAt(0).findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals(0, ListFragment1.getMiAdapter3().getCount());
        assertEquals("valentin", ListFragment1.getMiAdapter1().getItem(0).getUsername());
        assertEquals("[ulrike]", FirstScreen.userSvc.paired(user("valentin")).toString());
        // With no incoming request left, the third tab's icon becomes transparent.
        assertEquals(android.R.color.transparent,
                MainScreenTest.resId(FragmentMain.actionBar.getTabAt(2).getIcon()));
    }

    @Test
    public void rejectedRequestLeavesNoPair() {
        FragmentMain main = loginWith("ulrike", () -> FirstScreen.userSvc.request("valentin", "ulrike"));
        list(main, 2, R.id.list3).getChildAt(0).findViewById(R.id.reject_button).performClick();
        idle();
        assertEquals(0, ListFragment1.getMiAdapter3().getCount());
        assertEquals(0, ListFragment1.getMiAdapter1().getCount());
        assertEquals("[]", FirstScreen.userSvc.paired(user("valentin")).toString());
        assertEquals("[]", FirstScreen.userSvc.pending(user("valentin")).toString());
    }

    @Test
    public void failedCancelAndAcceptLeaveTheRowsToRetryWithOneButtonKeptPerRow() {
        FragmentMain main = loginWith("ulrike", () -> {
            FirstScreen.userSvc.request("valentin", "ulrike");
            peer("wilhelm", false);
            FirstScreen.userSvc.request("ulrike", "wilhelm");
        });
        ListView outgoing = list(main, 1, R.id.list2);
        ListView incoming = list(main, 2, R.id.list3);
        // The adapters' static button lists are counted before the failure, so the test can show
        // that a failed action neither adds nor drops buttons.
        int cancels = MiAdapter2.cancelButtonsList.size();
        int accepts = MiAdapter3.acceptButtonsList.size();
        // With the server stopped, both clicks fail. The rows stay, their buttons are enabled, and
        // the button list sizes stay as counted.
        stopServer();
        outgoing.getChildAt(0).findViewById(R.id.cancel_button).performClick();
        incoming.getChildAt(0).findViewById(R.id.accept_button).performClick();
        idle();
        assertTrue(outgoing.getChildAt(0).findViewById(R.id.cancel_button).isEnabled());
        assertTrue(incoming.getChildAt(0).findViewById(R.id.accept_button).isEnabled());
        assertTrue(incoming.getChildAt(0).findViewById(R.id.reject_button).isEnabled());
        assertEquals(cancels, MiAdapter2.cancelButtonsList.size());
        assertEquals(accepts, MiAdapter3.acceptButtonsList.size());
        assertEquals(accepts, MiAdapter3.rejectButtonsList.size());
    }

    /** Logs name in from the launcher after its peer valentin has acted. */
    static FragmentMain loginWith(String name, Runnable peerAction) {
        createAccount(name, "secret1", name + "@example.org");
        peer("valentin", true);
        peerAction.run();
        // Marking the device logged out forces a real login, which loads the pairs and requests
        // that the peer made through the backend.
        logOutOnDevice();
        return next(login(name, "secret1"), FragmentMain.class);
    }

    /**
     * Only the username is set, which is all the pending, paired and pairsOnline queries in these
     * tests are given.
     */
    static User user(String name) {
        User user = new User();
        user.setUsername(name);
        return user;
    }
}
