package cat.christian.gcmremotealarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the adapters for all three tabs from FirstScreen's static lists. ListFragment2 and
 * ListFragment3 read adapter2 and adapter3 from here, so they show the data from this fragment's
 * last build.
 */
public class ListFragment1 extends Fragment {

    ListView listview;
    static MiAdapter1 adapter1;
    static MiAdapter2 adapter2;
    static MiAdapter3 adapter3;

    public static MiAdapter1 getMiAdapter1() {
        return adapter1;
    }

    public static MiAdapter2 getMiAdapter2() {
        return adapter2;
    }

    public static MiAdapter3 getMiAdapter3() {
        return adapter3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create the adapters for the other fragments (empty ones if there is no data)
        try {
            adapter2 = new MiAdapter2(getActivity(),
                    FirstScreen.outcoming);

            adapter3 = new MiAdapter3(getActivity(),
                    FirstScreen.incoming);
        } catch (NullPointerException e) {
            List<String> vacio2 = new ArrayList<>();;
            List<String> vacio3 = new ArrayList<>();
            adapter2 = new MiAdapter2(getActivity(), vacio2);
            adapter3 = new MiAdapter3(getActivity(), vacio3);
        }

        List<UserSimple> userSimples = new ArrayList<>();

        int size = 0;
        int size_pairsOnline = 0;
        try {
            // If paired_list is null, size stays 0. If only pairsOnline is null, size keeps the
            // paired count and the names are shown below without a status.
            size = FirstScreen.paired_list.size();
            size_pairsOnline = FirstScreen.pairsOnline.size();

        } catch (NullPointerException e) {
            size_pairsOnline = 0;
        }
        // No server info about paired users yet, so display at least the names
        if (size_pairsOnline == 0) {
            for(int i=0; i < size ; i++) {

                UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i), getString(R.string.noinfo));
                userSimples.add(userSimple);
            }
        } else {
            // pairsOnline is read at the same index, so it must hold at least as many entries as
            // paired_list, in the same order, or get throws.
            for(int i=0; i < size ; i++) {

                UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i), FirstScreen.pairsOnline.get(i));
                userSimples.add(userSimple);
            }
        }

        final View rootView = inflater.inflate(R.layout.list1, container, false);
        listview = (ListView) rootView.findViewById(R.id.list1);

        // Our custom adapter
        adapter1 = new MiAdapter1(getActivity(), userSimples);
        listview.setAdapter(adapter1);

        // Get the current tag from fragment1
        String frag1 = this.getTag();

        // Save the tag from the first fragment
        ((FragmentMain) getActivity()).setTabFrag1(frag1) ;

        return rootView;

    }


}
