package com.ixdavex.mobilingua.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

/**
 * Launcher. Shows the splash for a moment, then opens MainActivity for a logged-in user and
 * LoginActivity otherwise, and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_LENGTH = 1000;

    private final Handler handler = new Handler();

    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            Class<?> next = PreferenceStore.isLoggedIn() ? MainActivity.class : LoginActivity.class;
            startActivity(new Intent(SplashActivity.this, next));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The layout is shared with AboutActivity and filled the same way.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.versionTextView)).setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.versionAdvancedTextView).setVisibility(PreferenceHelper.isFullVersion() ? View.VISIBLE : View.GONE);

        handler.postDelayed(route, SPLASH_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // A splash destroyed before the delay (Back, rotation) routes nowhere; a recreated one
        // posts its own.
        handler.removeCallbacks(route);
        super.onDestroy();
    }
}
