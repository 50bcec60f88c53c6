/*
 * Asks the server to restore a user's password after a local check of the entered name. The click
 * handler normalises the name and checks that it has at least six characters and starts with a–z.
 * It then asks for confirmation and runs RestorePassword, which URL-encodes the name and calls the
 * service off the main thread. The returned code picks the message shown in info and a toast, and
 * on success the app returns to FirstScreen.
 */
package cat.christian.gcmremotealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;

public class RestoreScreen extends Activity {

    Button restore;
    EditText user;
    TextView info;
    /**
     * Shown in RestorePassword.onPreExecute and dismissed first thing in its onPostExecute.
     */
    ProgressDialog restore_dialog;
    String user_str;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle("");
        setContentView(R.layout.restorescreen);

        restore = (Button)findViewById(R.id.restorebutton);
        user = (EditText)findViewById(R.id.user_restore);
        info = (TextView)findViewById(R.id.info_restore_screen);

        // The banner loads only when FirstScreen.ADS is set, with keyed style values attached as
        // AdMob network extras.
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

            AdView mAdView = (AdView) findViewById(R.id.adViewRestore);
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtras(extras)
                    .build();
            mAdView.loadAd(adRequest);
        }

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is lowercased and its accents are stripped before validation, as when it
                // was created, so an upper-case or accented first letter passes the a–z check.
                user_str = user.getText().toString().toLowerCase();
                user_str = StringUtils.stripAccents(user_str);
                // The length test runs first and && short-circuits, so checkUsername never gets an
                // empty string, where charAt(0) would throw. Example: "Àlex99" becomes "alex99",
                // six characters starting with 'a', and passes; "1abcdef" fails on its first
                // character and shows wrong_username.
                if((user_str.length() >= 6) && (checkUsername(user_str))){
                    AlertDialog.Builder builder = new AlertDialog.Builder(RestoreScreen.this);
                    builder.setMessage(R.string.restorepass)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                   new RestorePassword().execute(user_str);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                else{
                    info.setText(R.string.wrong_username);
                }
            }
        });
    }
    /**
     * Only the first character is checked. The result is true for lower-case ASCII a through z and
     * false for anything else, including upper case, digits and accented letters; the caller must
     * pass a non-empty string.
     */
    public boolean checkUsername(String username) {

        boolean valid = false;

        char firstLetter = username.charAt(0);
        if((firstLetter == 'a') || (firstLetter == 'b') || (firstLetter == 'c') || (firstLetter == 'd')
                || (firstLetter == 'e') || (firstLetter == 'f') || (firstLetter == 'g') || (firstLetter == 'h')
                || (firstLetter == 'i') || (firstLetter == 'j') || (firstLetter == 'k') || (firstLetter == 'l')
                || (firstLetter == 'm') || (firstLetter == 'n') || (firstLetter == 'o') || (firstLetter == 'p')
                || (firstLetter == 'q') || (firstLetter == 'r') || (firstLetter == 's') || (firstLetter == 't')
                || (firstLetter == 'u') || (firstLetter == 'v') || (firstLetter == 'w') || (firstLetter == 'x') || (firstLetter == 'y')
                || (firstLetter == 'z')){

            valid = true;

        }

        return valid;
    }
    private class RestorePassword extends AsyncTask<String, String, Integer>{

        int result;
        @Override
        protected void onPreExecute() {
            // Clears any earlier message and disables the button so a second restore cannot start
            // while this one runs.
            info.setText("");
            restore.setEnabled(false);
            restore_dialog = ProgressDialog.show(RestoreScreen.this, null, getString(R.string.restoring), true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String user = params[0];
            String user_encoded="";

            try {
                user_encoded = URLEncoder.encode(user, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            try {
                // The codes handled in onPostExecute are 1 for restored and 0 for no email; -1 is
                // returned below for any Retrofit failure.
                result = FirstScreen.userSvc.restorePassword(user_encoded);
                return result;
            } catch (RetrofitError e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            // The dialog is dismissed and the button re-enabled for every outcome. A code other
            // than 1, 0 or -1 leaves info empty and shows no toast.
            restore_dialog.dismiss();
            restore.setEnabled(true);
            if(response == 1){
                info.setText(getString(R.string.restored));
                Toast.makeText(RestoreScreen.this, R.string.restored, Toast.LENGTH_SHORT).show();
                // On success the app returns to FirstScreen, clearing activities above it, and
                // this screen finishes.
                Intent intent = new Intent(RestoreScreen.this, FirstScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else{
                if(response == -1){
                    info.setText(getString(R.string.server_error_2));
                    Toast.makeText(RestoreScreen.this, R.string.server_error_2, Toast.LENGTH_SHORT).show();
                }
                else{
                    if(response == 0){
                        info.setText(getString(R.string.noemail));
                        Toast.makeText(RestoreScreen.this, R.string.noemail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
