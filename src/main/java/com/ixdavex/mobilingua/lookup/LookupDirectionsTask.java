/*
 * Fetches the available lookup directions from the server on a background thread, authenticating a
 * fresh LookupRequest first. The list is the task's result, and the task adds no post-execute
 * handling.
 */
package com.ixdavex.mobilingua.lookup;

import android.content.Context;
import android.os.AsyncTask;

import com.ixdavex.mobilingua.lookup.data.LookupDirection;
import com.ixdavex.mobilingua.server.LookupRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * To Background load available directions
 */
public class LookupDirectionsTask extends AsyncTask<Void, Void, List<LookupDirection>> {

    private Context context;

    public LookupDirectionsTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<LookupDirection> doInBackground(Void... v) {
        LookupRequest lookupRequest = new LookupRequest(context);
        List<LookupDirection> lookupResults = new ArrayList<>();
        try {
            lookupRequest.authenticate();
            lookupResults.addAll(lookupRequest.loadLookupDirections());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lookupResults;
    }
}
