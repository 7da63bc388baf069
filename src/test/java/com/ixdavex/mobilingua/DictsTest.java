/*
 * Runs end-to-end tests of the dictionary and word screens against a local backend server started
 * for each test. Before each test, `loginAndSync` registers the account, finds its user
 * dictionary, posts two words, stores the credentials and runs one DataSyncTask, so the local
 * store starts as a copy of the server. AsyncTask bodies run inline, and `idle` advances the main
 * looper, so posted UI work and sync results are flushed before each assertion. Each test reaches
 * its screen through a drawer tap or a started intent. It then checks three things: the laid-out
 * rows, the local store through DataHelper, and the server through `server.call`. JUnit runs
 * `stopServer` before the base class drops its singletons.
 */
package com.ixdavex.mobilingua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.DictionaryEditActivity;
import com.ixdavex.mobilingua.activities.DictsActivity;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.activities.FileSelectActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.UserDictionaryActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.fragments.DictsSystemFragment;
import com.ixdavex.mobilingua.fragments.DictsUserFragment;
import com.ixdavex.mobilingua.fragments.EditAuxFragment;
import com.ixdavex.mobilingua.fragments.EditMainFragment;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer;

/**
 * The dictionary and word jobs of a new Russian learner of English who logged in and synced with
 * the backend stand-in, which gave the account "My words" (seeded here with two words) and copies
 * of the catalog's system dictionaries.
 */
public class DictsTest extends AppTest
{
    /**
     * Used both to register and as the account every `server.call` acts for.
     */
    private static final String EMAIL = "new@example.com";

    private BackendServer server;
    private UUID myWords;
    /**
     * Fixed id of the seeded "кошка" word, so a test can check that the word goes away with its
     * dictionary.
     */
    private final UUID cat = UUID.randomUUID();

    @Before
    public void loginAndSync() throws Exception
    {
        // AsyncTasks run on the calling thread, so the sync below and every screen's loading
        // finish synchronously; `idle` then runs whatever they posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the server take a free port; its real address is read back from getBaseUrl.
        server = BackendServer.start(0);
        // The address is set before the first sync runs.
        System.setProperty("mobilingua.server", server.getBaseUrl());
        server.register(EMAIL, "secret1", "ru", "en");
        JSONArray dicts = new JSONArray(server.call(EMAIL, "GET", "/api/Dictionary", null));
        for (int i = 0; i < dicts.length(); i++)
        {
            // Copies of system dictionaries carry a SystemDictionaryId, so the one without it is
            // the account's own dictionary.
            if (dicts.getJSONObject(i).isNull("SystemDictionaryId"))
                myWords = UUID.fromString(dicts.getJSONObject(i).getString("Id"));
        }
        // Must come after the loop, because `word` reads `myWords` for each word's DictionaryId.
        server.call(EMAIL, "POST", "/api/Words", "[" + word(cat, "кошка", "cat") + "," + word(UUID.randomUUID(), "собака", "dog") + "]");
        // The login, password and logged-in flag are all set before the sync is started.
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword("secret1");
        PreferenceStore.setLoggedIn(true);
        new DataSyncTask(null).execute();
        // Lets the results the sync posted to the main looper run.
        idle(10);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private String word(UUID id, String name, String translation) throws Exception
    {
        // The Translate side is the Native side with name and translation swapped, and every
        // counter and date on both sides starts at 0.
        JSONObject word = new JSONObject().put("Id", id).put("Flags", 0).put("DictionaryId", myWords).put("LanguageLevel", 0)
                .put("CopyNative", true).put("Native", data(name, translation)).put("Translate", data(translation, name));
        return word.toString();
    }

    private static JSONObject data(String name, String translation) throws Exception
    {
        return new JSONObject().put("Id", UUID.randomUUID()).put("Name", name).put("Translation", translation).put("Marked", 0)
                .put("TestDate", 0).put("Incorrect", 0).put("Retention", 0).put("RetentionMax", 0);
    }

    /** Taps the drawer row with this title on the main screen; the intent it sends. */
    private static Intent drawer(int title)
    {
        // A fresh main screen is built for each call; the idle lets its drawer list get its rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        ListView rows = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The row position is the title's index in the string array, so the drawer rows must
        // follow that array's order.
        int position = asList(main.getResources().getStringArray(R.array.action_main_titles_array)).indexOf(main.getString(title));
        rows.performItemClick(rows.getChildAt(position), position, position);
        // This is null if the tap started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Activity activity, Class<T> type)
    {
        // Searches the platform fragment manager, not the support one; if no attached fragment has
        // this type, it throws with the type's name.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
                return (T) fragment;
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The texts the laid-out rows show in this view. */
    private static List<String> texts(ListView list, int id)
    {
        // Only laid-out children are read, so rows scrolled out of view are missing; the idle
        // first lets adapter changes reach the layout.
        idle(100);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    private static Set<String> set(List<String> texts)
    {
        return new HashSet<>(texts);
    }

    private static View row(ListView list, String text)
    {
        // Returns the first laid-out row whose subtree matches the text, or null.
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id)
    {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean bold(View row)
    {
        Typeface typeface = ((TextView) row.findViewById(R.id.dictNameTextView)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** The view of this tree showing this text or described by it, or null. */
    private static View find(View view, String text)
    {
        // Since && binds tighter than ||, a match is either a TextView with exactly this text or
        // any view with this content description; the search is depth-first and the first match
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) || text.equals(view.getContentDescription()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void tap(ListView list, View row)
    {
        // The row must be a laid-out child of this list, or the position cannot be found.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle(300);
    }

    /** A long press on the row, then a click on the action mode's item with this title. */
    private static void longPressAction(Activity activity, ListView list, View row, int title)
    {
        int position = list.getPositionForView(row);
        // Calls the long-click listener directly, so the list must have one set; the idle lets the
        // action mode appear.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        idle(100);
        // The item is found by its title text anywhere in the window; performClick returns true
        // only if a click listener handled it.
        assertTrue(find(activity.getWindow().getDecorView(), activity.getString(title)).performClick());
        idle(100);
    }

    private static void confirm(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Runs the action and checks that it ended in a successful sync. */
    private static void syncs(Runnable action)
    {
        // Clearing old toasts keeps an earlier sync_ok toast from passing this check.
        ShadowToast.reset();
        action.run();
        idle(100);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), ShadowToast.getTextOfLatestToast());
    }

    private static Dictionary dictionary(String name)
    {
        // Returns the first local dictionary with this exact name, or null if there is none.
        for (Dictionary dictionary : DataHelper.getDictHelper().getList())
        {
            if (dictionary.getName().equals(name))
                return dictionary;
        }
        return null;
    }

    private static DictsActivity dicts()
    {
        // Opened through the drawer, so the screen gets the same intent the main screen sends.
        DictsActivity activity = Robolectric.buildActivity(DictsActivity.class, drawer(R.string.action_main_dicts)).setup().get();
        idle(100);
        return activity;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void systemDictionariesFilterExpandAndCollapse()
    {
        DictsActivity activity = dicts();
        View page = page(activity, DictsSystemFragment.class).getView();
        ListView list = (ListView) page.findViewById(R.id.dictsListView);
        Spinner language = (Spinner) page.findViewById(R.id.languageSpinner);
        // The adapter's labels are used to look up spinner positions by language name.
        ArrayAdapter<String> languages = (ArrayAdapter<String>) language.getAdapter();

        // Beginner, English: the folders of the active dictionary are open, Travel has none of this level
        assertEquals(set(asList("ENGLISH", "EVERYDAY LIFE", "Еда и напитки", "Essen und Trinken")), set(texts(list, R.id.dictNameTextView)));
        // Bold marks the active dictionary.
        assertTrue(bold(row(list, "Еда и напитки")));
        // The lock icon shows on a dictionary whose words are not downloaded.
        assertTrue(shown(row(list, "Essen und Trinken"), R.id.dictLockedImageView));
        // a long press offers the download for a dictionary, nothing for a folder
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row(list, "ENGLISH"), 0, 0));
        longPressAction(activity, list, row(list, "Essen und Trinken"), R.string.menu_dict_action_download);
        // The dialog shows the name of the dictionary the long press was made on.
        assertEquals("Essen und Trinken", text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), R.id.dictNameTextView));

        // German: the active dictionary is of another language, so the tree starts closed
        language.setSelection(languages.getPosition("German"));
        // Only the top folder is shown while the tree is closed.
        assertEquals(asList("ENGLISH"), texts(list, R.id.dictNameTextView));
        row(list, "ENGLISH").findViewById(R.id.folderExpandButton).performClick();
        row(list, "EVERYDAY LIFE").findViewById(R.id.folderExpandButton).performClick();
        // TRAVEL is still missing here because, at this level, it has no German dictionary.
        assertEquals(asList("ENGLISH", "EVERYDAY LIFE", "Essen und Trinken"), texts(list, R.id.dictNameTextView));
        row(list, "ENGLISH").findViewById(R.id.folderCollapseButton).performClick();
        // Collapsing the top folder hides the nested folder and its dictionaries too.
        assertEquals(asList("ENGLISH"), texts(list, R.id.dictNameTextView));

        ((Spinner) page.findViewById(R.id.userLevelSpinner)).setSelection(1);
        idle(100);
        // Spinner position 1 is stored as the mask value 2.
        assertEquals(2, PreferenceStore.getFilterDictsLevel().getValue());
        // At this level no German dictionary is left, so the list is empty and the empty-state
        // text shows.
        assertTrue(texts(list, R.id.dictNameTextView).isEmpty());
        assertTrue(shown(page, R.id.noDictionariesTextView));

        language.setSelection(languages.getPosition("Russian"));
        row(list, "ENGLISH").findViewById(R.id.folderExpandButton).performClick();
        // Back on Russian at the same level, TRAVEL has a dictionary and EVERYDAY LIFE has none.
        assertEquals(asList("ENGLISH", "TRAVEL"), texts(list, R.id.dictNameTextView));
    }

    @Test
    public void tappedSystemDictionaryIsActiveDownloadedAndSynced()
    {
        DictsActivity activity = dicts();
        ListView list = (ListView) page(activity, DictsSystemFragment.class).getView().findViewById(R.id.dictsListView);
        Dictionary essen = dictionary("Essen und Trinken");
        // Before the download the local copy holds 4 words; after it, the count is 10.
        assertEquals(4, DataHelper.getWordHelper().getActualWordsCount(essen));

        // The tap makes it active and takes that place from the previously active system
        // dictionary.
        tap(list, row(list, "Essen und Trinken"));
        assertTrue(bold(row(list, "Essen und Trinken")));
        assertFalse(bold(row(list, "Еда и напитки")));
        assertTrue(dictionary("Essen und Trinken").isActive());
        assertFalse(dictionary("Еда и напитки").isActive());

        // The same tap also opened the download dialog for the tapped dictionary.
        Dialog download = ShadowAlertDialog.getLatestDialog();
        assertEquals("Essen und Trinken", text(download.getWindow().getDecorView(), R.id.dictNameTextView));
        // The confirm runs inside `syncs`, so the download must end in a sync_ok toast.
        syncs(() -> confirm(download));
        assertTrue(dictionary("Essen und Trinken").isPurchased());
        assertEquals(10, DataHelper.getWordHelper().getActualWordsCount(essen));
        assertFalse(shown(row(list, "Essen und Trinken"), R.id.dictLockedImageView));

        // the sync menu brings a removal made on the server
        Word apple = DataHelper.getWordHelper().getList(dictionary("Еда и напитки").getServerId()).get(0);
        // The word is deleted on the server only; the local store still has it until the next
        // sync.
        server.call(EMAIL, "DELETE", "/api/Word/" + apple.getServerId(), null);
        syncs(() -> shadowOf(activity).clickMenuItem(R.id.menu_dicts_action_sync));
        assertNull(DataHelper.getWordHelper().get(apple.getServerId()));

        // the level filter hides the active one, yet a tap on another still takes its place
        Spinner level = (Spinner) page(activity, DictsSystemFragment.class).getView().findViewById(R.id.userLevelSpinner);
        // Level position 1 hides the now active "Essen und Trinken", while the hotel dictionary in
        // TRAVEL stays visible.
        level.setSelection(1);
        idle(100);
        row(list, "ENGLISH").findViewById(R.id.folderExpandButton).performClick();
        row(list, "TRAVEL").findViewById(R.id.folderExpandButton).performClick();
        tap(list, row(list, "В аэропорту и в гостинице"));
        syncs(() -> shadowOf(activity).clickMenuItem(R.id.menu_dicts_action_sync));
        // Back to the first level so the previous dictionary's row can be found again.
        level.setSelection(0);
        row(list, "ENGLISH").findViewById(R.id.folderExpandButton).performClick();
        row(list, "EVERYDAY LIFE").findViewById(R.id.folderExpandButton).performClick();
        assertFalse(bold(row(list, "Essen und Trinken")));
        assertFalse(dictionary("Essen und Trinken").isActive());
        // Splitting on the marker gives one piece more than its count, so 3 pieces means exactly
        // two active dictionaries on the server.
        assertEquals("My words and one system dictionary", 3, server.call(EMAIL, "GET", "/api/Dictionary", null).split("\"Active\":true").length);
    }

    /** Saves the name in the DictionaryEditActivity the fragment started and hands back its result. */
    private static DictionaryEditActivity saveDictionary(DictsActivity activity, String name)
    {
        // The request that the fab or the edit action started; the edit screen is built from that
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DictionaryEditActivity edit = Robolectric.buildActivity(DictionaryEditActivity.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.nameView)).setText(name);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The edit screen's result code is handed back with no data; with an empty name the screen
        // stays open, so its code is whatever it held unset.
        shadowOf(activity).receiveResult(request.intent, shadowOf(edit).getResultCode(), null);
        idle(100);
        return edit;
    }

    @Test
    public void userDictionariesCreateActivateEditAndRemove()
    {
        DictsActivity activity = dicts();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View page = page(activity, DictsUserFragment.class).getView();
        ListView list = (ListView) page.findViewById(R.id.dictsListView);
        assertEquals(asList("My words"), texts(list, R.id.dictNameTextView));
        // The count 2 comes from the two words seeded in `loginAndSync`.
        assertEquals(activity.getString(R.string.dicts_fragment_words_count, 2), text(row(list, "My words"), R.id.dictWordsCountTextView));
        assertTrue(bold(row(list, "My words")));

        // the button creates one; an empty name is refused
        page.findViewById(R.id.fab).performClick();
        DictionaryEditActivity edit = saveDictionary(activity, "");
        // The empty name leaves the edit screen open and puts an error on the name field.
        assertFalse(edit.isFinishing());
        assertNotNull(((EditText) edit.findViewById(R.id.nameView)).getError());
        page.findViewById(R.id.fab).performClick();
        assertTrue(saveDictionary(activity, "Travel").isFinishing());
        Dictionary travel = dictionary("Travel");
        // A new dictionary gets the account's languages, ru→en.
        assertEquals("ru-en", travel.getNativeLanguage() + "-" + travel.getTranslateLanguage());

        tap(list, row(list, "Travel"));
        assertTrue(bold(row(list, "Travel")));
        assertFalse(bold(row(list, "My words")));
        // The tap makes Travel the active user dictionary in the local store too.
        assertEquals(travel.getServerId(), DataHelper.getDictHelper().getActiveDictionary(false).getServerId());

        longPressAction(activity, list, row(list, "Travel"), R.string.menu_title_edit);
        // The edit action opens the same edit screen, and the save renames the dictionary in
        // place.
        saveDictionary(activity, "Trips");
        assertNotNull(row(list, "Trips"));

        // the removal is synced and takes the words with it
        longPressAction(activity, list, row(list, "My words"), R.string.menu_title_remove);
        // Locally the removal only marks the dictionary Deleted; the row disappears at once.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(row(list, "My words"));
        assertEquals(State.Deleted, DataHelper.getDictHelper().get(myWords).getState());
        syncs(() -> shadowOf(activity).clickMenuItem(R.id.menu_dicts_action_sync));
        // After the sync the dictionary row is gone for good, and its seeded word with it.
        assertNull(DataHelper.getDictHelper().get(myWords));
        assertNull(DataHelper.getWordHelper().get(cat));
        String onServer = server.call(EMAIL, "GET", "/api/Dictionary", null);
        assertFalse(onServer.contains(myWords.toString()));
        assertTrue(onServer.contains("\"Name\":\"Trips\""));
    }

    private static EditActivity edit(Activity from)
    {
        // Built from a plain started intent, not a for-result request.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idle(100);
        return edit;
    }

    private static EditText field(EditActivity edit, Class<? extends Fragment> page, int id)
    {
        // The same view ids appear on both pages, so the page type decides which field is
        // returned.
        return (EditText) page(edit, page).getView().findViewById(id);
    }

    @Test
    public void wordsFilterEditAddAndRemove()
    {
        // The controller is kept so that pause and resume can make the list reload after each
        // edit.
        ActivityController<UserDictionaryActivity> controller =
                Robolectric.buildActivity(UserDictionaryActivity.class, drawer(R.string.action_main_user)).setup();
        UserDictionaryActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals("My words (Russian-English)", text(screen, R.id.listNameTextView));
        assertEquals(set(asList("кошка", "собака")), set(texts(list, R.id.nameTextView)));

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("DO");
        idle(1000);
        // At 1000 ms the list is still unfiltered; by 2100 ms it holds only "собака", so the
        // filter runs after a delay.
        assertEquals(2, list.getCount());
        idle(1100);
        assertEquals(asList("собака"), texts(list, R.id.nameTextView));

        // a tap edits the word, also after the screen turns, and the filtered list shows the change
        tap(list, row(list, "собака"));
        ActivityController<EditActivity> editing =
                Robolectric.buildActivity(EditActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // recreate() stands for a turned screen; the rebuilt editor must still hold the word.
        EditActivity edit = editing.recreate().get();
        idle(100);
        assertEquals("dog", field(edit, EditMainFragment.class, R.id.activityEditTranslationView).getText().toString());
        field(edit, EditMainFragment.class, R.id.activityEditTranslationView).setText("doggy");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The pause and resume reload the list, which keeps its filter and shows the new
        // translation.
        controller.pause().resume();
        assertEquals("doggy", text(row(list, "собака"), R.id.translationTextView));

        // The clear control is found by its text or content description; the longer idle waits out
        // the filter delay.
        find(screen, activity.getString(R.string.clear)).performClick();
        idle(2100);
        assertEquals(2, list.getCount());

        // the button adds a word through both pages
        activity.findViewById(R.id.fab).performClick();
        edit = edit(activity);
        field(edit, EditMainFragment.class, R.id.activityEditNameView).setText("лошадь");
        field(edit, EditMainFragment.class, R.id.activityEditTranslationView).setText("horse");
        field(edit, EditMainFragment.class, R.id.activityEditExampleView).setText("Лошадь бежит.");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The save is refused while the second page's texts are empty.
        assertFalse("the details need their own texts", edit.isFinishing());
        field(edit, EditAuxFragment.class, R.id.activityEditNameView).setText("horse");
        field(edit, EditAuxFragment.class, R.id.activityEditTranslationView).setText("лошадь");
        page(edit, EditAuxFragment.class).getView().findViewById(R.id.checkFormal).performClick();
        page(edit, EditAuxFragment.class).getView().findViewById(R.id.checkBrE).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        controller.pause().resume();
        View added = row(list, "лошадь");
        assertEquals("horse", text(added, R.id.translationTextView));
        Word horse = (Word) list.getItemAtPosition(list.getPositionForView(added));
        // The two checkboxes combine into one flag value with a bitwise OR.
        assertEquals(Word.FlagsFormal | Word.FlagsBrE, horse.getFlags());
        assertEquals("Лошадь бежит.", horse.getExample());
        assertEquals("horse", horse.getTranslateData().getName());

        // This word was never synced, so removing it deletes it locally at once, unlike "собака"
        // below.
        tap(list, added);
        edit = edit(activity);
        shadowOf(edit).clickMenuItem(R.id.action_remove);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(edit.isFinishing());
        controller.pause().resume();
        assertNull(row(list, "лошадь"));
        assertNull(DataHelper.getWordHelper().get(horse.getServerId()));

        // a word the server has is marked Deleted; the next sync deletes it there, then here, for good
        View dogRow = row(list, "собака");
        UUID dog = ((Word) list.getItemAtPosition(list.getPositionForView(dogRow))).getServerId();
        tap(list, dogRow);
        edit = edit(activity);
        shadowOf(edit).clickMenuItem(R.id.action_remove);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().resume();
        assertNull(row(list, "собака"));
        assertEquals(State.Deleted, DataHelper.getWordHelper().get(dog).getState());
        // Run twice: the first sync removes the word on the server and then locally, and the
        // second must not bring it back.
        for (int sync = 0; sync < 2; sync++)
        {
            new DataSyncTask(null).execute();
            idle(10);
            assertNull(DataHelper.getWordHelper().get(dog));
        }
        // Checked against the server's word list for the user dictionary.
        assertFalse(server.call(EMAIL, "GET", "/api/Dictionary/" + myWords + "/0/false", null).contains(dog.toString()));
    }

    /** Picks the file through the import menu and FileSelectActivity; the path it gave. */
    private static String importFile(UserDictionaryActivity activity, String name, String content) throws Exception
    {
        // The file goes to external storage; mkdirs makes sure its folder exists.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write(content);
        }
        // The import menu starts FileSelectActivity for a result; the test taps the file row,
        // presses the select button, and passes back the result code and intent.
        shadowOf(activity).clickMenuItem(R.id.action_import);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, pick.intent).setup().get();
        ListView files = (ListView) select.findViewById(R.id.listView);
        tap(files, row(files, name));
        find(select.getWindow().getDecorView(), select.getString(R.string.file_select)).performClick();
        assertTrue(select.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);
        return file.getAbsolutePath();
    }

    @Test
    public void importLoadsVTutorFileIntoActiveUserDictionary() throws Exception
    {
        // Granting read access to external storage lets the picker and the import read the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserDictionaryActivity activity = Robolectric.buildActivity(UserDictionaryActivity.class, drawer(R.string.action_main_user)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        String path = importFile(activity, "words.json", "{\"wordsList\":[{\"name\":\"дом\",\"translation\":\"house\",\"keyWord\":\"house\","
                + "\"marked\":3,\"date\":1500000000000,\"transcription\":\"haʊs\"}]}");
        assertEquals(activity.getString(R.string.activity_user_dictionary_imported, path), ShadowToast.getTextOfLatestToast());
        assertEquals("house", text(row(list, "дом"), R.id.translationTextView));
        // 3 = the two seeded words plus the one imported entry.
        assertEquals(activity.getString(R.string.activity_user_dictionary_active_list, 3),
                text(activity.getWindow().getDecorView(), R.id.wordCountTextView));

        // The JSON is cut off, so the import fails with an error toast and the list keeps its 3
        // words.
        path = importFile(activity, "broken.json", "{\"wordsList\":[{\"name\":");
        assertEquals(activity.getString(R.string.activity_user_dictionary_import_error, path), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());
    }
}
