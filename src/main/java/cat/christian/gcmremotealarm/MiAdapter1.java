/*
 * Renders each UserSimple built by ListFragment1 as a row with the username, its status and a
 * letter icon, and colors the status by whether it contains "Offline". Tapping a row opens
 * AlarmScreen with that username as "recipient" and a boolean "isonline" derived from the same
 * status test.
 */
package cat.christian.gcmremotealarm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MiAdapter1 extends ArrayAdapter<UserSimple> {

    Context context;
    List<UserSimple> userSimples;
    /**
     * Shared by every row and overwritten on each tap just before it is put into the intent.
     */
    boolean isonline;

    public MiAdapter1 (Context context, List<UserSimple> userSimples) {
        super(context, R.layout.element, userSimples);
        this.context = context;
        this.userSimples = userSimples;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        rowView = inflater.inflate(R.layout.element1, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
        ImageView image = (ImageView) rowView.findViewById(R.id.icon);
        firstLine.setText(userSimples.get(position).getUsername());
        secondLine.setText(userSimples.get(position).getStatus());

        // Get the first letter
        char firstLetter = userSimples.get(position).getUsername().charAt(0);
        Log.i("RemoteAlarmApp", "firstLetter: " + firstLetter);
        // For username "anna" this asks for drawable letter_a; an empty username makes charAt(0)
        // throw before this line.
        String name = "letter_" + firstLetter;
        int id = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        image.setImageResource(id);

        // The substring match is case-sensitive, so a lowercase "offline" falls to the else
        // branch.
        if (userSimples.get(position).getStatus().contains("Offline")) {
            secondLine.setTextColor(0xffcc0000);
        } else {
            secondLine.setTextColor(0xff388E3C);
        }

        // Respond to click events
        rowView.setOnClickListener(new View.OnClickListener() {

            // Takes you to the Alarm screen with the username of the touched preferred alarm to send the alarm to
            @Override
            public void onClick(View v) {

                // position is the final index captured when this row was built, not re-read at tap
                // time.
                String recipient = userSimples.get(position).getUsername();

                if (userSimples.get(position).getStatus().contains("Offline"))
                    isonline = false;
                else
                    isonline = true;

                Intent intent = new Intent(context, AlarmScreen.class);
                intent.putExtra("recipient",recipient);
                intent.putExtra("isonline",isonline);
                context.startActivity(intent);
            }
        });

        return rowView;
    }

}
