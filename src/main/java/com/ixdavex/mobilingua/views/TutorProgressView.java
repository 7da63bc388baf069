/*
 * Draws a row of child views as a progress indicator, rebuilt on each setValue call: stars when an
 * item has retention, otherwise a run of colored squares. The squares' colors come from the COLORS
 * table running red to green. A higher incorrect count starts the run nearer the red end, and a
 * higher score extends it towards green.
 */
package com.ixdavex.mobilingua.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavex.mobilingua.R;

/**
 * TutorProgressView
 *
 * Colorful tutor progress indicator, instead of dull progress bar
 */

public class TutorProgressView extends LinearLayout {
    // Progress colors
    private static final int COLORS[] = {
            Color.rgb(255, 0, 0),
            Color.rgb(255, 51, 0),
            Color.rgb(255, 102, 0),
            Color.rgb(255, 153, 0),
            Color.rgb(255, 204, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(204, 255, 0),
            Color.rgb(153, 255, 0),
            Color.rgb(102, 255, 0),
            Color.rgb(51, 255, 0),
            Color.rgb(0, 153, 0)
    };

    public TutorProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public TutorProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorProgressView(final Context context) {
        super(context);
    }

    /**
     * Refresh the progress view with new data
     * @param score         score level
     * @param incorrect     new incorrect items count
     * @param retention     retention level (if > 0 then that many stars are shown)
     */
    public void setValue(final int score, final int incorrect, final int retention) {

        // Clears the previous row first, so repeated calls replace the children rather than
        // appending to them.
        removeAllViews();
        // The dimension gives each square's width, and half of it becomes the gap after every star
        // or square.
        final int wh = (int)getResources().getDimension(R.dimen.tutor_progress);

        if (retention > 0) {
            // learned - show stars
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, wh/2, 0);
            for (int i = 0; i < retention; ++i) {
                final ImageView icon = new ImageView(getContext());
                icon.setImageResource(R.drawable.ic_star);
                icon.setLayoutParams(layoutParams);
                addView(icon);
            }
        } else {
            // in learning - show colored progress
            final int zero = 5 - incorrect;
            final int nonNegativeScore = score >= 0 ? score : 0;
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wh, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, wh/2, 0);
            for (int i = zero; i <= zero + incorrect + nonNegativeScore; ++i) {
                View view = new View(getContext());
                // mutate() gives each square its own drawable state, so setColor on one square
                // does not recolor the others that share the resource.
                GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.tutor_progress).mutate();
                // With more than 5 incorrect the start goes negative, and those squares are
                // clamped to the first, pure red color.
                drawable.setColor(COLORS[i < 0 ? 0 : i]);
                view.setBackgroundDrawable(drawable);
                view.setLayoutParams(layoutParams);
                addView(view);
            }
        }
    }
}
