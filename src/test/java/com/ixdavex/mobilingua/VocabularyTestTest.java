/*
 * Robolectric tests that drive the vocabulary test screen through its pages and check what it
 * shows, stores and starts. start() opens the screen and fills the shared fields test, pager and
 * list, and every row, tick, word, rank and next helper then acts on that list, so start must come
 * first. rank() fills the static ranks map from the freq.data asset on first use and keeps it for
 * later tests in the same JVM. lookUp() records the request that comeBack() later replays, and
 * stopServer() stops the backend that only the lookup test starts.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.LookupActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.SplashActivity;
import com.ixdavex.mobilingua.activities.TestActivity;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

/**
 * The vocabulary test as a logged-in English learner reaches it from the main screen's drawer:
 * quick and full runs, the lookup of a word, the toast for other learners, and the scoring rules.
 */
public class VocabularyTestTest extends AppTest
{
    /**
     * Maps each word, the first space-separated token of a freq.data line, to its 1-based line
     * number; null until the first rank() call fills it.
     */
    private static Map<String, Integer> ranks;

    /**
     * Set by start() for each run; a new start() replaces it, so the scoring blocks each work on a
     * fresh screen.
     */
    private TestActivity test;
    private ViewPager pager;
    private ListView list;
    /**
     * Only the lookup test starts a server, so this stays null elsewhere and stopServer does
     * nothing.
     */
    private BackendServer server;
    /**
     * Set by lookUp() and read by comeBack(), so comeBack answers the most recent lookup.
     */
    private ShadowActivity.IntentForResult request;

    @After
    public void stopServer()
    {
        if (server != null) {
            server.stop();
            // Removes the property the lookup test set, so it does not carry over to later tests
            // in the same JVM.
            System.clearProperty("mobilingua.server");
        }
    }

    /**
     * Logs in (learning language as given), lets the splash route to MainActivity and taps the
     * drawer title; returns what MainActivity started, or null.
     */
    static Intent fromDrawer(String learn, int titleRes)
    {
        // commit() writes synchronously, so the login flag and learning language are stored before
        // the splash is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_logged_in_key", true).putString("pref_key_language_learn", learn).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        // The intent the splash started is used as MainActivity's intent, the way the splash
        // routed it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer row for a title is its index in the same string array; that index serves as
        // child index, position and id in the click below.
        int position = Arrays.asList(main.getResources().getStringArray(R.array.action_main_titles_array))
                .indexOf(main.getString(titleRes));
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Null when MainActivity started nothing, which the toast test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks a view whose handler runs after the press animation. */
    static void click(View view)
    {
        // performClick returns true only when a click listener ran, so a view without a handler
        // fails here.
        assertTrue(view.performClick());
        idle(300);
    }

    /**
     * Depth-first search of the view tree for the first TextView, buttons included, whose text
     * equals the given string exactly; null when none matches.
     */
    static View byText(View root, String text)
    {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the test screen as given, chooses the mode and reads the instructions. */
    private void start(Intent intent, boolean full)
    {
        test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        // Forgets what setup started, so later checks of started activities see only what the test
        // itself triggers.
        shadowOf(test).clearNextStartedActivities();
        pager = (ViewPager) test.findViewById(R.id.pager);
        idle(1000);
        click(test.findViewById(full ? R.id.fullModeLayout : R.id.quickModeLayout));
        // Page 0 offers the modes, page 1 holds the instructions, page 2 the word list and page 3
        // the result.
        assertEquals(1, pager.getCurrentItem());
        click(byText(pager, test.getString(R.string.test_start)));
        assertEquals(2, pager.getCurrentItem());
        list = (ListView) test.findViewById(R.id.listView);
    }

    private View row(int position)
    {
        // A ListView holds children only for visible rows, so the list is scrolled to the row
        // before the child is read.
        list.setSelection(position);
        idle(50);
        // Child index is the position minus the first visible one: with row 30 at the top,
        // position 35 is child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tick(int... positions)
    {
        for (int position : positions) {
            // Passes the row, its position and its adapter id, as a real tap on the row would.
            list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        }
    }

    private String word(int position)
    {
        return ((TextView) row(position).findViewById(R.id.itemTextView)).getText().toString();
    }

    /** The word's line in freq.data, which is its rank. */
    private int rank(int position) throws Exception
    {
        if (ranks == null) {
            ranks = new HashMap<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(test.getAssets().open("dicts/freq.data")));
            String line;
            while ((line = reader.readLine()) != null) {
                // The n-th line gets rank n as long as the first tokens are distinct; a repeated
                // word keeps only its last line.
                ranks.put(line.split(" ")[0], ranks.size() + 1);
            }
            reader.close();
        }
        // Unboxing throws a NullPointerException when the shown word is not in freq.data.
        return ranks.get(word(position));
    }

    private int midpoint(int position) throws Exception
    {
        // Integer division floors the half gap: ranks 5500 and 6101 give 5500 + 300 = 5800.
        return rank(position) + (rank(position + 1) - rank(position)) / 2;
    }

    private void next()
    {
        click(test.findViewById(R.id.nextStepButton));
    }

    private void scrollAndNext()
    {
        // Selecting the last row scrolls the list to its end, which the screen requires before
        // next() moves on.
        row(list.getCount() - 1);
        next();
    }

    private String shown(int id)
    {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    private void assertResult(int words, LanguageLevel level)
    {
        // The result is on page 3; the level text is the language_levels entry at the enum's
        // ordinal, and both values must also be stored in preferences.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(String.valueOf(words), shown(R.id.testResultWordsTextView));
        assertEquals(test.getResources().getStringArray(R.array.language_levels)[level.ordinal()],
                shown(R.id.testResultLevelTextView));
        assertEquals(words, PreferenceHelper.getVocabularyTestResult());
        assertEquals(level, PreferenceHelper.getUserLevel());
    }

    @Test
    public void quickTestStoresAndShowsTheEstimate() throws Exception
    {
        start(fromDrawer("en", R.string.action_main_test), false);
        // Quick mode lists 40 words.
        assertEquals(40, list.getCount());
        tick(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);

        // Next before the end of the list was seen only warns.
        next();
        assertEquals(test.getString(R.string.activity_test_check_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, pager.getCurrentItem());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Taken before finishing the test, so the stored test date can be shown to be set by this
        // run.
        long before = System.currentTimeMillis();
        assertFalse(PreferenceStore.isUserSettingsChanged());
        scrollAndNext();
        // Word 9 lies in ranks 5401..6000 and word 10 in 6001..6600: the estimate is between them.
        int words = midpoint(9);
        assertResult(words, LanguageLevel.Advanced);
        assertTrue(PreferenceStore.getTestDate().getTime() >= before);
        assertTrue(PreferenceStore.isUserSettingsChanged());

        // Publishing opens a VIEW intent whose query carries the word count and learning language.
        click(byText(pager, test.getString(R.string.test_publish)));
        Intent share = shadowOf(test).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("https://vocab-share.example/ru/Share/TestResult/?levelCode=4&wordCount=" + words + "&langCode=en",
                share.getDataString());

        click(byText(pager, test.getString(R.string.test_finish)));
        // The finish button ends the activity.
        assertTrue(test.isFinishing());
    }

    @Test
    public void fullTestScoresTheSecondListFromTheFirstListsBand() throws Exception
    {
        start(fromDrawer("en", R.string.action_main_test), true);
        tick(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        // The band for the second list runs from the last known word's rank up to the first
        // unknown's rank, widened to at least 120: low 5800 and rank 5850 give high 5920.
        int low = rank(9);
        int high = Math.max(rank(10), low + 120);
        scrollAndNext();

        // The second list, which has to be scrolled to its end as well: 120 words between the
        // last known and the first unknown word.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(120, list.getCount());
        // The second list starts with nothing ticked.
        assertFalse(((CheckBox) row(0).findViewById(R.id.itemCheckBox)).isChecked());
        next();
        assertEquals(2, pager.getCurrentItem());
        // Dismissed so the warning does not remain the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        for (int i = 0; i < 120; i++) {
            assertTrue(rank(i) > low && rank(i) <= high);
        }

        // Ticking the first 60 of 120 makes rows 59 and 60 the boundary, so the estimate is their
        // midpoint and the level depends on where it falls against 5500.
        for (int i = 0; i < 60; i++) {
            tick(i);
        }
        scrollAndNext();
        int words = midpoint(59);
        assertResult(words, words < 5500 ? LanguageLevel.Intermediate : LanguageLevel.Advanced);
    }

    @Test
    public void scoringRules() throws Exception
    {
        // A plain intent with no extras starts the screen directly; each block below calls start()
        // again for a fresh run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);

        // Nothing known: no words, the lowest level.
        start(intent, false);
        scrollAndNext();
        assertResult(0, LanguageLevel.Beginner);

        // Every word known: the rank of the last one.
        start(intent, false);
        for (int i = 0; i < 40; i++) {
            tick(i);
        }
        scrollAndNext();
        // Ticking all 40 rows gives the last row's rank.
        assertResult(rank(39), LanguageLevel.Proficient);

        // Only the first word known: half its rank.
        start(intent, false);
        tick(0);
        scrollAndNext();
        // With only row 0 ticked the estimate is its rank halved, floored by integer division.
        assertResult(rank(0) / 2, LanguageLevel.Beginner);

        // Known words after unknown ones count against them: yes, no, yes gives the midpoint of
        // the first two.
        start(intent, false);
        tick(0, 2);
        scrollAndNext();
        assertResult(midpoint(1), LanguageLevel.Beginner);
    }

    /** Taps the word of a row: the lookup opens as a dialog for a result; returns it built. */
    private LookupActivity lookUp(int position)
    {
        String word = word(position);
        row(position).findViewById(R.id.itemTextView).performClick();
        // The start request is kept for comeBack(), and clearing afterwards leaves only later
        // starts to be found.
        request = shadowOf(test).getNextStartedActivityForResult();
        shadowOf(test).clearNextStartedActivities();
        assertEquals(LookupActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(0, request.requestCode);
        assertTrue(request.intent.hasExtra(LookupActivity.DialogMode));
        assertEquals(word, request.intent.getStringExtra(LookupActivity.LEMMA_KEY));
        assertEquals("en", request.intent.getStringExtra(LookupActivity.LANG_FROM_KEY));
        assertEquals(PreferenceHelper.getLanguageNative(), request.intent.getStringExtra(LookupActivity.LANG_TO_KEY));
        // The dialog is built from the very intent the test screen sent, so it must show the same
        // word.
        LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, request.intent).setup().get();
        assertEquals(word, ((TextView) lookup.findViewById(R.id.activityLookupLemma)).getText().toString());
        return lookup;
    }

    private void comeBack(LookupActivity lookup)
    {
        // Hands the dialog's result code and intent to the test screen as if it had returned to
        // the request recorded by lookUp().
        shadowOf(test).receiveResult(request.intent, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
    }

    @Test
    public void tappedWordOpensTheLookupDialogAndComesBack() throws Exception
    {
        server = BackendServer.start(0);
        // The backend's address is passed on as a system property, which stopServer removes again.
        System.setProperty("mobilingua.server", server.getBaseUrl());
        start(fromDrawer("en", R.string.action_main_test), false);
        tick(0);

        // Back from the dialog: the test is as it was.
        LookupActivity lookup = lookUp(0);
        lookup.onBackPressed();
        assertTrue(lookup.isFinishing());
        comeBack(lookup);
        // Coming back by the back key starts no further lookup.
        assertNull(shadowOf(test).getNextStartedActivityForResult());
        assertEquals(2, pager.getCurrentItem());
        // The tick set before the lookup survives the round trip.
        assertTrue(((CheckBox) row(0).findViewById(R.id.itemCheckBox)).isChecked());

        // A linked word in a dialog comes back to the test, which looks it up in a new dialog.
        ClickableSpan link = null;
        // Looks up successive rows until a dialog shows a text with a clickable link.
        for (int i = 0; link == null; i++) {
            lookup = lookUp(i);
            link = findLink(lookup.getWindow().getDecorView());
        }
        // Clicking the link finishes the dialog with RESULT_OK and a lemma in the result intent.
        link.onClick(lookup.findViewById(R.id.activityLookupBaseView));
        assertTrue(lookup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
        comeBack(lookup);
        ShadowActivity.IntentForResult again = shadowOf(test).getNextStartedActivityForResult();
        assertTrue(again.intent.hasExtra(LookupActivity.DialogMode));
        // the lookup takes the link's WordNet stem, which is lower case
        assertEquals(shadowOf(lookup).getResultIntent().getStringExtra(LookupActivity.LEMMA_KEY).toLowerCase(Locale.ROOT),
                again.intent.getStringExtra(LookupActivity.LEMMA_KEY));
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Depth-first search for the first ClickableSpan in any TextView whose text is Spanned; null
     * when the tree has none.
     */
    private static ClickableSpan findLink(View view)
    {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            if (spans.length > 0) {
                return spans[0];
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ClickableSpan found = findLink(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void learnerOfAnotherLanguageGetsTheToast()
    {
        // For a German learner MainActivity starts nothing and shows the unavailable toast
        // instead.
        assertNull(fromDrawer("de", R.string.action_main_test));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_main_test_unavailable),
                ShadowToast.getTextOfLatestToast());
    }
}
