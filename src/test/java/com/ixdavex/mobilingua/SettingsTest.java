/*
 * Drives the settings features end to end on Robolectric: real activities are opened through the
 * menu, the drawer and preference rows, and alarms and notifications are read from Android's
 * shadows. The static helpers are shared with SettingsRulesTest and keep two pieces of static
 * state, the backend server and IabHelper's paid field; cleanUp resets both after every test.
 * account() must run before anything that syncs or uploads, because it starts the server and
 * points the app at it through a system property. fire passes an alarm's saved intent to a new
 * AlarmService, and waitFor keeps the main looper turning while background syncs run on other
 * threads.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import backend.BackendServer;

import com.ixdavex.mobilingua.activities.BuyActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.SettingsActivity;
import com.ixdavex.mobilingua.activities.SplashActivity;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.activities.TutorSettingsActivity;
import com.ixdavex.mobilingua.billing.IabHelper;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Purchase;
import com.ixdavex.mobilingua.events.DataSyncCompletedEvent;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.services.TutorService;
import com.ixdavex.mobilingua.utils.AlarmService;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The settings jobs as a user meets them: account settings, sync and reminder settings with their
 * alarms, the reminder and the scheduled sync when their alarms fire, tutor settings, buying.
 */
public class SettingsTest extends AppTest
{
    /**
     * Registered by account() and used again to query the server as that user.
     */
    static final String EMAIL = "settings@example.com";
    static final String PASSWORD = "secret1";

    /**
     * Static so helpers and both test classes reach the same server; null whenever no test has
     * started one.
     */
    static BackendServer server;

    /**
     * Runs after every test so the server and the paid flag never carry over into the next one.
     */
    @After
    public void stopServer() throws Exception
    {
        cleanUp();
    }

    /** Sets the billing stand-in's store to paid; nothing outside the tests does. */
    static void setPaid(boolean paid) throws Exception
    {
        // Reflection is used because the field is not reachable from the test. It is set with a
        // null target, so it must be a static field; renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        Field field = IabHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    /**
     * The paid flag is reset before the server stops. Nulling server afterwards makes a second
     * call do nothing.
     */
    static void cleanUp() throws Exception
    {
        setPaid(false);
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    // ---- shared steps ----------------------------------------------------------------------

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** A registered account on the backend stand-in whose login the app holds. */
    static void account() throws Exception
    {
        // The property is filled from getBaseUrl(), so it holds whatever address the started
        // server reports.
        server = BackendServer.start(0);
        System.setProperty("mobilingua.server", server.getBaseUrl());
        server.register(EMAIL, PASSWORD, "ru", "en");
        // The login is stored in the app just as a signed-in user would have it, so syncs and
        // uploads authenticate as EMAIL.
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword(PASSWORD);
    }

    /** The start, logged in: SplashActivity, then MainActivity. */
    static MainActivity startMain()
    {
        // Set before the splash starts so it goes straight on to MainActivity. idle(1000) gives
        // its delayed start time to run before next() looks for the intent.
        PreferenceStore.setLoggedIn(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        return next(splash, MainActivity.class);
    }

    /** Builds the activity that the given one started last, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be fetched only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the recorded intent hands its extras to the new activity, as a real start
        // would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    static void drawer(MainActivity main, int titleId)
    {
        // The drawer fragment's view is a ListView. Rows are matched by the exact title text, and
        // the click passes i as both the position and the id.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (main.getString(titleId).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no drawer row " + main.getString(titleId));
    }

    static Preference pref(Activity activity, int keyId)
    {
        // The preference fragment sits at android.R.id.content. findPreference returns null for an
        // unknown key, and callers then fail with a NullPointerException.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(keyId));
    }

    /** Taps the preference's row in the settings list. */
    static void click(Activity activity, int keyId)
    {
        Preference pref = pref(activity, keyId);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are compared by identity with the Preference object, so only the row that shows
        // this very preference is tapped. The idle afterwards lets click handlers and dialogs run.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        fail("no row for " + pref.getKey());
    }

    /** Picks an entry of a list preference's dialog by its value. */
    static void choose(Activity activity, int keyId, String value)
    {
        click(activity, keyId);
        ListPreference pref = (ListPreference) pref(activity, keyId);
        // findIndexOfValue looks up the entry whose value equals the argument. Tapping that row in
        // the dialog's list records the choice through the preference's own listeners.
        int index = pref.findIndexOfValue(value);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, index, index);
        idle(100);
    }

    static void enter(Activity activity, int keyId, String text)
    {
        // Goes through the dialog and its OK button rather than writing the value, so the
        // preference's change listeners run as they do on a device.
        click(activity, keyId);
        EditTextPreference pref = (EditTextPreference) pref(activity, keyId);
        pref.getEditText().setText(text);
        ok(pref.getDialog());
    }

    static void setTime(Activity activity, int keyId, int hour, int minute)
    {
        click(activity, keyId);
        Dialog dialog = ((DialogPreference) pref(activity, keyId)).getDialog();
        // The picker is searched for in the dialog's decor view, because the dialog does not
        // expose it directly.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        ok(dialog);
    }

    static void ok(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first and preorder: the view itself is checked before its children, and the first
        // match in child order wins. Returns null if nothing in the tree matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Stores a setting as the settings screen would, before the code under test reads it. */
    static void store(int keyId, Object value)
    {
        // Booleans go through putBoolean and everything else is cast to String, so any other type
        // throws ClassCastException. commit() writes synchronously, so the next read already sees
        // the value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean)
            editor.putBoolean(app().getString(keyId), (Boolean) value);
        else
            editor.putString(app().getString(keyId), (String) value);
        editor.commit();
    }

    static ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE));
    }

    /** The pending alarm of this type (RTC_WAKEUP: reminder, RTC: sync), or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(int type)
    {
        // Fails if two scheduled alarms share a type, and returns null when none has it.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getType() == type) {
                assertNull("two alarms of one type", found);
                found = alarm;
            }
        }
        return found;
    }

    /** The alarm is set for the next hour:minute to come, to the minute. */
    static void assertNextAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute, long since)
    {
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        assertTrue(alarm.getTriggerAtMs() >= since - 60000 && alarm.getTriggerAtMs() < since + 25 * 3600000L);
        assertTrue(alarm.isAllowWhileIdle());
    }

    /** Delivers an alarm's intent to its receiver, as the system does when it fires. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm)
    {
        // The saved intent is read from the alarm's PendingIntent and must target AlarmService.
        // onReceive is called directly on a new instance.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        new AlarmService().onReceive(app(), intent);
    }

    static Notification notification(int id)
    {
        // Returns null when nothing has been posted under this id.
        return shadowOf((NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification notification)
    {
        // A null notification gives null. A notification without EXTRA_TEXT gives the string
        // "null", because String.valueOf turns a null object into that string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Allows 60 s of wall-clock time. Each round sleeps so background threads can make
        // progress, then idles so the main-looper work they posted runs, such as event delivery
        // and notifications.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Counts the DataSyncCompletedEvents that syncs post when they end. */
    public static class SyncDone
    {
        /**
         * volatile because the count rises on whatever thread posts the event, while waitFor reads
         * it on the test thread.
         */
        volatile int count;

        /**
         * The greenrobot EventBus used here delivers events to public methods named onEvent.
         */
        public void onEvent(DataSyncCompletedEvent event)
        {
            count++;
        }
    }

    /** Runs a sync as the main screen's sync button does, without a screen, to its end. */
    static void sync() throws InterruptedException
    {
        // Registers before execute() and unregisters in finally, so the completion event is seen
        // and the subscriber never outlives the call.
        final SyncDone done = new SyncDone();
        EventBus.getDefault().register(done);
        try {
            new DataSyncTask(null).execute();
            waitFor("the sync", () -> done.count > 0);
        } finally {
            EventBus.getDefault().unregister(done);
        }
    }

    /** Opens a notification as a tap does and returns the intent it starts. */
    static Intent open(Notification notification) throws PendingIntent.CanceledException
    {
        // Sends the content intent as a tap would. The shadow application records the activity it
        // starts, and that intent is returned.
        notification.contentIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    // ---- jobs ------------------------------------------------------------------------------

    @Test
    public void accountSettingsUpdateSummaryAndFlagSync()
    {
        // The settings are reached through the main screen's menu here; the alarm test below uses
        // the drawer.
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        // A nonzero result and a current date are seeded, so resetting them on a language change
        // can be observed.
        PreferenceHelper.setVocabularyTestResult(4000);
        PreferenceStore.setTestDate(new Date());

        flagged(() -> choose(settings, R.string.pref_key_language_native, "fr"));
        assertEquals("fr", PreferenceHelper.getLanguageNative());
        assertEquals("French", pref(settings, R.string.pref_key_language_native).getSummary());

        // Changing the learned language also sets the language filter, and it resets the test
        // result to 0 and the test date to the epoch.
        flagged(() -> choose(settings, R.string.pref_key_language_learn, "de"));
        assertEquals("German", pref(settings, R.string.pref_key_language_learn).getSummary());
        assertEquals("de", PreferenceStore.getLanguageFilter());
        assertEquals(0, PreferenceHelper.getVocabularyTestResult());
        assertEquals("0 words", pref(settings, R.string.pref_key_vocabulary_test).getSummary());
        assertEquals(0, PreferenceStore.getTestDate().getTime());

        // The stored value "4" must map to LanguageLevel.Advanced, both for the user level and for
        // the dictionary filter level.
        flagged(() -> choose(settings, R.string.pref_key_user_level, "4"));
        assertEquals(LanguageLevel.Advanced, PreferenceHelper.getUserLevel());
        assertEquals("Advanced", pref(settings, R.string.pref_key_user_level).getSummary());
        assertEquals(LanguageLevel.Advanced, PreferenceStore.getFilterDictsLevel());

        flagged(() -> enter(settings, R.string.pref_key_vocabulary_threshold, "3000"));
        assertEquals(3000, PreferenceHelper.getVocabularyThreshold());
        assertEquals("3000 most frequent words", pref(settings, R.string.pref_key_vocabulary_threshold).getSummary());

        flagged(() -> enter(settings, R.string.pref_key_test_interval, "14"));
        assertEquals(14, PreferenceHelper.getTestInterval());
        assertEquals("Every 14 days", pref(settings, R.string.pref_key_test_interval).getSummary());
    }

    /** The change flags the user settings for the next sync. */
    private static void flagged(Runnable change)
    {
        // The flag is cleared first, so the assertion proves that this change set it.
        PreferenceStore.setUserSettingsChanged(false);
        change.run();
        assertTrue(PreferenceStore.isUserSettingsChanged());
    }

    @Test
    public void syncAndReminderSettingsArmAndCancelAlarms()
    {
        MainActivity main = startMain();
        drawer(main, R.string.action_main_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        long now = System.currentTimeMillis();
        // No alarm may exist before any setting is touched.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Turning the reminder on with no time chosen must arm it for 19:00.
        click(settings, R.string.pref_key_scheduled_notification_enabled);
        assertNextAt(alarm(AlarmManager.RTC_WAKEUP), 19, 0, now);
        setTime(settings, R.string.pref_key_scheduled_time, 7, 30);
        assertEquals("07:30", pref(settings, R.string.pref_key_scheduled_time).getSummary());
        assertNextAt(alarm(AlarmManager.RTC_WAKEUP), 7, 30, now);
        // A second click turns the switch off and must cancel only the reminder alarm.
        click(settings, R.string.pref_key_scheduled_notification_enabled);
        assertNull(alarm(AlarmManager.RTC_WAKEUP));

        // Turning sync on with no time chosen must arm it for 03:00.
        click(settings, R.string.pref_key_sync_enabled);
        assertNextAt(alarm(AlarmManager.RTC), 3, 0, now);
        setTime(settings, R.string.pref_key_sync_time, 23, 45);
        assertNextAt(alarm(AlarmManager.RTC), 23, 45, now);
        click(settings, R.string.pref_key_sync_enabled);
        // With both switches off, no alarm of any type may remain.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderNotificationOpensTraining() throws Exception
    {
        // Arms the reminder without the settings screen.
        store(R.string.pref_key_scheduled_notification_enabled, true);
        AlarmService.updateAlarms(app());
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(AlarmManager.RTC_WAKEUP);
        long now = System.currentTimeMillis();

        // Firing must post the training notification and also arm the next reminder.
        fire(reminder);

        Notification notification = notification(AlarmService.NOTIFICATION_ID_TRAINING);
        assertEquals(app().getString(R.string.activity_tutor_alarm), text(notification));
        // the next reminder is armed again
        assertNextAt(alarm(AlarmManager.RTC_WAKEUP), 19, 0, now);

        // Tapping the notification must start TutorActivity, and the tutor must stay open when
        // built from that intent.
        Intent intent = open(notification);
        assertEquals(TutorActivity.class.getName(), intent.getComponent().getClassName());
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class, intent).setup().get();
        assertFalse(tutor.isFinishing());
    }

    @Test
    public void scheduledSyncRunsAndNotifies() throws Exception
    {
        account();
        store(R.string.pref_key_sync_enabled, true);
        AlarmService.updateAlarms(app());
        // Checks that no dictionary exists before the alarm fires, so the later check shows this
        // sync saved them.
        assertTrue(DataHelper.getDictHelper().getList().isEmpty());

        fire(alarm(AlarmManager.RTC));

        final String ok = app().getString(R.string.sync_ok);
        // Notifications are on here, so the test waits for the sync_ok text instead of counting
        // events.
        waitFor("the sync result", () -> ok.equals(text(notification(AlarmService.NOTIFICATION_ID_SYNC))));
        assertFalse(DataHelper.getDictHelper().getList().isEmpty());
        Intent intent = open(notification(AlarmService.NOTIFICATION_ID_SYNC));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tutorSettingsAreStoredAsTheTutorReadsThemAndTheTrainingHonoursThem() throws Exception
    {
        // a synced dictionary with words, last trained with cards
        account();
        // The loop keeps the last dictionary that has words. If none has any, dictionary stays
        // null and the next line throws.
        sync();
        Dictionary dictionary = null;
        for (Dictionary d : DataHelper.getDictHelper().getList()) {
            if (!DataHelper.getWordHelper().getList(d.getServerId()).isEmpty())
                dictionary = d;
        }
        PreferenceStore.setLastTutorMode(TutorMode.Cards);
        PreferenceStore.setLastTutorDictionary(dictionary.getServerId());
        PreferenceStore.setTutorLevels(LanguageLevel.getValuesSum());
        // Registering this service's binder makes the tutor's bindService connect to this
        // instance.
        TutorService service = Robolectric.buildService(TutorService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TutorService.class), service.onBind(null));

        MainActivity main = startMain();
        drawer(main, R.string.action_main_start);
        TutorActivity tutor = next(main, TutorActivity.class);
        shadowOf(tutor).clickMenuItem(R.id.action_settings);
        TutorSettingsActivity settings = next(tutor, TutorSettingsActivity.class);

        // Each click toggles one switch, so every flag read afterwards must be the opposite of
        // before. The order of keys matches tutorFlags().
        boolean[] before = tutorFlags();
        // the example's translation depends on the example, so it goes first
        int[] keys = {R.string.pref_key_tutor_screen_on, R.string.pref_key_tutor_auto_speech, R.string.pref_key_tutor_spell,
                R.string.pref_key_tutor_say_example_translation, R.string.pref_key_tutor_say_example,
                R.string.pref_key_tutor_display_example, R.string.pref_key_tutor_offline,
                R.string.pref_key_tutor_block_mic, R.string.pref_key_tutor_mute};
        for (int key : keys) {
            click(settings, key);
        }
        boolean[] after = tutorFlags();
        for (int i = 0; i < before.length; i++) {
            assertEquals("setting " + i, !before[i], after[i]);
        }
        enter(settings, R.string.pref_key_tutor_listen_delay, "7000");
        enter(settings, R.string.pref_key_tutor_spell_delay, "300");
        assertEquals(7000, PreferenceHelper.getTutorListenDelay());
        assertEquals(300, PreferenceHelper.getTutorSpellDelay());
        // Closes the settings screen; the idle then lets the tutor resume and pick up the new
        // values.
        settings.finish();

        // now muted, spelling with 300 ms between letters, no example
        idle(1500);
        tutor.findViewById(R.id.quickModeLayout).performClick();
        // Training starts from the quick-mode view. The test waits until the tutor has its
        // service, then reports text-to-speech as ready through the listener the shadow captured.
        waitFor("the training", () -> tutor.getTutorService() != null);
        idle(1000);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(100);
        // Muted, so nothing may be spoken when training starts.
        assertTrue(speech.getSpokenTextList().isEmpty());

        // The button still speaks the word's name once. Spelling then adds one utterance per
        // letter or digit, 300 ms apart: after 299 ms there is still one entry, and at 300 ms
        // there are two. A name such as "ice-cream" has 8 letters, so it ends with 9 entries.
        tutor.findViewById(R.id.sayNativeButton).performClick();
        String name = TestContainer.getWord().getWordData(TestContainer.getInstance().isUseNative()).getName();
        assertEquals(name, speech.getLastSpokenText());
        idle(299);
        assertEquals(1, speech.getSpokenTextList().size());
        idle(1);
        assertEquals(2, speech.getSpokenTextList().size());
        idle(300 * name.length());
        assertEquals(1 + name.replaceAll("[^\\p{L}\\p{N}]", "").length(), speech.getSpokenTextList().size());
    }

    /** Each tutor flag as PreferenceHelper reads it, in the order of the keys clicked above. */
    private static boolean[] tutorFlags()
    {
        // Each entry is read through PreferenceHelper, the way the tutor reads it, not from the
        // raw preference store.
        return new boolean[]{PreferenceHelper.isScreenOn(), PreferenceHelper.isTutorReadAuto(), PreferenceHelper.isTutorSpell(),
                PreferenceHelper.isTutorSayExampleTranslation(), PreferenceHelper.isTutorSayExample(),
                PreferenceHelper.isTutorDisplayExample(), PreferenceHelper.isTutorOffline(),
                PreferenceHelper.isTutorBlockMic(), PreferenceHelper.isTutorMute()};
    }

    @Test
    public void buyShowsPriceRefusesUnpaidAndStoresPaidPurchase() throws Exception
    {
        account();
        MainActivity main = startMain();
        drawer(main, R.string.action_main_buy);
        BuyActivity buy = next(main, BuyActivity.class);
        TextView button = (TextView) buy.findViewById(R.id.buyTextView);
        // The button must show the price, and the buy layout must be visible.
        assertEquals("Buy for $4.99", button.getText().toString());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buyLayout).getVisibility());

        // While unpaid, the click must end in the "Nothing was paid." problem toast. No full
        // version and no purchase row may appear, and the buy layout stays visible.
        button.performClick();
        idle(500);
        assertEquals(app().getString(R.string.billing_buy_problem, "Nothing was paid."), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceHelper.isFullVersion());
        assertTrue(DataHelper.getPurchaseHelper().getList().isEmpty());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buyLayout).getVisibility());

        // Once paid, the same click must store one purchase, upload it and finish the activity.
        // The server must then list the purchase and report the user as FullVersion.
        setPaid(true);
        button.performClick();
        waitFor("the purchase upload", buy::isFinishing);
        assertTrue(PreferenceHelper.isFullVersion());
        List<Purchase> purchases = DataHelper.getPurchaseHelper().getList();
        assertEquals(1, purchases.size());
        String uploaded = server.call(EMAIL, "GET", "/api/Purchase", null);
        assertTrue(uploaded, uploaded.contains(purchases.get(0).getServerId().toString()));
        assertTrue(server.call(EMAIL, "GET", "/api/User", null).contains("\"FullVersion\":true"));
    }
}
