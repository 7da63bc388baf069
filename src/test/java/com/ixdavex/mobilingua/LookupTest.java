/*
 * Robolectric tests that drive the search screen and the word card against a local BackendServer
 * started fresh for each test. Before each test, startServer points the app at the server through
 * the "mobilingua.server" property, registers an account, marks the user logged in with matching
 * sync credentials and sets the native language; stopServer undoes the property and stops the
 * server. The static helpers at the end are shared with LookupRulesTest. openSearch reaches the
 * search screen through MainActivity's drawer, and startNext builds whichever activity was started
 * last from its intent. Background answers are awaited by polling until the lookupProgress view is
 * GONE while idling the main looper.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.DictionaryEditActivity;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.activities.LookupActivity;
import com.ixdavex.mobilingua.activities.LookupListActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * The lookup jobs from the main screen's drawer: search with suggestions and recent lookups, the
 * word card, adding a meaning to a dictionary, and a lookup without a connection.
 */
public class LookupTest extends AppTest
{
    /**
     * Every test here uses this one account; startServer registers it and stores the same values
     * as the sync login.
     */
    private static final String EMAIL = "lookup@example.com";
    private static final String PASSWORD = "secret1";

    /**
     * A new server for each test, set in startServer and stopped in stopServer.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception
    {
        server = BackendServer.start(0);
        System.setProperty("mobilingua.server", server.getBaseUrl());
        // The login flag and sync credentials set below must match this registration for the app
        // to act as this account.
        server.register(EMAIL, PASSWORD, "ru", "en");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_logged_in_key", true).commit();
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword(PASSWORD);
        PreferenceHelper.setLanguageNative("ru");
    }

    @After
    public void stopServer()
    {
        System.clearProperty("mobilingua.server");
        // The property is cleared first so that nothing reads the URL of a server that is already
        // stopped.
        server.stop();
    }

    @Test
    public void searchPicksPairShowsSuggestionsAndRecentLookups() throws Exception
    {
        LookupListActivity search = openSearch();
        // the pair starts from the learning language; the sources offered are those the server
        // and the app serve
        assertEquals("en", selected(search, R.id.spinnerFrom));
        Spinner from = (Spinner) search.findViewById(R.id.spinnerFrom);
        // Only the first three positions are compared, in this order.
        assertEquals(Arrays.asList("de", "en", "ru"),
                Arrays.asList(from.getItemAtPosition(0), from.getItemAtPosition(1), from.getItemAtPosition(2)));
        // select itself asserts the new selection, so a language missing from the spinner fails
        // there.
        select(search, R.id.spinnerTo, "ru");
        assertEquals(View.VISIBLE, search.findViewById(R.id.historyTextView).getVisibility());
        // No word has been looked up yet, so the history heading is visible over an empty list.
        assertEquals(Arrays.asList(), items(search));

        // English-Russian: the server's list only, no WordNet words such as "booby"
        assertEquals(Arrays.asList("book"), type(search, "boo"));

        // The pause lets the spinners' selection listeners run before the swapped languages are
        // read.
        search.findViewById(R.id.swapButton).performClick();
        idle(200);
        assertEquals("ru", selected(search, R.id.spinnerFrom));
        assertEquals("en", selected(search, R.id.spinnerTo));
        // Russian-English suggestions come from the server's word list.
        assertEquals(Arrays.asList("книга"), type(search, "кни"));

        // English-English: WordNet's words with that prefix
        select(search, R.id.spinnerFrom, "en");
        select(search, R.id.spinnerTo, "en");
        List<String> words = type(search, "boo");
        assertTrue(words.containsAll(Arrays.asList("booby", "book", "bookcase")));

        // a chosen word opens its card and becomes the recent lookup shown for an empty box
        ListView list = (ListView) search.findViewById(R.id.listView);
        // items reads the adapter in order, so the index in words is the adapter position the
        // click needs.
        int position = words.indexOf("bookcase");
        list.performItemClick(null, position, position);
        // The started intent is only recorded, not launched, so the test checks its target class
        // and lemma extra by hand.
        Intent card = shadowOf(search).getNextStartedActivity();
        assertEquals(LookupActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("bookcase", card.getStringExtra(LookupActivity.LEMMA_KEY));
        // Clearing the box brings back the recent lookups; the one-second pause covers the
        // screen's typing delay.
        search.findViewById(R.id.clearButton).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, search.findViewById(R.id.historyTextView).getVisibility());
        assertEquals(Arrays.asList("bookcase"), items(search));
        // The chosen target language is saved in the default preferences under
        // pref_language_to_key.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(search)
                .getString("pref_language_to_key", null));

        // a search cleared before the server answers leaves the recent lookups in place
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((EditText) search.findViewById(R.id.searchEditText)).setText("boo");
        idle(1000);
        search.findViewById(R.id.clearButton).performClick();
        idle(1000);
        // runAll lets the stale answer arrive after the clear; the history must still be shown and
        // the progress hidden.
        background.runAll();
        idle(100);
        // shutdown stops the executor once its held tasks have run.
        background.shutdown();
        assertEquals(Arrays.asList("bookcase"), items(search));
        assertEquals(View.GONE, search.findViewById(R.id.lookupProgress).getVisibility());
    }

    @Test
    public void wordCardShowsRankSensesDefinitionsAndLinks() throws Exception
    {
        LookupListActivity search = openSearch();
        select(search, R.id.spinnerTo, "en");
        // openCard types "book" only if it is not already listed, then taps it and waits for the
        // card to finish loading.
        LookupActivity card = openCard(search, "book");

        assertEquals("book", text(card, R.id.activityLookupLemma));
        // The rank is parsed as an integer; a rank at or below the vocabulary threshold goes with
        // the ic_state_ok icon.
        assertTrue(Integer.parseInt(text(card, R.id.activityLookupRank)) <= PreferenceHelper.getVocabularyThreshold());
        assertEquals(R.drawable.ic_state_ok, stateIcon(card));
        String lines = lines(card);
        // WordNet: a sense with its example and synonyms, then the server's definition
        assertTrue(lines, lines.contains("engage for a performance\n\t\tHer agent had booked her for several concerts in Tokyo"));
        assertTrue(lines, lines.contains("Syn: volume"));
        assertTrue(lines, lines.contains("WordNet"));
        assertTrue(lines, lines.contains("a set of printed pages fastened together inside a cover"));
        assertTrue(lines, lines.contains("Learner's dictionary"));
        assertEquals(View.GONE, card.findViewById(R.id.activityLookupNotFound).getVisibility());
        // no Lingvo app is installed
        assertEquals(View.GONE, card.findViewById(R.id.soundButton).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.lingvoButton).getVisibility());

        // a synonym link opens that word's card; a rarer word gets the attention icon
        clickLink(card, "ledger");
        // startNext takes the intent the span click started and builds the card from it.
        LookupActivity ledger = startNext(card, LookupActivity.class);
        assertEquals("ledger", text(ledger, R.id.activityLookupLemma));
        // A rank above the threshold goes with the attention icon.
        assertTrue(Integer.parseInt(text(ledger, R.id.activityLookupRank)) > PreferenceHelper.getVocabularyThreshold());
        assertEquals(R.drawable.ic_state_attention, stateIcon(ledger));

        // a word found nowhere: "book" from the recent lookups, read as Russian
        search.findViewById(R.id.clearButton).performClick();
        // The pause lets the cleared box show the recent lookups, which now include "book".
        idle(1000);
        select(search, R.id.spinnerFrom, "ru");
        // "book" is already listed from the history, so openCard taps it without typing, and the
        // pair is now Russian-English.
        LookupActivity notFound = openCard(search, "book");
        assertEquals(View.VISIBLE, notFound.findViewById(R.id.activityLookupNotFound).getVisibility());
        assertEquals("No translation found from Russian to English", text(notFound, R.id.activityLookupNotFoundText));
        // A word found nowhere also hides the rank row.
        assertEquals(View.GONE, notFound.findViewById(R.id.activityLookupRankView).getVisibility());
    }

    @Test
    public void newWordFromMeaningCreatesDictionaryThenOpensEditor() throws Exception
    {
        LookupListActivity search = openSearch();
        select(search, R.id.spinnerTo, "ru");
        LookupActivity card = openCard(search, "book");

        // line returns the card's TextView containing "книга"; clicking it selects that meaning so
        // the action bar offers action_new_word.
        TextView meaning = line(card, "книга");
        meaning.performClick();
        idle(100);
        // clickActionItem searches the window's view tree for the visible menu item view and taps
        // it.
        clickActionItem(card, R.id.action_new_word);

        // no English-Russian dictionary yet: the app offers to create one
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have no dictionary from English to Russian. Create one now?",
                shadowOf(offer).getMessage().toString());
        // The pause lets the positive button start DictionaryEditActivity before its intent is
        // read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent create = shadowOf(card).getNextStartedActivity();
        // The dictionary editor receives the target language of the pair in this extra.
        assertEquals("ru", create.getStringExtra(DictionaryEditActivity.KEY_TRANSLATE_LANGUAGE));
        // It is built from the same intent, so the editor sees the extras the card set.
        DictionaryEditActivity edit = Robolectric.buildActivity(DictionaryEditActivity.class, create).setup().get();
        ((EditText) edit.findViewById(R.id.nameView)).setText("Lookup words");
        // clickMenuItem returns true when the save item is handled, and saving finishes the
        // editor.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
        assertTrue(edit.isFinishing());
        // RESULT_OK goes back to the card under the request that started the create intent, which
        // makes the card go on to open EditActivity.
        shadowOf(card).receiveResult(create, Activity.RESULT_OK, null);

        // the editor opens in the new dictionary, prefilled from the meaning
        EditActivity editor = startNext(card, EditActivity.class);
        idle(100);
        // The list name is the name given, followed by the language pair in parentheses.
        assertEquals("Lookup words (English-Russian)", text(editor, R.id.listNameTextView));
        assertEquals("book", text(editor, R.id.activityEditNameView));
        assertEquals("книга", text(editor, R.id.activityEditTranslationView));
        // The example and its translation are filled in from the chosen meaning.
        assertEquals("I am reading a good book.", text(editor, R.id.activityEditExampleView));
        assertEquals("Я читаю хорошую книгу.", text(editor, R.id.activityEditExampleTranslationView));
    }

    @Test
    public void lookupWithoutConnectionShowsMessageAndSendsNothing() throws Exception
    {
        // The listening socket on a free port stands in for the server. Any connection the app
        // makes waits in its backlog, where the accept at the end finds it.
        try (ServerSocket listener = new ServerSocket(0))
        {
            System.setProperty("mobilingua.server", "http://127.0.0.1:" + listener.getLocalPort());
            LookupListActivity search = openSearch();
            select(search, R.id.spinnerTo, "en");
            ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, the app sees no connection.
            shadowOf(cm).setActiveNetworkInfo(null);

            // WordNet still suggests words
            assertTrue(type(search, "boo").contains("book"));
            assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
            // reset clears the earlier toast, so the next check sees only the toast raised by
            // opening the card.
            ShadowToast.reset();
            LookupActivity card = openCard(search, "book");
            assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
            assertTrue(lines(card).contains("engage for a performance"));
            assertEquals(View.GONE, card.findViewById(R.id.activityLookupNotFound).getVisibility());

            // accept returns any connection still queued in the backlog, and the test then fails.
            // Only the 200 ms timeout shows that no connection was made.
            listener.setSoTimeout(200);
            try
            {
                listener.accept().close();
                fail("a request was made");
            }
            catch (SocketTimeoutException expected)
            {
            }
        }
    }

    // --- driving the screens

    /** Main screen, drawer, "search". */
    static LookupListActivity openSearch()
    {
        // The drawer position is found by matching the search title in the titles array, so a
        // reordered drawer still works.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        List<String> titles = Arrays.asList(main.getResources().getStringArray(R.array.action_main_titles_array));
        int search = titles.indexOf(main.getString(R.string.action_main_search));
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, search, search);
        LookupListActivity activity = startNext(main, LookupListActivity.class);
        // The pause lets the search screen fill its spinners and history before it is returned.
        idle(200);
        return activity;
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> T startNext(Activity from, Class<T> type)
    {
        // The intent must exist and target the expected class; otherwise the test fails before
        // anything is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The pause lets work posted during setup run before the activity is used.
        idle(50);
        return activity;
    }

    /** Types the text, waits out the pause and the server's answer, and returns the list. */
    static List<String> type(LookupListActivity search, String text) throws Exception
    {
        ((EditText) search.findViewById(R.id.searchEditText)).setText(text);
        // The pause covers the typing delay before the lookup starts; awaitGone then waits for the
        // answer itself.
        idle(1000);
        awaitGone(search.findViewById(R.id.lookupProgress));
        return items(search);
    }

    /** Taps the word in the list and opens the card it leads to. */
    static LookupActivity openCard(LookupListActivity search, String word) throws Exception
    {
        // A word already listed, for example from the recent lookups, is tapped as it is, without
        // typing.
        if (!items(search).contains(word))
            type(search, word);
        int position = items(search).indexOf(word);
        ((ListView) search.findViewById(R.id.listView)).performItemClick(null, position, position);
        LookupActivity card = startNext(search, LookupActivity.class);
        awaitGone(card.findViewById(R.id.lookupProgress));
        return card;
    }

    /**
     * Polls every 10 ms and idles the main looper each time, so results posted to the main thread
     * get delivered. It uses wall-clock time because the answer comes over a real socket, and
     * fails after 30 seconds.
     */
    static void awaitGone(View progress) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (progress.getVisibility() != View.GONE)
        {
            if (System.currentTimeMillis() > end)
                fail("no answer in time");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each adapter item is cast to String, so the list's adapter must hold strings.
     */
    static List<String> items(LookupListActivity search)
    {
        ListView list = (ListView) search.findViewById(R.id.listView);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    static String selected(Activity activity, int spinnerId)
    {
        Object item = ((Spinner) activity.findViewById(spinnerId)).getSelectedItem();
        // Gives null when the spinner has no selection.
        return item == null ? null : item.toString();
    }

    /**
     * Selects the position whose item equals the code, waits for the listeners to run, then
     * asserts the selection, which fails if no item matched.
     */
    static void select(Activity activity, int spinnerId, String language)
    {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (spinner.getItemAtPosition(i).equals(language))
                spinner.setSelection(i);
        }
        idle(100);
        assertEquals(language, selected(activity, spinnerId));
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
     * compared with the R.drawable constants.
     */
    static int stateIcon(LookupActivity card)
    {
        ImageView state = (ImageView) card.findViewById(R.id.activityLookupStateImage);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /** The meaning and source lines of a card. */
    static String lines(LookupActivity card)
    {
        // Only direct TextView children of the card layout are read, each followed by '\n'; views
        // nested deeper are skipped.
        ViewGroup layout = (ViewGroup) card.findViewById(R.id.activityLookupLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            if (layout.getChildAt(i) instanceof TextView)
                text.append(((TextView) layout.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns the first direct TextView child whose text contains the part; the error message
     * lists every line to help find what was shown.
     */
    static TextView line(LookupActivity card, String part)
    {
        ViewGroup layout = (ViewGroup) card.findViewById(R.id.activityLookupLayout);
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().contains(part))
                return (TextView) child;
        }
        throw new AssertionError("no line with " + part + " in " + lines(card));
    }

    /** Taps the link on the word, as LinkMovementMethod does. */
    static void clickLink(LookupActivity card, String word)
    {
        // Only a span covering exactly the word counts; its onClick gets the line's view, just as
        // LinkMovementMethod would pass it.
        TextView view = line(card, word);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
        {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word))
            {
                span.onClick(view);
                return;
            }
        }
        fail("no link on " + word);
    }

    /** Taps an item of the action bar shown for a selected line. */
    static void clickActionItem(Activity activity, int itemId)
    {
        View item = findItemView(activity.getWindow().getDecorView(), itemId);
        assertNotNull("no action item", item);
        item.performClick();
        idle(50);
    }

    /**
     * Depth-first search that returns the first shown MenuView.ItemView with the given item id, or
     * null if there is none. isShown skips item views that are not on screen.
     */
    private static View findItemView(View view, int itemId)
    {
        if (view instanceof MenuView.ItemView && view.isShown()
                && ((MenuView.ItemView) view).getItemData().getItemId() == itemId)
            return view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findItemView(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
