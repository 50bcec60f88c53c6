/*
 * Rejects one incoming request on the server in the background, then reloads the user's pending
 * data into the shared FirstScreen fields. The caller passes the row position to the constructor
 * and the request id to execute. onPreExecute locks that row and shows a progress dialog, and
 * doInBackground calls the service. onPostExecute then either refills the incoming-requests
 * adapter or unlocks the row again.
 */
package cat.christian.gcmremotealarm;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class RejectRequest extends AsyncTask<Long, String, Boolean> {

    MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();
    Boolean response = false;
    ErrorRecorder error = new ErrorRecorder();
    /**
     * Index into MiAdapter3's static accept and reject button lists; both lists must hold an entry
     * at this index while the task runs.
     */
    int position;

    RejectRequest(int position){
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
        MiAdapter3.acceptButtonsList.get(position).setEnabled(false);
        MiAdapter3.rejectButtonsList.get(position).setEnabled(false);
        MiAdapter3.rejectButtonsList.get(position).setText(R.string.rejecting);
        MiAdapter3.cancel_dialog = ProgressDialog.show(adapter3.getContext(), null, adapter3.getContext().getString(R.string.rejecting_req), true);
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        long id = params[0];
        try {
            // The three refresh calls run only if reject does not throw, and they also run when it
            // returns false, so the shared lists can change while the row is reported as failed.
            response = FirstScreen.userSvc.reject(id);
            FirstScreen.pendingIdRecipient = FirstScreen.userSvc.pendingIdRecipient(FirstScreen.getUserSaved());
            FirstScreen.pending_list = FirstScreen.userSvc.pending(FirstScreen.getUserSaved());
            FirstScreen.incoming = dividePendingList(FirstScreen.pending_list,2, FirstScreen.getUserSaved().getUsername());

        } catch(RetrofitError e){
            return false;
        }
        return response;
    }
    @Override
    protected void onPostExecute(Boolean response) {
        if(response){
            MiAdapter3 adapter3 = ListFragment1.getMiAdapter3();
            adapter3.clear();
            adapter3.addAll(FirstScreen.incoming);
            adapter3.notifyDataSetChanged();
            if(FirstScreen.incoming.size()!=0){
                // Tab index 2 gets a marker icon while incoming requests remain and a transparent
                // one once none are left.
                FragmentMain.actionBar.getTabAt(2).setIcon(R.drawable.ic_tab_news);
            }
            else{
                FragmentMain.actionBar.getTabAt(2).setIcon(android.R.color.transparent);
            }
            MiAdapter3.cancel_dialog.dismiss();
        }
        else{
            // The row's buttons are unlocked and the reject label restored so the user can retry;
            // the dialog is dismissed on both branches.
            MiAdapter3.acceptButtonsList.get(position).setEnabled(true);
            MiAdapter3.rejectButtonsList.get(position).setEnabled(true);
            MiAdapter3.rejectButtonsList.get(position).setText(R.string.reject);
            MiAdapter3.cancel_dialog.dismiss();
        }
    }
    // mode values = 1 (only outgoings), 2 (only incomings), any other value returns null
    List<String> dividePendingList(List<String> toDivide, int mode, String user){

        List<String> pending1 = new ArrayList<>();
        List<String> pending2 = new ArrayList<>();
        // Entries are read in pairs at i and i+1. Example with user "ann" and [ann, bob, carl,
        // ann]: the first pair starts with ann, so bob goes to pending1; the second starts with
        // carl, so carl goes to pending2. Mode 1 returns [bob] and mode 2 returns [carl].
        for (int i = 0, size = toDivide.size(); i<size; i=i+2)
        {
            // The whole entry must equal user.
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
    /**
     * Keeps the last Retrofit error and hands back its underlying cause as the throwable for
     * Retrofit to raise.
     */
    private class ErrorRecorder implements ErrorHandler {

        private RetrofitError error;

        @Override public Throwable handleError(RetrofitError cause) {
            error = cause;
            return error.getCause();
        }

        public RetrofitError getError() {
            return error;
        }
    }

}
