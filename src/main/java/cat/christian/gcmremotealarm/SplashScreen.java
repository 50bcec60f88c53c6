package cat.christian.gcmremotealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cat.christian.gcmremotealarm.retrofit.User;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/*
 * Class that loads the list of paired devices and pending requests
 */
public class SplashScreen extends Activity {
	ProgressBar busy;
	TextView text;
	Button retry;
	// TODO Place your value
	String SENDER_ID = "YOUR_SENDER_ID"; //GCM project number
	
	GoogleCloudMessaging gcm;
	String regid;
	
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		getActionBar().setTitle("");
		context = getApplicationContext();
		retry = (Button) findViewById(R.id.retry);
		retry.setVisibility(View.GONE);
		text = (TextView) findViewById(R.id.textView);
		FirstScreen.u_saved = getUserSavedSP(context);
		busy = (ProgressBar) findViewById(R.id.busy);
		new Refresh().execute();
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Refresh().execute(); 
			}
		});
	}
	
	/*
	 * Method to divide the list of pending requests
	 */
	List<String> dividePendingList(List<String> toDivide, int mod_pending, String username) {
		List<String> pending2 = new ArrayList<String>();
		List<String> pending1 = new ArrayList<String>();
		
		int i;
		int l = toDivide.size();
		for(i = 0; i < l; i+=2) {
			if (toDivide.get(i).equals(username)) {
				pending1.add(toDivide.get(i+1));
			} else {
				pending2.add(toDivide.get(i));
			}
		}
		//cridar per obtenir els pendents
		if(mod_pending == 1) 
			return pending1;
		//cridar per obtenir els que depenen d'aquesta
		else if (mod_pending == 2) 
			return pending2;
		else 
			return null;
	}
	
	/*
	 * AsyncTask that checks and updates the info
	 */
	private class Refresh extends AsyncTask<Void, String, Integer> {
		
		int response;
		
		@Override
		protected void onPreExecute() {
			//Start with loading visible
			text.setText(R.string.loading);
			retry.setVisibility(View.GONE);
			busy.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(final Void... unused) {
			
			try {
		    	//Get regID
		    	gcm = GoogleCloudMessaging.getInstance(SplashScreen.this);
		    	regid = getRegistrationId(context);
		    	if(regid.isEmpty()) {
		    		//If it isn't available, register and get one
					//Register in a background thread
					if(gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					//Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
		    	}
				User user_splash = new User();
				user_splash.setUsername(FirstScreen.getUserSaved().getUsername());
				user_splash.setRegid(regid);
		    	FirstScreen.userSvc.setRegId(user_splash);
		    	//Lista pendents enviats
				FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(FirstScreen.getUserSaved());
				FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved());
				FirstScreen.incoming = dividePendingList(FirstScreen.pending_list, 2, FirstScreen.getUserSaved().getUsername());
		    	//Lista pendents rebuts
				FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(FirstScreen.getUserSaved());
				FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list, 1, FirstScreen.getUserSaved().getUsername());
		    	//Lista aparellats
		    	FirstScreen.paired_list = FirstScreen.userSvc.paired(FirstScreen.getUserSaved());
		    	//Lista aparellats online
		    	FirstScreen.pairsOnline = FirstScreen.userSvc.pairsOnline(FirstScreen.getUserSaved());
				//No errors
				response = 0;
			}catch (RetrofitError e) {
				response = -1;
			}catch(IOException ex){
				return -4;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(final Integer response) {
	    	if(response == 0){
				// Start Main activity after loading info
				Intent intent = new Intent(SplashScreen.this, FragmentMain.class);
				// Closing all the Activities
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_NEW_TASK);
				// Add new Flag to start new Activity
				startActivity(intent);
				finish();
	    	}else if (response == -1) {
	    		//Server error
				Toast.makeText(SplashScreen.this, R.string.server_error, Toast.LENGTH_SHORT).show();
				retry.setVisibility(View.VISIBLE);
				busy.setVisibility(View.GONE);
				text.setText(R.string.server_error);
			}else if (response == -4 || regid.isEmpty()) {
	    		//Google play serices error
				Toast.makeText(SplashScreen.this, R.string.gcmerror, Toast.LENGTH_SHORT).show();

				AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
				builder.setMessage(getString(R.string.gcmerror))
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new Refresh().execute();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
			}
		}
	}

	public User getUserSavedSP(Context context) {
		SharedPreferences prefs = getPingPreferences(context);
		Gson gson = new Gson();
		String json = prefs.getString(FirstScreen.USER, "");
		return gson.fromJson(json, User.class);
	}
	private SharedPreferences getPingPreferences(Context context) {
		return getSharedPreferences(FirstScreen.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    final int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(FirstScreen.PROPERTY_REG_ID, regId);
	    editor.putInt(FirstScreen.PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    // This sample app persists the registration ID in shared preferences, but
	    // how you store the regID in your app is up to you.
	    return getSharedPreferences(FirstScreen.class.getSimpleName(), 
	    		Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(FirstScreen.PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(FirstScreen.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        return "";
	    }
	    return registrationId;
	}
}
