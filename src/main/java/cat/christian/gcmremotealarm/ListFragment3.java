/*
 * Shows the incoming requests in a ListView using the MiAdapter3 that ListFragment1 builds from
 * FirstScreen.incoming, so the list reflects that adapter as it stood when ListFragment1 last
 * created its view. It then hands its fragment tag to the host, which must be a FragmentMain or
 * the cast fails.
 */
package cat.christian.gcmremotealarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListFragment3 extends Fragment {


    Button accept_button;
    Button reject_button;
    static MiAdapter3 adapter;

    public static MiAdapter3 getMiAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.list3, container, false);
        ListView listview = (ListView) rootView.findViewById(R.id.list3);

        try {
            // If this throws NullPointerException, an empty MiAdapter3 is attached instead, so no
            // accept or reject rows appear.
            listview.setAdapter(ListFragment1.adapter3);
        } catch (NullPointerException e) {
            List<String> vacio3 = new ArrayList<>();;
            MiAdapter3 adapter3 = new MiAdapter3(getActivity(), vacio3);
            listview.setAdapter(adapter3);
        }

        // Get the current tag from fragment3
        String frag3 = this.getTag();
        // Save the tag from the third fragment
        ((FragmentMain) getActivity()).setTabFrag3(frag3) ;

        return rootView;

    }

}
