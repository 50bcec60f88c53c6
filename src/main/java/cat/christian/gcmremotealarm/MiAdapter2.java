/*
 * Renders each outgoing request string as a row with a cancel button. Tapping cancel starts a
 * CancelRequest for FirstScreen.pendingIdSender at the same position, so that list must stay
 * index-aligned with the rows; when it has no such index the user gets a "try again" toast.
 * Buttons are kept per position in a static list shared by all instances.
 */
package cat.christian.gcmremotealarm;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MiAdapter2 extends ArrayAdapter<String> {

    Context context;
    List<String> objects;
    static Button cancel_button;
    /**
     * Grows to the highest position rendered so far and never shrinks; padding with null keeps
     * set(position) in range.
     */
    static List<Button> cancelButtonsList = new ArrayList<>();
    static ProgressDialog cancel_dialog;
    static boolean finished = false;

    @Override
    public Context getContext() {
        return context;
    }

    public MiAdapter2 (Context context, List<String> objects) {
        super(context, R.layout.element, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.element2, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        firstLine.setText(objects.get(position));


        // Take care that each Button in the list has correct and different id: the newest view's
        // button replaces the one kept for its position.
        while (cancelButtonsList.size() <= position) cancelButtonsList.add(null);
        // Example: the first render of position 2 on an empty list pads three nulls, then replaces
        // index 2 with this row's button.
        cancelButtonsList.set(position, ((Button) rowView.findViewById(R.id.cancel_button)));
        cancelButtonsList.get(position).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {

            	/* The "position" may no longer exist in the list of pending requests,
            	 * in which case the user is asked to try again
            	 */

                try {
                    // The id is read at tap time, so a request removed since the row was built
                    // shifts or drops the index.
                    new CancelRequest(position)
                            .execute(FirstScreen.pendingIdSender.get(position));
                } catch (IndexOutOfBoundsException e) {
                    // This local shadows the adapter's context field and uses the tapped view's
                    // context.
                    Context context = v.getContext();
                    CharSequence text = context.getText(R.string.tryagain);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                }

            }

        });
        return rowView;
    }

}
