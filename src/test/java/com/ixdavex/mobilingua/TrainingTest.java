/*
 * End-to-end screen tests of training under Robolectric. Before each test a local BackendServer
 * gets a Russian–English account, three words are posted to its user dictionary and a DataSyncTask
 * pulls everything down; tests then drive MainActivity, TutorActivity, EditActivity and
 * CrossActivity with taps, menu clicks, dialog buttons, key and touch events and fake speech
 * results. The helpers do the plumbing: openTutor binds TutorService by hand and keeps the
 * activity's controller in a field, so tests can pause, recreate or destroy it; train chooses
 * mode, dictionary and word count; card reveals and answers the current card; speechReady and hear
 * drive the speech engine and the recognizer. The server is stopped after each test.
 */
package com.ixdavex.mobilingua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.activities.cross.CrossActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.fragments.TutorPageFragment;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.services.TutorService;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import backend.BackendServer;

/**
 * The training jobs of a Russian learner of English who logged in and synced with the backend
 * stand-in: "My words" (seeded with three words) and the catalog's copies, of which only a trial
 * part came.
 */
public class TrainingTest extends AppTest
{
    private static final String EMAIL = "learner@example.com";

    private BackendServer server;
    private Application app;
    private ActivityController<TutorActivity> controller;

    @Before
    public void loginAndSync() throws Exception
    {
        // AsyncTasks run inline, so the sync below and the training loads finish within the calls
        // that start them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        // The client reads its base URL from this property; the server's own URL is used because
        // it was started on port 0.
        System.setProperty("mobilingua.server", server.getBaseUrl());
        server.register(EMAIL, "secret1", "ru", "en");
        JSONArray dicts = new JSONArray(server.call(EMAIL, "GET", "/api/Dictionary", null));
        for (int i = 0; i < dicts.length(); i++)
        {
            // Only the dictionary with no SystemDictionaryId, the user's own, receives the three
            // words; the catalog copies stay as the server made them.
            if (dicts.getJSONObject(i).isNull("SystemDictionaryId"))
            {
                String id = dicts.getJSONObject(i).getString("Id");
                server.call(EMAIL, "POST", "/api/Words", "[" + word(id, "кошка", "cat") + "," + word(id, "собака", "dog") + "," + word(id, "дом", "house") + "]");
            }
        }
        // Login, password and the logged-in flag are stored before the sync, so it runs as this
        // account; idle(10) lets its posted results apply.
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword("secret1");
        PreferenceStore.setLoggedIn(true);
        new DataSyncTask(null).execute();
        idle(10);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private static String word(String dictionary, String name, String translation) throws Exception
    {
        // A word with fresh random ids for itself and both sides; the Translate side swaps name
        // and translation.
        return new JSONObject().put("Id", UUID.randomUUID()).put("DictionaryId", dictionary).put("Flags", 0).put("LanguageLevel", 0)
                .put("CopyNative", true).put("Native", data(name, translation)).put("Translate", data(translation, name)).toString();
    }

    private static JSONObject data(String name, String translation) throws Exception
    {
        // KeyWord equals the translation, and every counter and the TestDate are 0, so all seeded
        // words are equally old.
        return new JSONObject().put("Id", UUID.randomUUID()).put("Name", name).put("Translation", translation).put("KeyWord", translation)
                .put("Marked", 0).put("TestDate", 0).put("Incorrect", 0).put("Retention", 0).put("RetentionMax", 0);
    }

    /**
     * The training screen as the main screen's drawer opens it. Robolectric neither starts nor
     * binds services, so the host's part is done here: TutorService is started (a start only
     * clears a former run) and its binder answers the activity's binding.
     */
    private TutorActivity openTutor()
    {
        // startCommand runs before binding, as the start a host would send; the binder is then
        // registered for TutorService's component so the activity's bind succeeds.
        TutorService service = Robolectric.buildService(TutorService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TutorService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        ListView rows = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer row is found by the position of the start title in the title array, so it
        // follows that array's order.
        int position = asList(main.getResources().getStringArray(R.array.action_main_titles_array)).indexOf(main.getString(R.string.action_main_start));
        rows.performItemClick(rows.getChildAt(position), position, position);
        // The activity the drawer click started is built from its intent; controller keeps it, and
        // a later call to openTutor replaces it.
        controller = Robolectric.buildActivity(TutorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle(2000);
        return controller.get();
    }

    /** Mode, dictionary, then Next on the options page with this word count. */
    private TutorActivity train(int mode, String dictionary, int count)
    {
        TutorActivity tutor = openTutor();
        tap(tutor.findViewById(mode));
        pick(tutor, dictionary);
        ((NumberPicker) tutor.findViewById(R.id.wordsCountNumberPicker)).setValue(count);
        tap(tutor.findViewById(R.id.nextOptionsButton));
        return tutor;
    }

    private static void tap(View view)
    {
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // listener fails the test.
        assertTrue(view.performClick());
        idle(500);
    }

    /** The row of this dictionary on the dictionary page, scrolled into view. */
    private static View row(TutorActivity tutor, String dictionary)
    {
        ListView list = (ListView) tutor.findViewById(R.id.tutorDictsListView);
        int i = 0;
        // Walks the adapter until a name matches; after setSelection scrolls the row into view,
        // its child index is its position minus the first visible position.
        while (!((Dictionary) list.getItemAtPosition(i)).getName().equals(dictionary))
            i++;
        list.setSelection(i);
        idle(100);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static void pick(TutorActivity tutor, String dictionary)
    {
        ListView list = (ListView) tutor.findViewById(R.id.tutorDictsListView);
        View row = row(tutor, dictionary);
        // Clicks the item at the adapter position of the row found above, then lets 500 ms of work
        // run.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle(500);
    }

    /** The page of the word the pager shows. */
    private static View page(TutorActivity tutor)
    {
        int current = ((ViewPager) tutor.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment fragment : tutor.getFragmentManager().getFragments())
        {
            // The pager also keeps fragments for nearby pages, so the page is the fragment whose
            // "Pos" argument equals the current item.
            if (fragment instanceof TutorPageFragment && fragment.getArguments().getInt("Pos") == current)
                return fragment.getView();
        }
        throw new AssertionError("page " + current);
    }

    /** A tap on the card shows the translation, then the answer button. */
    private static void card(TutorActivity tutor, int button)
    {
        tap(page(tutor).findViewById(R.id.activityTutorLayout));
        tap(page(tutor).findViewById(button));
    }

    private static int pages(TutorActivity tutor)
    {
        return ((ViewPager) tutor.findViewById(R.id.pager)).getAdapter().getCount();
    }

    /** The options menu as the action bar shows it now. */
    private static Menu menu(TutorActivity tutor)
    {
        // onCreateOptionsMenu then onPrepareOptionsMenu, so the visibility read from items
        // reflects the current mode.
        Menu menu = new RoboMenu(tutor);
        tutor.onCreateOptionsMenu(menu);
        tutor.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The service's speech engine reports it is ready, which Robolectric's never does by itself. */
    private static ShadowTextToSpeech speechReady()
    {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(500);
        return tts;
    }

    /** A speech recognizer as the phone's own, found through the package manager. */
    static void recognizer(Application app)
    {
        // Registers a resolve entry for the recognition service interface, so a lookup for a
        // recognizer finds one; the package and class names are not looked up further.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    /** The recognizer hears these phrases, most likely first. */
    static void hear(String... phrases)
    {
        Bundle results = new Bundle();
        // The phrases go in under RESULTS_RECOGNITION on the most recently created recognizer,
        // followed by 1000 ms of work.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle(1000);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id)
    {
        return parent.findViewById(id).isShown();
    }

    private static CharSequence message()
    {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage();
    }

    private static void answer(int button)
    {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle(500);
    }

    @Test
    public void cardsWithRevisionAreRecordedAndShownOnTheMainScreen()
    {
        TutorActivity tutor = train(R.id.touchModeLayout, "My words", 3);
        // Starting the training sends a start to TutorService.
        assertEquals(TutorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View page = page(tutor);
        assertTrue(asList("кошка", "собака", "дом").contains(text(page, R.id.activityTutorNameView)));
        // Before the first tap only the word is shown; translation and answer buttons stay hidden.
        assertFalse(shown(page, R.id.activityTutorTranslationView));
        assertFalse(shown(page, R.id.correctButton));
        card(tutor, R.id.correctButton);
        // page still refers to the first word's view, where the translation is now visible.
        assertTrue(shown(page, R.id.activityTutorTranslationView));

        // page(tutor) is read again because the answer moved the pager to the next word, whose
        // counters show 1 right and 0 wrong.
        assertEquals(asList("1", "0"), asList(text(page(tutor), R.id.activityTutorRightView), text(page(tutor), R.id.activityTutorWrongView)));
        assertEquals(1, ((ProgressBar) page(tutor).findViewById(R.id.activityTutorProgressView)).getProgress());
        card(tutor, R.id.incorrectButton);
        assertEquals(asList("1", "1"), asList(text(page(tutor), R.id.activityTutorRightView), text(page(tutor), R.id.activityTutorWrongView)));
        card(tutor, R.id.correctButton);

        // After 2 right and 1 wrong out of 3, the finish dialog is filled with 2, 3 and 1 and
        // offers a revision.
        assertEquals(tutor.getString(R.string.activity_tutor_revise, 2, 3, 1), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The revision holds only the one wrong word; a negative answer to the dialog that follows
        // closes the screen.
        assertEquals(1, pages(tutor));
        card(tutor, R.id.correctButton);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tutor.isFinishing());

        // the run is in History once, the revision not at all, and the main screen lists it
        List<History> history = DataHelper.getHistoryHelper().getList();
        assertEquals(1, history.size());
        assertEquals(asList(2, 3), asList(history.get(0).getCorrect(), history.get(0).getTotal()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        // The run shows on the main screen under its dictionary's name.
        assertEquals("My words", text(main.getWindow().getDecorView(), R.id.historyDictTextView));
    }

    @Test
    public void backDuringTrainingAsksAndQuickStartRepeatsTheLastOptions()
    {
        // Leaving while the words still load ends the load quietly.
        TutorActivity loading = openTutor();
        tap(loading.findViewById(R.id.touchModeLayout));
        pick(loading, "My words");
        // A paused executor holds the load started by Next, so the activity can be finished and
        // destroyed while it is still pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tap(loading.findViewById(R.id.nextOptionsButton));
        loading.finish();
        controller.pause().stop().destroy();
        // The held load runs only after the destroy; it must not break the test or leave a History
        // row, since one row is counted later.
        background.runAll();
        idle(500);
        background.shutdown();
        // The inline executor comes back for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        TutorActivity tutor = train(R.id.touchModeLayout, "My words", 2);
        card(tutor, R.id.incorrectButton);
        tutor.onBackPressed();
        assertEquals(tutor.getString(R.string.activity_tutor_cancel), message());
        // The negative button keeps the training going; the positive one ends it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tutor.isFinishing());
        tutor.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tutor.isFinishing());
        // Leaving after one answer still writes one History row.
        assertEquals(1, DataHelper.getHistoryHelper().getList().size());

        tutor = openTutor();
        tap(tutor.findViewById(R.id.quickModeLayout));
        // Quick start reuses the last mode, dictionary and count, 2 words, without asking for
        // options.
        assertEquals(2, pages(tutor));
        assertEquals(TutorMode.Cards, tutor.getTutorMode());
        assertEquals("My words", TestContainer.getInstance().getDictionary().getName());
        card(tutor, R.id.correctButton);
        assertEquals(1, TestContainer.getInstance().getCorrect());
    }

    @Test
    public void switchModeAndRotationKeepTheWordsAndEditWordOpensTheCurrentOne()
    {
        // The microphone permission is granted up front, so switching to recognition asks for
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TutorActivity tutor = train(R.id.touchModeLayout, "My words", 3);
        card(tutor, R.id.correctButton);
        // After one answer the pager is on the second word; its name is kept to compare across the
        // switch and the rotation.
        String word = text(page(tutor), R.id.activityTutorNameView);
        // In cards mode the item for switching to cards is hidden.
        assertFalse(menu(tutor).findItem(R.id.action_mode_cards).isVisible());

        shadowOf(tutor).clickMenuItem(R.id.action_mode_recognition);
        // The switch creates a speech engine that speaks the current word once it reports ready.
        assertTrue(speechReady().getSpokenTextList().contains(word));
        assertEquals(TutorMode.Recognition, tutor.getTutorMode());
        assertEquals(3, pages(tutor));
        assertEquals(word, text(page(tutor), R.id.activityTutorNameView));
        assertFalse(shown(page(tutor), R.id.sayNativeButton));
        assertTrue(menu(tutor).findItem(R.id.action_mode_cards).isVisible());
        // a rotation keeps the training where it was
        tutor = controller.recreate().get();
        idle(500);
        assertEquals(TutorMode.Recognition, tutor.getTutorMode());
        assertEquals(word, text(page(tutor), R.id.activityTutorNameView));
        // Item 1 is the second word, where the training stood before the rotation.
        assertEquals(1, ((ViewPager) tutor.findViewById(R.id.pager)).getCurrentItem());

        // EditActivity opens on the word in training; back in training the page shows the change
        shadowOf(tutor).clickMenuItem(R.id.action_edit);
        Intent intent = shadowOf(tutor).getNextStartedActivity();
        // EditActivity is told to hide removal while a training is open.
        assertTrue(intent.getBooleanExtra(EditActivity.KEY_HIDE_REMOVE, false));
        // The training is paused and stopped while EditActivity is on top, then restarted and
        // resumed below, so the page must reload the edited word.
        controller.pause().stop();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle(100);
        EditText name = (EditText) edit.findViewById(R.id.activityEditNameView);
        assertEquals(word, name.getText().toString());
        name.setText(word + "!");
        ((EditText) edit.findViewById(R.id.activityEditExampleView)).setText("An example.");
        ((EditText) edit.findViewById(R.id.activityEditExampleTranslationView)).setText("An example.");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        controller.restart().resume();
        idle(500);
        assertEquals(word + "!", text(page(tutor), R.id.activityTutorNameView));
        assertEquals("An example.", text(page(tutor), R.id.activityTutorExampleView));
        assertTrue(shown(page(tutor), R.id.activityTutorExampleView));
    }

    @Test
    public void handsFreeSpeaksTheWordHearsTheAnswerAndPausesOnTap()
    {
        recognizer(app);
        TutorActivity tutor = openTutor();
        tap(tutor.findViewById(R.id.handsFreeModeLayout));
        // With a recognizer registered, the mode's check yields the no_google_tts dialog; its
        // negative button carries on with the training.
        assertEquals(tutor.getString(R.string.activity_tutor_no_google_tts), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        pick(tutor, "My words");
        tap(tutor.findViewById(R.id.nextOptionsButton));

        // the microphone permission is asked for first
        ShadowActivity.PermissionsRequest request = shadowOf(tutor).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.RECORD_AUDIO), asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric delivers no permission result by itself, so the grant and the result call
        // are made by the test.
        tutor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(500);
        ShadowTextToSpeech tts = speechReady();

        View page = page(tutor);
        View screen = tutor.findViewById(R.id.pager).getRootView();
        assertEquals(text(page, R.id.activityTutorNameView), tts.getSpokenTextList().get(0));
        assertEquals(tutor.getString(R.string.tutor_service_listen, "да", "нет"), text(screen, R.id.instructionTextView));
        assertTrue(shown(screen, R.id.instructionTextView));
        assertTrue(shown(screen, R.id.recModeImageView));
        // "да, знаю" contains the yes word, so it counts as right and the translation appears.
        hear("да, знаю");
        assertTrue(shown(page, R.id.activityTutorTranslationView));
        assertEquals(1, TestContainer.getInstance().getCorrect());

        String next = text(page(tutor), R.id.activityTutorNameView);
        // The engine moves on to speak the next word.
        assertEquals(next, tts.getLastSpokenText());
        tap(page(tutor).findViewById(R.id.activityTutorLayout));
        assertTrue(shown(screen, R.id.pausedImageView));
        tts.clearLastSpokenText();
        // A second tap clears the paused state, and the word is spoken again after
        // clearLastSpokenText, so the check sees a new utterance.
        tap(page(tutor).findViewById(R.id.activityTutorLayout));
        assertFalse(shown(screen, R.id.pausedImageView));
        assertEquals(next, tts.getLastSpokenText());
    }

    @Test
    public void handsFreeWithoutRecognizerOffersTheInstall()
    {
        // No recognizer is registered here, so the mode's check yields the no_tts dialog.
        TutorActivity tutor = openTutor();
        tap(tutor.findViewById(R.id.handsFreeModeLayout));
        assertEquals(tutor.getString(R.string.activity_tutor_no_tts), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens an activity whose data ends with the speech engine's package
        // name, and the pager stays on page 0.
        assertTrue(shadowOf(tutor).getNextStartedActivity().getDataString().endsWith("com.google.android.tts"));
        assertEquals(0, ((ViewPager) tutor.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Touches the crossword's cells row by row until one selects the word with this clue: the
     * first such cell is the word's first one.
     */
    private static void select(CrossActivity cross, String clue)
    {
        View view = cross.findViewById(R.id.cross_view);
        // a frame as the screen draws it: the view counts its cells when drawn
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        int block = (int) cross.getResources().getDimension(R.dimen.cross_block_size);
        for (int cell = 0; !text(view.getRootView(), R.id.cross_translation).equals(clue); cell++)
        {
            // Fails, with the clue as message, once every cell has been tried.
            assertTrue(clue, cell < view.getWidth() * view.getHeight() / block / block);
            // Cells are walked row-major, touching each cell's centre; with a view 5 blocks wide,
            // cell 7 is touched at x = 2.5 blocks and y = 1.5 blocks.
            int x = cell % (view.getWidth() / block) * block + block / 2;
            int y = cell / (view.getWidth() / block) * block + block / 2;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            idle(10);
        }
    }

    @Test
    public void crosswordTypingShowAndFinishAreScoredAndRecorded()
    {
        // the key word is optional: дом, without one, takes part under its translation
        for (Word word : DataHelper.getWordHelper().getList(DataHelper.getDictHelper().getActiveDictionary(false).getServerId()))
        {
            if (word.getNativeData().getName().equals("дом"))
            {
                // An empty key word makes дом take part under its translation, HOUSE.
                word.getNativeData().setKeyWord("");
                DataHelper.getWordHelper().save(word, true);
            }
        }
        TutorActivity tutor = train(R.id.crosswordModeLayout, "My words", 3);
        // Crossword mode closes the training screen and starts CrossActivity.
        assertTrue(tutor.isFinishing());
        ActivityController<CrossActivity> crossword = Robolectric.buildActivity(CrossActivity.class, shadowOf(tutor).getNextStartedActivity()).setup();
        CrossActivity cross = crossword.get();
        idle(1000);
        assertEquals(cross.getString(R.string.cross_select), text(cross.getWindow().getDecorView(), R.id.cross_translation));

        select(cross, "кошка");
        // Text is typed through the view's input connection as a keyboard would type it; progress
        // rises by one per letter, to 3 for "cat".
        cross.findViewById(R.id.cross_view).onCreateInputConnection(new EditorInfo()).commitText("cat", 1);
        idle(100);
        assertEquals(3, ((ProgressBar) cross.findViewById(R.id.cross_progress)).getProgress());
        // a rotation keeps the letters typed
        cross = crossword.recreate().get();
        idle(500);
        assertEquals(3, ((ProgressBar) cross.findViewById(R.id.cross_progress)).getProgress());
        select(cross, "собака");
        // back with the grid focused asks as Finish does
        cross.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cross.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(cross.getString(R.string.cross_not_finished), message());
        // The neutral button dismisses the dialog and the crossword stays open.
        answer(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(cross).clickMenuItem(R.id.action_show);
        // Showing the selected word counts it as wrong.
        assertEquals(1, TestContainer.getInstance().getIncorrectWordsList().size());

        shadowOf(cross).clickMenuItem(R.id.action_finish);
        assertEquals(cross.getString(R.string.cross_not_finished), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Finishing scores 1 right out of 3 in the toast and writes the same to History.
        assertEquals(cross.getString(R.string.activity_tutor_finished, 1, 3), ShadowToast.getTextOfLatestToast());
        History history = DataHelper.getHistoryHelper().getList().get(0);
        assertEquals(asList(1, 3), asList(history.getCorrect(), history.getTotal()));
        // the finished crossword takes no more deleting
        cross.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ProgressBar progress = (ProgressBar) cross.findViewById(R.id.cross_progress);
        assertEquals(progress.getMax(), progress.getProgress());
    }

    @Test
    public void aCrosswordTurnedWhileBuiltOrClosedByTheSystemComesBack()
    {
        TutorActivity tutor = train(R.id.crosswordModeLayout, "My words", 3);
        // the screen turns before the crossword is built; the new one builds it
        List<Runnable> building = new ArrayList<>();
        // Building tasks are caught in a list instead of running, so the activity is recreated
        // before its crossword is built.
        ShadowPausedAsyncTask.overrideExecutor(building::add);
        ActivityController<CrossActivity> crossword = Robolectric.buildActivity(CrossActivity.class, shadowOf(tutor).getNextStartedActivity()).setup();
        CrossActivity cross = crossword.recreate().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The caught tasks run only after the recreate, and the new activity must still show a
        // crossword to select from.
        building.forEach(Runnable::run);
        idle(1000);
        select(cross, "кошка");
        cross.findViewById(R.id.cross_view).onCreateInputConnection(new EditorInfo()).commitText("cat", 1);

        // the notification's intent, parcelled as the system keeps it, opens the words and letters again
        crossword.pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // The intent held by notification 1's content intent is written to a parcel and read back,
        // as the system would keep it, before a fresh CrossActivity is built from it.
        shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        cross = Robolectric.buildActivity(CrossActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        shadowOf(cross).clickMenuItem(R.id.action_finish);
        assertEquals(cross.getString(R.string.cross_not_finished), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The score of 1 of 3 shows that "cat", typed before the destroy, came back.
        assertEquals(cross.getString(R.string.activity_tutor_finished, 1, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFullVersionLimitStopsTheStartWithTheBuyMessage()
    {
        // 250 right answers already in History reach the free version's limit.
        DataHelper.getHistoryHelper().save(new History(0, UUID.randomUUID(), new Date(), 250, 300, DataHelper.getDictHelper().getActiveDictionary(false).getServerId(), 0));
        TutorActivity tutor = train(R.id.touchModeLayout, "My words", 3);
        assertEquals(tutor.getString(R.string.buy_extended_version_limit), message());
        // The limit stops the start before any service is started; the negative button closes the
        // screen.
        assertNull(shadowOf(app).getNextStartedService());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tutor.isFinishing());
    }

    @Test
    public void anUnpurchasedSystemDictionaryIsOfferedAsATrial()
    {
        TutorActivity tutor = openTutor();
        tap(tutor.findViewById(R.id.touchModeLayout));
        // The catalog copy offers 5 trial words, both in its row and in the dialog shown when it
        // is picked.
        assertEquals(tutor.getString(R.string.tutor_dicts_trial, 5), text(row(tutor, "Еда и напитки"), R.id.tutorDictTrialTextView));
        pick(tutor, "Еда и напитки");
        assertEquals(tutor.getString(R.string.tutor_activity_trial_message, 5), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        ViewPager pager = (ViewPager) tutor.findViewById(R.id.pager);
        // Declining the trial keeps the dictionary page, 1; accepting moves to the options page,
        // 2, which shows the dictionary's name and its level choice.
        assertEquals(1, pager.getCurrentItem());
        pick(tutor, "Еда и напитки");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Еда и напитки", text(pager, R.id.dictionaryTextView));
        assertTrue(shown(pager, R.id.levelsLayout));
    }
}
