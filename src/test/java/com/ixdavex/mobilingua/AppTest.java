package com.ixdavex.mobilingua;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the app's tests. Robolectric gives each test a new Application, but the app's singletons
 * are static and keep the first one's context, so they are dropped after each test for the next
 * Application to create them again. The unpacked WordNet dictionary is kept.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    private static final String[] SINGLETONS = {
            "com.ixdavex.mobilingua.utils.PreferenceHelper",
            "com.ixdavex.mobilingua.utils.PreferenceStore",
            "com.ixdavex.mobilingua.db.DataHelper",
            "com.ixdavex.mobilingua.utils.LanguageHelper",
            "com.ixdavex.mobilingua.lookup.DictionaryHelper"};

    @After
    public void dropSingletons() throws Exception
    {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected static void idle(long millis)
    {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
