package com.ixdavex.mobilingua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixdavex.mobilingua.events.DataSyncCompletedEvent;
import com.ixdavex.mobilingua.server.DataSyncRequest;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import de.greenrobot.event.EventBus;

/**
 * Two-way sync of all the user's data with the server: it logs in with the stored login and
 * password (an external login stores the password the server gave it), then syncs the user
 * settings, folders, dictionaries, words, plans, histories and purchases, in that order. The
 * result is getString(R.string.sync_ok) or the error text of the step that failed; steps before it
 * stay done. With an activity, the steps show in a progress dialog and the result in a toast;
 * with none (a scheduled sync) nothing is shown. DataSyncCompletedEvent is posted when it ends.
 */
public class DataSyncTask extends AsyncTask<Void, String, String> {

    /**
     * Application context for the request's and the progress' texts; it outlives any activity.
     */
    private final Context context;
    private Activity activity;
    private ProgressDialog progressDialog;
    private String progressMessage;

    /**
     * @param activity the screen that shows the progress and the result, or null for none
     */
    public DataSyncTask(Activity activity) {
        this.activity = activity;
        this.context = PreferenceHelper.getContext();
    }

    /**
     * Moves the progress display to another activity, for example the one created after a
     * configuration change. The old dialog belongs to the old window and is dismissed.
     */
    public void setContext(Activity activity) {
        dismissProgress();
        this.activity = activity;
        if (getStatus() == Status.RUNNING && progressMessage != null) {
            showProgress(progressMessage);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        DataSyncRequest request = new DataSyncRequest(context);
        try {
            publishProgress(context.getString(R.string.sync_progress_authenticate));
            request.authenticate();

            sync(request);

            return context.getString(R.string.sync_ok);
        } catch (Exception e) {
            String message = e.getMessage();
            return TextUtils.isEmpty(message) ? e.toString() : message;
        }
    }

    /**
     * The steps after the login. The main screen is marked for a reload once all succeeded.
     */
    protected void sync(DataSyncRequest request) throws Exception {
        publishProgress(context.getString(R.string.sync_progress_user));
        request.user();
        publishProgress(context.getString(R.string.sync_progress_folders));
        request.folders();
        publishProgress(context.getString(R.string.sync_progress_dictionaries));
        request.dictionaries();
        publishProgress(context.getString(R.string.sync_progress_words));
        request.words();
        publishProgress(context.getString(R.string.sync_progress_plans));
        request.plans();
        publishProgress(context.getString(R.string.sync_progress_histories));
        request.histories();
        publishProgress(context.getString(R.string.sync_progress_purchases));
        request.purchases();

        PreferenceStore.setNeedUpdateMainScreen(true);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressMessage = values[0];
        showProgress(progressMessage);
    }

    @Override
    protected void onPostExecute(String result) {
        dismissProgress();
        if (activity != null) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }
        EventBus.getDefault().post(new DataSyncCompletedEvent());
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
    }

    private void showProgress(String message) {
        // A retained fragment may still hold an activity destroyed by a configuration change
        // until setContext hands it the new one.
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window of a destroyed activity is already gone.
            }
            progressDialog = null;
        }
    }
}
