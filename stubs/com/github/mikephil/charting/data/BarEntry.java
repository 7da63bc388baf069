/*
 * Stand-in for MPAndroidChart's BarEntry: a stacked bar at an x index; its value is the sum of
 * its parts.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals;
    }

    /**
     * The stacked parts, bottom first.
     */
    public float[] getVals() {
        return vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }
}
