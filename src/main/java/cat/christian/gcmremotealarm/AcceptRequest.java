/*
 * Accepts one pending request by id off the main thread, then redraws the lists that change.
 * onPreExecute locks the row at position in MiAdapter3's static button lists and opens a progress
 * dialog kept in MiAdapter3.accept_dialog. doInBackground sends the id and refetches the pending,
 * paired and online lists into FirstScreen's static fields. onPostExecute reads those fields to
 * refill the incoming and paired adapters, or unlocks the row on failure. Exactly one Long id must
 * be passed to execute.
 */
package cat.christian.gcmremotealarm;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class AcceptRequest extends AsyncTask<Long, String, Boolean> {

	MiAdapter3 adapter3;
	/**
	 * Index into MiAdapter3.acceptButtonsList and rejectButtonsList; it must be valid in both for
	 * onPreExecute and for a failed onPostExecute.
	 */
	int position;
	Boolean response = false;
	ErrorRecorder error = new ErrorRecorder();
	
	AcceptRequest(int position) {
		
		 this.position = position;
		 adapter3 = ListFragment1.getMiAdapter3();
		
	}
		
	@Override
	protected void onPreExecute() {
  
		// Both buttons of the row are disabled so the same request cannot be accepted twice, or
		// rejected, while this call runs.
		MiAdapter3.acceptButtonsList.get(position).setEnabled(false);
		MiAdapter3.rejectButtonsList.get(position).setEnabled(false);
		MiAdapter3.acceptButtonsList.get(position).setText(R.string.accepting);
    
		MiAdapter3.accept_dialog =  ProgressDialog.show(adapter3.getContext(), null,  adapter3.getContext().getString(R.string.accepting_req), true);        
    
	}
    
    @Override
    protected Boolean doInBackground(Long... params) {
        long id=params[0];
    
        try{
        	
        	// The refresh calls below run whatever accept returns; only a RetrofitError skips
        	// them, and an error from any later call also makes the task report false.
        	response = FirstScreen.userSvc.accept(id);
            FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(FirstScreen.getUserSaved());  
            FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved()); 
            
            // Mode 2 keeps each even entry that is not the username, so with user "me" and pending
            // ["x","me"] incoming becomes ["x"].
            FirstScreen.incoming = dividePendingList(FirstScreen.pending_list, 2, FirstScreen.getUserSaved().getUsername()); 
            
            FirstScreen.paired_list = FirstScreen.userSvc.paired(FirstScreen.getUserSaved());
            FirstScreen.pairsOnline = FirstScreen.userSvc.pairsOnline(FirstScreen.getUserSaved());
            
        }catch (RetrofitError e) {
        	
        	return false;
        	
        }
        
        return response;
    }
                  
    
    @Override
    protected void onPostExecute(Boolean response) {
    
    	if (response) {
        
    		MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();      		
    		adapter3.clear();            
    		adapter3.addAll(FirstScreen.incoming);  
    		adapter3.notifyDataSetChanged();
    		
    		// The third tab shows the news icon while any incoming request remains and a
    		// transparent icon once the list is empty.
    		if (FirstScreen.incoming.size()!=0) 
    			FragmentMain.actionBar.getTabAt(2).setIcon(R.drawable.ic_tab_news);
    		else
    			FragmentMain.actionBar.getTabAt(2).setIcon(android.R.color.transparent);
    			
    		MiAdapter3.accept_dialog.dismiss();
    		FragmentMain.actionBar.setSelectedNavigationItem(0);
            
        	List<UserSimple> userSimples = new ArrayList<UserSimple>();
        	
        	int size = FirstScreen.paired_list.size();
        	 
        	// paired_list and pairsOnline are matched by index, so pairsOnline needs an entry for
        	// every paired user.
        	for (int i = 0; i < size; i++) {
               
            	UserSimple userSimple = new UserSimple(FirstScreen.paired_list.get(i), FirstScreen.pairsOnline.get(i));
               
            	userSimples.add(userSimple);
        	}
        	
            MiAdapter1 adapter1 = ListFragment1.getMiAdapter1();
            
            adapter1.clear();           
            adapter1.addAll(userSimples);
            adapter1.notifyDataSetChanged();
		        
    	}else {
    			
    		// On failure the row is unlocked and the button label goes back to accept; the dialog
    		// is dismissed in both branches.
    		MiAdapter3.acceptButtonsList.get(position).setEnabled(true);
    		MiAdapter3.rejectButtonsList.get(position).setEnabled(true);
    		MiAdapter3.acceptButtonsList.get(position).setText(R.string.accept);
    			
    		MiAdapter3.accept_dialog.dismiss();
    			
    	}
    			
    }

	
	/**
	 * Reads toDivide as pairs (i, i+1). If the even entry equals user, the odd entry goes to
	 * pending1; otherwise the even entry goes to pending2. Mode 1 returns pending1, mode 2 returns
	 * pending2, and any other mode returns null. Example, user "ana": ["ana","bo","cy","ana"]
	 * gives pending1 ["bo"] and pending2 ["cy"].
	 */
	List<String> dividePendingList(List<String> toDivide, int mode, String user) {
    	
        List<String> pending1 = new ArrayList<String>();
        List<String> pending2 = new ArrayList<String>();
        
        List<String> type1;
        
        int size = toDivide.size();
        
        for (int i= 0; i< size ; i=i+2) 
        	
        {
        	
        	// The whole entry must equal user.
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
     * handleError keeps the RetrofitError for getError and returns its underlying cause as the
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
