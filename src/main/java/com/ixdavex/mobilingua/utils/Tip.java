/*
 * Shows a hint dialog built from a string resource after a delay, unless PreferenceStore records
 * that the user already confirmed it; the resource's full name is the key for that record.
 */
package com.ixdavex.mobilingua.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;

public class Tip {
    /**
     * Default delay in milliseconds: 5 * 1000 = 5000.
     */
    private static final int TIP_DELAY = 5 * 1000;

    public static void show(final Activity context, final int tipId) {
        show(context, tipId, TIP_DELAY);
    }

    public static void show(final Activity context, final int tipId, final int delay) {
        // The check runs before the delay starts; new Handler() binds to the calling thread's
        // Looper, so show must run on a thread that has one, such as the main thread.
        if (PreferenceStore.isTip(context.getResources().getResourceName(tipId))) {
            // Display tip
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception from building or showing the dialog is caught and dropped, so
                    // such a failure only means the tip is not shown.
                    try {
                        TextView message = (TextView) new AlertDialog.Builder(context)
                            .setTitle(R.string.tip_title)
                            .setIcon(R.drawable.ic_bulb_128)
                            .setMessage(Html.fromHtml(context.getString(tipId)))
                            .setPositiveButton(R.string.tip_got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only this button marks the tip as seen; closing the dialog
                                    // any other way lets it show again on a later call.
                                    PreferenceStore.setTip(context.getResources().getResourceName(tipId));
                                }
                            })
                            .show().findViewById(android.R.id.message);
                        // Makes links in the HTML message respond to taps; the message view is
                        // found after show, once the dialog's views exist.
                        message.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception ex) {
                    }
                }
            }, delay);
        }
    }
}
