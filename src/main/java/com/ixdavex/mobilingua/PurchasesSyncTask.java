package com.ixdavex.mobilingua;

import android.app.Activity;

import com.ixdavex.mobilingua.server.DataSyncRequest;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

/**
 * Syncs only the purchases: it logs in as DataSyncTask does, then uploads the purchases stored on
 * the device and takes the server's. Progress, result and the completion event work as in
 * DataSyncTask.
 */
public class PurchasesSyncTask extends DataSyncTask {

    public PurchasesSyncTask(Activity activity) {
        super(activity);
    }

    @Override
    protected void sync(DataSyncRequest request) throws Exception {
        publishProgress(PreferenceHelper.getContext().getString(R.string.sync_progress_purchases));
        request.purchases();
    }
}
