/*
 * Withdraws one outgoing request at a list position through the service's reject call.
 * onPreExecute locks that row's cancel button in MiAdapter2's static list and opens a dialog kept
 * in MiAdapter2.cancel_dialog. doInBackground refetches pendingIdSender and the pending list into
 * FirstScreen and derives outcoming from them. onPostExecute refills MiAdapter2 on success or
 * unlocks the row on failure, and dismisses the dialog either way.
 */
package cat.christian.gcmremotealarm;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class CancelRequest extends AsyncTask<Long, String, Boolean> {

	MiAdapter2 adapter2;
	/**
	 * Row index into MiAdapter2.cancelButtonsList; it must be valid there for onPreExecute and for
	 * a failed onPostExecute.
	 */
	int position;
	Boolean response = false;
	ErrorRecorder error = new ErrorRecorder();
	
	CancelRequest(int position) {
		
		 this.position = position;
		 adapter2 = ListFragment1.getMiAdapter2();
			
	}
		
	@Override
	protected void onPreExecute() {
  
		MiAdapter2.cancelButtonsList.get(position).setEnabled(false);
		
		MiAdapter2.cancelButtonsList.get(position).setText(R.string.cancelling);
    
		MiAdapter2.cancel_dialog =  ProgressDialog.show(adapter2.getContext(), null,  adapter2.getContext().getString(R.string.cancelling_req), true);        
    
	}
    
    @Override
    protected Boolean doInBackground(Long... params) {
        Long id=params[0];
    
        try{
        	// The refresh below runs whatever reject returns; only a RetrofitError skips it, and
        	// then the task reports false.
        	response = FirstScreen.userSvc.reject(id);

        	FirstScreen.pendingIdSender = FirstScreen.userSvc.pendingIdSender(FirstScreen.getUserSaved());
                        
            FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved());
                        
            // Mode 1 keeps the requests sent by this user, namely the entry following each even
            // entry that equals the username.
            FirstScreen.outcoming = dividePendingList(FirstScreen.pending_list, 1,FirstScreen.getUserSaved().getUsername());
         
        }catch (RetrofitError e) {
        	
    		return false;
        	
        }
        
        return response;
    }
                  
    
    @Override
    protected void onPostExecute(Boolean response) {
    
    	if (response){
        
    		MiAdapter2 adapter2 = ListFragment1.getMiAdapter2();      		
    		adapter2.clear();            
    		adapter2.addAll(FirstScreen.outcoming);  
    		adapter2.notifyDataSetChanged();

    		MiAdapter2.cancel_dialog.dismiss();
		        
    	}else {
    			
    		MiAdapter2.cancelButtonsList.get(position).setEnabled(true);
    		MiAdapter2.cancelButtonsList.get(position).setText(R.string.cancel);
    			
    		MiAdapter2.cancel_dialog.dismiss();
    			
    	}
    			
    }

	
	/**
	 * Steps through toDivide two entries at a time. When an even entry equals user, the next entry
	 * goes to mode 1; otherwise the even entry itself goes to mode 2, and other modes give null.
	 * With user "me", ["me","a","b","me"] gives ["a"] for mode 1 and ["b"] for mode 2. An
	 * odd-length list whose last entry equals user throws IndexOutOfBoundsException.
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
