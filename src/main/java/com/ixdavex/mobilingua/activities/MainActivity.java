/*
 * Runs the main screen. It sets up the navigation drawer when the layout has one, shows release
 * notes for versions not yet acknowledged, and reports each launch to the rating helper. Drawer
 * picks are matched by title text against string resources and open the matching screen, a browser
 * page or a training session. onResume closes the screen when no user is logged in, app-event
 * logging follows resume and pause, and Back asks for confirmation before finishing.
 */
package com.ixdavex.mobilingua.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.ixdavex.mobilingua.MainMenu;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.fragments.NavigationDrawerFragment;
import com.ixdavex.mobilingua.utils.AppRater;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Help page opened in the browser from the drawer's help item.
     */
    private static final String FAQ_URL = "https://vocab-trainer.example/home/faq";

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Drawer layout; null when the current layout has no drawer.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The fragment is always looked up, but set up only when the layout includes the drawer;
        // drawerLayout stays null otherwise.
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        if (findViewById(R.id.drawer_layout) != null) {
            // Initialize drawer layout
            drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            // Set up the navigation drawer
            navigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    drawerLayout);
        }

        // Show whats new to user, if exists
        showWhatsNew();

        // Ask user to rate application
        AppRater.appLaunched(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume, not only at creation; the app-event call below still runs after
        // finish.
        if (!PreferenceStore.isLoggedIn()) {
            finish();
        }

        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The position indexes the titles array, so its order must match the drawer items. Each branch
     * compares the title with a string resource, and a title that matches none does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        // Close drawer
        if (drawerLayout != null)
            drawerLayout.closeDrawer(navigationDrawerFragment.getView());

        ArrayList<String> drawerMenuTitles = new ArrayList<>
                (Arrays.asList(getResources().getStringArray(R.array.action_main_titles_array)));

        String itemTitle = drawerMenuTitles.get(position);

        // Execute code according to code selected
        if (itemTitle.equals(getString(R.string.action_main_start))) {
            MainMenu.startTraining(MainActivity.this);
        } else if (itemTitle.equals(getString(R.string.action_main_dicts))) {
            startActivity(new Intent(this, DictsActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_user))) {
            startActivity(new Intent(this, UserDictionaryActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_search))) {
            startActivity(new Intent(this, LookupListActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_test))) {
            // The test screen opens only when the learned language, lowercased, is "en"; any other
            // language shows a toast.
            if (!PreferenceHelper.getLanguageLearn().toLowerCase().equals("en"))
                Toast.makeText(this, R.string.activity_main_test_unavailable, Toast.LENGTH_LONG).show();
            else {
                final Intent intent = new Intent(MainActivity.this, TestActivity.class);
                startActivity(intent);
            }
        } else if (itemTitle.equals(getString(R.string.action_main_settings))) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_history))) {
            startActivity(new Intent(this, ProgressActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_buy))) {
            startActivity(new Intent(this, BuyActivity.class));
        } else if (itemTitle.equals(getString(R.string.action_main_help))) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL));
            startActivity(browserIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // With a drawer, its toggle gets the item first and the switch runs only when the toggle
        // did not handle it; a handled item leaves processed true.
        if (drawerLayout == null || !navigationDrawerFragment.getDrawerToggle().onOptionsItemSelected(item)){
            switch (item.getItemId()) {
                case R.id.action_about:
                    startActivity(new Intent(this, AboutActivity.class));
                    processed = true;
                    break;
                case R.id.action_settings:
                    startActivity(new Intent(this, SettingsActivity.class));
                    processed = true;
                    break;
                default:
                    processed = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return processed;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly: the positive button finishes the activity and the
        // negative one only dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.drawable.ic_warning_128);
        alert.setMessage(getString(R.string.activity_main_exit));
        alert.setPositiveButton(getString(R.string.alert_dialog_yes), dialogClickListener);
        alert.setNegativeButton(getString(R.string.alert_dialog_no), dialogClickListener);
        alert.show();
    }

    /**
     * Gathers notes from string arrays named whats_new_N for each N above the stored version up to
     * the installed versionCode. For example, stored 3 and installed 5 reads whats_new_4 and
     * whats_new_5.
     */
    private void showWhatsNew()
    {
        try {
            int previousVersion = PreferenceStore.getWhatsNewVersion();
            final PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            if (previousVersion < pInfo.versionCode) {
                StringBuilder sb = new StringBuilder();

                // Get messages to show
                for (int version = previousVersion + 1; version <= pInfo.versionCode; version++) {
                    int resId = getResources().getIdentifier(String.format("whats_new_%d", version), "array",
                            getPackageName());
                    // getIdentifier returns 0 when no such array exists, so a version without
                    // notes adds nothing.
                    if (resId > 0) {
                        String newLine = System.getProperty("line.separator");
                        // A blank line separates the notes of successive versions.
                        if (sb.length() > 0) sb.append(newLine);
                        String[] modifications = getResources().getStringArray(resId);
                        for (int i = 0; i < modifications.length; i++) {
                            String modification = modifications[i];
                            sb.append(String.format("%s%s", modification, newLine));
                            // The first line of each array is followed by an extra blank line,
                            // setting it apart from the rest of that version's notes.
                            if (i == 0)
                                sb.append(newLine);
                        }
                    }
                }

                // Show message if any exist
                if (sb.length() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.activity_main_whats_new)
                            .setIcon(R.drawable.ic_warning_128)
                            .setMessage(sb.toString())
                            .setPositiveButton(R.string.tip_got_it,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Set latest version number
                                            PreferenceStore.setWhatsNewVersion(pInfo.versionCode);
                                        }
                                    }).show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, no notes are shown and the error is only logged.
            Log.e(LOG_TAG, e.toString());
        }
    }
}
