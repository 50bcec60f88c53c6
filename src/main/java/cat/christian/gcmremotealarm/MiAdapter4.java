/*
 * Renders each string as a single text row in the element4 layout, reading it from the list given
 * to the constructor.
 */
package cat.christian.gcmremotealarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MiAdapter4 extends ArrayAdapter<String> {

    Context context;
    List<String> objects;
    /**
     * Returns the constructor's context, the same one handed to ArrayAdapter.
     */
    public Context getContext() {
        return context;
    }

    public MiAdapter4 (Context context, List<String> objects) {
        super(context, R.layout.element4, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        rowView = inflater.inflate(R.layout.element4, parent, false);
        TextView resultitem = (TextView) rowView.findViewById(R.id.resultitem);
        resultitem.setText(objects.get(position));

        return rowView;
    }

}
