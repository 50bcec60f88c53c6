/*
 * Runs the main screen after login, where three action-bar tabs bound to a ViewPager show paired
 * phones, outgoing requests and incoming requests. Background AsyncTasks call FirstScreen.userSvc
 * to refresh, log out, delete the account or change the password. They write the results into
 * static lists on FirstScreen and into the three list adapters fetched from ListFragment1. While
 * the activity is resumed, a Handler reloads the lists every REFRESH_TIME, and each reload
 * schedules the next one. The user JSON, the login flag and the GCM registration id are all kept
 * in one SharedPreferences file named after FirstScreen.
 */
package cat.christian.gcmremotealarm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cat.christian.gcmremotealarm.retrofit.User;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Implements the tab listener so that a tab click moves the pager. The pager's page listener moves
 * the tab back, which keeps both on the same position.
 */
public class FragmentMain extends FragmentActivity implements
        ActionBar.TabListener {

    private ViewPager viewPager;
    /**
     * Static, and assigned anew in each onCreate.
     */
    public static TabsPagerAdapter mAdapter;
    public static ActionBar actionBar;
    /**
     * Plain string holders, read and written through the accessors below.
     */
    String TabFrag1, TabFrag2, TabFrag3;
    public void setTabFrag1(String t) {this.TabFrag1 = t;}
    public String getTabFrag1() {return TabFrag1;}
    public void setTabFrag2(String t) {this.TabFrag2 = t;}
    public String getTabFrag2() {return TabFrag2;}
    public void setTabFrag3(String t) {this.TabFrag3 = t;}
    public String getTabFrag3() {return TabFrag3;}

    /**
     * User loaded from SharedPreferences in onCreate. It is static so the static ChangePassword
     * task can replace it after a password change. It is passed as the argument of the delete,
     * logout and change tasks.
     */
    static User u2;

    /**
     * Delay in milliseconds (10 seconds) between the end of one automatic reload and the start of
     * the next.
     */
    private static final int REFRESH_TIME = 10000;
    // Google Cloud Message
    GoogleCloudMessaging gcm;
    // Stores data on SharedPreferences.
    static SharedPreferences prefs;

    /**
     * Each progress dialog is shown in its task's onPreExecute and dismissed in that task's
     * onPostExecute.
     */
    ProgressDialog refresh_dialog, logout_dialog, delete_dialog;
    /**
     * Static because ChangePassword is a static nested class and cannot reach instance fields.
     */
    static ProgressDialog change_dialog;

    /**
     * GCM registration id, either read from preferences or freshly registered by the refresh
     * tasks.
     */
    String regid;
    /**
     * Puts the username on its own line in the logout menu title.
     */
    String separator = System.getProperty("line.separator");

    /**
     * Application context, set in onCreate and used by the tasks for preference access.
     */
    Context context;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_menu, menu);
        // If there is a username saved then show it in the action bar. if not,
        // show only 'Logout'.
        MenuItem logoutMenuItem = menu.findItem(R.id.logout);
        try {
            // With a saved user named ann, the title reads Logout, then a line break, then ann.
            logoutMenuItem.setTitle("Logout " + separator +
                    FirstScreen.getUserSaved().getUsername());
        } catch (NullPointerException e) {
            logoutMenuItem.setTitle("Logout");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; only ids not listed below are passed to the superclass.
        boolean value = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Manual refresh, which runs independently of the automatic reload cycle.
                new Refresh().execute();
                break;
            case R.id.requestmenu:
                Intent intent = new Intent(FragmentMain.this, RequestScreenImproved.class);
                startActivity(intent);
                break;
            case R.id.logout:
                // The returned user is not kept; logout is sent for u2, the user read in onCreate.
                FirstScreen.getUserSaved();
                new LogoutUser().execute(u2);
                break;
            case R.id.change:
                // The dialog's own button handler validates the input before any change task runs.
                DialogFragment passDialog = new ChangePasswordDialog();
                passDialog.show(getSupportFragmentManager(), "changepassword");
                break;
            case R.id.destroy:
                // Deletion starts only from the Yes button; No just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(FragmentMain.this);
                builder.setMessage(getString(R.string.delete_question))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new DeleteAccount().execute(u2);
                            }
                        }).setNegativeButton(R.string.no, null).show();
            break;
            default:
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);
        context = getApplicationContext();
        // Loaded before any task can run, since every task sends u2 to the server.
        u2 = getUserSavedSP(context);
        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setTitle("");
        // The static prefs opens the same file that getPingPreferences opens; ChangePassword
        // writes the new user JSON through it.
        prefs = getSharedPreferences(FirstScreen.class.getSimpleName(), Context.MODE_PRIVATE);

        // ** ADS ** //
        if (FirstScreen.ADS){
            //When creating an AdMobExtras object, pass a Bundle that specifies the ad colors:
            Bundle bundle = new Bundle();
            bundle.putString("color_bg", "388E3C");
            bundle.putString("color_bg_top", "FFFFFF");
            bundle.putString("color_border", "FFFFFF");
            bundle.putString("color_link", "000080");
            bundle.putString("color_text", "DD2C00");
            bundle.putString("color_url", "008000");
            AdMobExtras extras = new AdMobExtras(bundle);

            //Initiate the ad request:
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtras(extras)
                    .build();
            mAdView.loadAd(adRequest);
        }

        // When the activity is started with restorepassword set to true, the change-password
        // dialog opens at once.
        boolean restore = getIntent().getBooleanExtra("restorepassword", false);
        if (restore) {
            DialogFragment passDialog1 = new ChangePasswordDialog();
            passDialog1.show(getSupportFragmentManager(), "changepassword");
        }

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        actionBar.setCustomView(mCustomView);
        // The custom view is installed on the action bar but kept hidden.
        actionBar.setDisplayShowCustomEnabled(false);

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are added in the order paired, outgoing, incoming. Tab index 2 is therefore the
        // incoming list, whose icon is updated below and in both refresh tasks.
        actionBar.addTab(actionBar.newTab().setText(R.string.paired)
                .setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.outcoming)
                .setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.incoming)
                .setTabListener(this));

        // on swiping the viewpager make respective tab selected
        viewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    // Selecting the tab calls onTabSelected, which sets the pager to the position
                    // it already shows.
                    @Override
                    public void onPageSelected(int position) {
                        // on changing the page make respected tab selected
                        actionBar.setSelectedNavigationItem(position);
                    }
                });
        // Set the tab icons if the incoming requests are >0
        int incoming_size = 0;
        // FirstScreen.incoming may not be filled yet. In that case a NullPointerException leaves
        // the count at 0, and the tab gets no icon.
        try {
            incoming_size = FirstScreen.incoming.size();
        } catch (NullPointerException e){
        }

        // A non-empty incoming list marks the tab with the news icon; otherwise a transparent icon
        // clears it.
        if (incoming_size != 0){
            actionBar.getTabAt(2).setIcon(R.drawable.ic_tab_news);
        } else {
            actionBar.getTabAt(2).setIcon(android.R.color.transparent);
        }
    }

    // Asks for confirmation before exiting.
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(R.string.exit).
                setMessage(R.string.exit_warning).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected show respective fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Created on the main thread, so posted runnables also run there, which is where
     * AsyncTask.execute is called.
     */
    final Handler handler = new Handler();

    /**
     * Latest automatic reload, kept so that onPause can cancel it.
     */
    AutoRefresh autoRefresh;

    /**
     * Each run creates a new AutoRefresh, because an AsyncTask instance can execute only once.
     */
    Runnable refresh = new Runnable () {
        public void run() {
            autoRefresh = new AutoRefresh();
            autoRefresh.execute();
        }
    };
    // Starts the handler.
    @Override
    public void onResume() {
        super.onResume();
        // The first reload starts REFRESH_TIME after resuming; later ones are posted by
        // AutoRefresh.onPostExecute.
        handler.postDelayed(refresh, REFRESH_TIME);
    }
    // Stops the handler.
    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        // A reload under way would post the next one while paused; onResume posts it instead.
        if (autoRefresh != null) autoRefresh.cancel(false);
    }

    /**
     * Deletes the account on the server. On success it clears local login data and returns to
     * FirstScreen.
     */
    private class DeleteAccount extends AsyncTask<User, String, Integer> {
        int result;

        @Override
        protected void onPreExecute() {
            delete_dialog = ProgressDialog.show(FragmentMain.this, null,
                    getString(R.string.deleting_acc), true);
        }

        @Override
        protected Integer doInBackground(User... params) {
            User user_task = params[0];
            try {
                // Server codes are 0 for deleted and -2 for a restored password; any RetrofitError
                // is mapped to -1.
                result = FirstScreen.userSvc.deleteAccount(user_task);
            } catch (RetrofitError e) {
                result = -1;
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer response){
            // If == 0 then logout user & force to get back to the FirstScreen, if != 0 then show error.
            if (response == 0) {
                delete_dialog.dismiss();
                // Changing the state to 'logged out'.
                setUserLoggedOut(context);
                // Unlike a plain logout, deletion also removes the saved user JSON, so FirstScreen
                // starts with no stored user.
                removePingData(context);
                Intent intent = new Intent(FragmentMain.this, FirstScreen.class);
                // CLEAR_TOP drops activities above an existing FirstScreen instead of stacking a
                // new one; finish then closes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Toast.makeText(FragmentMain.this,R.string.delete_ok,Toast.LENGTH_SHORT).show();
                finish();
            } else if (response == -1) {
                delete_dialog.dismiss();
                Toast.makeText(FragmentMain.this,R.string.server_error_2,
                        Toast.LENGTH_SHORT).show();
                // If '-2', the user probably has restored the password, so it shows
                // a dialog to change the password.
            } else if (response == -2){
                delete_dialog.dismiss();
                new AlertDialog.Builder(FragmentMain.this).setMessage(R.string.password_restored)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DialogFragment passDialog = new ChangePasswordDialog();
                                passDialog.show(getSupportFragmentManager(), "changepassword");
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        }
    }

    /**
     * Silent periodic reload that makes the same server calls as Refresh but shows no dialog or
     * toast. It schedules the next run on both success and failure.
     */
    private class AutoRefresh extends AsyncTask<Void, String, Boolean>{
        boolean response;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Get the saved User or register the gcm.
            try {
                // Runs on a worker thread. The regid is reused unless the stored one is missing or
                // belongs to another app version; in that case a new one is registered and stored.
                gcm = GoogleCloudMessaging.getInstance(FragmentMain.this);
                regid = getRegistrationId(context);
                if (regid.isEmpty()) {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register blocks on the network and throws IOException on failure, which ends
                    // the task with false.
                    regid = gcm.register(FirstScreen.SENDER_ID);
                    storeRegistrationId(context, regid);
                }
                // The server receives only the username and regid, so each reload updates the
                // server's registration id before the lists are fetched.
                User user_splash = new User();
                user_splash.setUsername(u2.getUsername());
                user_splash.setRegid(regid);
                FirstScreen.userSvc.setRegId(user_splash);
                // Refreshing the array of Ids that are waiting for response.
                // Refreshing the array of pending requests.
                FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(u2);
                // pending_list is a flat list of pairs. It must be fetched before it is divided,
                // and both incoming and outgoing are split from this same fetch.
                FirstScreen.pending_list = FirstScreen.userSvc.pending(u2);
                // Mode 2 picks the requests where the user is not first in a pair, which are the
                // incoming ones.
                FirstScreen.incoming = dividePendingList(FirstScreen.pending_list, 2,u2.getUsername());
                // Refreshing the array of Ids that are sent named.
                // Refreshing the array of pending requests.
                FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(u2);
                // Mode 1 picks the partners in pairs that start with the user, which are the
                // outgoing ones.
                FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list, 1,u2.getUsername());
                // Refreshing the paired phones & online members.
                FirstScreen.paired_list = FirstScreen.userSvc.paired(u2);
                // pairsOnline is read by index alongside paired_list when the rows are built.
                FirstScreen.pairsOnline = FirstScreen.userSvc.pairsOnline(u2);
                response = true;
            } catch (RetrofitError e) {
                // Static fields assigned before the failing call keep their new values, while the
                // later ones keep their old values.
                response = false;
            } catch (IOException e) {
                return false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean response){
            // A failed reload leaves the lists as they are.
            if (!response) {
                handler.postDelayed(refresh, REFRESH_TIME);
                return;
            }
            // Each row joins paired_list.get(i) with pairsOnline.get(i), using the same index in
            // both lists.
            List<UserSimple> userSimples = new ArrayList<UserSimple>();
            int size = FirstScreen.paired_list.size();
            for (int i=0; i < size; i++){
                UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i)
                        ,FirstScreen.pairsOnline.get(i));
                userSimples.add(userSimple);
            }
            // Updating the listviews.
            try {
                // Adapters come from static getters on ListFragment1. A null adapter or list
                // throws a NullPointerException, which is caught below.
                MiAdapter1 adapter1 = ListFragment1.getMiAdapter1();
                adapter1.clear();
                adapter1.addAll(userSimples);
                adapter1.notifyDataSetChanged();

                MiAdapter2 adapter2 = ListFragment1.getMiAdapter2();
                adapter2.clear();
                adapter2.addAll(FirstScreen.outcoming);
                adapter2.notifyDataSetChanged();

                MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();
                adapter3.clear();
                adapter3.addAll(FirstScreen.incoming);
                adapter3.notifyDataSetChanged();

                if (FirstScreen.incoming.size() != 0){
                    actionBar.getTabAt(2).setIcon(R.drawable.ic_tab_news);
                } else {
                    actionBar.getTabAt(2).setIcon(android.R.color.transparent);
                }
            }catch (NullPointerException e){
                // On a NullPointerException reload the saved user from SharedPreferences.
                SharedPreferences prefs = getPingPreferences(context);
                Gson gson = new Gson();
                String json = prefs.getString(FirstScreen.USER, "");
                FirstScreen.u_saved = gson.fromJson(json, User.class);
            }
            // Posted after the try block, so reloading continues even after a caught
            // NullPointerException.
            handler.postDelayed(refresh, REFRESH_TIME);
        }
    }

    /**
     * Manual reload started from the menu. It shows a progress dialog, repeats AutoRefresh's
     * server calls and reports the outcome with a toast; it does not schedule further reloads.
     */
    private class Refresh extends AsyncTask<Void, String, Boolean> {
        boolean response;

        @Override
        protected void onPreExecute() {
            refresh_dialog = ProgressDialog.show(FragmentMain.this, null,
                    getString(R.string.updating), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Get the saved User or register the gcm.
            try {
                // Same registration and fetch sequence as AutoRefresh.doInBackground, so a change
                // to either sequence affects only that task.
                gcm = GoogleCloudMessaging.getInstance(FragmentMain.this);
                regid = getRegistrationId(context);
                if (regid.isEmpty()) {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(FirstScreen.SENDER_ID);
                    storeRegistrationId(context, regid);
                }
                User user_splash = new User();
                user_splash.setUsername(u2.getUsername());
                user_splash.setRegid(regid);
                FirstScreen.userSvc.setRegId(user_splash);
                // Refreshing the array of Ids that are waiting for response.
                // Refreshing the array of pending requests.
                FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(u2);
                FirstScreen.pending_list = FirstScreen.userSvc.pending(u2);
                FirstScreen.incoming = dividePendingList(FirstScreen.pending_list, 2,u2.getUsername());
                // Refreshing the array of Ids that are sent named.
                // Refreshing the array of pending requests.
                FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(u2);
                FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list, 1,u2.getUsername());
                // Refreshing the paired phones & online members.
                FirstScreen.paired_list = FirstScreen.userSvc.paired(u2);
                FirstScreen.pairsOnline = FirstScreen.userSvc.pairsOnline(u2);
                response = true;
            } catch (RetrofitError e) {
                response = false;
            } catch (IOException e) {
                return false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean response){
            // The try block also covers the dialog dismissals, so a NullPointerException anywhere
            // in the update still reaches the dismiss in the catch.
            try{
                if (response) {
                    List<UserSimple> userSimples = new ArrayList<UserSimple>();
                    int size = FirstScreen.paired_list.size();
                    for (int i=0; i < size; i++){
                        UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i),FirstScreen.pairsOnline.get(i));
                        userSimples.add(userSimple);
                    }
                    // Updating the listviews.
                    MiAdapter1 adapter1 = ListFragment1.getMiAdapter1();
                    adapter1.clear();
                    adapter1.addAll(userSimples);
                    adapter1.notifyDataSetChanged();

                    MiAdapter2 adapter2 = ListFragment1.getMiAdapter2();
                    adapter2.clear();
                    adapter2.addAll(FirstScreen.outcoming);
                    adapter2.notifyDataSetChanged();

                    MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();
                    adapter3.clear();
                    adapter3.addAll(FirstScreen.incoming);
                    adapter3.notifyDataSetChanged();

                    Toast.makeText(FragmentMain.this, R.string.refresh_ok, Toast.LENGTH_SHORT).show();

                    // Check if there is one or not requests
                    if (FirstScreen.incoming.size() != 0){
                        actionBar.getTabAt(2).setIcon(R.drawable.ic_tab_news);
                    } else {
                        actionBar.getTabAt(2).setIcon(android.R.color.transparent);
                    }
                    refresh_dialog.dismiss();
                } else {Toast.makeText(FragmentMain.this, R.string.server_error_2, Toast.LENGTH_SHORT).show();
                    refresh_dialog.dismiss();
                }
            }catch (NullPointerException e){
                refresh_dialog.dismiss();
                // On a NullPointerException reload the saved user from SharedPreferences.
                SharedPreferences prefs = getPingPreferences(context);
                Gson gson = new Gson();
                String json = prefs.getString(FirstScreen.USER, "");
                FirstScreen.u_saved = gson.fromJson(json, User.class);
            }
        }
    }

    /**
     * Logs the user out on the server. The reply is a list of longs, and its single value selects
     * the branch.
     */
    private class LogoutUser extends AsyncTask<User, String, List<Long>> {
        
        /**
         * Starts empty, so a RetrofitError leaves exactly one element, -3.
         */
        List<Long> result = new ArrayList<Long>();
        
        @Override
        protected void onPreExecute() {
            logout_dialog = ProgressDialog.show(FragmentMain.this, null,
                    getString(R.string.logging_out), true);
        }

        @Override
        protected List<Long> doInBackground(User ...params) {
            User user_task = params[0];
            // When logoutUser returns a list, that list replaces the initial one.
            try {result = FirstScreen.userSvc.logoutUser(user_task);
            } catch (RetrofitError e) {result.add((long) -3);}
            return result;
        }

        @Override
        protected void onPostExecute(List<Long> response){
            // -1 logs out keeping the saved user; -2 and 0 log out and remove the saved user;
            // -3 means a networking problem or other error.
            if (response.toString().equals("[-1]")){
                logout_dialog.dismiss();
                // Changing the state to 'logged out'.
                setUserLoggedOut(context);
                Intent intent = new Intent(FragmentMain.this, FirstScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (response.toString().equals("[-2]")){
                // Changing the state to 'logged out'.
                setUserLoggedOut(context);
                // Removes the stored user JSON as well as clearing the login flag.
                removePingData(context);
                Intent intent = new Intent(FragmentMain.this, FirstScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                logout_dialog.dismiss();
                finish();
            } else if (response.toString().equals("[-3]")){
                logout_dialog.dismiss();
                Toast.makeText(FragmentMain.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else if (response.toString().equals("[0]")){
                // Changing the state to 'logged out'.
                setUserLoggedOut(context);
                removePingData(context);
                Intent intent = new Intent(FragmentMain.this, FirstScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                logout_dialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Reads toDivide as consecutive pairs at indexes i and i+1. If the first element of a pair
     * equals user, the second goes to the mode-1 list; otherwise the first goes to the mode-2
     * list. Example: with user ann and [ann, bob, carl, ann], mode 1 gives [bob] and mode 2 gives
     * [carl]. Any mode other than 1 or 2 returns null. An even size is expected, since i+1 is read
     * for each pair.
     */
    List<String> dividePendingList(List<String> toDivide, int mode, String user){
        List<String> pending1 = new ArrayList<String>();
        List<String> pending2 = new ArrayList<String>();
        for (int i=0,size=toDivide.size();i<size;i+=2){
            if (toDivide.get(i).equals(user)){
                pending1.add(toDivide.get(i+1));
            } else {
                pending2.add(toDivide.get(i));
            }
        }
        switch (mode){
            case 1:
                return pending1;
            case 2:
                return pending2;
            default:
                return null;
        }
    }
    // Encodes the bytes as Base64.
    private static String convertToBase64(byte[] data) throws java.io.IOException{
        // Encodes all data.length bytes from offset 0, using the flags held in
        // FirstScreen.NO_OPTIONS.
        return Base64.encodeToString(data, 0, data.length, FirstScreen.NO_OPTIONS);
    }

    /**
     * Hashes the password's ASCII bytes with SHA-1 and returns the 20-byte digest as Base64. This
     * is the form stored in the saved user and sent, URL-encoded, by ChangePassword. The same
     * input always yields the same string.
     */
    public static String computeSHAHash(String password){
        MessageDigest mdSha1 = null;
        String result = "";

        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e1) {}

        try {
            mdSha1.update(password.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] data = mdSha1.digest();

        try {
            result = convertToBase64(data);
        } catch (IOException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deserializes the user JSON stored under FirstScreen.USER. Gson returns null for the empty
     * default, so with no saved user this method returns null.
     */
    public User getUserSavedSP(Context context){
        SharedPreferences prefs = getPingPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(FirstScreen.USER, "");
        return gson.fromJson(json, User.class);
    }
    /**
     * Sets the login flag to true in the shared preferences file.
     */
    private void setUserLogged(Context context){
        SharedPreferences prefs1 = getPingPreferences(context);
        SharedPreferences.Editor editor = prefs1.edit();
        editor.putBoolean(FirstScreen.LOGGED, true);
        editor.commit();
    }
    /**
     * Reads the login flag, which is false when it was never written.
     */
    private boolean getUserLogged(Context context){
        SharedPreferences prefs1 = getPingPreferences(context);
        return prefs1.getBoolean(FirstScreen.LOGGED, false);
    }
    /**
     * Opens the private preferences file named after FirstScreen's simple class name, where the
     * user JSON and the login flag are kept.
     */
    private SharedPreferences getPingPreferences(Context context) {
        return this.getSharedPreferences(FirstScreen.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * Writes the user as JSON and the login flag in a single commit.
     */
    private void storePingData(Context context, User u, boolean logged) {
        SharedPreferences prefs = getPingPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(u);
        editor.putString(FirstScreen.USER, json);
        editor.putBoolean(FirstScreen.LOGGED, logged);
        editor.commit();
    }
    /**
     * Clears the login flag and deletes the stored user in a single commit; the GCM id in the same
     * file is kept.
     */
    private void removePingData(Context context) {
        SharedPreferences prefs = getPingPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FirstScreen.LOGGED, false);
        editor.remove(FirstScreen.USER);
        editor.commit();
    }
    /**
     * Clears only the login flag, keeping the stored user.
     */
    private void setUserLoggedOut(Context context){
        SharedPreferences prefs = getPingPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FirstScreen.LOGGED, false);
        editor.commit();
    }
    /**
     * Saves regId together with the current versionCode, so that getRegistrationId can discard it
     * after an app update.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FirstScreen.PROPERTY_REG_ID, regId);
        editor.putInt(FirstScreen.PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * Reads this package's versionCode; a missing package is turned into an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Opens the same file as getPingPreferences, so the GCM values sit beside the user data.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return this.getSharedPreferences(FirstScreen.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * Returns the stored id only when it exists and was saved under the running versionCode.
     * Example: an id stored with version 3 while the app is at version 4 gives an empty result,
     * and the caller registers again. The MIN_VALUE default means a missing version never matches.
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

    /**
     * Dialog for entering a new password twice; when the two entries match, it starts
     * ChangePassword with u2.
     */
    public static class ChangePasswordDialog extends DialogFragment {
        FragmentActivity mFragmentActivity = getActivity();
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View mView = getActivity().getLayoutInflater().inflate(R.layout.dialogchangepassword, null);
            final EditText newpass = (EditText) mView.findViewById(R.id.newpass);
            final EditText repeatpass = (EditText) mView.findViewById(R.id.repeatpass);
            final TextView infopass = (TextView) mView.findViewById(R.id.infopass);
            // Inflate and set the layout for the dialog
            builder.setView(mView)
                    .setPositiveButton(R.string.change, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ChangePasswordDialog.this.getDialog().cancel();
                        }
                    });
            // Obtain the AlertDialog.
            final AlertDialog dialog = builder.create();
            // Showing the dialog first creates its buttons, so getButton can then return the
            // positive one.
            dialog.show();
            // In order not to close the dialog when the password isn't correctly written, the click
            // is handled here instead of in setPositiveButton.
            // 'dialog.getButton(AlertDialog.BUTTON_POSITIVE)' describes the OK button of the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both entries are lower-cased before the checks. Secret1 and secret1
                    // therefore count as equal, and the lower-case form is what gets hashed.
                    String pass1 = newpass.getText().toString().toLowerCase();
                    String pass2 = repeatpass.getText().toString().toLowerCase();
                    // Checks run in order: empty, shorter than 6 characters, then equality. Only
                    // the matching case closes the dialog.
                    if (pass1.isEmpty() || pass2.isEmpty()) {
                        infopass.setText(R.string.emptypass);
                    } else if (pass1.length() < 6 || pass2.length() < 6) {
                        infopass.setText(R.string.pass_short);
                    } else if (pass1.equals(pass2)) {
                        // Code to save it on the server.
                        new ChangePassword(pass1, getActivity()).execute(u2);
                        infopass.setText("ok");
                        dialog.dismiss();
                    } else if (!pass1.equals(pass2)) {
                        // Show wrong passwords are not equals.
                        infopass.setText(R.string.diffpass);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Static task that hashes the new password, URL-encodes the Base64 hash and sends it with the
     * user. It relies on the static prefs and change_dialog fields.
     */
    private static class ChangePassword extends AsyncTask<User, String, Integer> {
        int result;
        Context context;
        String new_pass_to_save, new_pass_urlencoded, new_pass;

        ChangePassword(String new_pass, Context context){
            this.context = context;
            this.new_pass = new_pass;
        }

        @Override
        protected void onPreExecute() {
            change_dialog = ProgressDialog.show(context, null,
                    context.getString(R.string.changing_password), true);
        }

        @Override
        protected Integer doInBackground(User... params) {
            User user = params[0];
            try {
                // computeSHAHash is deterministic, so the value stored on success matches what was
                // sent before encoding.
                new_pass_to_save = computeSHAHash(new_pass);
                try {
                    // Base64 output may contain plus, slash and equals signs, which URL encoding
                    // turns into percent escapes.
                    new_pass_urlencoded = URLEncoder.encode(new_pass_to_save, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    new_pass_urlencoded = "";
                }
                result = FirstScreen.userSvc.changePassword(user, new_pass_urlencoded);
            } catch (RetrofitError e) {
                // Only RetrofitError is caught; any other server code is returned unchanged.
                result = -1;
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer response){
            // If == 0 then save the new password, if == -1 then show error.
            if (response == 0) {
                // Change the pass on FirstScreen, SharedPreferences and on u2.
                SharedPreferences.Editor editor = prefs.edit();
                // prefs is the static field set in onCreate, and it points to the same file that
                // getUserSavedSP reads.
                editor.remove(FirstScreen.USER);
                // The unencoded Base64 hash is stored, not the URL-encoded form sent to the
                // server.
                FirstScreen.u_saved.setPass(new_pass_to_save);
                Gson gson1 = new Gson();
                String json1 = gson1.toJson(FirstScreen.u_saved);
                editor.putString(FirstScreen.USER, json1);
                editor.commit();
                // u2 now refers to the same object as FirstScreen.u_saved, so later tasks send the
                // new hash.
                u2 = FirstScreen.u_saved;
                change_dialog.dismiss();
                Toast.makeText(context,R.string.password_changed,Toast.LENGTH_SHORT).show();
            } else if (response == -1) {
                change_dialog.dismiss();
                Toast.makeText(context,R.string.password_changed_ko,
                        Toast.LENGTH_SHORT).show();

            }
        }
    }
}
