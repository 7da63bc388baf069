/*
 * Tests the rules under the dictionary and word screens by writing rows straight into the local
 * store through DataHelper, then reading them back through the same helpers. The `dictionary`
 * helper builds and saves each fixture, so each test sets up only the dictionaries it needs. The
 * import test writes JSON to a file in the app's files directory and hands its path to
 * TransferHelper. It then compares each imported word as one flattened string, built by `side` and
 * `fields`, so a single assertion covers every field.
 */
package com.ixdavex.mobilingua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.UserDictionaryActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.TransferHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The rules under the dictionary and word screens: which dictionary is active, the level masks of
 * the dictionary list, and the fields of the VTutor import.
 */
public class DictsRulesTest extends AppTest
{
    /**
     * Builds and saves one dictionary with the languages fixed to ru→en; the local id starts as a
     * null UUID. The `system` flag only decides whether a system dictionary id is set.
     */
    private static Dictionary dictionary(String name, boolean system, boolean active, int levels, State state)
    {
        Dictionary dictionary = new Dictionary((UUID) null);
        dictionary.setName(name);
        dictionary.setNativeLanguage("ru");
        dictionary.setTranslateLanguage("en");
        // A system dictionary is one carrying a system dictionary id; each gets a fresh random id,
        // so no two fixtures share one.
        dictionary.setSystemDictionaryId(system ? UUID.randomUUID() : null);
        dictionary.setActive(active);
        dictionary.setLanguageLevels(levels);
        dictionary.setState(state);
        DataHelper.getDictHelper().save(dictionary, false);
        return dictionary;
    }

    private static String activeName(boolean system)
    {
        // Throws a NullPointerException if no dictionary of that kind is found, so call it only
        // after at least one is saved.
        return DataHelper.getDictHelper().getActiveDictionary(system).getName();
    }

    @Test
    public void activeDictionaryFallsBackToOneOfTheAskedKind()
    {
        // With nothing stored there is no active dictionary.
        assertNull(DataHelper.getDictHelper().getActiveDictionary(false));
        dictionary("system", true, true, 1, State.Normal);
        // This user dictionary is saved inactive, yet the next line still gets it back as the user
        // kind's active one.
        dictionary("user", false, false, 15, State.Normal);
        assertEquals("user", activeName(false));
        assertEquals("system", activeName(true));
        // Once a dictionary of that kind is really active, it wins over the inactive fallback.
        dictionary("active user", false, true, 15, State.Normal);
        assertEquals("active user", activeName(false));
    }

    @Test
    public void wordsScreenWithoutUserDictionaryIsEmpty()
    {
        // Runs each AsyncTask body on the calling thread, so the screen's loading is done by the
        // time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dictionary("system", true, true, 1, State.Normal);
        UserDictionaryActivity screen = Robolectric.buildActivity(UserDictionaryActivity.class).setup().get();
        // Only a system dictionary exists, so there is no user dictionary whose words could fill
        // the list.
        assertEquals(0, ((ListView) screen.findViewById(R.id.listView)).getCount());
        assertEquals(screen.getString(R.string.activity_user_dictionary_active_list, 0L),
                ((TextView) screen.findViewById(R.id.wordCountTextView)).getText().toString());
    }

    private static Set<String> names(List<Dictionary> items)
    {
        Set<String> names = new HashSet<>();
        for (Dictionary item : items)
            names.add(item.getName());
        return names;
    }

    @Test
    public void levelMaskFiltersDictionaries()
    {
        // Masks are bit sets: 1 means beginner only, 6 = 2|4, 0 matches any level, and 15 has all
        // four bits but is Deleted.
        dictionary("beginner", true, false, 1, State.Normal);
        dictionary("intermediate, advanced", true, false, 6, State.Normal);
        dictionary("every level", false, true, 0, State.Normal);
        dictionary("removed", true, false, 15, State.Deleted);
        // For mask 4: 6&4 is nonzero, 0 matches everything, 1&4 is 0, and the Deleted one is left
        // out despite 15.
        assertEquals(new HashSet<>(asList("intermediate, advanced", "every level")), names(DataHelper.getDictHelper().getList(4)));
        // For mask 1: 1&1 matches, 6&1 is 0, and 0 matches again.
        assertEquals(new HashSet<>(asList("beginner", "every level")), names(DataHelper.getDictHelper().getList(1)));
    }

    private static boolean importText(String text) throws Exception
    {
        // Each call overwrites the same file, so only the text of the current call is imported.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "import.json");
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write(text);
        }
        return TransferHelper.importVTutor(file.getAbsolutePath());
    }

    private static String side(WordData data)
    {
        // Flattens one side of a word, so one string comparison checks every field at once.
        return data.getName() + "/" + data.getTranslation() + "/" + data.getKeyWord() + " marked " + data.getMarked()
                + " incorrect " + data.getIncorrect() + " retention " + data.getRetention() + "/" + data.getRetentionMax();
    }

    private static String fields(Word word)
    {
        return side(word.getNativeData()) + ", " + side(word.getTranslateData()) + ", flags " + word.getFlags() + ", "
                + word.getTranscription() + ", " + word.getSound() + ", " + word.getExample() + ", " + word.getState() + ", copy " + word.isCopyNative();
    }

    @Test
    public void importTakesTheFieldsOfEachEntry() throws Exception
    {
        Dictionary target = dictionary("mine", false, true, 15, State.Normal);
        // Taken before the import so that a date of 0 can be shown to become a time no earlier
        // than this.
        long before = System.currentTimeMillis();
        // The second entry's date, 4294967296000, is 2^32 seconds in milliseconds, so it needs a
        // long.
        assertTrue(importText("{\"wordsList\":["
                + "{\"name\":\"кот\",\"translation\":\"cat\",\"keyWord\":\"kitty\",\"marked\":2,\"date\":0,\"transcription\":\"kæt\"},"
                + "{\"name\":\"год\",\"translation\":\"year\",\"keyWord\":\"year\",\"marked\":-1,\"date\":4294967296000,"
                + "\"transcription\":\"jɪə\",\"incorrect\":3,\"retention\":4,\"retentionMax\":5,\"flags\":1024,"
                + "\"sound\":\"year.mp3\",\"example\":\"Happy New Year!\",\"createDate\":1000000000000}]}"));
        List<Word> words = DataHelper.getWordHelper().getList(target.getServerId());
        // The order of the stored words is not relied on, so each is picked by its native name.
        Word cat = words.get(0).getNativeData().getName().equals("кот") ? words.get(0) : words.get(1);
        Word year = words.get(0) == cat ? words.get(1) : words.get(0);

        // absent numbers are 0; the reverse side asks the translation, with the name as key word
        assertEquals("кот/cat/kitty marked 2 incorrect 0 retention 0/0, cat/кот/кот marked 2 incorrect 0 retention 0/0, flags 0, kæt, null, null, Added, copy true",
                fields(cat));
        // a date of 0 is the import time, and with no createDate the add and learn dates are the same
        assertTrue(cat.getNativeData().getTestDate().getTime() >= before);
        // With date 0 and no createDate, the test date, the add date and the learn date are all
        // the same instant.
        assertEquals(cat.getNativeData().getTestDate(), cat.getAddDate());
        assertEquals(cat.getAddDate(), cat.getLearnDate());

        assertEquals("год/year/year marked -1 incorrect 3 retention 4/5, year/год/год marked -1 incorrect 3 retention 4/5, flags 1024, jɪə, year.mp3, Happy New Year!, Added, copy true",
                fields(year));
        // a millisecond date beyond the int range is kept
        assertEquals(4294967296000L, year.getTranslateData().getTestDate().getTime());
        // createDate is the add date, and date the learn date, so the word counts as learnt
        assertEquals(1000000000000L, year.getAddDate().getTime());
        // Here the learn date is taken from `date` and differs from the add date.
        assertEquals(4294967296000L, year.getLearnDate().getTime());

        // an entry without a required field fails the import, and the entries before it stay
        assertFalse(importText("{\"wordsList\":[{\"name\":\"сад\",\"translation\":\"garden\",\"keyWord\":\"garden\","
                + "\"marked\":0,\"date\":0,\"transcription\":\"\"},{\"name\":\"лес\",\"translation\":\"forest\",\"marked\":0,\"date\":0}]}"));
        // 3 = the two words from the first import plus "сад", which comes before the failing "лес"
        // entry that has no keyWord.
        assertEquals(3, DataHelper.getWordHelper().getActualWordsCount(target));
        // A bare JSON array has no wordsList object, so the import reports failure.
        assertFalse(importText("[]"));
    }
}
