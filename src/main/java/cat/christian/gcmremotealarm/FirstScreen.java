/*
 * Runs the app's sign-in and sign-up screen. If a stored flag says the user is logged in, it
 * forwards straight to SplashScreen. Otherwise it shows a form that switches between login and
 * new-user modes and checks the typed name and password. The password is hashed with SHA-1 and
 * encoded in Base64. Background tasks then create the account over REST, get a GCM registration ID
 * (cached with the app version code), log in and fill public static pairing lists. On success the
 * user is saved as JSON with a logged flag, and FragmentMain is opened.
 */
package cat.christian.gcmremotealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cat.christian.gcmremotealarm.retrofit.User;
import cat.christian.gcmremotealarm.retrofit.UserSvcApi;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * The form values, the current User and the server lists sit in static fields. Async callbacks
 * read them after a click handler has written them, so those handlers must run first.
 */
public class FirstScreen extends Activity {

	/**
	 * The User being built by a click handler or the login task. On success this object, not the
	 * task's parameter, is the one written to preferences.
	 */
	private static User u;
	/**
	 * Returns null until some handler or task has assigned u.
	 */
	public static User getUser_2() {
		return u;
	
	}

	/**
	 * Last computed password hash. Every path that builds a User recomputes it from pass first, so
	 * a stale value is never sent.
	 */
	private String PassHash;

	/**
	 * Set only on a successful login, to the same object as u.
	 */
	public static User u_saved;
	public static User getUserSaved() {
		return u_saved;
	
	}
	
	/**
	 * Cached in onCreate from the LOGGED preference, which decides between forwarding and showing
	 * the form.
	 */
	boolean logged;

	/**
	 * When true, onCreate loads a banner ad with custom colors into the form layout.
	 */
	public static boolean ADS = true;
	
	/**
	 * Flags passed to Base64.encodeToString. With 0 (the default flags) the encoder appends a line
	 * terminator, so that character becomes part of every password hash.
	 */
	public static int NO_OPTIONS = 0;

	/**
	 * The REST endpoint for userSvc. It can be overridden by the JVM system property, and the
	 * default shown is used when the property is unset.
	 */
	public static final String SERVER = System.getProperty("gcmremotealarm.server", "http://server.example/app/");
	/**
	 * Passed to GoogleCloudMessaging.register when no usable registration ID is cached.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Preference keys for the cached registration ID and the version code it was obtained under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Preference keys for the logged-in flag and the Gson JSON of the user.
	 */
	public static String LOGGED = "cat.christian.gcmremotealarm.LOGGED";
	public static String USER = "cat.christian.gcmremotealarm.USER";

	Logger logger = Logger.getLogger("MyLog");

	/**
	 * Created lazily by the login task. regid holds the cached or newly registered ID and is
	 * copied into every User sent to the server. context is the application context set in
	 * onCreate.
	 */
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	Context context;

	//UserSVC creation and setup
	public static UserSvcApi userSvc = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
			.setEndpoint(SERVER).build().create(UserSvcApi.class);
	
	/**
	 * Filled by the login task from the server. outcoming and incoming are split out of
	 * pending_list by dividePendingList.
	 */
	public static List<String> paired_list;
	public static List<String> pending_list;
	public static List<String> outcoming;
	public static List<String> incoming;
	public static List<String> pairsOnline;
	public static List<Long> pendingIdSender;
	public static List<Long> pendingIdRecipient;
	
	public static List<Long> paired;

	/**
	 * Each dialog is shown in a task's onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog login_dialog;
	ProgressDialog newuser_dialog;
	ProgressDialog regid_dialog;
	Button login, forgot, newuser, add;
	EditText username, password, email;
	/**
	 * The normalized form input. AddUser's result handler and the retry dialog read these again
	 * later, so they must still hold the values typed when the task was started.
	 */
	public static String usernam, pass, email_str;
	TextView info, info_recovery;
	FileHandler fh;

	/**
	 * The form mode, either "login" or "add", toggled by the newuser button.
	 */
	boolean regidok = false;

	String state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The rest of onCreate relies on the LoggedOff extra and on the LOGGED preference.
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("");
		
		context = getApplicationContext();
		
		//If just logged off, show AlertDialog and set User in Preferences to not logged
		String logoff_str = getIntent().getStringExtra("LoggedOff");
		// getStringExtra returns null on a normal launch. The matches call then throws a
		// NullPointerException, which is caught, so only a launch carrying the LoggedOff extra
		// clears the flag and shows the dialog.
		try {
			if (logoff_str.matches("LoggedOff")) {
				setUserLoggedOff(context);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loggedoff_msg))
				.setPositiveButton(R.string.accept, null)
				.show();
			}
		} catch (NullPointerException e) {
			//Do nothing
		}

		//See if user is logged
		logged = getUserLogged(context);
		// A logged-in user never sees the form. The activity forwards and finishes, so none of the
		// views or listeners below are set up.
		if (logged == true) {
			Intent intent = new Intent(FirstScreen.this, SplashScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		else {
			// The layout must be set before any findViewById call below, or the lookups return
			// null.
			setContentView(R.layout.firstscreen);

			if (ADS) {
				// Custom colors (Optional)
				Bundle extras = new Bundle();
				// Color values for the ad are passed as hex RGB strings inside AdMob network
				// extras.
				extras.putString("color_bg", "388E3C"); // Background
				extras.putString("color_bg_top", "FFFFFF"); // Top
				extras.putString("color_border", "FFFFFF"); // Border
				extras.putString("color_link", "000080"); // Link
				extras.putString("color_text", "DD2C00"); // Text
				extras.putString("color_url", "008000"); // URL
				AdMobExtras adMobExtras = new AdMobExtras(extras);

				AdView mAdView = (AdView) findViewById(R.id.adViewFirst);
				AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(
						adMobExtras).build();
				mAdView.loadAd(adRequest);
			}
			
			//Hide soft keyboard when activity starts
			hideKeyboard();

			// Every view used by the listeners is looked up once here, and the listeners capture
			// these fields.
			username = (EditText) findViewById(R.id.username);
			password = (EditText) findViewById(R.id.password);
			add = (Button) findViewById(R.id.add);
			login = (Button) findViewById(R.id.login);
			info = (TextView) findViewById(R.id.info);
			newuser = (Button) findViewById(R.id.newuser);
			email = (EditText) findViewById(R.id.email);
			info_recovery = (TextView) findViewById(R.id.info_recovery);
			forgot = (Button) findViewById(R.id.forgot);
			
			//Hide the new user fields so the login form is shown at first
			email.setVisibility(View.GONE);
			// The screen opens in login mode, with only the sign-up widgets hidden.
			info_recovery.setVisibility(View.GONE);
			add.setVisibility(View.GONE);
			
			state = "login";

			//We have a state machine with button newuser as initial state
			//Which takes us to "add" state and then we return to "login" state
			newuser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching modes always clears the message and both text fields, so input
					// never carries over between login and sign-up.
					info.setText("");
					username.setText("");
					password.setText("");
					// From "add" the form returns to login mode: login and forgot are shown, and
					// add, email and recovery info are hidden. Any other state switches to the
					// sign-up layout.
					if (state == "add") {
						state = "login";
						newuser.setText(R.string.new_user);
						add.setVisibility(View.GONE);
						login.setVisibility(View.VISIBLE);
						email.setVisibility(View.GONE);
						info_recovery.setVisibility(View.GONE);
						forgot.setVisibility(View.VISIBLE);
					}
					else {
						state = "add";
						forgot.setVisibility(View.GONE);
						newuser.setText(R.string.back);
						add.setVisibility(View.VISIBLE);
						login.setVisibility(View.GONE);
						email.setVisibility(View.VISIBLE);
						info_recovery.setVisibility(View.VISIBLE);
					}
				}
			});
			
			// Opens RestoreScreen without finishing, so Back returns to this form.
			forgot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FirstScreen.this, RestoreScreen.class);
					startActivity(intent);
				}
			});

			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					//Get entered strings only if connection to the internet is available
					if (isNetworkOnline()) {
						// The username is lowercased and then accent-stripped, for example
						// "Émile99" becomes "emile99". The password is lowercased too, so
						// "Secret1" and "secret1" produce the same hash.
						usernam = username.getText().toString().toLowerCase();
						
						//Strip accents from username
						usernam = StringUtils.stripAccents(usernam);
						pass = password.getText().toString().toLowerCase();
						email_str = email.getText().toString().toLowerCase().trim();

						// Length checks run before the first-letter check, and both fields need at
						// least 6 characters. For example "bob" with "secret12" shows user_short,
						// while "alice99" with "abc" shows pass_short.
						if ((usernam.length() < 6) && (pass.length() >= 6)) {
							Toast.makeText(FirstScreen.this, R.string.user_short,
									Toast.LENGTH_SHORT).show();
							info.setText(getString(R.string.user_short));
						} else if ((pass.length() < 6) && (usernam.length() >= 6)) {
							Toast.makeText(FirstScreen.this, R.string.pass_short,
									Toast.LENGTH_SHORT).show();
							info.setText(getString(R.string.pass_short));
						} else if ((pass.length() < 6) && (usernam.length() < 6)) {
							Toast.makeText(FirstScreen.this,
									R.string.user_pass_short, Toast.LENGTH_SHORT)
									.show();
							info.setText(getString(R.string.user_pass_short));
						} else if (checkUsername(usernam) == true) {
							// Email is optional. A non-empty value is only required to contain
							// "@".
							if ((!email_str.isEmpty())&&(!email_str.contains("@"))) {
								info.setText(getString(R.string.wrongemail));
								
							} else {
								//If mail is empty, I create popup to user for aware that will not be
								//able to recover account if pass is lost
								if (email_str.isEmpty()) {
								// With no email the account is created only if the user answers
								// yes to the recovery warning.
								AlertDialog.Builder builder = new AlertDialog.Builder(FirstScreen.this);
								builder.setMessage(R.string.nomail)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The User carries the hash, an empty mail address and the
										// current regid field. That field is filled only by the
										// login task, so it may still be unset here.
										u = new User();
										PassHash = computeSHAHash(pass);
										u.setUsername(usernam);
										u.setPass(PassHash);
										u.setMailaddress("");
										u.setRegid(regid);
										u.setRestorerequired(false);
										u.setRegid(regid);
										// A 201 reply from AddUser chains straight into a login.
										new AddUser().execute(u);
									}
							        	})
								.setNegativeButton(R.string.no, null)
								.show();
								} else {
									u = new User();
									PassHash = computeSHAHash(pass);
									u.setUsername(usernam);
									u.setMailaddress(email_str);
									u.setPass(PassHash);
									u.setRegid(regid);
									u.setRestorerequired(false);
									u.setRegid(regid);
									new AddUser().execute(u);
								}
							}
							
						} else {
							Toast.makeText(FirstScreen.this,
									R.string.firstletter_error, Toast.LENGTH_SHORT)
									.show();
							info.setText(getString(R.string.firstletter_error));
						}
					} else {
						Toast.makeText(FirstScreen.this, R.string.no_network,
								Toast.LENGTH_SHORT).show();
						info.setText(getString(R.string.no_network));
					}
				}
			});

			login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Normalizes input exactly as sign-up does, so the same typed password
					// produces the same stored hash.
					usernam = username.getText().toString().toLowerCase();
					//Strip accents from username, as when it was created
					usernam = StringUtils.stripAccents(usernam);
					pass = password.getText().toString().toLowerCase();
					// Same validation order as sign-up: length checks first, then the first
					// letter.
					if ((usernam.length() < 6) && (pass.length() >= 6)) {
						Toast.makeText(FirstScreen.this, R.string.user_short,
								Toast.LENGTH_SHORT).show();
						info.setText(getString(R.string.user_short));
					} else if ((pass.length() < 6) && (usernam.length() >= 6)) {
						Toast.makeText(FirstScreen.this, R.string.pass_short,
								Toast.LENGTH_SHORT).show();
						info.setText(getString(R.string.pass_short));
					} else if ((pass.length() < 6) && (usernam.length() < 6)) {
						Toast.makeText(FirstScreen.this,
								R.string.user_pass_short, Toast.LENGTH_SHORT)
								.show();
						info.setText(getString(R.string.user_pass_short));
					} else if (checkUsername(usernam) == true) {

						u = new User();
						PassHash = computeSHAHash(pass);
						u.setUsername(usernam);
						u.setPass(PassHash);
						// Only the name and hash are set here. The task adds the registration ID
						// before calling the server.
						new RegisterInBackgroundOnLoginUser().execute(u);
					} else {
						Toast.makeText(FirstScreen.this,
								R.string.firstletter_error, Toast.LENGTH_SHORT)
								.show();
						info.setText(getString(R.string.firstletter_error));
					}

				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation and finishes only on yes.
		AlertDialog.Builder builder = new AlertDialog.Builder(FirstScreen.this);
		builder.setMessage(R.string.close)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked every time the activity comes to the front, so Play Services removed in the
		// meantime is caught.
		checkPlayServices();
	}

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the platform's resolution dialog,
	 * and anything else closes the activity.
	 */
	private boolean checkPlayServices() {
		
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns "" when no ID is stored or the stored version code differs from the current one. For
	 * example, an ID stored under version 3 while the app is now at 4 yields "" and forces a new
	 * registration.
	 */
	private String getRegistrationId(Context context) {
		String registrationId;
		final SharedPreferences prefs = getGCMPreferences(context);
		registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// The Integer.MIN_VALUE default makes a missing version count as a mismatch for any
		// ordinary version code.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Parses the JSON written by storePingData back into a User.
	 */
	public User getUserSavedSP(Context context) {
		final SharedPreferences prefs = getPingPreferences(context);
		Gson gson = new Gson();
		String json = prefs.getString(USER, "");
		return gson.fromJson(json, User.class);
	}
	
	/**
	 * Clears only the flag. The stored user JSON stays in place.
	 */
	private void setUserLoggedOff(Context context) {
	    final SharedPreferences prefs = getPingPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(LOGGED, false);
	    editor.commit();
	}
	
	private boolean getUserLogged(Context context) {
	    final SharedPreferences prefs = getPingPreferences(context);
	    boolean logged = prefs.getBoolean(LOGGED, false);
	    return logged;
	}
	
	/**
	 * Same file as getGCMPreferences, named after the class, so login data and GCM data share one
	 * preference file, kept apart by key.
	 */
	private SharedPreferences getPingPreferences(Context context) {
		return getSharedPreferences(FirstScreen.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	/**
	 * The user JSON and the flag are written in one synchronous commit, so they are updated
	 * together.
	 */
	private void storePingData(Context context, User u, boolean logged) {
	    final SharedPreferences prefs = getPingPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    Gson gson = new Gson();
		String json = gson.toJson(u);
	    editor.putString(USER, json);
	    editor.putBoolean(LOGGED, logged);
	    editor.commit();
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		// The registration ID is persisted in shared preferences
		return getSharedPreferences(FirstScreen.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Looks up this app's own package, so the NameNotFoundException branch is wrapped as an
	 * unchecked exception rather than handled.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo;
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Stores the version code with the ID so getRegistrationId can detect an app update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Checks network type 0 and then type 1. Either one being CONNECTED gives true, and any
	 * exception gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(0);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(1);
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;
	}
	
	/**
	 * Reads the flat list two entries at a time. If the first entry equals user, the second goes
	 * to pending1, otherwise the first goes to pending2. For example ["ann","bob","cat","ann"]
	 * with "ann" gives mode 1 ["bob"] and mode 2 ["cat"]. Any other mode returns null.
	 */
	List<String> dividePendingList(List<String> toDivide, int mode, String user) {
		List<String> pending1 = new ArrayList<String>();
		List<String> pending2 = new ArrayList<String>();
		int size = toDivide.size();
		
		for (int i=0; i<size; i+=2) {
			if (toDivide.get(i).equals(user)) {
				pending1.add(toDivide.get(i+1));
			} else {
				pending2.add(toDivide.get(i));
			}
		}
		if (mode==1) {
			return pending1;
		} else if (mode==2) {
			return pending2;
		} else { return null; }
		}
	
	/**
	 * Makes sure a GCM registration ID exists, then logs in and loads every list, all off the UI
	 * thread.
	 */
	private class RegisterInBackgroundOnLoginUser extends AsyncTask<User, String, List<Long>> {

		/**
		 * Both buttons stay disabled until onPostExecute, so a second tap can't start a parallel
		 * request.
		 */
		protected void onPreExecute() {
			info.setText("");
			login.setEnabled(false);
			add.setEnabled(false);
			login_dialog = ProgressDialog.show(FirstScreen.this, null,
					getString(R.string.logging_in), true);
		}

		protected List<Long> doInBackground(User... params) {
			User user = params[0];

			try {
				gcm = GoogleCloudMessaging.getInstance(FirstScreen.this);
				// A cached, version-matched ID is reused. Registration runs only when the cache
				// returns "".
				regid = getRegistrationId(context);

				if (regid.isEmpty()) {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// A blocking network call whose IOException is reported as the sentinel [-4].
					// A new ID is persisted straight away.
					regid = gcm.register(SENDER_ID);

					storeRegistrationId(context, regid);
				}

				// Rebuilds u with the registration ID. The password passed in is already hashed.
				u = new User();
				u.setUsername(user.getUsername());
				u.setPass(user.getPassword());
				u.setRegid(regid);
				u.setRestorerequired(false);
				// The server calls run in sequence. A RetrofitError from any of them skips the
				// rest and reports [-3].
				paired = userSvc.loginUser(u);
				paired_list = userSvc.paired(u);
				pairsOnline = userSvc.pairsOnline(u);
				pending_list = userSvc.pending(u);
				pendingIdRecipient = userSvc.pendingIdRecipient(u);
				pendingIdSender = userSvc.pendingIdSender(u);
				// Splits the pending list by the static usernam, which still holds the name typed
				// for this attempt.
				outcoming = dividePendingList(pending_list, 1, usernam);
				incoming = dividePendingList(pending_list, 2, usernam);
				return paired;

			} catch (IOException e) {
				// -4 marks a GCM registration failure and -3 a REST failure. Both are distinct
				// from the server's own -1 and -2.
				paired = new ArrayList<Long>();
				paired.add((long) -4);
				return paired;
			} catch (RetrofitError e) {
				paired = new ArrayList<Long>();
				paired.add((long) -3);
				return paired;
			}
		}

		protected void onPostExecute(List<Long> response) {
			login_dialog.dismiss();
			login.setEnabled(true);
			add.setEnabled(true);
			// Compares the list's text form, so only one-element lists such as [-1] count as
			// errors. Any other list, including an empty one ("[]"), counts as success unless
			// regid is empty.
			if (response.toString().equals("[-1]")) {
				Toast.makeText(FirstScreen.this, R.string.wrong_user_pass,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.wrong_user_pass));
			} else if (response.toString().equals("[-2]")) {
				Toast.makeText(FirstScreen.this, R.string.wrong_user_pass,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.wrong_user_pass));
			} else if (response.toString().equals("[-3]")) {
				Toast.makeText(FirstScreen.this, R.string.login_error,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.login_error));
			} else if (response.toString().equals("[-4]")||(regid.isEmpty())) {
			    Toast.makeText(FirstScreen.this, R.string.gcmerror,
						Toast.LENGTH_SHORT).show();
			    info.setText(getString(R.string.gcmerror));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FirstScreen.this);
				builder.setMessage(getString(R.string.gcmerror))
						.setPositiveButton(R.string.retry,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										User user_retry = new User();
										PassHash = computeSHAHash(pass);
										user_retry.setUsername(usernam);
										user_retry.setPass(PassHash);
										new RegisterInBackgroundOnLoginUser().execute(user_retry);
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			} else {
				//Save in Shared Preferences the user logged and set boolean to true
				storePingData(context, u, true);
				// Clear-top plus new-task and finish() leave FragmentMain as the only screen, so
				// Back cannot return to the login form.
				u_saved = u;

				Intent intent = new Intent(FirstScreen.this, FragmentMain.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		}

	}

	/**
	 * Same login and list loading as the task above, but with no GCM step, and the given User is
	 * sent unchanged.
	 */
	private class LoginUser extends AsyncTask<User, String, List<Long>> {

		protected void onPreExecute() {
			info.setText("");
			login.setEnabled(false);
			add.setEnabled(false);
			login_dialog = ProgressDialog.show(FirstScreen.this, null,
					getString(R.string.logging_in), true);
		}

		protected List<Long> doInBackground(User... params) {
			User user = params[0];

			try {
				paired = userSvc.loginUser(user);
				paired_list = userSvc.paired(user);
				pairsOnline = userSvc.pairsOnline(user);
				pending_list = userSvc.pending(user);
				pendingIdRecipient = userSvc.pendingIdRecipient(user);
				pendingIdSender = userSvc.pendingIdSender(user);
				outcoming = dividePendingList(pending_list, 1, usernam);
				incoming = dividePendingList(pending_list, 2, usernam);
				return paired;

			} catch (RetrofitError e) {
				paired = new ArrayList<Long>();
				paired.add((long) -3);
				return paired;
			}
		}

		protected void onPostExecute(List<Long> response) {
			login_dialog.dismiss();
			login.setEnabled(true);
			add.setEnabled(true);
			// Error codes are interpreted the same way as in RegisterInBackgroundOnLoginUser,
			// minus the GCM case.
			if (response.toString().equals("[-1]")) {
				Toast.makeText(FirstScreen.this, R.string.wrong_user_pass,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.wrong_user_pass));
			} else if (response.toString().equals("[-2]")) {
				Toast.makeText(FirstScreen.this, R.string.wrong_user_pass,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.wrong_user_pass));
			} else if (response.toString().equals("[-3]")) {
				Toast.makeText(FirstScreen.this, R.string.login_error,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.login_error));
			} else {
				//Save in Shared Preferences the user logged and set boolean to true
				storePingData(context, u, true);
				u_saved = u;

				Intent intent = new Intent(FirstScreen.this, FragmentMain.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		}

	}

	/**
	 * Keeps the last RetrofitError so it can be inspected later, and returns its underlying cause
	 * as the throwable for Retrofit to raise.
	 */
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

	private class AddUser extends AsyncTask<User, String, Integer> {
		int response;
		ErrorRecorder error = new ErrorRecorder();


		protected void onPreExecute() {
			info.setText("");
			login.setEnabled(false);
			add.setEnabled(false);
			newuser_dialog = ProgressDialog.show(FirstScreen.this, null, getString(R.string.adding_user), true);
		}

		/**
		 * The server's status code is returned as is. Any RetrofitError becomes -1.
		 */
		protected Integer doInBackground(User... params) {
			User user = params[0];
			try {
				response = userSvc.addUser(user);
			} catch (RetrofitError e) {
				return -1;
			}
			
			return response;
		}

		protected void onPostExecute(Integer response) {
			login.setEnabled(true);
			add.setEnabled(true);
			newuser_dialog.dismiss();
			// 201 means the account was created, so a login starts with a freshly computed hash.
			// 400 means the name is taken, and anything else, including -1, reports a generic
			// failure.
			if (response.intValue() == 201) {
				u = new User();
				PassHash = computeSHAHash(pass);
				u.setUsername(usernam);
				u.setPass(PassHash);
				new RegisterInBackgroundOnLoginUser().execute(u);
			} else if (response.intValue() == 400) {
				Toast.makeText(FirstScreen.this, R.string.userexists,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.userexists));
			} else {
				Toast.makeText(FirstScreen.this, R.string.adduser_failed,
						Toast.LENGTH_SHORT).show();
				info.setText(getString(R.string.adduser_failed));
			}
		}
	}

	/**
	 * Registers with GCM, stores the ID and returns a status message. onPostExecute ignores that
	 * message.
	 */
	private class RegisterInBackground extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
		}

		protected String doInBackground(Void... params) {
			String msg;
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				regid = gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + regid;

				sendRegistrationIdToBackend();

				// Persist the regID - no need to register again.
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {

		}
	}

	/**
	 * Does nothing when no view currently has focus.
	 */
	private void hideKeyboard() {
		   // Check if a view has focus:
		    View view = this.getCurrentFocus();
		    if (view != null) {
		        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		    }
		}
	
	/**
	 * True only for a first character from 'a' to 'z'. Callers lowercase and strip accents first,
	 * so "Émile99" passes and "1alice" fails. Callers also ensure a length of at least 6, so
	 * charAt(0) always has a character.
	 */
	public boolean checkUsername(String username) {
		char firstLetter;
		boolean result;
	    firstLetter = username.charAt(0);
	    
	    switch(firstLetter)
	    {
	      case 'a': result = true;
	      break;
	      case 'b': result = true;
	      break;
	      case 'c': result = true;
	      break;
	      case 'd': result = true;
	      break;
	      case 'e': result = true;
	      break;
	      case 'f': result = true;
	      break;
	      case 'g': result = true;
	      break;
	      case 'h': result = true;
	      break;
	      case 'i': result = true;
	      break;
	      case 'j': result = true;
	      break;
	      case 'k': result = true;
	      break;
	      case 'l': result = true;
	      break;
	      case 'm': result = true;
	      break;
	      case 'n': result = true;
	      break;
	      case 'o': result = true;
	      break;
	      case 'p': result = true;
	      break;
	      case 'q': result = true;
	      break;
	      case 'r': result = true;
	      break;
	      case 's': result = true;
	      break;
	      case 't': result = true;
	      break;
	      case 'u': result = true;
	      break;
	      case 'v': result = true;
	      break;
	      case 'w': result = true;
	      break;
	      case 'x': result = true;
	      break;
	      case 'y': result = true;
	      break;
	      case 'z': result = true;
	      break;
	      default: result = false;
	    }
		return result;
	}
	
	private static String convertToBase64(byte[] data) throws java.io.IOException
	{

		// Encodes the whole array with the NO_OPTIONS flags.
		return Base64.encodeToString(data, 0, data.length, NO_OPTIONS);
	} 
	
	/**
	 * Hashes the password's ASCII bytes with SHA-1 and encodes the 20-byte digest as Base64.
	 * Characters outside ASCII turn into the charset's replacement byte before hashing, so
	 * different accented passwords can hash the same.
	 */
	public String computeSHAHash(String password)
	{
		MessageDigest mdSha1 = null;
		try
		{
			mdSha1 = MessageDigest.getInstance("SHA-1");
		}
		catch(NoSuchAlgorithmException e1)
		{
		}
		try
		{
			mdSha1.update(password.getBytes("ASCII"));
		}
		catch(UnsupportedEncodingException e)
		{
			//TODO manage un/checked exceptions
			e.printStackTrace();
		}                
		// Calling digest also resets the MessageDigest.
		byte[] data = mdSha1.digest();
		String hash = "";
		
		try {
			hash = convertToBase64(data);
		} catch (IOException e) {
			//TODO manage un/checked exceptions
			e.printStackTrace();
		}
		
		return hash;
	}
	
	/**
	 * Builds a lowercase hex string of the MD5 digest.
	 */
	public void computeMD5Hash(String password)
	{
		try
		{
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

			digest.update(password.getBytes());

			byte messageDigest[] = digest.digest();

			// Create Hex String

			StringBuffer MD5Hash = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++)
			{
				// Masking with 0xFF gives the unsigned byte, and the loop pads it to two digits,
				// so byte 0x0a becomes "0a" instead of "a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				MD5Hash.append(h);
			}
		}
		catch(NoSuchAlgorithmException e1)
		{
			//TODO manage un/checked exceptions
			e1.printStackTrace();
		}
	}
	
	
	
}
