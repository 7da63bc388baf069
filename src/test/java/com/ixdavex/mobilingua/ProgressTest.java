/*
 * Robolectric tests of the progress screen, the history chart and level screens it opens, and the
 * level rules. seed() stores the user's level, a test result, plans for the last three days and
 * words learnt on chosen days. openProgress reaches the screen through the drawer, tap clicks a
 * card and returns the intent it started, and chartTexts builds the history screen, waits for its
 * data, draws the chart on a bitmap and collects the texts drawn. Legacy graphics mode gives the
 * ShadowLegacyCanvas that records those texts.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.HistoryActivity;
import com.ixdavex.mobilingua.activities.LevelActivity;
import com.ixdavex.mobilingua.activities.ProgressActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Progress, the history chart and the level screen, reached from the drawer's progress title;
 * then the level rules.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProgressTest extends AppTest
{
    /**
     * Midnight of today, moved by offset days and then by hour hours; day(-1, 12) is noon
     * yesterday.
     */
    private static Date day(int offset, int hour)
    {
        Calendar now = new GregorianCalendar();
        Calendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        // Calendar.add rolls the year over, so offsets across a new year give the right date.
        day.add(Calendar.DAY_OF_YEAR, offset);
        day.add(Calendar.HOUR_OF_DAY, hour);
        return day.getTime();
    }

    private static Dictionary dictionary(String nativeLanguage, String translateLanguage)
    {
        Dictionary dictionary = new Dictionary((UUID) null);
        // Names the dictionary after its languages, for example "ru-en".
        dictionary.setName(nativeLanguage + "-" + translateLanguage);
        dictionary.setNativeLanguage(nativeLanguage);
        dictionary.setTranslateLanguage(translateLanguage);
        DataHelper.getDictHelper().save(dictionary, false);
        return dictionary;
    }

    /** A word added three days ago and learnt at noon of the given day (null: not learnt). */
    private static void word(Dictionary dictionary, LanguageLevel level, Integer learntDay)
    {
        Date added = day(-3, 0);
        Word word = new Word(0, UUID.randomUUID(), 0, null, null, null, null, dictionary.getServerId(), State.Added,
                added, learntDay == null ? added : day(learntDay, 12), level, true, new WordData(added),
                new WordData(added), false);
        DataHelper.getWordHelper().save(word, false);
    }

    /**
     * An English learner at the intermediate level with a test result of 4000, plans for the last
     * three days, and words of an English dictionary learnt two days ago (one, beginner level) and
     * yesterday (two, intermediate), one not learnt, and one learnt German word.
     */
    private static void seed()
    {
        PreferenceHelper.setUserLevel(LanguageLevel.Intermediate);
        PreferenceHelper.setVocabularyTestResult(4000);
        // Plans for two days ago, yesterday and today, each at midnight with targets 20, 10 and
        // 100.
        for (int offset = -2; offset <= 0; offset++) {
            DataHelper.getPlanHelper().save(new Plan(0, UUID.randomUUID(), day(offset, 0), 20, 10, 100, State.Added), false);
        }
        Dictionary english = dictionary("ru", "en");
        word(english, LanguageLevel.Beginner, -2);
        word(english, LanguageLevel.Intermediate, -1);
        word(english, LanguageLevel.Intermediate, -1);
        word(english, LanguageLevel.Beginner, null);
        // The German word is learnt too but must not count toward the English progress.
        word(dictionary("ru", "de"), LanguageLevel.Intermediate, -1);
    }

    private static ProgressActivity openProgress()
    {
        Intent intent = VocabularyTestTest.fromDrawer("en", R.string.action_main_history);
        assertEquals(ProgressActivity.class.getName(), intent.getComponent().getClassName());
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, intent).setup().get();
        // Lets the screen finish loading its counts before the caller reads them.
        idle(2000);
        return progress;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a card of the progress screen and returns what it started. */
    private static Intent tap(ProgressActivity progress, int id)
    {
        View card = progress.findViewById(id);
        // The card must be visible before it is clicked.
        assertEquals(View.VISIBLE, card.getVisibility());
        VocabularyTestTest.click(card);
        return shadowOf(progress).getNextStartedActivity();
    }

    /** The texts the chart draws once its data has loaded and its animation is over. */
    private static List<String> chartTexts(Intent intent) throws Exception
    {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        View progress = history.findViewById(R.id.progress);
        // Polls for at most 20 s of real time, sleeping and idling, until the loading indicator is
        // gone; past the deadline the assertion fails.
        for (long end = System.currentTimeMillis() + 20000; progress.getVisibility() != View.GONE; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle(10);
        }
        // Lets the chart's animation finish, so the drawn values are final.
        idle(1500);
        View chart = history.findViewById(R.id.chart);
        // A bitmap of the chart's own size; drawing on it records each text in draw order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void progressShowsLevelAndWordsAndOpensItsScreens()
    {
        seed();
        ProgressActivity progress = openProgress();
        assertEquals("Intermediate", text(progress, R.id.levelTextView));
        // Three English words are learnt; the German word is left out.
        assertEquals("3", text(progress, R.id.learnWordsTextView));
        // Four English words in all, the unlearnt one included.
        assertEquals("4", text(progress, R.id.totalWordsTextView));
        // Only the two intermediate words count for the user's level, both of them learnt.
        assertEquals("2", text(progress, R.id.learnWordsCurrentTextView));
        assertEquals("2", text(progress, R.id.totalWordsCurrentTextView));
        // 5500, the intermediate upper bound, less the test result of 4000.
        assertEquals("1500", text(progress, R.id.nextLevelTextView));

        Intent chart = tap(progress, R.id.learnWordsLayout);
        assertEquals(HistoryActivity.class.getName(), chart.getComponent().getClassName());
        // The total chart is opened with the current-level flag off, the current-level card with
        // it on.
        assertFalse(chart.getBooleanExtra(HistoryActivity.KEY_CURRENT_LEVEL_ONLY, false));
        chart = tap(progress, R.id.learnWordsCurrentLayout);
        assertEquals(HistoryActivity.class.getName(), chart.getComponent().getClassName());
        assertTrue(chart.getBooleanExtra(HistoryActivity.KEY_CURRENT_LEVEL_ONLY, false));
        assertEquals(LevelActivity.class.getName(), tap(progress, R.id.levelLayout).getComponent().getClassName());
        assertEquals(LevelActivity.class.getName(), tap(progress, R.id.nextLevelLayout).getComponent().getClassName());
        assertEquals("https://vocab-share.example/ru/Share/Progress/?levelCode=2&wordCount=3&langCode=en",
                tap(progress, R.id.publishButton).getDataString());
    }

    @Test
    public void historyChartStacksEachDaysLearntWordsOnTheTotal() throws Exception
    {
        seed();
        // A fourth learnt English word, intermediate and learnt two days ago, so that day has two
        // learnt words.
        word(dictionary("ru", "en"), LanguageLevel.Intermediate, -2);
        ProgressActivity progress = openProgress();
        DateFormat format = DateFormat.getDateInstance();

        // Bars oldest first, each day's words on the total before it: [2, 0], [2, 2], [0, 4]; the
        // total part shows the bar's sum, also where it equals the day part.
        List<String> texts = chartTexts(tap(progress, R.id.learnWordsLayout));
        assertEquals("[2, 2, 4, 4]", texts.subList(0, 4).toString());
        // The dates of the three planned days are drawn in the default date format.
        assertTrue(texts.containsAll(Arrays.asList(
                format.format(day(-2, 0)), format.format(day(-1, 0)), format.format(day(0, 0)))));

        // Only the words of the user's level: [1, 0], [2, 1], [0, 3].
        texts = chartTexts(tap(progress, R.id.learnWordsCurrentLayout));
        assertEquals("[1, 2, 3, 3]", texts.subList(0, 4).toString());
    }

    @Test
    public void historyChartWithoutLearntWordsShowsTheNoDataText() throws Exception
    {
        // No seed, so no word has been learnt.
        ProgressActivity progress = openProgress();
        // The chart draws nothing but the no-data text.
        assertEquals("[" + progress.getString(R.string.activity_history_no_data) + "]",
                chartTexts(tap(progress, R.id.learnWordsLayout)).toString());
    }

    @Test
    public void levelScreenHighlightsTheUsersLevel()
    {
        seed();
        Intent intent = tap(openProgress(), R.id.levelLayout);
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class, intent).setup().get();
        idle(2000);
        int[] layouts = {R.id.beginnerLayout, R.id.intermediateLayout, R.id.advancedLayout, R.id.proficientLayout};
        for (int id : layouts) {
            View layout = level.findViewById(id);
            assertEquals(View.VISIBLE, layout.getVisibility());
            // Only the intermediate layout, the seeded level, has the yellow background.
            assertEquals(id == R.id.intermediateLayout,
                    shadowOf(layout.getBackground()).getCreatedFromResId() == R.drawable.rounded_layout_yellow);
        }
    }

    @Test
    public void levelRules()
    {
        // Word counts to levels, at each boundary.
        int[] counts = {0, 2499, 2500, 5499, 5500, 8999, 9000, 24000};
        LanguageLevel[] levels = {LanguageLevel.Beginner, LanguageLevel.Beginner, LanguageLevel.Intermediate,
                LanguageLevel.Intermediate, LanguageLevel.Advanced, LanguageLevel.Advanced, LanguageLevel.Proficient,
                LanguageLevel.Proficient};
        for (int i = 0; i < counts.length; i++) {
            // The boundaries are 2500, 5500 and 9000: each count just below one stays at the lower
            // level.
            assertEquals(levels[i], LanguageHelper.calcLanguageLevel(counts[i]));
        }

        // Words to the next level: the level's upper bound less the test result, never below 0.
        Object[][] cases = {
                {LanguageLevel.Beginner, 1000, "1500"},
                {LanguageLevel.Advanced, 6000, "3000"},
                {LanguageLevel.Advanced, 9500, "0"},
                {LanguageLevel.Proficient, 12000, "0"}};
        for (Object[] c : cases) {
            PreferenceHelper.setUserLevel((LanguageLevel) c[0]);
            PreferenceHelper.setVocabularyTestResult((Integer) c[1]);
            // Built without an intent, so the screen takes level and result from the preferences
            // alone; Beginner with 1000 gives 2500 - 1000 = 1500, Advanced with 9500 gives 9000 -
            // 9500, held at 0.
            ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
            assertEquals(c[2], text(progress, R.id.nextLevelTextView));
        }
    }
}
