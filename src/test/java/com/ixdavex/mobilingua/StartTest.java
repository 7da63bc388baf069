/*
 * Launches the splash screen under Robolectric and checks where it sends the user: to
 * LoginActivity on a fresh install, or to MainActivity once the logged-in preference is set. Both
 * tests share start(), which builds the splash, runs pending work and reads the class of the
 * activity it started.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixdavex.mobilingua.activities.LoginActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest
{
    /**
     * Returns the class name of the activity the splash started once 1000 ms of scheduled work has
     * run; if it started none, next is null and the test fails here.
     */
    private String start()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToLogin()
    {
        assertEquals(MobiLinguaApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(LoginActivity.class.getName(), start());
    }

    @Test
    public void loggedInGoesToMain()
    {
        // The flag goes in under the raw key "pref_logged_in_key", and commit() writes it
        // synchronously, so it is in place before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_logged_in_key", true).commit();
        assertEquals(MainActivity.class.getName(), start());
    }
}
