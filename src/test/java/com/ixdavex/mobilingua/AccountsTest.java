/*
 * Drives the login, registration, logout and sync flows through the real activities against an
 * in-process BackendServer. BackendCase starts the server for each test and sends AsyncTasks to a
 * paused executor, so a test can stop between the steps of a login or run everything with settle.
 * Each test then checks the result on three sides: what the screens show, what is stored on the
 * device, and what the server returns when called directly as the test user.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.ixdavex.mobilingua.activities.LoginActivity;
import com.ixdavex.mobilingua.activities.LoginEmailActivity;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.SettingsActivity;
import com.ixdavex.mobilingua.activities.SplashActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.events.DataSyncCompletedEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.UUID;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/**
 * The account and sync jobs from the start, against the backend stand-in.
 */
public class AccountsTest extends BackendCase
{
    /**
     * Counted by onEvent, and only while a test has registered this object on the EventBus.
     */
    private int syncEvents;

    /**
     * Takes intents off the queue until one names a component, so skipped intents are gone for
     * later calls too. Returns null when the queue runs empty.
     */
    static Intent next(Activity activity)
    {
        Intent intent;
        do   // the sign-in screens' intents have no component
        {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Null when no activity with a component was started.
     */
    static String nextName(Activity activity)
    {
        Intent intent = next(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * settle after the click lets any task the click started finish before the caller checks the
     * result.
     */
    void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * idle(1000) gives the splash screen time to start its next screen; LoginActivity is then
     * built from the intent it started.
     */
    LoginActivity startLogin()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        return Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
    }

    LoginEmailActivity emailScreen(Activity from)
    {
        // Settling after setup lets work started while the screen was being created finish.
        LoginEmailActivity screen = Robolectric.buildActivity(LoginEmailActivity.class, next(from)).setup().get();
        settle();
        return screen;
    }

    static void type(Activity screen, String email, String password)
    {
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
    }

    static String error(Activity screen, int id)
    {
        // Null when the field shows no error.
        CharSequence error = ((TextView) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Picks a language in one of the register dialog's spinners. */
    void select(AlertDialog dialog, int spinnerId, String language)
    {
        // Compares each item with equals, so the item must be that exact string. If no item
        // matches, the selection stays unchanged; if several match, the last one wins.
        Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (language.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        }
        settle();
    }

    void confirm(AlertDialog dialog)
    {
        // Then settles, so the dialog's action and any task it starts have run before the caller
        // checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The Facebook or Google button; the stand-in's sign-in screen answers with resultCode. */
    void signIn(LoginActivity login, int button, int resultCode)
    {
        // The click starts the sign-in activity for a result. The result is delivered by hand:
        // RESULT_OK comes with an empty Intent, and any other code comes with null data.
        click(login, button);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
        settle();
    }

    /**
     * Relies on server.call throwing IllegalStateException when the GET /api/User call for that
     * email fails.
     */
    boolean hasAccount(String email)
    {
        try
        {
            // The response itself is ignored; only the absence of an exception counts.
            server.call(email, "GET", "/api/User", null);
            return true;
        }
        catch (IllegalStateException e)
        {
            return false;
        }
    }

    /**
     * The expected results show five password characters rejected and six accepted. A failed check
     * opens no dialog and creates no account. Valid input opens the register dialog, whose chosen
     * native language reaches the server, and a second register with the same email reports a
     * conflict on the email field.
     */
    @Test
    public void registerByEmail() throws Exception
    {
        LoginActivity login = startLogin();
        click(login, R.id.loginEmail);
        LoginEmailActivity screen = emailScreen(login);
        type(screen, "new.user@example.com", "12345");
        click(screen, R.id.registerButton);
        assertEquals(text(R.string.activity_login_email_error_invalid_password), error(screen, R.id.passwordEditText));
        // The short password is fixed here, so the email check alone decides the result.
        type(screen, "new.user@example", "123456");
        click(screen, R.id.registerButton);
        assertEquals(text(R.string.activity_login_email_error_invalid_email), error(screen, R.id.emailEditText));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(hasAccount("new.user@example.com"));

        type(screen, "new.user@example.com", "123456");
        click(screen, R.id.registerButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        select(dialog, R.id.spinnerNativeLanguage, "de");
        confirm(dialog);
        assertEquals(text(R.string.activity_login_email_registered), ShadowToast.getTextOfLatestToast());
        assertEquals("de", new JSONObject(server.call("new.user@example.com", "GET", "/api/User", null)).getString("NativeLanguage"));

        // The same, already registered email is sent again.
        click(screen, R.id.registerButton);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(text(R.string.activity_login_email_error_conflict), error(screen, R.id.emailEditText));
    }

    /**
     * A wrong password shows an error and starts nothing. With the right one, the screen is
     * recreated while the login task waits and again while the first sync runs. The recreated
     * screen must still start MainActivity and fill an empty database from the server.
     */
    @Test
    public void loginByEmailSyncsFreshDatabase()
    {
        server.register(EMAIL, PASSWORD, "ru", "en");
        LoginActivity login = startLogin();
        click(login, R.id.loginEmail);
        ActivityController<LoginEmailActivity> controller = Robolectric.buildActivity(LoginEmailActivity.class, next(login)).setup();
        settle();
        LoginEmailActivity screen = controller.get();
        type(screen, EMAIL, "wrong-password");
        click(screen, R.id.loginButton);
        assertEquals(text(R.string.activity_login_email_error_incorrect_password), error(screen, R.id.passwordEditText));
        assertNull(next(screen));

        // The screen turns while the login runs and again while the first sync runs.
        type(screen, EMAIL, PASSWORD);
        // performClick without settle leaves the login task queued on the paused executor, so the
        // recreate below happens before it runs.
        screen.findViewById(R.id.loginButton).performClick();
        idle(300);
        screen = controller.recreate().get();
        // runAll runs the login task that was queued before the recreate.
        background.runAll();
        idle(300);
        screen = controller.recreate().get();
        settle();
        // Checked on the last recreated screen, which must be the one that starts MainActivity and
        // finishes.
        assertEquals(MainActivity.class.getName(), nextName(screen));
        assertTrue(screen.isFinishing());
        assertTrue(PreferenceStore.isLoggedIn());
        assertEquals("ru", PreferenceHelper.getLanguageNative());
        // the user dictionary and the three catalog copies, with their folders and trial words
        assertEquals(4, DataHelper.getDictHelper().getList().size());
        // getActiveDictionary(false) is expected to give the user dictionary and
        // getActiveDictionary(true) a catalog copy that has a folder.
        assertEquals("My words", DataHelper.getDictHelper().getActiveDictionary(false).getName());
        Dictionary food = DataHelper.getDictHelper().getActiveDictionary(true);
        assertNotNull(food.getFolderId());
        assertEquals(5, DataHelper.getWordHelper().getList(food.getServerId()).size());
        assertEquals(3, DataHelper.getFolderHelper().getList().size());
        assertFalse(DataHelper.isDataModified());
    }

    @Test
    public void failedFirstSyncRestoresPreviousLogin()
    {
        // A previous login is stored first, so the test can check that it fills the email field
        // and that a failed first sync does not overwrite it.
        server.register(EMAIL, PASSWORD, "ru", "en");
        PreferenceStore.setSyncPreviousLogin("first@example.com");
        LoginActivity login = startLogin();
        click(login, R.id.loginEmail);
        LoginEmailActivity screen = emailScreen(login);
        assertEquals("first@example.com", ((EditText) screen.findViewById(R.id.emailEditText)).getText().toString());

        type(screen, EMAIL, PASSWORD);
        screen.findViewById(R.id.loginButton).performClick();
        idle(300);
        background.runAll();    // the login succeeds
        idle(300);              // the first sync starts
        // Setting the field to null stops stopServer from stopping the server a second time.
        server.stop();
        server = null;
        settle();               // and fails
        assertEquals(text(R.string.sync_forbidden), ShadowToast.getTextOfLatestToast());
        assertNull(next(screen));
        // A failed first sync leaves the user logged out and the local database empty.
        assertFalse(PreferenceStore.isLoggedIn());
        assertEquals("first@example.com", PreferenceStore.getSyncPreviousLogin());
        assertTrue(DataHelper.getDictHelper().getList().isEmpty());
    }

    /**
     * A cancelled Facebook sign-in shows a toast and starts nothing. An unknown account opens the
     * email screen without a password field and with the register dialog. After the prefs and
     * database are wiped, the same account logs in straight away without that dialog.
     */
    @Test
    public void facebookRegistersUnknownAccountAndLogsKnownOneIn()
    {
        LoginActivity login = startLogin();
        signIn(login, R.id.loginFacebook, Activity.RESULT_CANCELED);
        assertEquals(text(R.string.sync_forbidden), ShadowToast.getTextOfLatestToast());
        assertNull(next(login));

        // Sets the account the Facebook sign-in will report for the next RESULT_OK.
        LoginManager.setSignInAccount("fan@example.com");
        signIn(login, R.id.loginFacebook, Activity.RESULT_OK);
        LoginEmailActivity screen = emailScreen(login);
        assertEquals(View.GONE, screen.findViewById(R.id.passwordEditText).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        select(dialog, R.id.spinnerNativeLanguage, "ru");
        confirm(dialog);
        assertEquals(MainActivity.class.getName(), nextName(screen));
        assertTrue(hasAccount("fan@example.com"));
        assertEquals("ru", PreferenceHelper.getLanguageNative());

        // the same account on a fresh install logs straight in, with no register dialog
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Clearing the default preferences and deleting the database makes the app behave as a
        // fresh install.
        DataHelper.deleteDatabase();
        login = startLogin();
        signIn(login, R.id.loginFacebook, Activity.RESULT_OK);
        screen = emailScreen(login);
        assertNull(screen.getFragmentManager().findFragmentByTag("RegisterDialogFragment"));
        assertEquals(MainActivity.class.getName(), nextName(screen));
        assertEquals("fan@example.com", PreferenceHelper.getSyncLogin());
        assertEquals(4, DataHelper.getDictHelper().getList().size());
    }

    /**
     * Confirming the dialog without choosing a language accepts its default choices.
     */
    @Test
    public void googleRegistersUnknownAccount()
    {
        LoginActivity login = startLogin();
        signIn(login, R.id.loginGoogle, Activity.RESULT_CANCELED);
        assertEquals(text(R.string.sync_forbidden), ShadowToast.getTextOfLatestToast());
        assertNull(next(login));

        // Sets the account the Google sign-in will report for the next RESULT_OK.
        GoogleSignInApi.setSignInAccount("g.user@example.com");
        signIn(login, R.id.loginGoogle, Activity.RESULT_OK);
        LoginEmailActivity screen = emailScreen(login);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextName(screen));
        assertEquals("g.user@example.com", PreferenceHelper.getSyncLogin());
    }

    /**
     * A saved Plan is the unsynced change. Declining the warning keeps the user logged in, and
     * confirming it clears the credentials, keeps the email as the previous login and restarts at
     * SplashActivity with the task cleared. Logging in again as the same account keeps the local
     * changes.
     */
    @Test
    public void logoutAsksFirstWithUnsyncedChanges()
    {
        server.register(EMAIL, PASSWORD, "ru", "en");
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword(PASSWORD);
        PreferenceStore.setLoggedIn(true);
        DataHelper.getPlanHelper().save(new Plan(0, UUID.randomUUID(), new Date(), 20, 10, 100, State.Added), false);

        // Settings lead to the sign-in screen, which offers the log out
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The sign-in intent is read from the first preference of the first group on the settings
        // screen.
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Intent signIn = ((PreferenceGroup) prefs.getPreferenceScreen().getPreference(0)).getPreference(0).getIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        assertEquals(EMAIL, ((TextView) login.findViewById(R.id.userName)).getText().toString());
        // A logged-in user sees the name and the logout item instead of the email login button.
        assertEquals(View.GONE, login.findViewById(R.id.loginEmail).getVisibility());
        click(login, R.id.logoutLayout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.activity_login_not_sync_data), shadowOf(dialog).getMessage().toString());
        // The negative button declines the logout.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(PreferenceStore.isLoggedIn());
        assertNull(next(login));

        click(login, R.id.logoutLayout);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Intent restart = next(login);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(PreferenceStore.isLoggedIn());
        assertEquals("", PreferenceHelper.getSyncLogin());
        assertEquals("", PreferenceHelper.getSyncPassword());
        assertEquals(EMAIL, PreferenceStore.getSyncPreviousLogin());
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());   // which routes to LoginActivity

        // logging in again as the same account keeps the data on the device
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.loginEmail);
        LoginEmailActivity screen = emailScreen(login);
        type(screen, EMAIL, PASSWORD);
        click(screen, R.id.loginButton);
        assertEquals(MainActivity.class.getName(), nextName(screen));
        // Still true because the Plan added before the logout was kept through it.
        assertTrue(DataHelper.isDataModified());
    }

    /**
     * greenrobot EventBus delivers events to methods named onEvent, matched by the type of their
     * parameter.
     */
    public void onEvent(DataSyncCompletedEvent event)
    {
        syncEvents++;
    }

    /**
     * After one sync from signedIn, the test creates a word, a dictionary, a plan and a history
     * record on the device and posts a different word straight to the server. One DataSyncTask
     * with an activity must show the OK toast, post exactly one completion event, send every local
     * item, take the server's word, raise the sync version and leave no changes pending.
     */
    @Test
    public void syncSendsLocalChangesAndTakesServerChanges() throws Exception
    {
        signedIn();
        long version = PreferenceStore.getSyncVersion();
        Dictionary mine = DataHelper.getDictHelper().getActiveDictionary(false);
        Word word = word(mine, "гора", "mountain");
        Dictionary phrases = new Dictionary(null);
        phrases.setName("Phrases");
        phrases.setNativeLanguage("ru");
        phrases.setTranslateLanguage("en");
        DataHelper.getDictHelper().save(phrases, true);
        Plan plan = new Plan(0, UUID.randomUUID(), new Date(DAY), 20, 10, 100, State.Added);
        DataHelper.getPlanHelper().save(plan, false);
        History history = new History(0, UUID.randomUUID(), new Date(), 7, 10, mine.getServerId(), 1);
        DataHelper.getHistoryHelper().save(history);
        UUID wordThere = UUID.randomUUID();
        call("POST", "/api/Words", "[" + wordJson(wordThere, mine.getServerId(), "река", "river") + "]");

        // as the main screen's sync button runs it
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered only around this sync, so syncEvents counts just its events.
        EventBus.getDefault().register(this);
        new DataSyncTask(screen).execute();
        settle();
        EventBus.getDefault().unregister(this);
        assertEquals(text(R.string.sync_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, syncEvents);

        // Each local item is looked up on the server by its id.
        assertNotNull(find(remoteWords(mine.getServerId()), word.getServerId()));
        assertNotNull(find(remote("/api/Dictionary"), phrases.getServerId()));
        assertNotNull(find(remote("/api/Plan"), plan.getServerId()));
        assertNotNull(find(remote("/api/TestHistory"), history.getServerId()));
        assertEquals("река", DataHelper.getWordHelper().get(wordThere).getNativeData().getName());
        assertTrue(PreferenceStore.getSyncVersion() > version);
        assertFalse(DataHelper.isDataModified());
    }
}

/**
 * The backend stand-in in-process for the account and sync tests. AsyncTasks run on a paused
 * executor, so the steps of a login can be taken one by one; settle runs them all.
 */
abstract class BackendCase extends AppTest
{
    /**
     * The account that signedIn registers and that call acts as.
     */
    static final String EMAIL = "reader@example.com";
    static final String PASSWORD = "secret1";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /**
     * Null after a test has stopped the server itself.
     */
    BackendServer server;
    /**
     * Holds submitted tasks until runAll runs them.
     */
    final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws Exception
    {
        server = BackendServer.start(0);
        System.setProperty("mobilingua.server", server.getBaseUrl());
        // Sends AsyncTask work to background instead of running it right away.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
        // Resets what startServer and the tests set, so no value carries over into the next test.
        System.clearProperty("mobilingua.server");
        background.shutdown();
        LoginManager.setSignInAccount(null);
        GoogleSignInApi.setSignInAccount(null);
    }

    /** Runs the main looper (past the buttons' press animation) and the background tasks until both are idle. */
    void settle()
    {
        // Repeats because a finished task may post to the looper, which can start more tasks. The
        // loop stops when runAll finds nothing left to run.
        do
        {
            idle(300);
        } while (background.runAll() > 0);
    }

    static String text(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new account on the stand-in, logged in here and synced once. */
    void signedIn() throws Exception
    {
        // Registered with "ru" and "en", the same languages the other tests register with.
        server.register(EMAIL, PASSWORD, "ru", "en");
        PreferenceHelper.setSyncLogin(EMAIL);
        PreferenceHelper.setSyncPassword(PASSWORD);
        sync();
    }

    void sync() throws Exception
    {
        // A task without an activity; its result string is compared with the OK text once settle
        // has run it.
        DataSyncTask task = new DataSyncTask(null);
        task.execute();
        settle();
        assertEquals(text(R.string.sync_ok), task.get());
    }

    /** A word made on the device as EditActivity makes one. */
    static Word word(Dictionary dictionary, String name, String translation)
    {
        // Copying the native side to the translate side and saving with true follows what
        // EditActivity does for a new word.
        Word word = new Word(dictionary.getServerId());
        word.getNativeData().setName(name);
        word.getNativeData().setTranslation(translation);
        word.copyNativeDataToTranslate();
        DataHelper.getWordHelper().save(word, true);
        return word;
    }

    /** A word as the sync API carries it. */
    static String wordJson(UUID id, UUID dictionaryId, String name, String translation) throws Exception
    {
        // The Translate side swaps name and translation: ("река", "river") gives a Native side
        // named река and a Translate side named river. Each side gets its own random id.
        return new JSONObject().put("Id", id.toString()).put("Flags", 0).put("DictionaryId", dictionaryId.toString())
                .put("AddDate", 0L).put("LearnDate", 0L).put("LanguageLevel", 1).put("CopyNative", true)
                .put("Native", side(name, translation)).put("Translate", side(translation, name)).toString();
    }

    private static JSONObject side(String name, String translation) throws Exception
    {
        return new JSONObject().put("Id", UUID.randomUUID().toString()).put("Name", name).put("Translation", translation)
                .put("Marked", 0).put("TestDate", 0L).put("Incorrect", 0).put("Retention", 0).put("RetentionMax", 0);
    }

    String call(String method, String path, Object body)
    {
        // Every call is made as EMAIL; a body is sent as its toString text, or not sent when null.
        return server.call(EMAIL, method, path, body == null ? null : body.toString());
    }

    JSONArray remote(String path) throws Exception
    {
        return new JSONArray(call("GET", path, null));
    }

    JSONArray remoteWords(UUID dictionaryId) throws Exception
    {
        // Reads the Words array from the dictionary's full listing.
        return new JSONObject(call("GET", "/api/Dictionary/" + dictionaryId + "/0/true", null)).getJSONArray("Words");
    }

    /**
     * Linear search by id string; returns the first match, or null when none matches.
     */
    static JSONObject find(JSONArray items, UUID id) throws Exception
    {
        for (int i = 0; i < items.length(); i++)
        {
            if (items.getJSONObject(i).getString("Id").equals(id.toString()))
                return items.getJSONObject(i);
        }
        return null;
    }
}
