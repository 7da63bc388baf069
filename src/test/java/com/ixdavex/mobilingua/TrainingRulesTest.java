/*
 * Exercises the training rules beneath the screens: TestContainer's choice of words,
 * TutorService's scoring and revision seen through a recording listener, how the hands-free mode
 * listens, the free version's limit at quick start, and CrossHelper's grid layout. Before each
 * test, AsyncTasks are set to run inline, Russian and English are set as the native and learned
 * languages, and a user dictionary "Mine" is created. The word helpers store words with chosen
 * test dates and levels so the order of choice can be predicted. Tests that use TutorService first
 * prepare TestContainer's shared instance through container(), because the service reads the
 * training from it.
 */
package com.ixdavex.mobilingua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.activities.cross.CrossHelper;
import com.ixdavex.mobilingua.activities.cross.CrossView;
import com.ixdavex.mobilingua.activities.cross.CrossWord;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.services.TutorService;
import com.ixdavex.mobilingua.services.TutorServiceListener;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The rules the training rests on: the words a training takes, the scoring and revision, how the
 * hands-free mode hears answers, the free version's limit and the crossword's layout. A Russian
 * speaker learning English, with words made on the device.
 */
public class TrainingRulesTest extends AppTest
{
    private Application app;
    private UUID mine;

    @Before
    public void languages()
    {
        // AsyncTask work runs on the calling thread, so saves and loads started by the code under
        // test are done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.setLanguageNative("ru");
        PreferenceHelper.setLanguageLearn("en");
        mine = dictionary(null);
    }

    private static UUID dictionary(UUID systemId)
    {
        // With a null systemId the dictionary is a user dictionary; a non-null id makes it a copy
        // of a catalog dictionary, the only kind whose words are filtered by level below.
        Dictionary dictionary = new Dictionary((UUID) null);
        dictionary.setName("Mine");
        dictionary.setNativeLanguage("ru");
        dictionary.setTranslateLanguage("en");
        dictionary.setSystemDictionaryId(systemId);
        DataHelper.getDictHelper().save(dictionary, true);
        return dictionary.getServerId();
    }

    /** A word whose native side was last tested at nativeTest and its other side at translateTest. */
    private static Word word(UUID dictionary, String name, String translation, String key, LanguageLevel level, long nativeTest, long translateTest)
    {
        Word word = new Word(dictionary);
        // The native side tests name to translation with the given key word; the translate side
        // mirrors it, using the native name as its key. All marks and counters start at 0.
        word.setNativeData(new WordData(0, UUID.randomUUID(), name, translation, key, 0, new Date(nativeTest), 0, 0, 0));
        word.setTranslateData(new WordData(0, UUID.randomUUID(), translation, name, name, 0, new Date(translateTest), 0, 0, 0));
        word.setLanguageLevel(level);
        DataHelper.getWordHelper().save(word, true);
        return word;
    }

    private Word word(String name, String key)
    {
        // Translation and key word are both key, the level is None and both test dates are 0, so
        // such words are equally old and their order in a training is not fixed.
        return word(mine, name, key, key, LanguageLevel.None, 0, 0);
    }

    private static List<UUID> ids(Word... words)
    {
        List<UUID> ids = new ArrayList<>();
        for (Word word : words)
            ids.add(word.getServerId());
        return ids;
    }

    /**
     * Replaces the shared TestContainer with a new instance and starts it on "Mine" with level
     * mask 0; the test fails if no words could be taken. directionNative true orders by the native
     * side's test date, false by the translate side's.
     */
    private TestContainer container(int count, boolean directionNative)
    {
        TestContainer.createInstance();
        assertTrue(TestContainer.getInstance().startTest(count, mine, 0, directionNative));
        return TestContainer.getInstance();
    }

    @Test
    public void startTestTakesTheWordsTestedLongestAgoAtTheChosenLevels()
    {
        Word a = word(mine, "кот", "cat", "cat", LanguageLevel.None, 4000, 1000);
        Word b = word(mine, "пёс", "dog", "dog", LanguageLevel.None, 1000, 4000);
        Word c = word(mine, "дом", "house", "house", LanguageLevel.None, 3000, 2000);
        // Traced: with true, the native dates are a 4000, b 1000 and c 3000, so the two oldest are
        // b then c; with false, the translate dates are a 1000, b 4000 and c 2000, giving a then
        // c, oldest first.
        TestContainer container = new TestContainer();
        // a user dictionary has no levels to choose
        assertTrue(container.startTest(2, mine, LanguageLevel.Proficient.getValue(), true));
        assertEquals(ids(b, c), container.getWordsList());
        assertTrue(container.startTest(2, mine, 0, false));
        assertEquals(ids(a, c), container.getWordsList());

        UUID system = dictionary(UUID.randomUUID());
        Word d = word(system, "вода", "water", "water", LanguageLevel.Beginner, 0, 0);
        Word e = word(system, "билет", "ticket", "ticket", LanguageLevel.Intermediate, 0, 0);
        // Levels are OR-ed bit flags: Intermediate|Advanced matches only e, and mask 3 takes both
        // d and e in no checked order, hence the sets. An Advanced-only mask, an empty user
        // dictionary and an id with no dictionary each make startTest return false.
        assertTrue(container.startTest(10, system, LanguageLevel.Intermediate.getValue() | LanguageLevel.Advanced.getValue(), true));
        assertEquals(ids(e), container.getWordsList());
        assertTrue(container.startTest(10, system, 3, true));
        assertEquals(new HashSet<>(ids(d, e)), new HashSet<>(container.getWordsList()));
        assertFalse(container.startTest(10, system, LanguageLevel.Advanced.getValue(), true));
        assertFalse(container.startTest(10, dictionary(null), 3, true));
        assertFalse(container.startTest(10, UUID.randomUUID(), 3, true));
    }

    /** Records the service's calls by name. */
    private static class Calls extends ArrayList<String> implements TutorServiceListener
    {
        public void onInit() { add("init"); }
        public void onTranslation() { add("translation"); }
        /**
         * Records the prompt text itself, so tests compare it with the listen string; listen-done,
         * speech, pause and resume are not recorded, which keeps the expected lists short.
         */
        public void onListenStarted(String phraseOrWord) { add(phraseOrWord); }
        public void onListenDone() { }
        public void onSpeechStarted() { }
        public void onSpeechDone() { }
        public void onRevisionStarted() { add("revision"); }
        public void onCorrect() { add("correct"); }
        public void onIncorrect() { add("incorrect"); }
        public void onPaused() { }
        public void onResumed() { }
        public void onStop() { add("stop"); }
        public void onFinished() { add("finished"); }
    }

    /** TutorService running this mode, its speech engine ready. */
    private static TutorService tutor(Calls calls, TutorMode mode)
    {
        // The service is built and created by Robolectric, then given the listener before
        // startTutor so the first callbacks are recorded.
        TutorService service = Robolectric.buildService(TutorService.class).create().get();
        service.setListener(calls);
        service.startTutor(mode);
        // Robolectric's engine never reports init by itself, so the test invokes the most recently
        // created engine's listener with SUCCESS and lets 10 ms of work run.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(10);
        return service;
    }

    /**
     * Reads the word afresh from the store and returns its translate side, the side a training
     * started with directionNative false tests.
     */
    private static WordData tested(Word word)
    {
        return DataHelper.getWordHelper().get(word.getServerId()).getTranslateData();
    }

    @Test
    public void answersMarkTheTestedSideOutsideARevisionAndOnlyARegularRunIsRecorded()
    {
        Word a = word(mine, "кот", "cat", "cat", LanguageLevel.None, 1000, 1000);
        Word b = word(mine, "пёс", "dog", "dog", LanguageLevel.None, 2000, 2000);
        // Both sides share the dates 1000 and 2000, so with false a comes first and b second.
        TestContainer container = container(2, false);
        Calls calls = new Calls();
        TutorService service = tutor(calls, TutorMode.Cards);

        // A right answer marks only the tested translate side with 1 and moves its test date past
        // 1000; the native side keeps 1000.
        service.correct();
        assertEquals(1, tested(a).getMarked());
        assertTrue(tested(a).getTestDate().getTime() > 1000);
        assertEquals(1000, DataHelper.getWordHelper().get(a.getServerId()).getNativeData().getTestDate().getTime());
        // A wrong answer sets Marked to -2, counts one Incorrect and puts b on the container's
        // list of wrong words.
        service.incorrect();
        assertEquals(asList(-2, 1), asList(tested(b).getMarked(), tested(b).getIncorrect()));
        assertEquals(ids(b), container.getIncorrectWordsList());
        // This third correct() comes after both words are answered, and it adds no second
        // "correct" to the calls.
        service.correct();
        assertEquals(asList("init", "correct", "incorrect", "finished"), calls);
        History history = DataHelper.getHistoryHelper().getList().get(0);
        // The run is written to History once, with 1 right out of 2.
        assertEquals(asList(1, 2), asList(history.getCorrect(), history.getTotal()));

        // A revision restarts at position 0 with a score of 0 and only the wrong words.
        service.startRevisionTutor();
        assertEquals(asList(true, 0, 0), asList(container.isRevision(), container.getPosition(), container.getCorrect()));
        assertEquals(ids(b), container.getWordsList());
        service.correct();
        // Inside a revision a right answer raises the container's score but leaves b's Marked at
        // -2, and no second History row is written.
        assertEquals(asList(-2, 1), asList(tested(b).getMarked(), container.getCorrect()));
        assertEquals(1, DataHelper.getHistoryHelper().getList().size());
        service.startRevisionTutor();
        // Starting a revision again once nothing is left wrong ends the service with "stop".
        assertEquals(asList("revision", "correct", "finished", "stop"), calls.subList(4, 8));
    }

    @Test
    public void handsFreeHearsTheAnswerLanguagesWordsAndHonoursTheTutorSettings()
    {
        TrainingTest.recognizer(app);
        // Spelling and offline recognition are switched on, and the listening time is set to 3000
        // ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_tutor_spell), true)
                .putBoolean(app.getString(R.string.pref_key_tutor_offline), true).putInt(app.getString(R.string.pref_key_tutor_listen_delay), 3000).commit();
        word("дом", "house");
        word("кот", "cat");
        word("пёс", "dog");
        // With directionNative true the native (Russian) name is the one spoken, so the answer is
        // expected in Russian too.
        TestContainer container = container(3, true);
        Calls calls = new Calls();
        tutor(calls, TutorMode.Recognition);
        idle(3000);

        // the word, then its letters by name; the answer is heard in Russian, offline as asked
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(asList(DataHelper.getWordHelper().get(container.getWordsList().get(0)).getNativeData().getName()), tts.getSpokenTextList().subList(0, 1));
        // Each word here has three letters, so with spelling on the engine says the word plus
        // three letter names: four texts.
        assertEquals(4, tts.getSpokenTextList().size());
        String listen = app.getString(R.string.tutor_service_listen, "да", "нет");
        // calls.get(0) is "init"; the next entry is the listen prompt filled with the yes and no
        // words.
        assertEquals(listen, calls.get(1));
        Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(asList("ru-RU", true), asList(intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE), intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)));

        // a phrase without the words is no answer; "Ага!" among the phrases is a yes
        TrainingTest.hear("может быть");
        assertEquals(0, container.getCorrect());
        TrainingTest.hear("какая", "Ага!");
        // A phrase matching "Ага!", heard second of two, counts as yes: the score and the position
        // both move to 1.
        assertEquals(asList(1, 1), asList(container.getCorrect(), container.getPosition()));

        // muted, nothing is said but it listens; silence for the listening time counts as wrong
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_tutor_mute), true).commit();
        tts.clearLastSpokenText();
        // Upper case is matched too: "НЕТ" is taken as no, and the service goes straight on to
        // listen for the next word.
        TrainingTest.hear("НЕТ");
        assertEquals(asList("incorrect", listen), calls.subList(calls.size() - 2, calls.size()));
        // 4000 ms of silence passes the 3000 ms listening time, so the last word counts as wrong,
        // giving two wrong words, and the run finishes.
        idle(4000);
        assertEquals(2, container.getIncorrectWordsList().size());
        assertEquals("finished", calls.get(calls.size() - 1));
        assertNull(tts.getLastSpokenText());
    }

    /** Quick start with the stored options on a new training screen; true when the training started. */
    private boolean quickStart()
    {
        // Robolectric does not bind services, so the service's binder is registered for
        // TutorService's component before the activity binds.
        TutorService service = Robolectric.buildService(TutorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TutorService.class), service.onBind(null));
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        idle(2000);
        // Clearing dialogs first keeps a dialog from an earlier call from being taken for this
        // one's.
        ShadowAlertDialog.reset();
        tutor.findViewById(R.id.quickModeLayout).performClick();
        idle(1000);
        // Whether any service start was requested decides the result; the loop then drains the
        // queue so the next call starts empty.
        boolean started = shadowOf(app).getNextStartedService() != null;
        while (shadowOf(app).getNextStartedService() != null)
            continue;
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Exactly one of the two must hold: the training started, or the latest dialog shows the
        // buy-limit message.
        assertEquals(!started, dialog != null && app.getString(R.string.buy_extended_version_limit).equals(shadowOf(dialog).getMessage()));
        return started;
    }

    @Test
    public void theFreeVersionEndsAt250CorrectAnswersInTheWholeHistory()
    {
        word("кот", "cat");
        PreferenceStore.setLastTutorMode(TutorMode.Cards);
        PreferenceStore.setLastTutorDictionary(mine);
        // Traced: 200 right today plus 49 at time 0 make 249 right in all, so the date does not
        // matter; one more right answer reaches 250 and blocks the start, and the full version
        // lifts the block.
        DataHelper.getHistoryHelper().save(new History(0, UUID.randomUUID(), new Date(), 200, 220, mine, 0));
        DataHelper.getHistoryHelper().save(new History(0, UUID.randomUUID(), new Date(0), 49, 50, mine, 0));
        assertTrue(quickStart());
        DataHelper.getHistoryHelper().save(new History(0, UUID.randomUUID(), new Date(), 1, 1, mine, 0));
        assertFalse(quickStart());
        PreferenceHelper.setFullVersion(true);
        assertTrue(quickStart());
    }

    /**
     * Grid width and height handed to CrossHelper.
     */
    private static final int X = 20;
    private static final int Y = 40;

    /** The grid cell of the word's i-th letter as x * 1000 + y. */
    private static int cell(CrossWord word, int i)
    {
        // Encodes a cell as x*1000 + y, which stays unique because Y is below 1000; i = -1 gives
        // the cell just before the word, and for x = 0 a negative code no letter can have.
        return word.isHorizontal() ? (word.getX() + i) * 1000 + word.getY() : word.getX() * 1000 + word.getY() + i;
    }

    @Test
    public void crosswordWordsCrossOnEqualLettersOnlyAndTheGridFitsThem()
    {
        Word house = word("дом", "house");
        Word dog = word("пёс", " dog ");
        word("сахар", "sugar");
        // The key word "a cat" has a space, so its translation "cat" is used; " dog " has spaces
        // only at its ends.
        word(mine, "кот", "cat", "a cat", LanguageLevel.None, 0, 0);
        word("чай", "tea");
        // "get up" has a space in both key and translation, so встать is left out.
        word("встать", "get up");
        container(6, true);
        CrossHelper helper = new CrossHelper(X, Y);
        List<CrossWord> placed = helper.findWords();

        // a key word with a space gives way to the translation, and a word with a space there too is left out
        Set<String> answers = new HashSet<>();
        Map<Integer, Character> letters = new HashMap<>();
        Set<Integer> cells = new HashSet<>();
        int shared = 0;
        for (CrossWord word : placed)
        {
            String answer = word.getWord().getCrossName();
            answers.add(answer);
            assertEquals(answer.length(), word.getText().length());
            for (int i = 0; i < answer.length(); i++)
            {
                assertTrue(cell(word, i) / 1000 < X && cell(word, i) % 1000 < Y && word.getX() >= 0 && word.getY() >= 0);
                // cell*2 plus the direction bit lets two words share a cell only if they run in
                // different directions.
                assertTrue("one direction per cell", cells.add(cell(word, i) * 2 + (word.isHorizontal() ? 1 : 0)));
                Character before = letters.put(cell(word, i), answer.charAt(i));
                // Crossing words must agree on the shared letter; each crossing adds 1 to shared,
                // which must equal getSumMax().
                assertTrue(before == null || before == answer.charAt(i));
                shared += before == null ? 0 : 1;
            }
        }
        // Answers are trimmed and upper-cased: " dog " becomes DOG.
        assertEquals(new HashSet<>(asList("HOUSE", "DOG", "SUGAR", "CAT", "TEA")), answers);
        assertEquals(shared, helper.getSumMax());
        for (CrossWord word : placed)
        {
            // The cells just before and just after each word are empty, so no word runs on into
            // another letter.
            assertFalse(letters.containsKey(cell(word, -1)));
            assertFalse(letters.containsKey(cell(word, word.getText().length())));
        }

        // any word may be laid first, the last of the list too
        TestContainer.getInstance().getWordsList().retainAll(ids(house, dog));
        Set<UUID> first = new HashSet<>();
        for (int i = 0; i < 64; i++)
            first.add(new CrossHelper(X, Y).findWords().get(0).getWord().getServerId());
        // Over 64 builds both words must appear first; if the first word were picked uniformly,
        // one would be missed with chance 2 to the power -63.
        assertEquals(2, first.size());

        // the view is as large as the words: a single word is one row high
        TestContainer.getInstance().getWordsList().retainAll(ids(dog));
        CrossView view = new CrossView(app, null);
        // Zero-sized layout params are set first, so the sizes read afterwards are the ones
        // setWords gives the view.
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        view.setWords(new CrossHelper(X, Y).findWords());
        int block = (int) app.getResources().getDimension(R.dimen.cross_block_size);
        // DOG is three letters in one row: 3 blocks wide, 1 block high.
        assertEquals(asList(3 * block, block), asList(view.getLayoutParams().width, view.getLayoutParams().height));
    }
}
