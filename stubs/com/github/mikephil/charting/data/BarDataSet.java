/*
 * Stand-in for MPAndroidChart's BarDataSet: the entries of a bar chart with their label, stack
 * labels, colours and value formatter.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Keeps a bar chart's entries, label, stack labels, colours and value formatter as handed in, and
 * repeats colours by index (with three colours, index 4 gets colours[1]).
 */
public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private String[] stackLabels = new String[0];
    private int[] colors = { Color.rgb(140, 234, 255) };
    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setStackLabels(String[] stackLabels) {
        this.stackLabels = stackLabels;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public String[] getStackLabels() {
        return stackLabels;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
