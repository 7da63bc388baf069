package com.ixdavex.mobilingua;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.lookup.DictionaryHelper;
import com.ixdavex.mobilingua.utils.AlarmService;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

/**
 * Creates the app's singletons before any screen runs, arms the daily alarms and holds the
 * analytics tracker.
 */
public class MobiLinguaApplication extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: PreferenceStore's defaults read PreferenceHelper, the database helpers
        // read both, and LanguageHelper and DictionaryHelper come last.
        PreferenceHelper.createInstance(this);
        PreferenceStore.createInstance(this);
        DataHelper.createInstance(this);
        LanguageHelper.createInstance(this);
        DictionaryHelper.createInstance(this);

        AlarmService.updateAlarms(this);
    }

    /**
     * The tracker the screens report their analytics events to, created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
