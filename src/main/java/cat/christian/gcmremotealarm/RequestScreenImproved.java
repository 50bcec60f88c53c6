/*
 * Lets the user search for other users by name and send a request to one of them. Tapping submit
 * runs SearchUser, which URL-encodes the text, queries the service and fills the static results
 * list shown through adapter4. Tapping a row asks for confirmation and runs SendRequest. A
 * successful request refreshes FirstScreen's pending data and the outgoing list in ListFragment1's
 * second adapter, then returns to FragmentMain and closes this screen.
 */
package cat.christian.gcmremotealarm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class RequestScreenImproved extends ListActivity {

    EditText user_a_buscar;
    Button submit;
    String user_str;
    static ProgressDialog request_dialog;
    static ProgressDialog search_dialog;

    TextView results_label;
    MiAdapter4 adapter4;
    /**
     * Static, so it outlives this activity; onCreate clears it so a new screen starts without the
     * previous search's rows, and SearchUser replaces it with the server's list on success.
     */
    public static List<String> results = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.improvedrequestscreen);
        // The banner is loaded only when FirstScreen.ADS is set; the bundle's keyed style values
        // travel to AdMob as network extras on the request.
        if(FirstScreen.ADS){
            //// Admob Extras:
            Bundle bundle = new Bundle();
            bundle.putString("color_bg", "388E3C");
            bundle.putString("color_bg_top", "FFFFFF");
            bundle.putString("color_border", "FFFFFF");
            bundle.putString("color_link", "000080");
            bundle.putString("color_text", "DD2C00");
            bundle.putString("color_url", "008000");
            AdMobExtras extras = new AdMobExtras(bundle);

            AdView mAdView = (AdView) findViewById(R.id.adViewRequest);
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtras(extras)
                    .build();
            mAdView.loadAd(adRequest);
        }
        getActionBar().setTitle("");
        results.clear();

        user_a_buscar = (EditText)findViewById(R.id.usernamerequest2);
        submit = (Button)findViewById(R.id.submitrequest2);
        results_label = (TextView)findViewById(R.id.results_label);
        results_label.setVisibility(View.GONE);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_str = user_a_buscar.getText().toString();
                // execute runs onPreExecute at once on the main thread, which disables this
                // button, so a second tap cannot start another search until the first one
                // finishes.
                new SearchUser().execute(user_str);
            }
        });
        // adapter
        adapter4 = new MiAdapter4(this, results);

        // Assign adapter to ListView
        setListAdapter(adapter4);
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Get the item that was clicked
        final String user = results.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.send_request_to) + " " + user + "?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is sent unless the user confirms; the negative button just
                        // closes the dialog.
                        new SendRequest().execute(user);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
    private class ErrorRecorder implements ErrorHandler {

        private RetrofitError error;

        @Override
        public Throwable handleError(RetrofitError cause) {
            error = cause;

            return error.getCause();
        }

        public RetrofitError getError() {
            return error;
        }
    }

    // mode values = 1 (only outgoings), 2 (only incomings), any other value returns null
    List<String> dividePendingList(List<String> toDivide, int mode, String user){

        List<String> pending1 = new ArrayList<>();
        List<String> pending2 = new ArrayList<>();
        for (int i = 0, size = toDivide.size(); i<size; i=i+2)
        {
            if(toDivide.get(i).equals(user)){
                pending1.add(toDivide.get(i+1)); // only second value is added to the list of outcoming requests
            }
            else{
                pending2.add(toDivide.get(i)); // only first value is added to the list of incoming requests
            }
        }
        if(mode == 1){
            // we need only the first half which are the outcomings (already assigned)
        }
        else{
            if(mode == 2){
                pending1 = pending2;
            }
            else{// any other mode
                pending1 = null;
            }
        }

        return pending1;
    }

    private class SearchUser extends AsyncTask<String, String, List<String>>{

        String user_searched;
        String user_searched_encoded;
        List<String> response;

        @Override
        protected void onPreExecute() {
            hideKeyboard();
            submit.setEnabled(false);
            search_dialog = ProgressDialog.show(RequestScreenImproved.this, null, getString(R.string.searching_user), true);
        }

        @Override
        protected List<String> doInBackground(String... params) {
            user_searched = params[0];
            try {
                // UTF-8 is a charset every Java platform must support, so the empty-string
                // fallback is not expected to run.
                user_searched_encoded = URLEncoder.encode(user_searched, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                user_searched_encoded="";
            }
            try {
                // On success response and the static results both point to the same new list,
                // which onPostExecute copies into the adapter.
                response = results = FirstScreen.userSvc.search(user_searched_encoded);
            } catch(RetrofitError e){
                response = new ArrayList<>();
                // A one-element list holding "-1" marks a failed call; onPostExecute checks for it
                // before showing any rows.
                response.add("-1"); // server error
                return response;
            }
            return response;
        }
        @Override
        protected void onPostExecute(List<String> resp) {
            // resp is the new results, or the server-error marker while results keeps the last
            // ones. An empty list hides the results label and empties the adapter.
            if(resp.isEmpty()){
                results_label.setVisibility(View.GONE);
                Toast.makeText(RequestScreenImproved.this, R.string.no_results, Toast.LENGTH_SHORT).show();
                adapter4.clear();
                adapter4.addAll(results);
                setListAdapter(adapter4);
                adapter4.notifyDataSetChanged();
                search_dialog.dismiss();
                submit.setEnabled(true);
            }
            else{
                // matches treats "-1" as a regex that matches only the whole string "-1", so any
                // other first entry counts as real results.
                if(!resp.get(0).matches("-1")){
                    results_label.setVisibility(View.VISIBLE);
                    adapter4.clear();
                    adapter4.addAll(results);
                    setListAdapter(adapter4);
                    adapter4.notifyDataSetChanged();
                }
                else{
                    // On a server error the adapter is left untouched, so the rows from the
                    // previous successful search stay visible.
                    Toast.makeText(RequestScreenImproved.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                search_dialog.dismiss();
                submit.setEnabled(true);
            }
        }
    }

    private class SendRequest extends AsyncTask<String, String, Integer>{

        String user_requested;
        Integer response;

        @Override
        protected void onPreExecute() {
            // The search button stays disabled while the request runs; every failure branch
            // re-enables it, and the success branch finishes the activity instead.
            submit.setEnabled(false);
            request_dialog = ProgressDialog.show(RequestScreenImproved.this, null, getString(R.string.sending_req), true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            user_requested = params[0];
            String user_requested_encoded="";
            try {
                user_requested_encoded = URLEncoder.encode(user_requested, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
            try {
                // request returns a status code read by onPostExecute. 0 is success, and 1, 2 and
                // 3 each show their own "already" message. Any other value shows the
                // incorrect-request message.
                response = FirstScreen.userSvc.request(FirstScreen.getUserSaved().getUsername(), user_requested_encoded);
                // The pending data is reloaded after every call that does not throw, whatever code
                // it returned; mode 1 keeps the outgoing side for the current user.
                FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(FirstScreen.getUserSaved());
                FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved());
                FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list,1, FirstScreen.getUserSaved().getUsername());
            } catch(RetrofitError e){
                // -1 matches none of 0 to 3, so it reaches the last branch and shows the
                // incorrect-request toast.
                return -1; // server error
            }
            return response;
        }
        @Override
        protected void onPostExecute(Integer response) {
            if(response == 0){
                Toast.makeText(RequestScreenImproved.this, R.string.request_ok, Toast.LENGTH_SHORT).show();
                MiAdapter2 adapter2 = ListFragment1.getMiAdapter2();
                adapter2.clear();
                adapter2.addAll(FirstScreen.outcoming);
                adapter2.notifyDataSetChanged();
                // CLEAR_TOP with NEW_TASK brings FragmentMain forward and clears activities above
                // it; finish then removes this screen.
                Intent intent = new Intent(RequestScreenImproved.this, FragmentMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                request_dialog.dismiss();
                finish();
            }
            else{
                if(response == 1){
                    submit.setEnabled(true);
                    request_dialog.dismiss();
                    Toast.makeText(RequestScreenImproved.this, R.string.request_already, Toast.LENGTH_SHORT).show();
                }
                else{
                    if(response == 2){
                        submit.setEnabled(true);
                        request_dialog.dismiss();
                        Toast.makeText(RequestScreenImproved.this, R.string.request_already_3, Toast.LENGTH_SHORT).show();

                    }
                    else{
                        if(response == 3){
                            submit.setEnabled(true);
                            request_dialog.dismiss();
                            Toast.makeText(RequestScreenImproved.this, R.string.request_already_2, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            submit.setEnabled(true);
                            request_dialog.dismiss();
                            Toast.makeText(RequestScreenImproved.this, R.string.incorrect_request, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
    /**
     * Hides the soft keyboard through the focused view's window token; with no focused view there
     * is no token, so nothing is done.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
