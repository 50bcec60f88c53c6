/*
 * Shows the outgoing requests in a ListView using the MiAdapter2 that ListFragment1 builds from
 * FirstScreen.outcoming, so the list reflects that adapter as it stood when ListFragment1 last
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

public class ListFragment2 extends Fragment {

    Button cancel_button;
    static MiAdapter2 adapter;

    public static MiAdapter2 getMiAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.list2, container, false);
        ListView listview = (ListView) rootView.findViewById(R.id.list2);

        try {
            // If this throws NullPointerException, an empty MiAdapter2 is attached instead, so the
            // list still gets an adapter.
            listview.setAdapter(ListFragment1.adapter2);
        } catch (NullPointerException e) {
            List<String> vacio2 = new ArrayList<>();;
            MiAdapter2 adapter2 = new MiAdapter2(getActivity(), vacio2);
            listview.setAdapter(adapter2);
        }

        // Get the current tag from fragment2
        String frag2 = this.getTag();
        // Save the tag from the second fragment
        ((FragmentMain) getActivity()).setTabFrag2(frag2) ;

        return rootView;

    }

}
