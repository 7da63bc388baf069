/*
 * Checks the rules behind the settings features, reusing SettingsTest's static helpers. Each test
 * writes preferences directly or through the settings screen, arms alarms through the
 * application's onCreate or AlarmService.updateAlarms, fires them by hand, and reads Robolectric's
 * shadow alarm, notification and dialog state. Tests that start a backend server or set the
 * billing flag depend on the @After hook to undo both before the next test runs.
 */
package com.ixdavex.mobilingua;

import static com.ixdavex.mobilingua.SettingsTest.alarm;
import static com.ixdavex.mobilingua.SettingsTest.app;
import static com.ixdavex.mobilingua.SettingsTest.enter;
import static com.ixdavex.mobilingua.SettingsTest.find;
import static com.ixdavex.mobilingua.SettingsTest.fire;
import static com.ixdavex.mobilingua.SettingsTest.notification;
import static com.ixdavex.mobilingua.SettingsTest.pref;
import static com.ixdavex.mobilingua.SettingsTest.setTime;
import static com.ixdavex.mobilingua.SettingsTest.store;
import static com.ixdavex.mobilingua.SettingsTest.text;
import static com.ixdavex.mobilingua.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.widget.TimePicker;

import com.ixdavex.mobilingua.activities.BuyActivity;
import com.ixdavex.mobilingua.activities.SettingsActivity;
import com.ixdavex.mobilingua.billing.IabHelper;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.utils.AlarmService;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * The rules the settings jobs rest on: alarm times, stored preference types, the scheduled sync's
 * outcomes and the restore of a purchase the store holds.
 */
public class SettingsRulesTest extends AppTest
{
    /**
     * SettingsTest.cleanUp resets the IabHelper paid field and stops any server that account()
     * started, so a later test does not start out paid or against an old server.
     */
    @After
    public void stopServer() throws Exception
    {
        SettingsTest.cleanUp();
    }

    /**
     * Pads hour and minute to two digits with Locale.US so the digits stay ASCII whatever the
     * default locale is. For example, 6:05 pm gives "18:05", the form the tests store under the
     * time keys.
     */
    private static String hhmm(Calendar time)
    {
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void alarmsComeAtTheNextTimeToComeAndApartByType()
    {
        // Taken before anything is stored, so it is a lower bound for both trigger times.
        long now = System.currentTimeMillis();
        Calendar soon = Calendar.getInstance();
        // Two minutes ahead, the reminder time is still to come today. Dropping the seconds in
        // hhmm keeps its trigger at least a minute after now, well inside the 3-minute window
        // checked below.
        soon.add(Calendar.MINUTE, 2);
        Calendar past = Calendar.getInstance();
        // Two minutes back, today's sync time has already passed, so its alarm must roll over to
        // tomorrow. The 22 to 25 hour window leaves slack around that 24-hour step.
        past.add(Calendar.MINUTE, -2);
        store(R.string.pref_key_scheduled_notification_enabled, true);
        store(R.string.pref_key_scheduled_time, hhmm(soon));
        store(R.string.pref_key_sync_enabled, true);
        store(R.string.pref_key_sync_time, hhmm(past));

        // as at the app's start
        ((MobiLinguaApplication) app()).onCreate();

        // alarm() fails on two alarms of one type, so this also checks that onCreate armed the
        // reminder only once.
        long reminder = alarm(AlarmManager.RTC_WAKEUP).getTriggerAtMs();
        assertTrue(reminder >= now && reminder <= now + 3 * 60000);
        long sync = alarm(AlarmManager.RTC).getTriggerAtMs();
        assertTrue(sync > now + 22 * 3600000L && sync <= now + 25 * 3600000L);

        // Turns only the reminder off. updateAlarms must then cancel that alarm and leave the sync
        // alarm at exactly the same trigger time.
        store(R.string.pref_key_scheduled_notification_enabled, false);
        AlarmService.updateAlarms(app());
        assertNull(alarm(AlarmManager.RTC_WAKEUP));
        assertEquals(sync, alarm(AlarmManager.RTC).getTriggerAtMs());
    }

    @Test
    public void numberEntryKeepsIntsAndTimeSurvivesReopening()
    {
        // setup() runs the activity through create, start and resume. The short idle lets posted
        // work finish before any row is clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        // Text that is not a number must leave the int preference readable; the test expects 2500
        // back.
        enter(settings, R.string.pref_key_vocabulary_threshold, "many");
        assertEquals(2500, PreferenceHelper.getVocabularyThreshold());
        // Empty text likewise must not break the getter, which should return 7.
        enter(settings, R.string.pref_key_test_interval, "");
        assertEquals(7, PreferenceHelper.getTestInterval());

        SettingsTest.click(settings, R.string.pref_key_scheduled_notification_enabled);
        setTime(settings, R.string.pref_key_scheduled_time, 6, 5);
        // Reopening in a fresh activity proves the summary and the picker come from the stored
        // "HH:mm" string, not from the first screen's memory.
        settings.finish();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        assertEquals("06:05", pref(again, R.string.pref_key_scheduled_time).getSummary());
        SettingsTest.click(again, R.string.pref_key_scheduled_time);
        // Clicking the row opened this dialog. Its picker should be preset from "06:05" parsed
        // back into 6 and 5.
        Dialog dialog = ((DialogPreference) pref(again, R.string.pref_key_scheduled_time)).getDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        assertEquals(6, picker.getHour());
        assertEquals(5, picker.getMinute());
    }

    @Test
    public void scheduledSyncIsQuietWhenAskedAndReportsFailure() throws Exception
    {
        // account() starts the server, points the app at it and stores a valid login, which the
        // first sync needs to succeed.
        SettingsTest.account();
        store(R.string.pref_key_sync_enabled, true);
        store(R.string.pref_key_sync_notification_enabled, false);
        AlarmService.updateAlarms(app());
        // The counter is registered before the alarm fires so no completion event is missed. The
        // finally block unregisters it so later tests do not keep it on the default bus.
        final SettingsTest.SyncDone done = new SettingsTest.SyncDone();
        EventBus.getDefault().register(done);
        try {
            fire(alarm(AlarmManager.RTC));
            // One completion event marks the end of the quiet sync. After it, no sync notification
            // may exist, yet dictionaries must have been saved.
            waitFor("the quiet sync", () -> done.count == 1);
            assertNull(notification(AlarmService.NOTIFICATION_ID_SYNC));
            assertFalse(DataHelper.getDictHelper().getList().isEmpty());

            store(R.string.pref_key_sync_notification_enabled, true);
            // With notifications back on and a password the server rejects, the second sync still
            // posts a completion event (count 2) and notifies with sync_forbidden.
            PreferenceHelper.setSyncPassword("wrong1");
            // Reading the RTC alarm again relies on it still being scheduled after the first
            // firing.
            fire(alarm(AlarmManager.RTC));
            waitFor("the failed sync", () -> done.count == 2);
            assertEquals(app().getString(R.string.sync_forbidden), text(notification(AlarmService.NOTIFICATION_ID_SYNC)));
        } finally {
            EventBus.getDefault().unregister(done);
        }
    }

    @Test
    public void purchasePaidButNotConsumedIsRestoredAndUploaded() throws Exception
    {
        // setPaid(true) lets launchPurchaseFlow succeed for "full_version". The helper is disposed
        // without consuming the purchase, and setPaid(false) then ensures only a restore can grant
        // the full version.
        SettingsTest.account();
        // a purchase the store recorded, whose app went away before it was consumed
        SettingsTest.setPaid(true);
        final IabHelper store = new IabHelper(app(), "");
        store.startSetup(result -> store.launchPurchaseFlow(null, "full_version", 0, null, ""));
        idle(100);
        store.dispose();
        SettingsTest.setPaid(false);

        // Opening BuyActivity without any click is expected to set the full version and store
        // exactly one purchase row.
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        idle(100);
        assertTrue(PreferenceHelper.isFullVersion());
        assertEquals(1, DataHelper.getPurchaseHelper().getList().size());
        // The newest dialog must be the restore prompt. Confirming it should upload the purchase
        // and finish the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.purchase_restore), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the purchase upload", buy::isFinishing);
        // The server's purchase list for this account must contain the stored purchase's server
        // id.
        String uploaded = SettingsTest.server.call(SettingsTest.EMAIL, "GET", "/api/Purchase", null);
        assertTrue(uploaded, uploaded.contains(DataHelper.getPurchaseHelper().getList().get(0).getServerId().toString()));
    }
}
