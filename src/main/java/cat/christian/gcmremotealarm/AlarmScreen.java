/*
 * Screen for one paired contact, whose name and online flag arrive as intent extras. The two send
 * buttons post an alarm of type 1 or 2 with the typed text through the Alarm task. Each send
 * starts a ten-second countdown on a main-thread Handler that keeps both send buttons disabled,
 * and the shared field i counts its ticks. The unpair button runs Unpair, which refetches every
 * list held in FirstScreen's static fields and, on success, refills the three list adapters and
 * closes the screen. Either task answers -2 by offering to open FragmentMain with a
 * password-restore flag.
 */
package cat.christian.gcmremotealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class AlarmScreen extends Activity {
	
	EditText sms;
	Button alarm_button,quiet_alarm, unpair_button;
	String recipient, message;
	boolean isonline;
	TextView text, wait;
	ProgressDialog unpair_dialog;
	/**
	 * Tick counter shared by both countdown runnables; each send resets it to 0 and the countdown
	 * stops when it reaches 10.
	 */
	int i=0;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		
		AdView mAdView = (AdView) findViewById(R.id.adViewAlarm);
		// Ads load only when FirstScreen.ADS is set, though the AdView is looked up either way;
		// the colour keys reach the AdMob request as network extras.
		if (FirstScreen.ADS) {
			Bundle bundle = new Bundle();
			bundle.putString("color_bg", "388E3C");
			bundle.putString("color_bg_top", "FFFFFF");
			bundle.putString("color_border", "FFFFFF");
			bundle.putString("color_link", "000080");
			bundle.putString("color_text", "DD2C00");
			bundle.putString("color_url", "008000"); 
    	
			AdMobExtras extras = new AdMobExtras(bundle);
       
			AdRequest adRequest = new AdRequest.Builder()
        							   .addNetworkExtras(extras)
        							   .build();
			mAdView.loadAd(adRequest);
		}
        
		 android.app.ActionBar actionBar = getActionBar();
         actionBar.setTitle("");         
 
		Intent intent = getIntent();
		// getExtras() must be non-null, so the starting intent has to carry these extras;
		// "recipient" is shown as the title text and sent with every call.
		recipient = intent.getExtras().getString("recipient");
		isonline = intent.getExtras().getBoolean("isonline");
		
		text = (TextView) findViewById(R.id.paired_text);
		wait = (TextView) findViewById(R.id.wait);
		sms = (EditText) findViewById(R.id.sms);
		alarm_button = (Button) findViewById(R.id.send_alarm);
		unpair_button = (Button) findViewById(R.id.unpair_button);
		quiet_alarm = (Button) findViewById(R.id.quietalarm);
		          	  
		final Handler handler = new Handler();
				
		// An offline contact gets an " (offline)" suffix and both send buttons start disabled, so
		// no alarm can be sent from here; unpairing stays available.
		if (isonline) {text.setText(recipient); }
	    else { text.setText(recipient + " (offline)");
	    	
	    	alarm_button.setEnabled(false);
			quiet_alarm.setEnabled(false);
	    }
	    	    	

		
		alarm_button.setOnClickListener(new View.OnClickListener() {
		   
		   	@Override
		   	public void onClick(View v) {
			 	
				// The type 1 alarm asks for confirmation first; the type 2 button below sends at
				// once.
				AlertDialog.Builder builder = new AlertDialog.Builder(AlarmScreen.this);
				
				builder.setMessage(getString(R.string.alarm_question))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int which) 
					{
				
						hideKeyboard();
						
						message = sms.getText().toString();
						// Line breaks become spaces so the message is sent as a single line, e.g.
						// "hi\nthere" becomes "hi there".
						message=message.replace("\n", " ").replace("\r", " ");
						
						// An empty field is replaced by the literal text "No message", so a text
						// is always sent.
						if (message.isEmpty()) message="No message";
						
						String type1= "1"; 
						// Resetting i restarts the countdown, which would otherwise stop at once
						// because a previous run left i at 10.
						i=0;
						alarm_button.setEnabled(false);
			    		quiet_alarm.setEnabled(false);
			    		
			    		Runnable runnable=new Runnable(){
			    		    @Override
			    		    public void run() {

			    		    	// Trace: the first run, at delay 0, shows "10 s." and sets i to 1.
			    		    	// Each later run, a second apart, shows 10-i, so "1 s." appears
			    		    	// when i is 9. The run at i 10, about ten seconds after the send,
			    		    	// clears the text and re-enables both buttons.
			    		    	if (i!=10){
			    		    		int j=10-i;
			    		    		wait.setText(getString(R.string.wait) +" " + Integer.toString(j) +" s.");
			    		    		// Disabling again on every tick keeps both buttons off for the
			    		    		// whole countdown.
			    		    		alarm_button.setEnabled(false);
			    		    		quiet_alarm.setEnabled(false);
			    		    		i++;
			    		    		handler.postDelayed(this,1000);			    		            			    		            
			    		          }else{
			    		        	  wait.setText("");
			    		    		  alarm_button.setEnabled(true);
					    			  quiet_alarm.setEnabled(true);
			    		          }			    				    		            
			    		      }
			    		};

			    		handler.postDelayed(runnable,0);

						// The countdown runs apart from the request: it starts before the task,
						// and its end re-enables the buttons whatever the server answers.
						new Alarm().execute(recipient,type1,message);
				
					}
				})
			    .setNegativeButton(R.string.no, null)
			    .show();	   
			}
		});
		   
		// Same steps as the type 1 path, without a confirmation dialog.
		quiet_alarm.setOnClickListener(new View.OnClickListener() {
		   	
			@Override
		   	public void onClick(View v) {
			 	 								 		
			 	hideKeyboard();
						
				message = sms.getText().toString();
				message=message.replace("\n", " ").replace("\r", " ");
						
				if (message.isEmpty()) message="No message";
						
				String type2= "2";
				i=0;
				alarm_button.setEnabled(false);
    		    quiet_alarm.setEnabled(false);
			 	
    		    Runnable runnable=new Runnable(){
	    		    @Override
	    		    public void run() {

	    		    	if (i!=10){
	    		    		int j=10-i;
	    		    		wait.setText(getString(R.string.wait) +" " + Integer.toString(j) +" s.");
	    		    		alarm_button.setEnabled(false);
	    		    		quiet_alarm.setEnabled(false);
	    		    		i++;
	    		    		handler.postDelayed(this,1000);			    		            			    		            
	    		          }else{
	    		        	  wait.setText("");
	    		    		  quiet_alarm.setEnabled(true);
				    		  alarm_button.setEnabled(true);
	    		          }			    				    		            
	    		      }
	    		};

	    		handler.postDelayed(runnable,0);  

			    new Alarm().execute(recipient,type2,message);
						
				}
			});
		   
		    unpair_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(AlarmScreen.this);
					
					builder.setMessage(getString(R.string.unpair_question))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           
						public void onClick(DialogInterface dialog, int which) 
			            {
							
							// Unpair is started with no arguments; its Long parameter type is
							// never read.
							new Unpair().execute();
							
			            }
						
					})
			        .setNegativeButton(R.string.no, null)
			        .show();
					
				}
			});
	 	
	}
	
	 /**
	  * Hides the soft keyboard through the input method service, using the focused view's window
	  * token.
	  */
	 private void hideKeyboard() {   
		    // Only hide when a view has focus:
		    View view = this.getCurrentFocus();
		    if (view != null) {  
		        InputMethodManager inputManager = (InputMethodManager)
		                                                 	getSystemService(Context.INPUT_METHOD_SERVICE); 
		            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
		        			InputMethodManager.HIDE_NOT_ALWAYS);    		    		
		    }    		
	}
	 	
	/**
	 * Sends one alarm. Params are the recipient, the type as a decimal string and the message, and
	 * the result is the service's code: 1 shows a sent toast, -1 (also what a RetrofitError
	 * becomes) shows an error toast, -2 opens a password prompt, and any other code shows nothing.
	 */
	private class Alarm extends AsyncTask<String, String, Integer> {
			
		int response = -1;
					    						
    	@Override
    	protected Integer doInBackground(String... params) {
	            
    		String recipient_str = params[0];
    		String type = params[1];
    		String message = params[2];
    		    			    		
    		String pass_encoded = "";
    		String mensaje_encoded = "";
    		String sender_encoded = "";
    		String recipient_encoded= "";
    			    		    			    		
    		// type must parse as an int; both callers pass "1" or "2".
    		int alarmtype = Integer.parseInt(type);
    			    		    		
    		// Every value is URL-encoded as UTF-8 before it goes to the service, and the sender
    		// and password come from FragmentMain.u2. UTF-8 is a charset every Java platform must
    		// support, so the catch branch is not expected to run.
    		try {
    			pass_encoded = URLEncoder.encode(FragmentMain.u2.getPassword(), "UTF-8");
    	    	mensaje_encoded = URLEncoder.encode(message, "UTF-8");
    	    	sender_encoded = URLEncoder.encode(FragmentMain.u2.getUsername(), "UTF-8"); 
    			recipient_encoded = URLEncoder.encode(recipient_str, "UTF-8"); 
    		} catch (UnsupportedEncodingException e) {
    			pass_encoded = "";
    			sender_encoded = "";
    		}
    		   		
    		try {
    		            	  
    			response = FirstScreen.userSvc.alarm(sender_encoded, pass_encoded, recipient_encoded, alarmtype, mensaje_encoded);
    		    	 
    		} catch (RetrofitError e) {
    			response = - 1;
    		}
    		       
    		return response;
    	}
    	                  
    	@Override
        protected void onPostExecute(Integer response) {
    		
    		if (response == 1) 
    			Toast.makeText(AlarmScreen.this, R.string.alarm_sent, Toast.LENGTH_SHORT).show();
    		else if (response == -1)
    			Toast.makeText(AlarmScreen.this, R.string.alarm_error, Toast.LENGTH_SHORT).show();
    		else if (response == -2) {
    			
    			// A -2 answer shows the password_restored prompt; yes opens FragmentMain with the
    			// restorepassword extra and finishes this screen, no leaves it open.
    			new AlertDialog.Builder(AlarmScreen.this)
    			.setMessage(R.string.password_restored)
    	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	           
    	        	public void onClick(DialogInterface dialog, int which) 
    	            {
    	                   	              		
    	        		Intent intent = new Intent(AlarmScreen.this, FragmentMain.class);
    					// CLEAR_TOP closes the activities above an existing FragmentMain in the
    					// task instead of stacking a new copy on top of it.
    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
    					intent.putExtra("restorepassword", true);
    					startActivity(intent);	
    	        		
    					AlarmScreen.this.finish();
    	        		
    	            }
    	        })
    	        .setNegativeButton(R.string.no, null)
    	        .show();
    			
    		}
    		
    	}				
	}
	
	/**
	 * Removes the pairing with recipient and refreshes every list that depends on it; the progress
	 * dialog is kept in the activity field unpair_dialog so onPostExecute can dismiss it.
	 */
	public class Unpair extends AsyncTask<Long, String, Integer> {
		
		String pass_encoded, user_encoded, recipient_encoded;
		int response = -1;
		
	    ErrorRecorder error = new ErrorRecorder();

	    @Override
	    protected void onPreExecute() {
	   	 		    	
	    	unpair_button.setEnabled(false);
			unpair_button.setText(R.string.unpairing);
 	    	
	    	 unpair_dialog =  ProgressDialog.show(AlarmScreen.this, null,  getString(R.string.unpairing), true);        
	         
	    }

	    @Override
	    protected Integer doInBackground(Long... params) {
 	    	
	    	try {
	    		
	    		pass_encoded = URLEncoder.encode(FragmentMain.u2.getPassword(), "UTF-8");
	    		// The username comes from FirstScreen's saved user while the password comes from
	    		// FragmentMain.u2, so both must be set before unpairing.
	    		user_encoded = URLEncoder.encode(FirstScreen.getUserSaved().getUsername(), "UTF-8");
	    		recipient_encoded = URLEncoder.encode(recipient, "UTF-8");
	    	} catch (UnsupportedEncodingException e) 
		    { 
	    		// All three values fall back to empty strings if encoding fails.
	    		pass_encoded = "";
	    		user_encoded = "";
	    		recipient_encoded = "";
		    }
		    
	
		     	try{     		 
	    	
	    		// The refresh calls below run whatever unpair returns; only a RetrofitError skips
	    		// them, and it yields -1.
	    		response = FirstScreen.userSvc.unpair(user_encoded, recipient_encoded, pass_encoded);
	    		FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(FirstScreen.getUserSaved());
	    		
	    		FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved());
	    		// The same pending_list feeds both splits: mode 2 gives incoming and mode 1 gives
	    		// outcoming. With user "me", ["me","a","b","me"] gives outcoming ["a"] and
	    		// incoming ["b"].
	    		FirstScreen.incoming = dividePendingList(FirstScreen.pending_list, 2,FirstScreen.getUserSaved().getUsername());
	    		
	    		FirstScreen.paired_list = FirstScreen.userSvc.paired(FirstScreen.getUserSaved());
	            FirstScreen.pairsOnline = FirstScreen.userSvc.pairsOnline(FirstScreen.getUserSaved());
	            
	            FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(FirstScreen.getUserSaved());
	                      
	            FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list, 1,FirstScreen.getUserSaved().getUsername());                    
	                       
		     	}catch (RetrofitError e) { 
		     	
		     		return -1;
		     	}
	           
	    	return response;
	    }

	     @Override
	     protected void onPostExecute(Integer response) {

	           // The button and dialog are reset before the result is checked, so every outcome
	           // leaves the screen usable again.
	           unpair_button.setEnabled(true);
	           unpair_button.setText(R.string.unpair_button);
	        
	           unpair_dialog.dismiss();
	        
	           // On success the incoming, outgoing and paired adapters are refilled from the
	           // fetched fields, and then the screen finishes.
	           if (response == 1) {
	        	 
	        	   MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();      		
	               adapter3.clear();            
	               adapter3.addAll(FirstScreen.incoming);  
	               adapter3.notifyDataSetChanged();
	              
	               MiAdapter2 adapter2 = ListFragment1.getMiAdapter2();      		
	               adapter2.clear();            
	               adapter2.addAll(FirstScreen.outcoming);  
	               adapter2.notifyDataSetChanged();
	               
	               List<UserSimple> userSimples = new ArrayList<UserSimple>();
	        	 
	               int size = FirstScreen.paired_list.size();
	        	 
	               // Index-matched: pairsOnline must be at least as long as paired_list.
	               for (int i = 0; i < size; i++) {
	               
	            	   UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i), FirstScreen.pairsOnline.get(i));
	               
	            	   userSimples.add(userSimple);
	               }
	        	
	               MiAdapter1 adapter1 = ListFragment1.getMiAdapter1();	        	
	               adapter1.clear();           
	               adapter1.addAll(userSimples);
	               adapter1.notifyDataSetChanged();
	               
	               AlarmScreen.this.finish();
	           
	           }else if(response == -1) {
	        	   	   
	        	   Toast.makeText(AlarmScreen.this, R.string.server_error_2, Toast.LENGTH_SHORT).show();
  		
	           }else if (response == -2) {
	       			
	       			// Same password prompt as in the Alarm task.
	       			new AlertDialog.Builder(AlarmScreen.this)
	       			.setMessage(R.string.password_restored)
	       	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	       	           
	       	        	public void onClick(DialogInterface dialog, int which) 
	       	            {
	       	                   	              		
	       	        		Intent intent = new Intent(AlarmScreen.this, FragmentMain.class);
	       					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
	       					intent.putExtra("restorepassword", true);
	       					startActivity(intent);	
	       	        		
	       					AlarmScreen.this.finish();
	       	        		
	       	            }
	       	        })
	       	        .setNegativeButton(R.string.no, null)
	       	        .show();
	       			
	       		}
	           
	     }           
	    
	    
	     /**
	      * Same pair splitting as in AcceptRequest: if an even entry equals user, the following
	      * entry goes to mode 1; otherwise the even entry itself goes to mode 2. Any other mode
	      * returns null. If the last even entry equals user, toDivide must have an even length.
	      */
	     List<String> dividePendingList(List<String> toDivide, int mode, String user) {
	    	
	    	    List<String> pending1 = new ArrayList<String>();
	            List<String> pending2 = new ArrayList<String>();
	            
	            List<String> type1;
	            
	            int size = toDivide.size();
	            
	            for (int i= 0; i< size ; i=i+2) 
	            	
	            {
	            	
	            	if (toDivide.get(i).equals(user)){ 
	            		          		
	            		pending1.add(toDivide.get(i+1)); 
	            		       		
	            	}else{
	            		
	            		pending2.add(toDivide.get(i));        		
	            		        		                           		                       	       		
	            	}
	            	          	
	            }
	                   
	            if (mode==1) type1= pending1;
	            else if (mode==2) type1 =pending2;
	            else type1=null;
	            
	            return type1;
	            
	     }
				     
	     /**
	      * handleError stores the RetrofitError for getError and returns its cause as the
	      * throwable to raise.
	      */
	     private class ErrorRecorder implements ErrorHandler {
	
	            private RetrofitError error;
	
	            @Override public Throwable handleError(RetrofitError cause) {
	                    error = cause;
	                    return error.getCause();
	            }
	            
	            public RetrofitError getError() { return error; }
	     }

	}


}
