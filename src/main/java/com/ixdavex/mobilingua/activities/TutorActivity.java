/*
 * Runs a word-training session. Before training starts, a ViewPager with OptionsPagerAdapter steps
 * the user through mode, dictionary and options pages. Starting a test runs a background task that
 * builds the shared TestContainer. The screen then either hands off to CrossActivity for
 * crosswords, or swaps in a TutorPagerAdapter with one page per word and starts and binds
 * TutorService. The bound service drives the session through a TutorServiceListener, which updates
 * overlay views, moves the pager and shows end-of-session dialogs. Across recreation, the
 * container is parceled into the saved bundle and the settings are saved separately. The loading
 * task is carried to the new instance as the non-configuration instance, and dictionary choices
 * arrive over EventBus between onStart and onStop.
 */
package com.ixdavex.mobilingua.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.SpeechRecognizer;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixdavex.mobilingua.MobiLinguaApplication;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.activities.cross.CrossActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.fragments.DictsFragment;
import com.ixdavex.mobilingua.fragments.TutorDictsFragment;
import com.ixdavex.mobilingua.fragments.TutorModeFragment;
import com.ixdavex.mobilingua.fragments.TutorOptionsFragment;
import com.ixdavex.mobilingua.fragments.TutorPageFragment;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.services.TutorService;
import com.ixdavex.mobilingua.services.TutorServiceListener;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.Helper;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Holds the chosen training settings (mode, dictionary, word count, levels, direction) and the
 * service binding. trainingStarted decides whether onCreate rebuilds the setup pages or only
 * rebinds to the running service.
 */
public class TutorActivity extends AppCompatActivity {

    /**
     * Runs TestContainer.startTest off the main thread behind an indeterminate progress dialog. As
     * an inner class, doInBackground reads wordsCount, dictionaryId, levels and directionNative
     * from the TutorActivity instance that created it, while UI work goes through the activity
     * field.
     */
    private class LoadTrainingDataTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Current owner of the task: starts as the creating instance, is replaced by attach and is
         * cleared by detach.
         */
        private TutorActivity activity = TutorActivity.this;
        /**
         * Created lazily in onProgressUpdate on whichever activity is attached at that moment.
         */
        private ProgressDialog progressDialog;

        /**
         * Called on the new activity after a configuration change. The old dialog was dismissed
         * by detach, so a new one is shown through publishProgress.
         */
        public void attach(TutorActivity activity) {
            this.activity = activity;
            // progressDialog is null after detach, so this update makes onProgressUpdate build a
            // new dialog bound to the new activity.
            publishProgress(getString(R.string.activity_tutor_load_data));
        }

        /**
         * Called from onDestroy so the task holds no reference to the destroyed activity or its
         * dialog, which is dismissed; onProgressUpdate shows nothing while activity is null.
         */
        public void detach() {
            this.activity = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            this.progressDialog = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Called on the worker thread; AsyncTask delivers it to onProgressUpdate on the main
            // thread, which shows the dialog.
            publishProgress(getString(R.string.activity_tutor_load_data));
            // createInstance runs before every load, and the rest of the screen reads the test
            // through TestContainer.getInstance(). startTest's boolean becomes the started
            // argument of onPostExecute.
            TestContainer.createInstance();
            return TestContainer.getInstance().startTest(wordsCount, dictionaryId, levels, directionNative);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // A null activity means the task sits between a destroyed and a recreated screen. The
            // update is dropped, and attach republishes it later.
            if (activity != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setIndeterminate(true);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // Only one string is ever published, so values[0] is the whole message.
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelled when the screen closes, after detach
            if (activity != null) {
                // Clears the owner's reference so onRetainCustomNonConfigurationInstance stops
                // handing a finished task on.
                activity.loadTrainingDataTask = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean started) {
            super.onPostExecute(started);
            // The load is over, so a later configuration change must retain nothing.
            activity.loadTrainingDataTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A false result means no test could be built, matching the no-words toast. startTest
            // had hidden and disabled the pager, so it is restored and the user stays on the setup
            // pages.
            if (!started) {
                activity.pager.setEnabled(true);
                activity.pager.setVisibility(View.VISIBLE);
                Toast.makeText(TutorActivity.this, R.string.tutor_activity_no_words, Toast.LENGTH_LONG).show();
            } else {
                MobiLinguaApplication application = (MobiLinguaApplication) getApplication();
                Tracker tracker = application.getDefaultTracker();
                // One analytics event per started training, labelled with the mode.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_category_training))
                        .setAction(getString(R.string.analytics_training_started))
                        .setLabel(tutorMode.toString())
                        .setValue(1)
                        .build());

                // Crossword mode uses neither the pager nor the service: CrossActivity takes over
                // and this screen finishes.
                if (tutorMode == TutorMode.Crossword) {

                    activity.startActivity(new Intent(activity, CrossActivity.class));
                    activity.finish();
                } else {
                    activity.pager.setEnabled(true);
                    activity.pager.setVisibility(View.VISIBLE);

                    // Page count is fixed at the number of words the container holds now, with one
                    // TutorPageFragment per word.
                    activity.pagerAdapter = new TutorPagerAdapter(activity.getFragmentManager(), TestContainer.getInstance().getWordsList().size());
                    activity.pager.setAdapter(activity.pagerAdapter);

                    // startTutorService calls startService only while trainingStarted is false, so
                    // the flag must be set after this call. Otherwise the service would only be
                    // bound, not started.
                    activity.startTutorService();
                    activity.trainingStarted = true;
                    // onPrepareOptionsMenu shows the edit and mode items only when trainingStarted
                    // is true, so the menu is rebuilt here.
                    activity.invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Pager adapter with one page per word. It keeps weak references to the fragments it creates
     * or that reattach, so live pages can be reached by changeMode and the onTranslation callback
     * without being kept alive by the adapter.
     */
    private class TutorPagerAdapter extends FragmentStatePagerAdapter {

        private int wordsCount;

        public TutorPagerAdapter(FragmentManager fragmentManager, int count) {
            super(fragmentManager);
            this.wordsCount = count;
            // getCount returns wordsCount, which must be assigned on the previous line; with the
            // opposite order the array would have length 0.
            fragments = new WeakReference[getCount()];
        }

        @Override
        public Fragment getItem(int position) {
            // Returning the cached fragment lets callers reach the page actually on screen. A new
            // fragment is built only when none at that position is still alive.
            if (fragments[position] != null && fragments[position].get() != null) {
                return (Fragment) fragments[position].get();
            } else {
                TutorPageFragment fragment = new TutorPageFragment();
                Bundle args = new Bundle();
                // Position and mode go into the arguments, which survive recreation; setFragment
                // reads ARG_KEY_POS back to find the slot.
                args.putInt(TutorPageFragment.ARG_KEY_POS, position);
                args.putString(TutorPageFragment.ARG_KEY_TUTOR_MODE, tutorMode.toString());
                fragment.setArguments(args);
                fragments[position] = new WeakReference<>(fragment);
                return fragment;
            }
        }

        /**
         * Pushes the mode to every page still alive. Pages built later read the activity's
         * tutorMode in getItem, which startTest updates before calling this.
         */
        public void changeMode(TutorMode tutorMode) {
            for (int i = 0; i < fragments.length; i ++) {
                if (fragments[i] != null && fragments[i].get() != null) {
                    ((TutorPageFragment) fragments[i].get()).changeMode(tutorMode);
                }
            }
        }

        public void setFragment(TutorPageFragment fragment) {
            // Uses the position stored by getItem, so a fragment restored after recreation lands
            // in its original slot.
            int position =  fragment.getArguments().getInt(TutorPageFragment.ARG_KEY_POS);
            fragments[position] = new WeakReference<>(fragment);
        }

        @Override
        public int getCount() {
            return wordsCount;
        }

        protected WeakReference[] fragments;
    }

    /**
     * Adapter for the fixed setup pages, ordered by the *_FRAGMENT_POSITION constants: mode,
     * dictionary, options. It uses the same weak cache as TutorPagerAdapter.
     */
    private class OptionsPagerAdapter extends FragmentStatePagerAdapter {

        public OptionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // getCount returns 3, giving one slot per setup page.
            fragments = new WeakReference[getCount()];
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] != null && fragments[position].get() != null) {
                return (Fragment) fragments[position].get();
            } else if (position == MODE_FRAGMENT_POSITION) {
                TutorModeFragment fragment = new TutorModeFragment();
                fragments[position] = new WeakReference<>(fragment);
                return fragment;
            } else if (position == OPTIONS_FRAGMENT_POSITION) {
                TutorOptionsFragment fragment = new TutorOptionsFragment();
                fragments[position] = new WeakReference<>(fragment);
                return fragment;
            } else if (position == DICTS_FRAGMENT_POSITION) {
                TutorDictsFragment fragment = new TutorDictsFragment();
                fragments[position] = new WeakReference<>(fragment);
                return fragment;
            }
            // ViewPager only asks for positions below getCount, so this branch is not reached
            // through the pager.
            return null;
        }

        public void setFragment(Fragment fragment) {
            // Maps the fragment's class to its page. Any other fragment type leaves the array
            // unchanged.
            int position = -1;
            if (fragment instanceof TutorModeFragment)
                position = MODE_FRAGMENT_POSITION;
            if (fragment instanceof TutorDictsFragment)
                position = DICTS_FRAGMENT_POSITION;
            if (fragment instanceof TutorOptionsFragment)
                position = OPTIONS_FRAGMENT_POSITION;
            if (position != -1) {
                fragments[position] = new WeakReference<>(fragment);
            }
        }

        @Override
        public int getCount() {
            // MAIN_FRAGMENTS_POSITION is 3, one past the last page index, so it serves as the page
            // count.
            return MAIN_FRAGMENTS_POSITION;
        }

        protected WeakReference[] fragments;
    }

    private static final String LOG_TAG = "TutorActivity";

    /**
     * Bundle keys for the settings written in onSaveInstanceState. TrainingStarted is read in
     * onCreate and the rest in onRestoreInstanceState.
     */
    private static final String STATE_KEY_TRAINING_STARTED = "TrainingStarted";
    private static final String STATE_KEY_WORDS_COUNT = "WordsCount";
    private static final String STATE_KEY_DICTIONARY_ID = "DictionaryId";
    private static final String STATE_KEY_DIRECTION_NATIVE = "DirectionNative";
    private static final String STATE_KEY_LEVELS = "Levels";
    private static final String STATE_KEY_TUTOR_MODE = "TutorMode";

    /**
     * Key under which the whole TestContainer is parceled.
     */
    public static final String TEST_CONTAINER_STATE_KEY = "TestContainer";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Page order of the setup flow. Mode buttons and dictionary selection advance one page, and
     * back steps one page toward 0.
     */
    private static final int MODE_FRAGMENT_POSITION = 0;
    private static final int DICTS_FRAGMENT_POSITION = 1;
    private static final int OPTIONS_FRAGMENT_POSITION = 2;
    private static final int MAIN_FRAGMENTS_POSITION = 3;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. onStop unbinds
     * only when it is set.
     */
    private boolean tutorServiceBound = false;
    private TutorService tutorService;
    /**
     * On connect, stores the service, registers the listener and then starts the tutor. The
     * listener is therefore in place before startTutor runs.
     */
    private ServiceConnection tutorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TutorService.LocalBinder binder = (TutorService.LocalBinder) service;
            tutorService = binder.getService();
            tutorServiceBound = true;
            tutorService.setListener(new TutorServiceListener() {
                @Override
                public void onSpeechStarted() {
                    // Instruction text is hidden while the app speaks and after it finishes.
                    instructionTextView.setVisibility(View.GONE);
                }

                @Override
                public void onSpeechDone() {
                    instructionTextView.setVisibility(View.GONE);
                }

                @Override
                public void onListenStarted(String instruction) {

					// While listening, the instruction and the blinking recording icon are shown
					// until onListenDone hides both.
					instructionTextView.setText(instruction);
                    instructionTextView.setVisibility(View.VISIBLE);
					recModeImageView.setVisibility(View.VISIBLE);
                    AnimationUtils.alphaInfinite(recModeImageView);
                }

                @Override
                public void onListenDone() {
                    recModeImageView.setVisibility(View.GONE);
					instructionTextView.setVisibility(View.GONE);
                }

                @Override
                public void onTranslation() {
                    // getItem returns the cached fragment for the current page, so showTranslation
                    // reaches the visible page. A new, unattached fragment comes back only if the
                    // cached one was collected.
                    TutorPageFragment fragment = (TutorPageFragment) pagerAdapter.getItem(pager.getCurrentItem());
                    fragment.showTranslation();
                }

                @Override
                public void onCorrect() {
                    // TestContainer owns the position after each answer; the pager only follows
                    // it.
                    updatePager();
                }

                @Override
                public void onIncorrect() {
                    updatePager();
                }

                @Override
                public void onPaused() {
                    // Blinks the pause icon until onResumed hides it.
                    pausedImageView.setVisibility(View.VISIBLE);
                    AnimationUtils.alphaInfinite(pausedImageView);
                }

                @Override
                public void onResumed() {
                    pausedImageView.setVisibility(View.GONE);
                }

                @Override
                public void onFinished() {
                    // End-of-session prompt. The message shows the correct count, the total words
                    // and the incorrect words. Yes starts revision; no, or cancelling the dialog,
                    // stops the tutor.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The service is asked to revise, and it answers through
                                    // onRevisionStarted, which rebuilds the pager.
                                    startRevisionTest();
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    tutorService.stopTutor();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(TutorActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_warning_128)
                            .setMessage(getString(R.string.activity_tutor_revise, TestContainer.getInstance().getCorrect(),
                                    TestContainer.getInstance().getWordsList().size(),
                                    TestContainer.getInstance().getIncorrectWordsList().size()))
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    tutorService.stopTutor();
                                }
                            })
                            .setPositiveButton(getString(R.string.alert_dialog_yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.alert_dialog_no), dialogClickListener);
                    builder.show();

                }

                @Override
                public void onRevisionStarted() {
                    // A fresh adapter takes its page count from the word list as it stands now and
                    // starts with an empty fragment cache.
                    pagerAdapter = new TutorPagerAdapter(getFragmentManager(), TestContainer.getInstance().getWordsList().size());
                    pager.setAdapter(pagerAdapter);
                }

                @Override
                public void onInit() {
                    instructionTextView.setText(R.string.activity_tutor_init);
                    instructionTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStop() {
                    // Listener callback, not the activity's onStop. It logs the result as revision
                    // or finished, depending on the container, then closes the screen. Back and
                    // the finish dialog only call stopTutor and leave finishing to this callback.
                    MobiLinguaApplication application = (MobiLinguaApplication) getApplication();
                    Tracker tracker = application.getDefaultTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_category_training))
                            .setAction(getString(TestContainer.getInstance().isRevision() ? R.string.analytics_training_revision : R.string.analytics_training_finished))
                            .setLabel(getString(R.string.analytics_training_result, tutorMode.toString(),
                                    TestContainer.getInstance().getDictionary().getName(),
                                    TestContainer.getInstance().getWordsList().size(),
                                    TestContainer.getInstance().getCorrect(),
                                    TestContainer.getInstance().getIncorrectWordsList().size()))
                            .setValue(1)
                            .build());

                    finish();
                }
            });

            // After recreation, tutorMode comes from onRestoreInstanceState, which runs before
            // this asynchronous callback can arrive.
            tutorService.startTutor(tutorMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; the tutorService reference stays.
            tutorServiceBound = false;
        }
    };

    /**
     * Set by startTest, cleared when the load ends or is cancelled, and carried across
     * configuration changes.
     */
    private LoadTrainingDataTask loadTrainingDataTask;

    private ViewPager pager;
    /**
     * Declared as the base type because it holds an OptionsPagerAdapter before training and a
     * TutorPagerAdapter afterwards; callers check or cast accordingly.
     */
    private FragmentStatePagerAdapter pagerAdapter;
	private ImageView recModeImageView;
    private ImageView pausedImageView;
	private TextView instructionTextView;

    private TutorMode tutorMode;
    private boolean trainingStarted;
    private int wordsCount;
    private UUID dictionaryId;
    private boolean directionNative;
    private int levels;

    public TutorMode getTutorMode() {
        return tutorMode;
    }

    public UUID getDictionaryId() {
        return dictionaryId;
    }

    public TutorService getTutorService() {
        return tutorService;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        // Only this flag and the container are read before super.onCreate. The other settings
        // arrive later in onRestoreInstanceState, which Android calls after onStart.
        if (savedInstanceState != null)
            trainingStarted = savedInstanceState.getBoolean(STATE_KEY_TRAINING_STARTED);

        // Effectively a check for a non-null bundle. The container is restored before
        // super.onCreate because fragment restoration there triggers onAttachFragment, which sizes
        // a TutorPagerAdapter from TestContainer.getInstance().
        if ((TestContainer.getInstance() == null) || (savedInstanceState != null)) {
            if (savedInstanceState != null) {
                TestContainer testContainer = savedInstanceState.getParcelable(TEST_CONTAINER_STATE_KEY);
                TestContainer.setInstance(testContainer);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);

        if (PreferenceHelper.isScreenOn()) {
            // The window stays awake while visible, but only if the preference is on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recModeImageView = (ImageView)findViewById(R.id.recModeImageView);
		pausedImageView = (ImageView)findViewById(R.id.pausedImageView);
		instructionTextView = (TextView)findViewById(R.id.instructionTextView);

        pager = (ViewPager)findViewById(R.id.pager);
        // A recreated screen during training only rebinds. Its pager adapter may already have been
        // built by onAttachFragment during super.onCreate.
        if (trainingStarted) {
            startTutorService();
        } else {
            // Skipped when onAttachFragment already created the adapter while restoring the setup
            // pages.
            if (pagerAdapter == null) {
                pagerAdapter = new OptionsPagerAdapter(getFragmentManager());
            }
        }
        pager.setAdapter(pagerAdapter);
        // The options menu is rebuilt on every page change.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                invalidateOptionsMenu();
            }
        });

        // Null unless the previous instance retained a running task during a configuration change.
        loadTrainingDataTask = (LoadTrainingDataTask) getLastCustomNonConfigurationInstance();

        if (loadTrainingDataTask != null) {
            loadTrainingDataTask.attach(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running task, or null, to the next instance.
        return loadTrainingDataTask;
    }

    @Override
    protected void onDestroy() {

        if (loadTrainingDataTask != null) {
            // Only a screen recreated after a configuration change takes the load over
            if (!isChangingConfigurations()) {
                // On a real close, cancel(false) lets doInBackground finish but makes AsyncTask
                // call onCancelled instead of onPostExecute.
                loadTrainingDataTask.cancel(false);
            }
            // Detaching in both cases drops the dialog and the reference to this instance.
            loadTrainingDataTask.detach();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tutor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Dictionary dictionary = null;
        if (dictionaryId != null) {
            dictionary = DataHelper.getDictHelper().get(dictionaryId);
        }

        // Edit is offered only during training and only for dictionaries without a system
        // dictionary id. Each mode item offers the other mode, e.g. Recognition shows the Cards
        // item; Crossword shows neither.
        menu.findItem(R.id.action_edit).setVisible(trainingStarted && (dictionary != null) && (dictionary.getSystemDictionaryId() == null));
        menu.findItem(R.id.action_mode_cards).setVisible(trainingStarted && (tutorMode == TutorMode.Recognition));
        menu.findItem(R.id.action_mode_recognition).setVisible(trainingStarted && (tutorMode == TutorMode.Cards));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The Up arrow takes the same path as Back, including the confirmation during training.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            switch (item.getItemId()) {
                case R.id.action_edit:

                    // Edits the word currently being trained. Removal is hidden in the editor.
                    Word word = TestContainer.getWord();
                    Intent intent = new Intent(this, EditActivity.class);
                    intent.putExtra(EditActivity.KEY_WORD_ID, word.getServerId());
                    intent.putExtra(EditActivity.KEY_HIDE_REMOVE, true);
                    startActivity(intent);
                    break;

                case R.id.action_settings:

                    startActivity(new Intent(this, TutorSettingsActivity.class));
                    break;

                case R.id.action_mode_cards:

                    // Goes through startTest, which during training switches the running service's
                    // mode.
                    changeMode(TutorMode.Cards);
                    break;

                case R.id.action_mode_recognition:

                    changeMode(TutorMode.Recognition);
                    break;

                default:

                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The whole container is parceled every time; onCreate reads it back before
        // super.onCreate.
        outState.putParcelable(TEST_CONTAINER_STATE_KEY, TestContainer.getInstance());
        if (dictionaryId != null) {
            // Stored as a string and parsed back with UUID.fromString.
            outState.putString(STATE_KEY_DICTIONARY_ID, dictionaryId.toString());
        }
        outState.putBoolean(STATE_KEY_DIRECTION_NATIVE, directionNative);
        outState.putInt(STATE_KEY_LEVELS, levels);
        if (tutorMode != null) {
            outState.putString(STATE_KEY_TUTOR_MODE, tutorMode.toString());
        }
        outState.putInt(STATE_KEY_WORDS_COUNT, wordsCount);
        outState.putBoolean(STATE_KEY_TRAINING_STARTED, trainingStarted);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only non-null values are written, so a missing key leaves the field untouched.
            if (savedInstanceState.get(STATE_KEY_DICTIONARY_ID) != null) {
                dictionaryId = UUID.fromString(savedInstanceState.getString(STATE_KEY_DICTIONARY_ID));
            }
            directionNative = savedInstanceState.getBoolean(STATE_KEY_DIRECTION_NATIVE);
            levels = savedInstanceState.getInt(STATE_KEY_LEVELS);
            if (savedInstanceState.get(STATE_KEY_TUTOR_MODE) != null) {
                tutorMode = TutorMode.valueOf(savedInstanceState.getString(STATE_KEY_TUTOR_MODE));
            }
            wordsCount = savedInstanceState.getInt(STATE_KEY_WORDS_COUNT);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void updatePager() {
        // The pager mirrors the container's position. For example, position 4 shows the fifth word
        // page.
        int position = TestContainer.getInstance().getPosition();
        pager.setCurrentItem(position);
    }

    @Override
    public void onBackPressed() {

        // Before training, Back walks back one setup page, e.g. from options (2) to dictionary
        // (1), and leaves the screen from page 0.
        if (!trainingStarted) {
            if (pager.getCurrentItem() == 0) {
                finish();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        } else {

            // During training, Yes records history unless this is a revision, then stops the
            // tutor.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            if (!TestContainer.getInstance().isRevision()) {
                                DataHelper.getHistoryHelper().add();
                            }
                            tutorService.stopTutor();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(getString(R.string.activity_tutor_cancel))
                    .setPositiveButton(getString(R.string.alert_dialog_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.alert_dialog_no), dialogClickListener);
            builder.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events such as DictionarySelectedEvent reach onEvent only while the screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (tutorServiceBound) {
            // Unbinding leaves a service started with startService running.
            unbindService(tutorServiceConnection);
            tutorServiceBound = false;
        }
    }

    /**
     * Also called while super.onCreate restores fragments, before pagerAdapter is set. It creates
     * the matching adapter lazily and registers the fragment in the adapter's cache, so getItem
     * returns the restored instance instead of building a duplicate.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof TutorPageFragment) {

            if (pagerAdapter == null) {
                // The container was restored in onCreate before super.onCreate, so its word list
                // is available here.
                pagerAdapter = new TutorPagerAdapter(getFragmentManager(), TestContainer.getInstance().getWordsList().size());
            }

            TutorPageFragment tutorPageFragment = (TutorPageFragment) fragment;
            if (pagerAdapter instanceof TutorPagerAdapter)
                ((TutorPagerAdapter) pagerAdapter).setFragment(tutorPageFragment);
        } else {
            // Every other fragment is treated as a setup page; setFragment ignores classes it does
            // not know.
            if (pagerAdapter == null) {
                pagerAdapter = new OptionsPagerAdapter(getFragmentManager());
            }
            if (pagerAdapter instanceof OptionsPagerAdapter)
                ((OptionsPagerAdapter) pagerAdapter).setFragment(fragment);
        }
    }

    public void onEvent(final DictsFragment.DictionarySelectedEvent event) {
        // The id is kept even if the trial dialog is declined, so quick start and the options step
        // use the last selection.
        dictionaryId = event.getDictionaryId();

        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);

        // Only an unpurchased system dictionary triggers the trial warning, which reports its
        // actual word count. Yes advances; no stays on the dictionary page. User dictionaries
        // advance at once.
        if (!dictionary.isPurchased() && (dictionary.getSystemDictionaryId() != null)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tutor_activity_trial_title)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(getString(R.string.tutor_activity_trial_message, DataHelper.getWordHelper().getActualWordsCount(dictionary)))
                    .setNegativeButton(R.string.alert_dialog_no, null)
                    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                        }
                    })
                    .show();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    public void correct_onClick(View view) {

        // The action runs from the click animation's listener.
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                tutorService.correct();
            }
        });
    }

    public void incorrect_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                tutorService.incorrect();
            }
        });
    }

    public void nextOptionsButton_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // The cast expects the options page to be the current page when this button is
                // pressed.
                TutorOptionsFragment optionsFragment = (TutorOptionsFragment) pagerAdapter.getItem(pager.getCurrentItem());
                wordsCount = optionsFragment.getWordsCount();
                directionNative = optionsFragment.isDirectionNative();
                levels = optionsFragment.getLevels();

                // Persisted so the quick-start button can repeat these settings without the setup
                // pages.
                PreferenceStore.setTutorWordsLimit(wordsCount);
                PreferenceStore.setTutorLevels(levels);
                PreferenceStore.setTutorDirection(directionNative);
                PreferenceStore.setTutorDictionary(getDictionaryId());

                startTest(getTutorMode());
            }
        });
    }

    public void handsFreeModeButton_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // Without a speech recognizer, offers to install that package instead of
                // continuing.
                if (!SpeechRecognizer.isRecognitionAvailable(TutorActivity.this)) {
                    // Create the confirmation dialog
                    new AlertDialog.Builder(TutorActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_warning_128)
                            .setMessage(R.string.activity_tutor_no_tts)
                            .setNegativeButton(R.string.alert_dialog_no, null)
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Helper.installApplication(TutorActivity.this, "com.google.android.tts");
                                }
                            })
                            .show();
                } else {
                    // Created before recognition mode is chosen.
                    LanguageHelper.createInstance(getApplicationContext());
                    // Prompts only when that package is missing and the user has not opted out. No
                    // and not-ask continue into recognition, while yes goes to installation
                    // without advancing.
                    if (!Helper.isApplicationInstalled(TutorActivity.this, "com.google.android.tts") &&
                            !PreferenceStore.isNotAskGoogleTTS()){
                        // Create the confirmation dialog
                        new AlertDialog.Builder(TutorActivity.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.ic_warning_128)
                                .setMessage(R.string.activity_tutor_no_google_tts)
                                .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startRecognitionMode();
                                    }
                                })
                                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Helper.installApplication(TutorActivity.this, "com.google.android.tts");
                                    }
                                })
                                .setNeutralButton(R.string.alert_dialog_not_ask, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceStore.setNotAskGoogleTTS(true);
                                        startRecognitionMode();
                                    }
                                })
                                .show();
                    } else {
                        startRecognitionMode();
                    }
                }
            }
        });
    }

    private void startRecognitionMode() {
        // Only selects the mode and moves to the dictionary page. RECORD_AUDIO is checked later,
        // in startTest.
        tutorMode = TutorMode.Recognition;
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO:
                // On grant, the test is started again in recognition mode. Denial or an empty
                // result leaves the user on the current page.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTest(TutorMode.Recognition);
                }
        }
    }

    public void touchModeButton_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                tutorMode = TutorMode.Cards;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    public void crosswordModeButton_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                tutorMode = TutorMode.Crossword;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    public void quickModeButton_onClick(View view) {

        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // Quick start skips the setup pages and reuses the last persisted settings, mode
                // and dictionary.
                wordsCount = PreferenceStore.getTutorWordsLimit();
                directionNative = PreferenceStore.getTutorDirection();
                levels = PreferenceStore.getTutorLevels();
                tutorMode = PreferenceStore.getLastTutorMode();
                dictionaryId = PreferenceStore.getLastTutorDictionary();

                startTest(tutorMode);
            }
        });
    }

    private void startTest(TutorMode tutorMode) {

        // Short-circuits: below 250 the full-version check is never called. Otherwise
        // checkFullVersion decides, and its dialog listener closes the screen.
        if ((DataHelper.getHistoryHelper().getCorrectSum() < 250) || Helper.checkFullVersion(this, R.string.buy_extended_version_limit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })) {

            // Recognition needs RECORD_AUDIO. Without it the request is made and this call stops,
            // and onRequestPermissionsResult calls startTest again after a grant.
            if ((tutorMode == TutorMode.Recognition) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            } else {
                // The new mode is pushed to the live pages only when it differs from the current
                // one.
                if (this.tutorMode != tutorMode) {
                    this.tutorMode = tutorMode;
                    ((TutorPagerAdapter) pagerAdapter).changeMode(tutorMode);
                }
                // Persisted for the quick-start button.
                PreferenceStore.setLastTutorMode(tutorMode);
                PreferenceStore.setLastTutorDictionary(dictionaryId);

                // On the first start the pager is hidden and disabled until LoadTrainingDataTask
                // finishes. During training a mode change goes straight to the running service.
                if (!trainingStarted) {

                    pager.setEnabled(false);
                    pager.setVisibility(View.INVISIBLE);

                    loadTrainingDataTask = new LoadTrainingDataTask();
                    loadTrainingDataTask.execute();
                } else {
                    tutorService.changeMode(tutorMode);
                }
            }
        }
    }

    private void startRevisionTest() {
        tutorService.startRevisionTutor();
    }

    private void startTutorService() {
        Log.d(LOG_TAG, "startTutorService: position = " + TestContainer.getInstance().getPosition());

        Intent intent = new Intent(this, TutorService.class);

        // startService runs only on the first start, so the service keeps running beyond any
        // single binding. A recreated screen only binds with BIND_IMPORTANT.
        if (!trainingStarted) {
            startService(intent);
        }
        bindService(intent, tutorServiceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Menu mode switches share startTest's permission and full-version checks.
     */
    private void changeMode(TutorMode tutorMode) {
        startTest(tutorMode);
    }
}
