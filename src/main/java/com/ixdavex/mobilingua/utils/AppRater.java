/*
 * Prompts the user to rate the app once three days have passed since the first recorded launch,
 * showing the dialog on each later launch until "no" is chosen. "Rate now" calls
 * Helper.installApplication with this package name, and "later" just closes the dialog.
 */
package com.ixdavex.mobilingua.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixdavex.mobilingua.R;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 3;

    public static void appLaunched(Context context) {

        if ( PreferenceStore.isRateNever() )
            return;

        // Zero means no launch has been recorded yet, so the current time is stored as the first
        // launch.
        Long dateFirstLaunch = PreferenceStore.getRateFirstLaunched();
        if ( dateFirstLaunch == 0 ) {
            dateFirstLaunch = System.currentTimeMillis();
            PreferenceStore.setRateFirstLaunched(dateFirstLaunch);
        }

        // Three days is 3 × 86,400,000 = 259,200,000 ms, which fits in an int.
        if ( System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) ) {

            showRateDialog(context);
        }
    }

    private static void showRateDialog(final Context context) {

        new AlertDialog.Builder(context)
        .setTitle(R.string.app_name)
        .setIcon(R.drawable.ic_warning_128)
        .setMessage(R.string.app_rater_message)
        .setCancelable(false)
        .setPositiveButton(R.string.app_rater_rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Helper.installApplication(context, context.getPackageName());
            }
        })
        .setNegativeButton(R.string.app_rater_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceStore.setRateNever(true);
            }
        })
        .setNeutralButton(R.string.app_rater_later, null)
        .show();
    }
}
