package com.ixdavex.mobilingua;

import android.os.AsyncTask;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base of the app's tests. Robolectric gives each test a new Application, but the app's singletons
 * are static and keep the first one's context, so they are dropped after each test, once its
 * background tasks are done, for the next Application to create them again. The unpacked WordNet
 * dictionary is kept.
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
        // A task the test left running would otherwise write into the next test's database.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        try {
            queued.get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // a task stuck on the network; its test has failed already
        }
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // and the screens the test left registered would hear the next test's events
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static void idle(long millis)
    {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
