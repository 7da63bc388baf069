/*
 * Shows one list row per daily plan, with its word targets, progress bars, trainings and the words
 * added that day, and lets the user change a day's targets or start a training, a test or a sync.
 * loadData reads the plans on a background task and, when the newest stored plan is older than
 * today, first creates and saves a plan for today that copies the previous targets. The finished
 * list goes into planList, and a new ListAdapter is built on the UI thread. Index 0 of planList is
 * treated as the newest day. onResume refreshes only that first plan unless PreferenceStore asks
 * for a full reload, and EventBus events from a finished sync or from the calendar dialog cause a
 * reload or a scroll.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.ixdavex.mobilingua.DataSyncTask;
import com.ixdavex.mobilingua.MainMenu;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.activities.TestActivity;
import com.ixdavex.mobilingua.aux.PlanData;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.dialogs.CalendarDialogFragment;
import com.ixdavex.mobilingua.events.DataSyncCompletedEvent;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;
import com.ixdavex.mobilingua.utils.Tip;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class MainFragment extends Fragment {
    /**
     * Key under which planList is written into the instance state bundle and read back in
     * onCreateView.
     */
    private static final String KEY_PLAN_LIST = "PlanList";

    /**
     * Targets for a new plan when no earlier plan exists; otherwise the newest plan's learn, add
     * and revise targets are copied.
     */
    private static final int DEFAULT_LEARN_WORDS_COUNT = 20;
    private static final int DEFAULT_ADD_WORDS_COUNT = 10;
    private static final int DEFAULT_REVISE_WORDS_COUNT = 100;

    /**
     * The test button is only offered when the learned language setting equals this code.
     */
    private static final String TEST_AVAILABLE_LANGUAGE = "en";

    /**
     * Upper bound of the number picker in the target dialog; the lower bound of 0 lets a target be
     * zero, which getSmileResource always shows as red.
     */
    private static final int EDIT_AIM_MAX_VALUE = 999;

    private static final int EDIT_AIM_MIN_VALUE = 0;

    /**
     * Rows shown by the adapter; index 0 is the newest day (today after a full load) and the last
     * element the oldest, which bound the calendar dialog's range. A full load replaces the whole
     * list object rather than editing it.
     */
    private ArrayList<PlanData> planList;

    private ProgressBar progress;
    private ListView listView;
    /**
     * The running sync task, or null; kept so onViewStateRestored can hand it the new activity,
     * and cleared by the task itself when it finishes.
     */
    private DataSyncTask dataSyncTask;
    private ListAdapter adapter;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Set by the loader from DataHelper.isDataModified and set to true when a target changes; only
     * today's row reads it, to decide whether the sync button shows.
     */
    private boolean dataModified;

    /**
     * Static formatters in the default locale: hour and minute for history rows, day and full
     * month name for row headers; only getView and its helpers use them, on the UI thread.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH':'mm");
    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained when its activity is recreated, so planList, adapter and
        // dataSyncTask live on, while onCreateView still runs for the new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        prepareView(rootView);

        setHasOptionsMenu(true);

        // If we have a saved state, use it instead of loading from the database:
        ArrayList<PlanData> data = null;
        if (savedInstanceState != null) {
            data = savedInstanceState.getParcelableArrayList(KEY_PLAN_LIST);
        }
        // A null list makes loadData query the database in the background; a restored list is
        // shown at once. Both are full loads, so the main screen update flag is cleared either
        // way.
        loadData(false, data);

        return rootView;
    }

    private void prepareView(View view) {
        progress = (ProgressBar) view.findViewById(R.id.progress);

        listView = (ListView) view.findViewById(R.id.listView);

        // Only a finger-down shows the tip; returning false leaves the event unconsumed, so
        // scrolling and the row's own clicks work as before.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Tip.show(getActivity(), R.string.tip_plan_target, 0);
                }

                return false;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens EditActivity with no word id, unlike the word rows, which pass
                // KEY_WORD_ID.
                startActivity(new Intent(getActivity(), EditActivity.class));
            }
        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // The swipe indicator is stopped at once, because the full reload shows the central
        // progress bar instead.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load items
                swipeContainer.setRefreshing(false);
                loadData(false, null);
            }
        });

    }

    /**
     * With lastPlanOnly true, only planList.get(0) is reloaded in place and the existing adapter
     * is redrawn, so planList and adapter must already be set. With false, the whole list is
     * rebuilt and a new adapter is set. A non-null data list skips the background task and is
     * shown directly.
     */
    private void loadData(final boolean lastPlanOnly, ArrayList<PlanData> data) {
        // A full reload is exactly what the update flag asks for, so it is cleared here; onResume
        // reads it to choose between a full and a partial reload.
        if (!lastPlanOnly)
            PreferenceStore.setNeedUpdateMainScreen(false);

        if (data != null) { // Restore from saved state:
            planList = data;
            adapter = new ListAdapter(getActivity(), planList);
            listView.setAdapter(adapter);
        }
        else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Only a full reload shows the progress bar; a partial one updates the first
                    // row with no indicator.
                    if (!lastPlanOnly)
                        progress.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... param) {

                    // Check whether the word data has been modified:
                    dataModified = DataHelper.isDataModified();

                    if (lastPlanOnly) { // load only first element of the list
                        // load runs on the same PlanData object the adapter already holds, so the
                        // notifyDataSetChanged in onPostExecute is enough to redraw it.
                        planList.get(0).load();
                    }
                    else { // load whole list
                        // Filled as a list of its own and shown whole, as the screen may read the
                        // former one meanwhile
                        ArrayList<PlanData> loadedList = new ArrayList<>();

                        // Every plan dated from the epoch up to this moment, each wrapped in a
                        // PlanData.
                        List<Plan> planListDb = DataHelper.getPlanHelper().getList(new Date(0), new Date());
                        for (Plan plan : planListDb) {
                            loadedList.add(new PlanData(plan, false));
                        }

                        Calendar now = new GregorianCalendar();
                        // Midnight at the start of today: at 14:30 on some day, this yields 00:00
                        // of that same day, and it is compared against plan dates.
                        Calendar nowStart = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                                now.get(Calendar.DATE));

                        // Always check for the date because the day could have changed:
                        if (loadedList.size() == 0 || loadedList.get(0).getPlan().getDate().getTime() < nowStart.getTime().getTime()) {
                            // Example: the newest plan is dated yesterday at 00:00 with targets
                            // 30, 15 and 80; that is before nowStart, so a plan for today is made
                            // with 30, 15 and 80. With no plans at all, 20, 10 and 100 are used.
                            Plan lastPlan = null;
                            if (loadedList.size() > 0)
                                lastPlan = loadedList.get(0).getPlan();

                            nowStart.setTimeZone(TimeZone.getDefault());

                            // The new plan gets id 0, a random UUID, today's start as its date and
                            // State.Added; after it is saved, it goes in at index 0 so it becomes
                            // the top row.
                            Plan plan = new Plan(0, UUID.randomUUID(), nowStart.getTime(),
                                    lastPlan == null ? DEFAULT_LEARN_WORDS_COUNT : lastPlan.getLearnWords(),
                                    lastPlan == null ? DEFAULT_ADD_WORDS_COUNT : lastPlan.getAddWords(),
                                    lastPlan == null ? DEFAULT_REVISE_WORDS_COUNT : lastPlan.getReviseWords(),
                                    State.Added);
                            DataHelper.getPlanHelper().save(plan, false);

                            loadedList.add(0, new PlanData(plan, false)); // add new plan to the list
                        }
                        planList = loadedList;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    super.onPostExecute(param);

                    // Because user could exit the activity before the data loading is completed,
                    // getActivity() may be null:
                    if (getActivity() != null) {
                        // A full load made a new planList object, so a new adapter is needed; a
                        // partial load keeps the adapter bound to the same list.
                        if (!lastPlanOnly) { // update whole list
                            adapter = new ListAdapter(getActivity(), planList);
                            listView.setAdapter(adapter);

                            progress.setVisibility(View.GONE);
                        }

                        // For a partial load, this call is what redraws the refreshed first row.
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the plan list to the state:
        outState.putParcelableArrayList(KEY_PLAN_LIST, planList);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Attach a running sync task to the current activity:
        if (dataSyncTask != null)
            dataSyncTask.setContext(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the whole list only if the main screen needs an update:
        if (!PreferenceStore.isNeedUpdateMainScreen())
            loadData(true, null);
        else
            loadData(false, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.action_calendar:
                // The dialog's range runs from the oldest plan's date (the last element) to the
                // newest (the first), so planList must hold at least one plan.
                CalendarDialogFragment dialog = new CalendarDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putLong(CalendarDialogFragment.END_DATE_KEY, planList.get(0).getPlan().getDate().getTime());
                bundle.putLong(CalendarDialogFragment.START_DATE_KEY,
                        planList.get(planList.size() - 1).getPlan().getDate().getTime());
                dialog.setArguments(bundle);

                dialog.show(getFragmentManager(), "CalendarDialogFragment");

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so sync and date events reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus for a finished sync; a full reload picks up the new data and a fresh
     * dataModified value.
     */
    public void onEvent(DataSyncCompletedEvent event) {
        loadData(false, null);
    }

    /**
     * Scrolls to the first plan whose date equals the selected time exactly. Plan dates are at the
     * start of a day, so the selected Calendar must be at midnight to match; if no plan matches,
     * index stays 0 and the list scrolls to the top.
     */
    public void onEvent(CalendarDialogFragment.DateSelectedEvent event) {
        // Find the selected date:
        int index = 0;

        Calendar selectedCalendar = event.getDate();

        for (int i=0; i<planList.size(); i++) {
            if (planList.get(i).getPlan().getDate().equals(selectedCalendar.getTime())) {
                index = i;
                break;
            }
        }

        listView.smoothScrollToPosition(index);
    }

    /**
     * Each row button plays the AnimationUtils click animation first and runs its action in the
     * animation's callback.
     */
    private class StartTrainingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new AnimationUtils.ViewAnimation(v).click(new AnimationUtils.ClickListener() {
                @Override
                public void onClick() {
                    MainMenu.startTraining(getActivity());
                }
            });
        }
    }

    private class SyncClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new AnimationUtils.ViewAnimation(v).click(new AnimationUtils.ClickListener() {
                @Override
                public void onClick() {
                    // The subclass clears the field once the task finishes, so onViewStateRestored
                    // only hands the new activity to a task that is still running.
                    dataSyncTask = new DataSyncTask(getActivity()) {
                        @Override
                        protected void onPostExecute(String error) {
                            super.onPostExecute(error);

                            dataSyncTask = null;
                        }
                    };
                    dataSyncTask.execute();
                }
            });
        }
    }

    private class StartTestClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
                @Override
                public void onClick() {
                    startActivity(new Intent(getActivity(), TestActivity.class));
                }
            });
        }
    }

    /**
     * Edits one target of a single Plan through a dialog. Only Learn, Add and Revise are handled;
     * any other type starts the picker at 0 and changes no field when OK is pressed.
     */
    private class AimClickListener implements View.OnClickListener {
        private Plan plan;

        public AimClickListener(PlanSelectionType planSelectionType, Plan plan) {
            this.planSelectionType = planSelectionType;
            this.plan = plan;
        }

        private PlanSelectionType planSelectionType;

        @Override
        public void onClick(View view) {
            // Inflated with no parent, because the AlertDialog supplies its own container once
            // setView is called.
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_aim_edit, null);
            final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
            picker.setMinValue(EDIT_AIM_MIN_VALUE);
            picker.setMaxValue(EDIT_AIM_MAX_VALUE);

            // Get the previous aim value:
            int prevValue = 0;
            switch (planSelectionType) {
                case Learn:
                    prevValue = plan.getLearnWords();
                    break;
                case Add:
                    prevValue = plan.getAddWords();
                    break;
                case Revise:
                    prevValue = plan.getReviseWords();
                    break;
            }
            picker.setValue(prevValue);

            // Create the dialog builder:
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int newValue = picker.getValue();
                            // Example: a learn target of 20 changed to 25 calls setLearnWords(25)
                            // and sets dataModified, so today's row shows the sync button when
                            // redrawn; picking the same value leaves the flag alone.
                            switch (planSelectionType) {
                                case Learn:
                                    if (plan.getLearnWords() != newValue) {
                                        plan.setLearnWords(newValue);

                                        dataModified = true;
                                    }
                                    break;
                                case Add:
                                    if (plan.getAddWords() != newValue) {
                                        plan.setAddWords(newValue);

                                        dataModified = true;
                                    }
                                    break;
                                case Revise:
                                    if (plan.getReviseWords() != newValue) {
                                        plan.setReviseWords(newValue);

                                        dataModified = true;
                                    }
                                    break;
                            }
                            // Runs on every OK, whether or not the value changed.
                            DataHelper.getPlanHelper().save(plan, true);

                            // Update the list view to show changes:
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_close, null);

            // Create the AlertDialog object, and show it:
            builder.show();
        }
    }

    /**
     * Only Learn, Add and Revise are passed to AimClickListener here.
     */
    private enum PlanSelectionType {
        Test,
        Train,
        Learn,
        Add,
        Revise
    }

    /**
     * Binds each PlanData to a row; plans is the same list given to the ArrayAdapter superclass,
     * so in-place changes show after notifyDataSetChanged.
     */
    private class ListAdapter extends ArrayAdapter<PlanData> {
        private List<PlanData> plans;

        public ListAdapter(Context context, List<PlanData> plans) {
            super(context, R.layout.item_main_day, plans);

            this.plans = plans;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Rows are recycled, so every part below is set or reset on each bind, not only on
            // inflation.
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.item_main_day, parent, false);

            // Odd positions get the stripe colour, and even ones have their background cleared,
            // since a recycled view may still carry the stripe.
            if (position % 2 != 0)
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_list_odd));
            else
                view.setBackgroundResource(0);

            View learnWordsLayout = view.findViewById(R.id.learnWordsLayout);
            View addWordsLayout = view.findViewById(R.id.addWordsLayout);
            View reviseWordsLayout = view.findViewById(R.id.reviseWordsLayout);

            View startTrainingLayout = view.findViewById(R.id.startTrainingLayout);
            View startTestLayout = view.findViewById(R.id.startTestLayout);
            View syncLayout = view.findViewById(R.id.syncLayout);

            TextView dayTextView = (TextView) view.findViewById(R.id.dayTextView);

            CircleProgressView circleView = (CircleProgressView) view.findViewById(R.id.circleView);

            TextView learnWordsTextView = (TextView) view.findViewById(R.id.learnWordsTextView);
            TextView addWordsTextView = (TextView) view.findViewById(R.id.addWordsTextView);
            TextView reviseWordsTextView = (TextView) view.findViewById(R.id.reviseWordsTextView);

            ProgressBar learnWordsProgress = (ProgressBar) view.findViewById(R.id.learnWordsProgress);
            ProgressBar addWordsProgress = (ProgressBar) view.findViewById(R.id.addWordsProgress);
            ProgressBar reviseWordsProgress = (ProgressBar) view.findViewById(R.id.reviseWordsProgress);

            ImageView learnSmileImageView = (ImageView) view.findViewById(R.id.learnSmileImageView);
            ImageView addSmileImageView = (ImageView) view.findViewById(R.id.addSmileImageView);
            ImageView reviseSmileImageView = (ImageView) view.findViewById(R.id.reviseSmileImageView);

            LinearLayout learningLayout = (LinearLayout) view.findViewById(R.id.learningLayout);

            LinearLayout dictionaryLayout = (LinearLayout) view.findViewById(R.id.dictionaryLayout);
            LinearLayout dictionaryTopLayout = (LinearLayout) view.findViewById(R.id.dictionaryTopLayout);

            // New listeners are attached on each bind, so a recycled row always acts on the plan
            // at its current position.
            startTrainingLayout.setOnClickListener(new StartTrainingClickListener());
            syncLayout.setOnClickListener(new SyncClickListener());
            startTestLayout.setOnClickListener(new StartTestClickListener());

            PlanData plan = plans.get(position);

            learnWordsLayout.setOnClickListener(new AimClickListener(PlanSelectionType.Learn, plan.getPlan()));
            addWordsLayout.setOnClickListener(new AimClickListener(PlanSelectionType.Add, plan.getPlan()));
            reviseWordsLayout.setOnClickListener(new AimClickListener(PlanSelectionType.Revise, plan.getPlan()));

            // Set date:

            // Get start of the day date:
            Calendar dayCalendar = Calendar.getInstance();
            // Plan dates are at the start of a day, so this equals todayCalendar only for today's
            // plan; Calendar.equals compares the time and the calendar settings.
            dayCalendar.setTime(plan.getPlan().getDate());

            // Get current date and time:
            Calendar now = new GregorianCalendar();
            Calendar todayCalendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DATE));

            String date;

            boolean isToday = dayCalendar.equals(todayCalendar);
            if (isToday)
                date = getString(R.string.fragment_main_today) + ", " + dateFormat.format(dayCalendar.getTime());
            else {
                // Moves todayCalendar back one day to test for yesterday; for example, on 10 March
                // a plan dated 9 March gets the yesterday label.
                todayCalendar.add(Calendar.DATE, -1);
                if (dayCalendar.equals(todayCalendar)) {
                    date = getString(R.string.fragment_main_yesterday) + ", " + dateFormat.format(dayCalendar.getTime());
                } else {
                    date = dateFormat.format(dayCalendar.getTime());
                }
            }

            dayTextView.setText(date);

            // "Start training" button:
            startTrainingLayout.setVisibility(View.GONE);

            startTestLayout.setVisibility(View.GONE);

            // "Synchronize" button:
            syncLayout.setVisibility(View.GONE);

            if (isToday) {
                startTrainingLayout.setVisibility(View.VISIBLE);

                if (dataModified)
                    syncLayout.setVisibility(View.VISIBLE);

                // Example: with a test interval of 7 at noon on the 15th, the cutoff is noon on
                // the 8th; a last test at 09:00 on the 8th is before it, so the test button shows.
                if (PreferenceHelper.getLanguageLearn().equals(TEST_AVAILABLE_LANGUAGE)) {
                    Calendar testCalendar = new GregorianCalendar();
                    testCalendar.add(Calendar.DATE, -PreferenceHelper.getTestInterval());

                    Date testDate = PreferenceStore.getTestDate();
                    if (testDate.getTime() < testCalendar.getTime().getTime())
                        startTestLayout.setVisibility(View.VISIBLE);
                }
            }

            // Set progress bars:
            learnWordsProgress.setMax(plan.getPlan().getLearnWords());
            learnWordsProgress.setProgress(plan.getLearnt());

            addWordsProgress.setMax(plan.getPlan().getAddWords());
            addWordsProgress.setProgress(plan.getAdded());

            reviseWordsProgress.setMax(plan.getPlan().getReviseWords());
            reviseWordsProgress.setProgress(plan.getRevised());

            // Set circle progress view:
            circleView.setValue((float) plan.getProgress());

            // Set the numbers:
            learnWordsTextView.setText(getString(R.string.item_main_day_learnt_words,
                    plan.getTotalLearnt(), plan.getPlan().getLearnWords()));

            addWordsTextView.setText(getString(R.string.item_main_day_added_words,
                    plan.getTotalAdded(), plan.getPlan().getAddWords()));

            reviseWordsTextView.setText(getString(R.string.item_main_day_revised_words,
                    plan.getTotalRevised(), plan.getPlan().getReviseWords()));

            learnSmileImageView.setImageDrawable(
                    getResources().getDrawable(getSmileResource(plan.getLearnt(), plan.getPlan().getLearnWords())));

            addSmileImageView.setImageDrawable(
                    getResources().getDrawable(getSmileResource(plan.getAdded(), plan.getPlan().getAddWords())));

            reviseSmileImageView.setImageDrawable(
                    getResources().getDrawable(getSmileResource(plan.getRevised(), plan.getPlan().getReviseWords())));

            // Real progress from history (a recycled row drops the trainings of its former day):
            learningLayout.removeAllViews();
            // Cleared above whether or not there is history, so a row with no trainings shows an
            // empty block.
            if (plan.getHistoryList().size() > 0) {
                for (History history : plan.getHistoryList()) {
                    addHistoryView(history, learningLayout);
                }
            }

            // Dictionary:
            if (plan.getWordList().size() > 0) {
                dictionaryTopLayout.setVisibility(View.VISIBLE);

                // Words are removed and added again only when this day has words; otherwise the
                // whole dictionary block is hidden.
                dictionaryLayout.removeAllViews();

                for (Word word : plan.getWordList()) {
                    addWordView(word, dictionaryLayout);
                }
            }
            else
                dictionaryTopLayout.setVisibility(View.GONE);

            return view;
        }

        /**
         * Green when the count reaches a non-zero target, yellow when above half of it (integer
         * division), red otherwise, including a target of 0. With a target of 20: 20 or more is
         * green, 11 to 19 yellow, and 0 to 10 red; with 5, counts of 3 and 4 are yellow.
         */
        private int getSmileResource(int learnt, int total) {
            int resource = R.drawable.ic_smile_red_128;

            if (learnt >= total && total > 0)
                resource = R.drawable.ic_smile_green_128;
            else if (learnt > total/2 && total > 0)
                resource = R.drawable.ic_smile_yellow_128;

            return resource;
        }

        /**
         * Inflates a word row into parent, shows the native name and translation, and opens
         * EditActivity for the word's server id when clicked.
         */
        public void addWordView(final Word word, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_word, parent, false);

            parent.addView(view);

            TextView wordNameTextView = (TextView) view.findViewById(R.id.wordNameTextView);
            wordNameTextView.setText(word.getNativeData().getName());

            TextView translationTextView = (TextView) view.findViewById(R.id.translationTextView);
            translationTextView.setText(word.getNativeData().getTranslation());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), EditActivity.class);
                    intent.putExtra(EditActivity.KEY_WORD_ID, word.getServerId());
                    startActivity(intent);
                }
            });
        }

        /**
         * Inflates one training row into parent: the dictionary name, the hour and minute, and the
         * correct and incorrect counts.
         */
        public void addHistoryView(final History history, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_history, parent, false);

            parent.addView(view);

            TextView historyDictTextView = (TextView) view.findViewById(R.id.historyDictTextView);
            TextView historyDateTextView = (TextView) view.findViewById(R.id.historyDateTextView);
            TextView correctTextView = (TextView) view.findViewById(R.id.correctTextView);
            TextView incorrectTextView = (TextView) view.findViewById(R.id.incorrectTextView);

            historyDictTextView.setText(history.getCalculatedDictionaryName());
            historyDateTextView.setText(timeFormat.format(history.getDate()));

            correctTextView.setText(String.valueOf(history.getCorrect()));
            // Incorrect answers are derived, not stored: 15 in total with 12 correct shows 3.
            incorrectTextView.setText(String.valueOf(history.getTotal() - history.getCorrect()));
        }
    }
}
