/*
 * Follows the same flow as LookupGetTask but loads a list of plain strings for the text and
 * language pair. It authenticates and loads in the background, returns an error message as the
 * task result, shows that message as a toast on the UI thread, and exposes the strings through
 * getResult.
 */
package com.ixdavex.mobilingua.lookup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ixdavex.mobilingua.server.LookupRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * To Background load lookup results by word
 */
public class LookupListTask extends AsyncTask<Void, Void, String> {
    private static final String LOG_TAG = "LookupListTask";
    private Context context;
    private String text;
    private String fromLang;
    private String toLang;
    /**
     * Starts empty, so getResult gives an empty list before the task runs or when the request
     * fails.
     */
    private List<String> lookupResults;

    public LookupListTask(Context context, String text, String fromLang, String toLang) {
        this.context = context;
        this.text = text;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.lookupResults = new ArrayList<>();
    }

    @Override
    protected String doInBackground(Void... params) {
        LookupRequest lookupRequest = new LookupRequest(context);
        String error = null;
        try {
            lookupRequest.authenticate();
            lookupResults = lookupRequest.loadLookupList(text, fromLang, toLang);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
            ex.printStackTrace();
            error = ex.getMessage();
        }
        return error;
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }

    public List<String> getResult() {
        return lookupResults;
    }
}
