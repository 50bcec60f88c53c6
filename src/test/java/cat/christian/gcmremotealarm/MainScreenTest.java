/*
 * Sets up a user with one pair made from each side, one outgoing request and one incoming request.
 * It then logs in and reads FragmentMain's three tabs as laid-out list rows. assertRow checks a
 * paired row's name, status text, status colour and letter icon. resId maps a drawable back to the
 * resource it was loaded from.
 */
package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends BackendTestBase {

    @Test
    public void tabsShowPairsWithStatusAndRequestsBothWays() {
        createAccount("gaspard", "secret1", "g@example.org");
        // Only the first peer is logged in, so the paired tab shows one Online row and one Offline
        // row.
        peer("hortense", true);
        peer("ignatius", false);
        peer("juliette", false);
        peer("kasimir", false);
        pair("hortense", "gaspard");
        pair("gaspard", "ignatius");
        FirstScreen.userSvc.request("juliette", "gaspard");
        FirstScreen.userSvc.request("gaspard", "kasimir");
        logOutOnDevice();
        FragmentMain main = next(login("gaspard", "secret1"), FragmentMain.class);

        ListView paired = list(main, 0, R.id.list1);
        assertEquals(2, paired.getChildCount());
        assertRow(paired, 0, "hortense", "Online", 0xff388E3C, R.drawable.letter_h);
        assertRow(paired, 1, "ignatius", "Offline", 0xffcc0000, R.drawable.letter_i);
        assertEquals("kasimir", firstLine(list(main, 1, R.id.list2), 0));
        assertEquals("juliette", firstLine(list(main, 2, R.id.list3), 0));
        // A pending incoming request gives the third tab the news icon.
        assertEquals(R.drawable.ic_tab_news, resId(FragmentMain.actionBar.getTabAt(2).getIcon()));
    }

    static void assertRow(ListView list, int row, String name, String status, int color, int icon) {
        assertEquals(name, firstLine(list, row));
        TextView second = (TextView) list.getChildAt(row).findViewById(R.id.secondLine);
        assertEquals(status, second.getText().toString());
        assertEquals(color, second.getCurrentTextColor());
        assertEquals(icon, resId(((ImageView) list.getChildAt(row).findViewById(R.id.icon)).getDrawable()));
    }

    static String firstLine(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.firstLine)).getText().toString();
    }

    /**
     * Robolectric records the resource id each drawable was created from, so icons can be compared
     * by id.
     */
    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
