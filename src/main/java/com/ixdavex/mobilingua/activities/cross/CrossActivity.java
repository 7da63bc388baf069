/*
 * Runs a crossword training session over the words held in the shared TestContainer instance.
 * onCreate restores or creates that container. It then either starts CrossTask, which builds
 * several CrossHelper layouts off the main thread and hands the best one to the CrossView, or
 * restores a crossword that is already built. The view reports word selection and progress back
 * through CrossListener, and each progress report refreshes the ongoing notification. Finishing,
 * from the menu or from back, goes through interruptTest and finishTest, which reveal the words,
 * report the score, record history and analytics, and remove the notification.
 */
package com.ixdavex.mobilingua.activities.cross;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixdavex.mobilingua.MobiLinguaApplication;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.utils.AlarmService;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Crossword training screen. It builds a crossword in the background from the TestContainer words
 * and shows build progress in the bar and in the training notification.
 */
public class CrossActivity extends AppCompatActivity implements CrossListener {

    /**
     * Bundle keys shared by onSaveInstanceState, the notification intent built in userNotify and
     * the restore path in onCreate.
     */
    public static final String TEST_CONTAINER_STATE_KEY = "TestContainer";
    public static final String CROSS_VIEW_STATE_KEY     = "CrossView";
    public static final String CROSS_LOADED_STATE_KEY   = "CrossLoaded";

    /**
     * Number of layouts CrossTask generates, and also the progress bar maximum while it builds.
     */
    public static final int CROSS_STEPS  = 20;
    /**
     * Grid size in cells: landscape uses 40 by 20, and portrait swaps the two to 20 by 40.
     */
    public static final int CROSS_WIDTH  = 40;
    public static final int CROSS_HEIGHT = 20;

    /**
     * Set once a crossword is shown, whether built or restored. It controls the finish and show
     * menu items, and it is saved so that a restored screen skips rebuilding.
     */
    private boolean crossLoaded;
    /**
     * Set only when a build was started, so on a restored screen onDestroy has nothing to cancel.
     */
    private CrossTask crossTask;

    private CrossView crossView;
    private TextView crossTranslation;
    private ProgressBar progressBar;

    private ScrollView scrollViewVertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross);

        // With no saved state, the launch extras are used instead, so a tap on the notification,
        // whose intent carries the container and the crossword, restores the session.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        // The container is replaced whenever state arrives, and a new empty one is made only when
        // none exists yet. A fresh launch with an existing instance keeps its words.
        if (TestContainer.getInstance() == null || savedInstanceState != null) {
            TestContainer testContainer;

            // Создаем контейнер
            if (savedInstanceState != null) {
                testContainer = savedInstanceState.getParcelable(TEST_CONTAINER_STATE_KEY);
            } else {
                testContainer = new TestContainer();
            }

            TestContainer.setInstance(testContainer);
        }

        // Keeping the screen on is a user preference and applies only to this window.
        if (PreferenceHelper.isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        crossView = (CrossView) findViewById(R.id.cross_view);
        crossView.setCrossListener(this);
        // Each layout change checks the scroll position again, so the selected word stays in view.
        crossView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollCrossView();
            }
        });
        crossTranslation = (TextView) findViewById(R.id.cross_translation);
        progressBar = (ProgressBar) findViewById(R.id.cross_progress);
        scrollViewVertical = (ScrollView) findViewById(R.id.scroll_view_vertical);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A new crossword is generated on a fresh start and when the incoming state comes from a
        // screen that had not loaded one yet. Otherwise crossLoaded is set without running
        // CrossTask, and the crossword of the launch extras is read back; a recreated screen gets
        // its own from the view's saved state.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(CROSS_LOADED_STATE_KEY)) {
            crossTask = new CrossTask();
            crossTask.execute();
        } else {
            Parcelable crossViewState = savedInstanceState.getParcelable(CROSS_VIEW_STATE_KEY);
            if (crossViewState != null)
                crossView.onRestoreInstanceState(crossViewState);
            crossLoaded = true;
            userNotify();
            crossTranslation.setText(R.string.cross_select);
        }
    }

    /**
     * Posts or updates the training notification with the current progress. CLEAR_TOP and SINGLE_TOP make a
     * tap return to the existing screen instead of stacking another one.
     */
    private void userNotify() {
        // Picks the revision or test wording and fills it with the bar's current progress and
        // maximum. For example, during a build after step 5 of 20, the values are 5 and 20.
        int statusId = TestContainer.getInstance().isRevision()
                ? R.string.activity_tutor_user_revise_notification
                : R.string.activity_tutor_user_test_notification;

        Intent resultIntent = new Intent(this, CrossActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(TEST_CONTAINER_STATE_KEY, TestContainer.getInstance());
        // The intent carries a snapshot of the view state and of the loaded flag at the time of
        // the call, so a tap restores the crossword as it was at the last notification update.
        resultIntent.putExtra(CROSS_VIEW_STATE_KEY, crossView.onSaveInstanceState());
        resultIntent.putExtra(CROSS_LOADED_STATE_KEY, crossLoaded);

        AlarmService.userNotify(
                this,
                this.getString(statusId, progressBar.getProgress(), progressBar.getMax()),
                resultIntent,
                null, AlarmService.NOTIFICATION_ID_TRAINING);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cross, menu);
        // Both items need a crossword that is shown and not finished. invalidateOptionsMenu,
        // called after loading and after finishTest, runs this check again.
        boolean visible = (crossLoaded && !crossView.isFinished());
        menu.findItem(R.id.action_finish).setVisible(visible);
        menu.findItem(R.id.action_show).setVisible(visible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_finish:
                // Passing false keeps the screen open after finishing, so the revealed crossword
                // stays visible.
                interruptTest(false);
                break;
            case R.id.action_show:
                crossView.openSelectedWord();
                break;
            case R.id.action_zoom_in:
                crossView.zoomIn();
                break;
            case R.id.action_zoom_out:
                crossView.zoomOut();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Прервать тестирование
    private void interruptTest(final boolean close) {
        // When nothing is left to answer, the score is taken at once. Otherwise the dialog's yes
        // and no buttons pass true or false to finishTest, and the neutral button closes the
        // dialog without finishing.
        if (crossView.isComplete() || crossView.isFinished()) {
            finishTest(true);
            // close is true only on the back path, which leaves the screen after finishing.
            if (close)
                finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(getString(R.string.cross_not_finished))
                    .setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishTest(true);
                            if (close)
                                finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishTest(false);
                            if (close)
                                finish();
                        }
                    })
                    .setNeutralButton(R.string.alert_dialog_close, null)
                    .show();
        }
    }

    private void finishTest(boolean notAnswered) {
        // Does nothing once the view reports the crossword as finished, so the score, history and
        // analytics are not repeated.
        if (!crossView.isFinished()) {

            crossView.openAllWords(notAnswered);

            // The total is correct plus incorrect words, so with 3 correct and 2 incorrect the
            // toast and the analytics report 3 out of 5.
            final int total = TestContainer.getInstance().getIncorrectWordsList().size() + TestContainer.getInstance().getCorrect();

            Toast.makeText(this, getString(R.string.activity_tutor_finished, TestContainer.getInstance().getCorrect(), total), Toast.LENGTH_LONG).show();

            // Revision sessions are scored and reported but add no history entry.
            if (!TestContainer.getInstance().isRevision()) {
                // Сохранение истории
                DataHelper.getHistoryHelper().add();
            }
            // Удаляем уведомление
            AlarmService.cancelNotify(this, AlarmService.NOTIFICATION_ID_TRAINING);

            invalidateOptionsMenu();

            // Аналитика
            Tracker tracker = ((MobiLinguaApplication) this.getApplication()).getDefaultTracker();
            // The label packs the mode, dictionary name, total, correct count and incorrect count,
            // and the action tells a revision apart from a finished test.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.analytics_category_training))
                    .setAction(getString(TestContainer.getInstance().isRevision()
                            ? R.string.analytics_training_revision
                            : R.string.analytics_training_finished))
                    .setLabel(getString(R.string.analytics_training_result,
                            TutorMode.Crossword.toString(),
                            TestContainer.getInstance().getDictionary().getName(),
                            total,
                            TestContainer.getInstance().getCorrect(),
                            TestContainer.getInstance().getIncorrectWordsList().size()
                    ))
                    .setValue(1L)
                    .build());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the container and the loaded flag are stored here. The crossword itself comes back
        // through the view's own saved state, which onCreate relies on.
        outState.putParcelable(TEST_CONTAINER_STATE_KEY, TestContainer.getInstance());
        outState.putBoolean(CROSS_LOADED_STATE_KEY, crossLoaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // A crossword still being built would reach this destroyed screen and prune the shared
        // words list; a recreated screen builds its own.
        if (crossTask != null)
            crossTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: with unanswered words it asks first, and the screen closes
        // only after the yes or no choice.
        interruptTest(true);
    }

    @Override
    public void onWordSelected(Word word) {

        // A null selection clears the translation line.
        if (word == null)
            crossTranslation.setText("");
        else
            crossTranslation.setText(word.getTestWordData().getName());

        scrollCrossView();
    }

    private void scrollCrossView() {
        Rect scrollBounds = new Rect();
        scrollViewVertical.getDrawingRect( scrollBounds );

        // Scrolls only when the selected word's point lies outside the visible rectangle, and then
        // places it 100 below the top edge. For example, with y at 900 and 0 to 800 visible, the
        // view scrolls to 800.
        if (!scrollBounds.contains(crossView.getSelectedWordX(), crossView.getSelectedWordY())) {
            scrollViewVertical.scrollTo(crossView.getSelectedWordX(), crossView.getSelectedWordY() - 100);
        }
    }

    @Override
    public void onProgress(int progress, int progressMax) {
        // The maximum is set before the progress, because ProgressBar clamps progress to the
        // current maximum.
        progressBar.setMax(progressMax);
        progressBar.setProgress(progress);
        userNotify();
    }

    public void keyboard_onClick(View v) {
        // Focus is requested first, so the soft keyboard's input goes to the crossword view.
        crossView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(crossView, InputMethodManager.SHOW_FORCED);
    }

    // Фоновая загрузка кроссворда
    class CrossTask extends AsyncTask<Void, Integer, List<CrossWord>> {

        @Override
        protected void onPreExecute() {
            // Resets the bar for CROSS_STEPS attempts, and each finished attempt advances it by
            // one through onProgressUpdate.
            progressBar.setMax(CROSS_STEPS);
            progressBar.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected List<CrossWord> doInBackground(Void... params) {
            int maxSum = 0;
            List<CrossWord> maxCrossWords = new ArrayList<>();

            CrossHelper crossHelper;
            // The orientation fixes the grid shape for the whole build: wide in landscape, tall in
            // portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                crossHelper = new CrossHelper(CROSS_WIDTH, CROSS_HEIGHT);
            } else {
                crossHelper = new CrossHelper(CROSS_HEIGHT, CROSS_WIDTH);
            }
            for (int i = 0; i < CROSS_STEPS; i++) {
                List<CrossWord> crossWords = crossHelper.findWords();
                // A layout is kept only if its crossing score beats the best so far, which starts
                // at 0. Ties therefore keep the earlier layout, and a run in which no layout has
                // any crossing returns the empty list, which onPostExecute treats as failure.
                if (crossHelper.getSumMax() > maxSum) {
                    maxCrossWords = crossWords;
                    maxSum = crossHelper.getSumMax();
                }
                publishProgress(i + 1);
                System.out.println(i + ") Cross max: " + maxSum + ", step: " + crossHelper.getSumMax());

                // Checked after each step. A cancelled task stops early, and AsyncTask then skips
                // onPostExecute, so the shared words list is left untouched.
                if (isCancelled())
                    break;
            }
            return maxCrossWords;
        }

        @Override
        protected void onPostExecute(List<CrossWord> crossWords) {
            super.onPostExecute(crossWords);

            // Удаляем из списка тренировки слова которые не попали в кроссворд
            for (Object wordID : TestContainer.getInstance().getWordsList().toArray()) {
                boolean exists = false;
                for (CrossWord crossWord : crossWords) {
                    if (crossWord.getWord().getServerId().equals(wordID)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    TestContainer.getInstance().getWordsList().remove(wordID);
                }
            }

            // In this case every id has also been removed from the words list, since no word was
            // placed.
            if (crossWords.size() == 0) {
                Toast.makeText(CrossActivity.this, R.string.cross_no_words, Toast.LENGTH_LONG).show();

                // сбрасываем неудачу (с этим наборов слов ничего не вышло)
                TestContainer.getInstance().getIncorrectWordsList().clear();
                // Удаляем уведомление
                AlarmService.cancelNotify(CrossActivity.this, AlarmService.NOTIFICATION_ID_TRAINING);
                finish();
            } else {
                // On success the layout goes to the view, the crossword is marked loaded, and the
                // menu is refreshed so that finish and show appear.
                crossView.setWords(crossWords);
                crossLoaded = true;
                invalidateOptionsMenu();
                crossTranslation.setText(R.string.cross_select);
            }
        }
    }
}
