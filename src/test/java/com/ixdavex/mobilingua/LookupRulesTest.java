/*
 * Robolectric tests that pin down lookup rules behind the search screen and the word card. They
 * cover the stems LookupActivity finds, how WordNet and server suggestions merge and sort, how
 * recent lookups are ordered and deduplicated, how PrincetonDictionary parses a gloss, and what
 * its shared instance does after a failed open. The tests reuse LookupTest's static helpers to
 * drive the search screen. The suggestion test points the app at a local BackendServer through the
 * "mobilingua.server" system property and clears it in finally. The last test swaps
 * PrincetonDictionary's static "instance" field by reflection and puts the old value back.
 */
package com.ixdavex.mobilingua;

import static com.ixdavex.mobilingua.LookupTest.items;
import static com.ixdavex.mobilingua.LookupTest.openSearch;
import static com.ixdavex.mobilingua.LookupTest.select;
import static com.ixdavex.mobilingua.LookupTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixdavex.mobilingua.activities.LookupActivity;
import com.ixdavex.mobilingua.activities.LookupListActivity;
import com.ixdavex.mobilingua.lookup.data.LookupDef;
import com.ixdavex.mobilingua.lookup.data.LookupSourceDef;
import com.ixdavex.mobilingua.lookup.data.LookupTr;
import com.ixdavex.mobilingua.lookup.princeton.PrincetonDictionary;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;

/**
 * The rules the lookup jobs rest on: which stems a word opens, how WordNet's and the server's
 * suggestions merge, how recent lookups are kept, how a WordNet gloss splits into meaning and
 * examples, and that a WordNet dictionary that failed to open is not kept.
 */
public class LookupRulesTest extends AppTest
{
    @Test
    public void stemChoice() throws Exception
    {
        // findLemmas takes the word, a language code and a context and returns the stems as an
        // array, so each assertArrayEquals also fails on any extra stem.
        Context context = RuntimeEnvironment.getApplication();
        // an English form opens its base form; a word that is a stem itself opens only itself
        assertArrayEquals(new CharSequence[] {"book"}, LookupActivity.findLemmas("books", "en", context));
        assertArrayEquals(new CharSequence[] {"saw"}, LookupActivity.findLemmas("saw", "en", context));
        // other languages pass through unchanged
        assertArrayEquals(new CharSequence[] {"книги"}, LookupActivity.findLemmas("книги", "ru", context));

        // The activity is built directly, not through the drawer, because lookupWord only needs it
        // as the context whose dialogs and started activities are checked.
        LookupListActivity search = Robolectric.buildActivity(LookupListActivity.class).setup().get();
        // several stems: the user chooses the entry
        LookupActivity.lookupWord("leaves", "en", "en", false, search);
        // With more than one stem, lookupWord shows a list dialog, read here as the latest one.
        // The two items are compared as a set, so their order does not matter.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = choice.getListView();
        assertEquals(new HashSet<>(Arrays.asList("leaf", "leave")),
                new HashSet<>(Arrays.asList(entries.getAdapter().getItem(0), entries.getAdapter().getItem(1))));
        // Clicking position 1 must start the card with that item as the LEMMA_KEY extra. Comparing
        // against getItem(1) keeps the check independent of the list order.
        entries.performItemClick(null, 1, 1);
        assertEquals(entries.getAdapter().getItem(1),
                shadowOf(search).getNextStartedActivity().getStringExtra(LookupActivity.LEMMA_KEY));
        // no stem: a toast and no card
        LookupActivity.lookupWord("qwzx", "en", "en", false, search);
        // The toast names the source and target codes exactly as they were passed, here "en" and
        // "en".
        assertEquals("No translation found from en to en", ShadowToast.getTextOfLatestToast());
        // The intent from the earlier click was already taken by getNextStartedActivity, so null
        // here means this call started nothing.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void suggestionsMergeWordNetAndServerWordsOnce() throws Exception
    {
        // Port 0 lets the system pick a free port, and getBaseUrl carries that port into the app
        // through the system property.
        BackendServer server = BackendServer.start(0);
        try
        {
            System.setProperty("mobilingua.server", server.getBaseUrl());
            // The preference flag and the stored sync login and password below must match this
            // registered account.
            server.register("rules@example.com", "secret1", "en", "en");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("pref_logged_in_key", true).commit();
            PreferenceHelper.setSyncLogin("rules@example.com");
            PreferenceHelper.setSyncPassword("secret1");
            LookupListActivity search = openSearch();
            select(search, R.id.spinnerTo, "en");

            // "she" only the server has, "sheaf" only WordNet; sorted
            List<String> words = type(search, "she");
            // containsAll allows other words in the list; only these three must be present.
            assertTrue(words.containsAll(Arrays.asList("she", "sheaf", "shear")));
            // Sorting a copy and comparing it with the original checks that the list already
            // arrives in natural String order.
            List<String> sorted = new ArrayList<>(words);
            Collections.sort(sorted);
            assertEquals(sorted, words);
            // "book" both have: listed once
            words = type(search, "book");
            // Equal first and last indexes mean "book" is not listed twice, even though WordNet
            // and the server both return it.
            assertEquals(words.indexOf("book"), words.lastIndexOf("book"));
            assertTrue(words.contains("bookcase"));
        }
        finally
        {
            // This runs in finally so that a failed assert cannot leave the server URL set for
            // later tests.
            System.clearProperty("mobilingua.server");
            server.stop();
        }
    }

    @Test
    public void recentLookupsNewestFirstEachOnce() throws Exception
    {
        // History entries are "number#word" strings kept in a set. The screen must order them by
        // the number, so 1600000000000#book comes before 1500000000000#apple.
        PreferenceHelper.setLookupHistory(new HashSet<>(Arrays.asList("1500000000000#apple", "1600000000000#book")));
        LookupListActivity search = Robolectric.buildActivity(LookupListActivity.class).setup().get();
        // The pause lets the screen load the history before the list is read.
        idle(200);
        assertEquals(Arrays.asList("book", "apple"), items(search));

        ((ListView) search.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // Tapping "apple" at position 1 moves it to the front. The history still holds two
        // entries, so the old "apple" entry was replaced rather than a second one added.
        assertEquals(Arrays.asList("apple", "book"), items(search));
        assertEquals(2, PreferenceHelper.getLookupHistory().size());
    }

    @Test
    public void glossSplitsIntoMeaningAndExamples()
    {
        // getInstance returns the dictionary kept for the test run; the last test shows it throws
        // IllegalStateException when none is kept.
        PrincetonDictionary dict = PrincetonDictionary.getInstance();

        // the meaning parts join with "; ", each quoted part is an example
        LookupTr feat = find(dict.getLookupSourceDef("feat"), "a notable achievement");
        assertEquals("a notable achievement", feat.getMean());
        assertEquals("he performed a great feat", feat.getExamples().get(0).getExample());
        // The gloss has two quoted parts and so two examples; only the first is checked word for
        // word.
        assertEquals(2, feat.getExamples().size());
        // synonyms are the synset's other lemmas, with spaces for underscores
        assertEquals(Arrays.asList("effort", "exploit"), feat.getSyns());

        // a semicolon inside a quoted example does not split it
        LookupTr untying = find(dict.getLookupSourceDef("untying"), "loosening");
        // The meaning keeps only the text outside the quotes.
        assertEquals("loosening the ties that fasten something", untying.getMean());
        assertEquals(1, untying.getExamples().size());
        assertEquals("the tying of bow ties is an art; the untying is easy", untying.getExamples().get(0).getExample());

        // find matches by prefix, so these opening words pick out one sense of "binding" among
        // several.
        LookupTr binding = find(dict.getLookupSourceDef("binding"), "the protective covering");
        assertTrue(binding.getSyns().contains("book binding"));
    }

    @Test
    public void dictionaryThatFailedToOpenIsNotKept() throws Exception
    {
        // the kept instance is put back afterwards (AppTest keeps it across tests)
        Field field = PrincetonDictionary.class.getDeclaredField("instance");
        // setAccessible lets the test read and write the static field whatever its declared
        // access.
        field.setAccessible(true);
        // The current instance is saved before anything changes so that finally can restore it.
        Object kept = field.get(null);
        final File dir = Files.createTempDirectory("lookup").toFile();
        // Only getFilesDir is overridden, so any files the dictionary looks for or writes through
        // it land in the temporary directory.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override
            public File getFilesDir()
            {
                return dir;
            }
        };
        // an unpacked folder that lost its files: opening fails
        File folder = new File(dir, PrincetonDictionary.DictFolder);
        // mkdirs returns false when the folder already exists, so this also checks that the
        // temporary directory starts out empty.
        assertTrue(folder.mkdirs());
        // With the field cleared, getInstance can succeed only if createInstance below stores a
        // new dictionary.
        field.set(null, null);
        try
        {
            PrincetonDictionary.createInstance(context);
            try
            {
                PrincetonDictionary.getInstance();
                fail("a dictionary that failed to open was kept");
            }
            catch (IllegalStateException expected)
            {
            }
            // the next start goes again: unpacks and opens
            assertTrue(folder.delete());
            PrincetonDictionary.createInstance(context);
            // Stems found for "books" prove the second createInstance unpacked and opened a usable
            // dictionary.
            assertEquals(Arrays.asList("book"), PrincetonDictionary.getInstance().getStems("books"));
        }
        finally
        {
            // A dictionary created by this test is closed unless it is the same object as the
            // saved one, which is then put back.
            PrincetonDictionary fresh = (PrincetonDictionary) field.get(null);
            if (fresh != null && fresh != kept)
                fresh.close();
            field.set(null, kept);
            // The files are removed first because File.delete cannot remove a folder that still
            // has contents.
            for (File file : folder.listFiles())
                file.delete();
            folder.delete();
            dir.delete();
        }
    }

    /**
     * Walks each definition's senses in order and returns the first whose meaning starts with the
     * given text. It throws AssertionError so that a missing sense fails the test like any assert.
     */
    private static LookupTr find(LookupSourceDef source, String meaning)
    {
        for (LookupDef def : source.getLookupDefs())
        {
            for (LookupTr tr : def.getLookupTrs())
            {
                if (tr.getMean().startsWith(meaning))
                    return tr;
            }
        }
        throw new AssertionError("no meaning " + meaning);
    }
}
