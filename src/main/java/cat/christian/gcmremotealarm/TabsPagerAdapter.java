/*
 * Maps each pager position to a new fragment instance: positions 0, 1 and 2 give ListFragment1,
 * ListFragment2 and ListFragment3, and getCount fixes the page count at three.
 */
package cat.christian.gcmremotealarm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of FragmentMain's ViewPager, in the order of its tabs: paired, outcoming, incoming.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return new ListFragment1();
            case 1:
                return new ListFragment2();
            case 2:
                return new ListFragment3();
        }
        // Positions outside 0 to 2 fall through to null, so getCount and the cases above must
        // change together.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
