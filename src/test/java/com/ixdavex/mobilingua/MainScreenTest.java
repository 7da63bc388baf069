/*
 * Robolectric tests of the main screen, each driving MainActivity as a logged-in user reaches it
 * through the splash. start() sets the login flag, builds the splash, lets it route onward and
 * builds the main screen from the intent it started. The tests then use the drawer, menu, plan
 * list rows, dialogs, calendar and swipe refresh, and check started intents, toasts, views and
 * stored plans. Static helpers seed plans, dictionaries and words through DataHelper and read
 * laid-out rows; PlanRulesTest reuses them. AsyncTasks run inline before each test, and after each
 * one any BackendServer a test started is stopped and its system property cleared.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.AboutActivity;
import com.ixdavex.mobilingua.activities.BuyActivity;
import com.ixdavex.mobilingua.activities.DictsActivity;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.activities.LookupListActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.ProgressActivity;
import com.ixdavex.mobilingua.activities.SettingsActivity;
import com.ixdavex.mobilingua.activities.SplashActivity;
import com.ixdavex.mobilingua.activities.TestActivity;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.activities.UserDictionaryActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import backend.BackendServer;

public class MainScreenTest extends AppTest
{
    /**
     * Local backend started only by the sync test; it stays null in the other tests, so stopServer
     * checks it first.
     */
    private BackendServer server;

    /** Runs the app's AsyncTasks in order on the calling thread, so every test is deterministic. */
    @Before
    public void serialTasks()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
        // Cleared even when no server ran, so no later test inherits the backend URL set in
        // todaysRowActionsAndNewWordButton.
        System.clearProperty("mobilingua.server");
    }

    /** Logs in, starts the app at the splash and opens the screen it routes to. */
    static ActivityController<MainActivity> start()
    {
        // commit writes the login flag synchronously, so the splash built on the next line already
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_logged_in_key", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next screen only after this idle, so the intent is read
        // afterwards.
        idle(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The main screen is built from the exact intent the splash started, so whatever the
        // splash put in it carries over; each call to start() builds a fresh splash and main
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(100);
        return controller;
    }

    static ListView plans(MainActivity main)
    {
        return (ListView) main.findViewById(R.id.listView);
    }

    /** A laid-out row of the plan list. */
    static View row(MainActivity main, int position)
    {
        // Idles first so a pending layout pass has laid out the list's children.
        idle(100);
        ListView list = plans(main);
        // getChildAt counts from the first visible row, so the adapter position is shifted by it;
        // position 8 with row 5 first visible reads child 3. A row scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(View parent, int id)
    {
        // Both INVISIBLE and GONE count as not shown.
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Date dayStart(int daysAgo)
    {
        // Midnight of today in local time; the time fields are dropped by building the calendar
        // from year, month and date only.
        Calendar now = new GregorianCalendar();
        Calendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        // Calendar.add rolls over month and year, so one day before the 1st of March is the last
        // day of February.
        day.add(Calendar.DATE, -daysAgo);
        return day.getTime();
    }

    static Plan savePlan(int daysAgo, int learn, int add, int revise, State state)
    {
        // Id 0 with a fresh random UUID, dated at midnight daysAgo days back, with the given
        // learn, add and revise targets.
        Plan plan = new Plan(0, UUID.randomUUID(), dayStart(daysAgo), learn, add, revise, state);
        DataHelper.getPlanHelper().save(plan, false);
        return plan;
    }

    static Dictionary saveUserDictionary(String name)
    {
        // The cast picks the UUID overload of the constructor for a null argument.
        Dictionary dictionary = new Dictionary((UUID) null);
        dictionary.setName(name);
        dictionary.setNativeLanguage("en");
        dictionary.setTranslateLanguage("ru");
        dictionary.setActive(true);
        DataHelper.getDictHelper().save(dictionary, false);
        return dictionary;
    }

    static Word newWord(Dictionary dictionary, String name, String translation)
    {
        Word word = new Word(dictionary.getServerId());
        word.getNativeData().setName(name);
        word.getNativeData().setTranslation(translation);
        // Gives the translate side the same name and translation as the native side.
        word.copyNativeDataToTranslate();
        return word;
    }

    static AlertDialog latestDialog()
    {
        // Returns null when no dialog has been shown yet; the cast assumes the latest one is an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of a dialog; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which)
    {
        // The click's handler runs through the main looper, hence the idle before the caller reads
        // its effects.
        dialog.getButton(which).performClick();
        idle(100);
    }

    static Intent nextStarted(MainActivity main)
    {
        // Robolectric removes the intent it returns, so each call yields the next started screen,
        // or null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent)
    {
        // The screen's simple name is the failure message, so a missing intent names the screen
        // that was expected.
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Taps a target of a row and saves the value picked in the number picker. */
    static void editTarget(MainActivity main, int targetLayoutId, int value)
    {
        // Targets are edited on today's row, position 0.
        row(main, 0).findViewById(targetLayoutId).performClick();
        AlertDialog dialog = latestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void drawerTitlesOpenTheirScreens()
    {
        MainActivity main = start().get();
        // Nothing has been started by the time the screen is shown.
        assertNull("the drawer selects nothing at start", nextStarted(main));

        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        String[] titles = main.getResources().getStringArray(R.array.action_main_titles_array);
        // One expected screen per drawer title, in drawer order; the null entry opens a web page
        // with ACTION_VIEW instead of a screen.
        Class<?>[] screens = {TutorActivity.class, DictsActivity.class, UserDictionaryActivity.class,
                LookupListActivity.class, TestActivity.class, SettingsActivity.class, ProgressActivity.class,
                BuyActivity.class, null};
        // Equal counts make sure the loop below reaches every drawer entry.
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], drawer.getAdapter().getItem(i));
            // Taking child i assumes every entry is laid out on screen at once.
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            Intent intent = nextStarted(main);
            if (screens[i] != null)
                assertOpens(screens[i], intent);
            else {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(Uri.parse("https://vocab-trainer.example/home/faq"), intent.getData());
            }
        }

        // The test is only for learners of English.
        PreferenceHelper.setLanguageLearn("de");
        // Position 4 is the entry that opened TestActivity above; for a German learner it shows a
        // toast instead.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        assertNull(nextStarted(main));
        assertEquals(main.getString(R.string.activity_main_test_unavailable), ShadowToast.getTextOfLatestToast());

        // The options menu's about and settings items open their screens as well.
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertOpens(AboutActivity.class, nextStarted(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertOpens(SettingsActivity.class, nextStarted(main));
    }

    @Test
    public void dailyPlanListsTodayFirstWithItsProgress()
    {
        Dictionary dictionary = saveUserDictionary("My words");
        Word word = newWord(dictionary, "cat", "кошка");
        DataHelper.getWordHelper().save(word, true);
        // The training shows on today's row with 7 correct and 3 incorrect, as asserted below.
        History training = new History(0, UUID.randomUUID(), new Date(), 7, 10, dictionary.getServerId(), 15);
        DataHelper.getHistoryHelper().save(training);
        // Yesterday's plan, with targets learn 4, add 1, revise 10, becomes the source of today's
        // targets.
        savePlan(1, 4, 1, 10, State.Normal);

        MainActivity main = start().get();
        // Two rows: today's plan, added by the app at start, and the plan saved for yesterday.
        assertEquals(2, plans(main).getAdapter().getCount());
        View today = row(main, 0);
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM");
        assertEquals("Today, " + day.format(dayStart(0)), text(today, R.id.dayTextView));
        // Targets come from the last plan; the counts from the day's words and trainings.
        assertEquals("0/4", text(today, R.id.learnWordsTextView));
        // The one word saved today meets the add target of 1.
        assertEquals("1/1", text(today, R.id.addWordsTextView));
        assertEquals("10/10", text(today, R.id.reviseWordsTextView));
        assertEquals(1, ((ProgressBar) today.findViewById(R.id.addWordsProgress)).getProgress());
        // Red smile for a learn target not met (0 of 4), green for an add target met (1 of 1).
        assertEquals(R.drawable.ic_smile_red_128, smile(today, R.id.learnSmileImageView));
        assertEquals(R.drawable.ic_smile_green_128, smile(today, R.id.addSmileImageView));
        ViewGroup trainings = (ViewGroup) today.findViewById(R.id.learningLayout);
        assertEquals("My words", text(trainings, R.id.historyDictTextView));
        assertEquals("7", text(trainings, R.id.correctTextView));
        assertEquals("3", text(trainings, R.id.incorrectTextView));
        assertEquals("cat", text(today.findViewById(R.id.dictionaryLayout), R.id.wordNameTextView));
        // Yesterday's row, bound into a recycled row of today, keeps none of today's entries.
        ListAdapter adapter = plans(main).getAdapter();
        View yesterday = adapter.getView(1, adapter.getView(0, null, plans(main)), plans(main));
        assertEquals("Yesterday, " + day.format(dayStart(1)), text(yesterday, R.id.dayTextView));
        assertFalse(shown(yesterday, R.id.startTrainingLayout));
        // Null rather than hidden: the recycled row's training entries are removed, not just made
        // invisible.
        assertNull(yesterday.findViewById(R.id.historyDictTextView));
        assertFalse(shown(yesterday, R.id.dictionaryTopLayout));

        // Tapping a target opens the number picker; the saved value shows.
        editTarget(main, R.id.learnWordsLayout, 30);
        assertEquals("0/30", text(row(main, 0), R.id.learnWordsTextView));
        // Index 0 of the stored plans is today's, since yesterday's kept its target of 4; the new
        // target of 30 is saved, not only shown.
        assertEquals(30, DataHelper.getPlanHelper().getList().get(0).getLearnWords());

        // A word of the day opens for editing.
        ((ViewGroup) row(main, 0).findViewById(R.id.dictionaryLayout)).getChildAt(0).performClick();
        Intent edit = nextStarted(main);
        assertOpens(EditActivity.class, edit);
        // The extra carries the word's server id.
        assertEquals(word.getServerId(), edit.getSerializableExtra(EditActivity.KEY_WORD_ID));
    }

    private static int smile(View row, int id)
    {
        // getCreatedFromResId tells which drawable resource the smile image was loaded from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void todaysRowActionsAndNewWordButton() throws Exception
    {
        server = BackendServer.start(0);
        // The app reads the backend base URL from this property; the registered account and the
        // stored login let the sync below succeed.
        System.setProperty("mobilingua.server", server.getBaseUrl());
        server.register("ann@example.com", "secret", "ru", "en");
        PreferenceHelper.setSyncLogin("ann@example.com");
        PreferenceHelper.setSyncPassword("secret");

        MainActivity main = start().get();
        main.findViewById(R.id.fab).performClick();
        assertOpens(EditActivity.class, nextStarted(main));

        row(main, 0).findViewById(R.id.startTrainingLayout).performClick();
        // The tap's work finishes only after idling, so the started screen is read afterwards.
        idle(300);
        assertOpens(TutorActivity.class, nextStarted(main));
        row(main, 0).findViewById(R.id.startTestLayout).performClick();
        idle(300);
        assertOpens(TestActivity.class, nextStarted(main));

        // The new plan is not synced yet: the sync button shows, and after the sync it is gone.
        assertTrue(shown(row(main, 0), R.id.syncLayout));
        row(main, 0).findViewById(R.id.syncLayout).performClick();
        idle(400);
        assertEquals(main.getString(R.string.sync_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(row(main, 0), R.id.syncLayout));
        // Syncing moves today's plan from Added, the state of a new plan, to Normal.
        assertEquals(State.Normal, DataHelper.getPlanHelper().getList().get(0).getState());
    }

    @Test
    public void calendarJumpsToTheChosenDay() throws Exception
    {
        // Nine past plans plus today's make ten rows, more than fit on screen, so the jump must
        // scroll the list.
        for (int i = 1; i <= 9; i++)
            savePlan(i, 20, 10, 100, State.Normal);
        MainActivity main = start().get();
        assertEquals(0, plans(main).getFirstVisiblePosition());

        shadowOf(main).clickMenuItem(R.id.action_calendar);
        idle(100);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("CalendarDialogFragment");
        MaterialCalendarView calendar = (MaterialCalendarView) dialog.getDialog().findViewById(R.id.calendarView);
        // Rows run from today at position 0, so the day eight days back sits at position 8.
        CalendarDay target = CalendarDay.from(dayStart(8));
        // Shows the target's month so its day cell exists before it is searched for.
        calendar.setCurrentDate(target);
        idle(500);
        View dayView = findDay(calendar, target);
        assertNotNull(dayView);
        dayView.performClick();
        // Gives the dialog time to close and the list time to scroll before the checks.
        idle(2000);

        assertFalse(dialog.isAdded());
        ListView list = plans(main);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(list.getFirstVisiblePosition() <= 8 && 8 <= list.getLastVisiblePosition());
    }

    /** The shown, enabled day cell of the calendar for the given day. */
    private static View findDay(View view, CalendarDay day) throws Exception
    {
        // Only an enabled, shown cell matches, so a hidden or disabled cell for the same day is
        // passed over; its date is read through reflection.
        if (view.getClass().getSimpleName().equals("DayView") && view.isEnabled() && view.isShown()) {
            Method getDate = view.getClass().getDeclaredMethod("getDate");
            getDate.setAccessible(true);
            if (day.equals(getDate.invoke(view)))
                return view;
        }
        // Depth-first search through the children; the first match is returned, and null when no
        // cell matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), day);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void swipeReloadsThePlans() throws Exception
    {
        MainActivity main = start().get();
        Dictionary dictionary = saveUserDictionary("My words");
        // The word is saved after the screen loaded, so the list cannot show it until a reload.
        DataHelper.getWordHelper().save(newWord(dictionary, "dog", "собака"), false);
        assertFalse(shown(row(main, 0), R.id.dictionaryTopLayout));

        View swipe = main.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // A press near the top, ten moves of 40 px down to y 410 and a release there: a 400 px
        // pull downwards.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 410, 0));
        // The host runs view animations without the view's own end callback, which the spinner
        // waits for before it calls the app's refresh listener: end it as a drawn frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Child 1 of the swipe container is the spinner that waits for this end callback.
        animationEnd.invoke(((ViewGroup) swipe).getChildAt(1));
        idle(100);

        // The dictionary part that was hidden before the swipe now shows the new word, so the
        // plans were reloaded.
        assertTrue(shown(row(main, 0), R.id.dictionaryTopLayout));
        assertEquals("dog", text(row(main, 0).findViewById(R.id.dictionaryLayout), R.id.wordNameTextView));
    }

    @Test
    public void whatsNewShowsOnceUntilGotIt()
    {
        MainActivity main = start().get();
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.activity_main_whats_new), shadowOf(dialog).getTitle().toString());
        String[] notes = main.getResources().getStringArray(R.array.whats_new_1);
        String message = shadowOf(dialog).getMessage().toString();
        String nl = System.getProperty("line.separator");
        // The first two notes are joined by a blank line; startsWith because the message goes on
        // after the second note.
        assertTrue(message.startsWith(notes[0] + nl + nl + notes[1] + nl));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button stores version 1, which keeps the dialog from showing
        // again.
        assertEquals(1, PreferenceStore.getWhatsNewVersion());

        start();
        // No new dialog on the second start: the latest dialog is still the earlier one.
        assertSame(dialog, latestDialog());
    }

    @Test
    public void rateDialogFromTheThirdDayUntilNo()
    {
        // Marking the what's-new version as seen keeps that dialog out of the way of the rate
        // dialog.
        PreferenceStore.setWhatsNewVersion(1);
        start();
        // The first launch only records its time and shows no dialog.
        assertNull(latestDialog());
        long first = PreferenceStore.getRateFirstLaunched();
        assertTrue(Math.abs(System.currentTimeMillis() - first) < 60000);

        // Moves the recorded first launch back three days (259,200,000 ms), so the next start
        // shows the rate dialog.
        PreferenceStore.setRateFirstLaunched(first - 3L * 24 * 3600 * 1000);
        MainActivity main = start().get();
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.app_rater_message), shadowOf(dialog).getMessage().toString());
        // The negative answer stops the rate dialog, as the next start shows no new one.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);

        start();
        assertSame(dialog, latestDialog());
    }

    @Test
    public void backAsksBeforeExit()
    {
        PreferenceStore.setWhatsNewVersion(1);
        MainActivity main = start().get();
        main.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.activity_main_exit), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves the screen open; only the positive answer finishes it.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndFullVersionLabel()
    {
        MainActivity main = start().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = nextStarted(main);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen shows version 1.0 and hides the full-version label.
        assertEquals("1.0", text(screen.getWindow().getDecorView(), R.id.versionTextView));
        assertFalse(shown(screen.getWindow().getDecorView(), R.id.versionAdvancedTextView));

        // With the full-version flag set, the same intent builds a new about screen that shows the
        // label.
        PreferenceHelper.setFullVersion(true);
        screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shown(screen.getWindow().getDecorView(), R.id.versionAdvancedTextView));
    }
}
