package com.ixdavex.mobilingua.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.BuyActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Small static helpers shared by several screens.
 */
public class Helper {

    private static final String MARKET_URI = "market://details?id=";
    private static final String MARKET_WEB_URI = "https://play.google.com/store/apps/details?id=";

    private Helper() {
    }

    /**
     * True when the device has a connected network. With showMessage, a missing connection is
     * reported in a toast.
     */
    public static boolean isInternetConnected(Context context, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = networkInfo != null && networkInfo.isConnected();

        if (!connected && showMessage) {
            Toast.makeText(context, R.string.sync_error_connection, Toast.LENGTH_LONG).show();
        }

        return connected;
    }

    /**
     * Opens the store page of the package, in the store app if there is one, else in the browser.
     */
    public static void installApplication(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_WEB_URI + packageName));
            webIntent.setFlags(intent.getFlags());
            context.startActivity(webIntent);
        }
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only with the full version. Otherwise shows the message with a Buy button, which opens
     * BuyActivity, and a Close button; both then call the listener. Returns false in that case.
     */
    public static boolean checkFullVersion(final Activity activity, int messageId, final DialogInterface.OnClickListener listener) {
        if (PreferenceHelper.isFullVersion()) {
            return true;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_warning_128)
                .setMessage(messageId)
                .setPositiveButton(R.string.action_main_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, BuyActivity.class));
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_close, listener)
                .show();

        return false;
    }

    /**
     * Reads the rest of the reader, lines joined with '\n'. The reader is not closed.
     */
    public static String readFileAsString(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Replaces the URL links of the text view's text with links drawn without an underline.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        textView.setText(spannable);
    }

    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Makes an implicit service intent explicit. Returns null unless exactly one service answers
     * it.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
