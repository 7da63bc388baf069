/*
 * Stand-in for MPAndroidChart's BarChart: a plain view that draws the stacked bars of the BarData
 * it is given, the values of their parts (through the data set's ValueFormatter), the x labels
 * under them and a legend of the stack labels; with no data it draws the no-data text. When a
 * visible x range is set, that many bars fill the width and a horizontal drag scrolls them.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChart extends View {

    private static final int NO_DATA_COLOR = Color.rgb(247, 189, 51);

    /** Part of each x slot left free around its bars. */
    private static final float BAR_SPACE = 0.2f;

    /** Room above the highest bar, as a part of its value. */
    private static final float TOP_SPACE = 0.1f;

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private String noDataText = "No chart data available.";
    private String description;
    /** How many x indexes fill the width; 0 or less shows them all. */
    private float visibleXRangeMaximum;
    private boolean autoScaleMinMax;
    /** The x index at the left edge of the content. */
    private float lowestVisibleX;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private float slotWidth;
    private float lastTouchX;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;

        valuePaint.setColor(Color.rgb(63, 63, 63));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(9 * density);

        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(10 * density);

        infoPaint.setColor(NO_DATA_COLOR);
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12 * density);

        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(density);
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    /**
     * Text drawn at the bottom right; null or empty draws none.
     */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * When enabled, the y scale fits the bars in view instead of all bars.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Reveals the bars from left to right over durationX and grows them over durationY (ms).
     */
    public void animateXY(int durationX, int durationY) {
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f);
        animatorX.setDuration(durationX);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setDuration(durationY);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animatorX.start();
        animatorY.start();
    }

    /**
     * Scrolls so that this x index is at the left edge, as far as the bars reach.
     */
    public void moveViewToX(float xIndex) {
        lowestVisibleX = xIndex;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data == null || data.getXValCount() == 0) {
            if (noDataText != null) {
                float y = (getHeight() - infoPaint.ascent() - infoPaint.descent()) / 2;
                canvas.drawText(noDataText, getWidth() / 2f, y, infoPaint);
            }
            return;
        }

        float lineHeight = labelPaint.descent() - labelPaint.ascent();
        float margin = 8 * density;
        float labelsHeight = lineHeight * 1.5f;
        float legendHeight = lineHeight * 2f;
        viewPortHandler.restrainViewPort(margin, margin, margin, labelsHeight + legendHeight);
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        int count = data.getXValCount();
        float visible = (visibleXRangeMaximum >= 1 && visibleXRangeMaximum < count)
                ? (float) Math.floor(visibleXRangeMaximum) : count;
        slotWidth = content.width() / visible;
        lowestVisibleX = Math.max(0, Math.min(lowestVisibleX, count - visible));
        int first = (int) lowestVisibleX;
        int last = Math.min(count - 1, (int) Math.ceil(lowestVisibleX + visible) - 1);

        float yMax = autoScaleMinMax ? highestValue(first, last) : highestValue(0, count - 1);
        yMax = (yMax > 0 ? yMax : 1) * (1 + TOP_SPACE);

        canvas.save();
        canvas.clipRect(content.left, 0, content.right, getHeight());
        List<IBarDataSet> sets = data.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            drawDataSet(canvas, sets.get(d), d, sets.size(), first, last, count, yMax, content);
        }
        drawXLabels(canvas, first, last, content, lineHeight);
        canvas.restore();

        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, axisPaint);
        drawLegend(canvas, content.left, content.bottom + labelsHeight + lineHeight * 1.25f, lineHeight);

        if (description != null && !description.isEmpty()) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - margin, getHeight() - labelPaint.descent(), labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || slotWidth <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                lowestVisibleX -= (event.getX() - lastTouchX) / slotWidth;
                lastTouchX = event.getX();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * The highest bar (the sum of its parts) among the x indexes from..to.
     */
    private float highestValue(int from, int to) {
        float max = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                if (entry.getXIndex() >= from && entry.getXIndex() <= to) {
                    max = Math.max(max, entry.getVal());
                }
            }
        }
        return max;
    }

    private void drawDataSet(Canvas canvas, IBarDataSet set, int setIndex, int setCount, int first, int last,
                             int count, float yMax, RectF content) {
        float barWidth = slotWidth * (1 - BAR_SPACE) / setCount;
        float valueHeight = valuePaint.descent() - valuePaint.ascent();
        ValueFormatter formatter = set.getValueFormatter();

        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry entry = set.getEntryForIndex(i);
            int x = entry.getXIndex();
            // The x animation reveals the bars from the left.
            if (x < first || x > last || x >= count * phaseX) {
                continue;
            }
            float left = content.left + (x - lowestVisibleX) * slotWidth + slotWidth * BAR_SPACE / 2 + setIndex * barWidth;
            float[] parts = entry.getVals() != null ? entry.getVals() : new float[] { entry.getVal() };

            float base = 0;
            for (int k = 0; k < parts.length; k++) {
                if (parts[k] <= 0) {
                    continue;
                }
                float bottom = content.bottom - base / yMax * content.height() * phaseY;
                float top = content.bottom - (base + parts[k]) / yMax * content.height() * phaseY;
                barPaint.setColor(set.getColor(k));
                canvas.drawRect(left, top, left + barWidth, bottom, barPaint);

                // A value is drawn inside its part when it fits there.
                if (bottom - top >= valueHeight) {
                    String text = formatter != null
                            ? formatter.getFormattedValue(parts[k], entry, setIndex, viewPortHandler)
                            : formatValue(parts[k]);
                    float y = (top + bottom - valuePaint.ascent() - valuePaint.descent()) / 2;
                    canvas.drawText(text, left + barWidth / 2, y, valuePaint);
                }
                base += parts[k];
            }
        }
    }

    /**
     * Draws the labels of the x indexes in view, skipping some when they would overlap.
     */
    private void drawXLabels(Canvas canvas, int first, int last, RectF content, float lineHeight) {
        List<String> labels = data.getXVals();
        float widest = 0;
        for (String label : labels) {
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        int step = Math.max(1, (int) Math.ceil(widest * 1.2f / slotWidth));

        labelPaint.setTextAlign(Paint.Align.CENTER);
        float y = content.bottom + lineHeight * 1.2f;
        for (int i = first; i <= last; i++) {
            if (i % step == 0) {
                float x = content.left + (i - lowestVisibleX + 0.5f) * slotWidth;
                canvas.drawText(labels.get(i), x, y, labelPaint);
            }
        }
    }

    /**
     * A coloured square and label for each stack part (or each data set), then the data set label.
     */
    private void drawLegend(Canvas canvas, float x, float y, float lineHeight) {
        float square = lineHeight * 0.7f;
        float gap = lineHeight * 0.4f;
        labelPaint.setTextAlign(Paint.Align.LEFT);
        for (IBarDataSet set : data.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            boolean stacked = stackLabels != null && stackLabels.length > 0;
            int parts = stacked ? stackLabels.length : 1;
            for (int k = 0; k < parts; k++) {
                barPaint.setColor(set.getColor(k));
                canvas.drawRect(x, y - square, x + square, y, barPaint);
                x += square + gap;
                String label = stacked ? stackLabels[k] : set.getLabel();
                if (label != null) {
                    canvas.drawText(label, x, y, labelPaint);
                    x += labelPaint.measureText(label) + gap * 2;
                }
            }
            if (stacked && set.getLabel() != null) {
                canvas.drawText(set.getLabel(), x, y, labelPaint);
                x += labelPaint.measureText(set.getLabel()) + gap * 2;
            }
        }
    }

    private static String formatValue(float value) {
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }
}
