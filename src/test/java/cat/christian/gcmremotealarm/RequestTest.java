/*
 * Covers the user-search screen against the test backend: a search by part of a name, a confirmed
 * request and the push it causes, the refusal message for each kind of request the backend turns
 * down, and a failed search that leaves the earlier results in place. The two helpers drive the
 * search field and the result rows.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class RequestTest extends BackendTestBase {

    @Test
    public void searchedUserGetsTheRequestAndTheOutgoingTabShowsIt() {
        FragmentMain main = createAccount("olympia", "secret1", "o@example.org");
        peer("patricia", false);
        shadowOf(main).clickMenuItem(R.id.requestmenu);
        RequestScreenImproved search = next(main, RequestScreenImproved.class);

        // The backend matches names by substring, so "zzz" finds nothing while "tric" finds only
        // patricia.
        search(search, "zzz");
        assertEquals(search.getString(R.string.no_results), toast());
        search(search, "tric");
        assertEquals(View.VISIBLE, search.findViewById(R.id.results_label).getVisibility());
        assertEquals(1, search.getListAdapter().getCount());

        String pushes = printed(() -> request(search, 0));
        assertTrue(pushes, pushes.contains("PUSH to regid-patricia: {\"que_es\":\"news\"}"));
        assertEquals(search.getString(R.string.request_ok), toast());
        next(search, FragmentMain.class);
        assertEquals("patricia", ListFragment1.getMiAdapter2().getItem(0));
    }

    @Test
    public void eachRefusalShowsItsMessageAndServerErrorKeepsTheResults() {
        createAccount("quirinia", "secret1", "q@example.org");
        peer("rosalia", false);
        peer("silviana", false);
        peer("tatiana", false);
        pair("quirinia", "silviana");
        FirstScreen.userSvc.request("rosalia", "quirinia");
        FirstScreen.userSvc.request("quirinia", "tatiana");
        RequestScreenImproved search = open(RequestScreenImproved.class, new Intent());
        // "ia" matches all four names, listed in the order the backend stored them, which the
        // final check of row 3 relies on.
        search(search, "ia");
        assertEquals(4, search.getListAdapter().getCount());

        // Row by row: quirinia asking herself, rosalia who already asked her, silviana already
        // paired, tatiana already asked by her; the backend answers -1, 3, 2 and 1 for these.
        int[] messages = {R.string.incorrect_request, R.string.request_already_2,
                R.string.request_already_3, R.string.request_already};
        for (int row = 0; row < 4; row++) {
            request(search, row);
            assertEquals(search.getString(messages[row]), toast());
        }

        stopServer();
        search(search, "ia");
        assertEquals(search.getString(R.string.server_error), toast());
        assertEquals(4, search.getListAdapter().getCount());
        assertEquals("tatiana", RequestScreenImproved.results.get(3));
    }

    static void search(RequestScreenImproved search, String text) {
        type(search, R.id.usernamerequest2, text);
        click(search, R.id.submitrequest2);
    }

    static void request(RequestScreenImproved search, int row) {
        // Clicks the row at that position, passing the row index as its id too, then confirms the
        // dialog that follows.
        search.getListView().performItemClick(null, row, row);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
