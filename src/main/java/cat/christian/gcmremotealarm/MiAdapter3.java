/*
 * Renders each incoming request string as a row with accept and reject buttons. Both buttons act
 * on FirstScreen.pendingIdRecipient at the row's position, starting an AcceptRequest or a
 * RejectRequest, so that list must stay index-aligned with the rows; an out-of-range index shows a
 * "try again" toast instead. Buttons are tracked per position in two static lists shared by all
 * instances.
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

public class MiAdapter3 extends ArrayAdapter<String> {

    Context context;
    List<String> objects;
    static Button accept_button;
    static ProgressDialog accept_dialog;
    static Button reject_button;
    static ProgressDialog cancel_dialog;
    /**
     * Both lists are padded with null up to the position being rendered and never shrink, so each
     * entry holds the button from the last row built for that position.
     */
    static List<Button> rejectButtonsList = new ArrayList<>();
    static List<Button> acceptButtonsList = new ArrayList<>();

    @Override
    public Context getContext() {
        return context;
    }

    public MiAdapter3 (Context context, List<String> objects) {
        super(context, R.layout.element, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused, so each call also
        // replaces the stored buttons for this position.
        rowView = inflater.inflate(R.layout.element3, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        firstLine.setText(objects.get(position));

        // The newest view's button replaces the one kept for its position, so get(position)
        // returns the button just set.
        while (acceptButtonsList.size() <= position) acceptButtonsList.add(null);
        // Example: rendering position 1 on an empty list pads two nulls, then stores this row's
        // accept button at index 1.
        acceptButtonsList.set(position, ((Button) rowView.findViewById(R.id.accept_button)));
        acceptButtonsList.get(position).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
            	
            	/* The "position" may no longer exist in the list of pending requests,
            	 * in which case the user is asked to try again
            	 */
            	try {
                    // The id is looked up when the button is tapped, not when the row was built,
                    // so it reflects the list at that moment.
                    new AcceptRequest(position).execute(FirstScreen.pendingIdRecipient.get(position));
            	} catch (IndexOutOfBoundsException e) {
                    Context context = v.getContext();
                    CharSequence text = context.getText(R.string.tryagain);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
            	}

            }

        });

        while (rejectButtonsList.size() <= position) rejectButtonsList.add(null);
        rejectButtonsList.set(position, ((Button) rowView.findViewById(R.id.reject_button)));

        rejectButtonsList.get(position).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {

            	/* The "position" may no longer exist in the list of pending requests,
            	 * in which case the user is asked to try again
            	 */

                try {
                    // Reject uses the same pendingIdRecipient index as accept, so both buttons of
                    // a row act on the same request.
                    new RejectRequest(position).execute(FirstScreen.pendingIdRecipient.get(position));
                } catch (IndexOutOfBoundsException e) {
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
