/*
 * Shows the about screen using the splash layout, with the installed version name and, only for
 * the full version, an extra label. The text and a logo fade in one after the other on the main
 * thread, and another logo zooms in whenever the window gains focus. The up arrow closes the
 * screen.
 */
package com.ixdavex.mobilingua.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

public class AboutActivity extends AppCompatActivity {

    /**
     * Milliseconds used both as the length of each fade and as the gap before the second fade
     * starts.
     */
    private static final int SPLASH_ALPHA_LENGTH = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the package lookup fails, the error is only logged and the version label keeps
        // whatever text the layout gives it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.versionTextView)).setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (PreferenceHelper.isFullVersion()) {
            findViewById(R.id.versionAdvancedTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.versionAdvancedTextView).setVisibility(View.GONE);
        }

        // Both views start hidden so the delayed fades begin from nothing; INVISIBLE rather than
        // GONE keeps their space, so the layout does not shift when they appear.
        findViewById(R.id.ixdavexLogo).setVisibility(View.INVISIBLE);
        findViewById(R.id.mobiLinguaText).setVisibility(View.INVISIBLE);

        // Timeline: at 1000 ms the text fades in over 1000 ms. The nested post fires 1000 ms
        // later, at 2000 ms, and the logo is fully visible at 3000 ms.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
                alpha.setDuration(SPLASH_ALPHA_LENGTH);
                findViewById(R.id.mobiLinguaText).setAnimation(alpha);
                // The view is made visible only after the animation is attached, so it is first
                // drawn at alpha 0 and does not flash.
                findViewById(R.id.mobiLinguaText).setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
                        alpha.setDuration(SPLASH_ALPHA_LENGTH);
                        findViewById(R.id.ixdavexLogo).setAnimation(alpha);
                        findViewById(R.id.ixdavexLogo).setVisibility(View.VISIBLE);
                    }
                }, SPLASH_ALPHA_LENGTH);
            }
        }, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up closes this activity and returns to whatever screen started it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every gain of focus, so coming back from a dialog or another app plays the
        // zoom again.
        if (hasFocus) {
            YoYo.with(Techniques.ZoomInDown)
                    .duration(1000)
                    .playOn(findViewById(R.id.mobiLinguaLogo));
        }
    }
}
