/*
 * Shows a stacked bar chart of learning history built from every Plan dated between the epoch and
 * now. The plans are loaded on a background thread while a spinner shows, then onPostExecute
 * builds one bar per plan. Each bar has two parts: the plan's own learnt count and the running sum
 * of all bars before it, so the full bar height is the cumulative total. DataValueFormatter labels
 * the running-sum part with the whole bar's total instead of its own value.
 */
package com.ixdavex.mobilingua.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.aux.PlanData;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Plan;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    /**
     * When true, each bar counts only words of the current level, through
     * getTotalLearntCurrentLevel.
     */
    public static final String KEY_CURRENT_LEVEL_ONLY = "CurrentLevel";

    /**
     * Milliseconds, used for both the X and the Y chart animation.
     */
    private static final int ANIMATION_DURATION = 1000;

    private ProgressBar progress;

    private BarChart chart;

    /**
     * Filled in doInBackground and read only in onPostExecute, which AsyncTask runs after it.
     */
    private List<PlanData> planList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progress = (ProgressBar) findViewById(R.id.progress);

        chart = (BarChart) findViewById(R.id.chart);
        chart.setNoDataText(getString(R.string.activity_history_no_data));

        generateBarData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // get data from DB and put to BarData
    protected void generateBarData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                planList = new ArrayList<>();
                for (Plan p : DataHelper.getPlanHelper().getList(new Date(0), new Date())) {
                    planList.add(new PlanData(p, true));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progress.setVisibility(View.GONE);

                // Only as many bars as fit into the chart width are visible at once
                chart.setVisibleXRangeMaximum(chart.getWidth() / (int) getResources().getDimension(R.dimen.chart_bar_width));
                chart.setDescription(null);
                chart.setAutoScaleMinMaxEnabled(true);

                ArrayList<String> intervalLables = new ArrayList<>();
                ArrayList<IBarDataSet> sets = new ArrayList<>();
                ArrayList<BarEntry> entries = new ArrayList<>();

                // Show total or only words in actual level
                int totalCount = 0;
                int totalLearnt = 0;
                // Walks planList from its last element to its first, so bar 0 comes from the last
                // plan. totalCount is that plan's own count and totalLearnt the sum of the bars
                // already added; counts 3, 5, 2 give bars [3, 0], [5, 3], [2, 8] and a final sum
                // of 10.
                for (int i = 0; i < planList.size(); i++) {
                    PlanData plan = planList.get(planList.size() - i - 1);
                    // Each bar's x label is its plan date in the default locale's date format.
                    intervalLables.add(DateFormat.getDateInstance().format(plan.getPlan().getDate()));
                    if (getIntent().getBooleanExtra(KEY_CURRENT_LEVEL_ONLY, false)) {
                        totalCount = plan.getTotalLearntCurrentLevel();
                    } else {
                        totalCount = plan.getTotalLearnt();
                    }
                    // Stack order is day count, then running sum, matching the stack labels and
                    // colours below.
                    entries.add(new BarEntry(new float[]{totalCount, totalLearnt}, i));
                    totalLearnt += totalCount;
                }

                // With no plans, or only zero counts, no data is set and the chart keeps its
                // no-data text.
                if (totalLearnt > 0) {
                    BarDataSet ds = new BarDataSet(entries, getString(R.string.activity_history_learnt));
                    ds.setStackLabels(new String[]{
                            getString(R.string.activity_history_day),
                            getString(R.string.activity_history_total)});
                    ds.setValueFormatter(new DataValueFormatter());
                    int[] colors = {
                            getResources().getColor(R.color.primary_yellow),
                            getResources().getColor(R.color.primary_blue)
                    };
                    ds.setColors(colors);
                    sets.add(ds);

                    chart.setData(new BarData(intervalLables, sets));

                    chart.animateXY(ANIMATION_DURATION, ANIMATION_DURATION);
                    // Scrolls to the end of the x range so the last bars are in view.
                    chart.moveViewToX(planList.size());
                }
            }
        }.execute();

    }

    // Maps the float value to a displayable string for a value formatter
    private class DataValueFormatter implements ValueFormatter {
        // The bar whose day part was labelled last: a bar's parts are labelled day part first
        private Entry dayLabelled;

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Every entry here is a BarEntry built in the loop above, whose getVal() is the sum of
            // its parts.
            BarEntry barEntry = (BarEntry) entry;

            // For the 'total' part show the sum of the whole bar, otherwise the value itself;
            // equal parts are told apart by that order
            if (value == barEntry.getVals()[1] && (value != barEntry.getVals()[0] || dayLabelled == entry)) {
                // Example: for bar [5, 3] the day part 5 prints as 5; the part 3 matches vals[1]
                // and differs from 5, so it prints the bar's sum, 8. For [4, 4] the first call
                // prints 4 and marks the bar, and the second prints 8.
                dayLabelled = null;
                return String.valueOf((int) barEntry.getVal());
            }
            dayLabelled = entry;
            return String.valueOf((int) value);
        }
    }

}
