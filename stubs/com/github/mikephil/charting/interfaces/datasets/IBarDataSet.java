/*
 * Stand-in for MPAndroidChart's IBarDataSet: what the bar chart reads from a data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {

    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /**
     * The colour of stack part (or bar) number index; colours repeat when there are fewer.
     */
    int getColor(int index);

    String[] getStackLabels();

    /**
     * The formatter of the drawn values, or null for the plain number.
     */
    ValueFormatter getValueFormatter();
}
