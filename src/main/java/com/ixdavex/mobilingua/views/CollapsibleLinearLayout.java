package com.ixdavex.mobilingua.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can fold its content away. Collapsed, it takes no height and its children
 * are clipped; expanded, it measures as a plain LinearLayout. The state is apart from the view's
 * visibility, so code that shows or hides the layout does not undo it, and it is kept in the
 * saved view state (the layout needs an id for that).
 */
public class CollapsibleLinearLayout extends LinearLayout {

    private static final int ANIMATION_DURATION = 300;
    private static final String STATE_SUPER = "super";
    private static final String STATE_COLLAPSED = "collapsed";

    private boolean collapsed;
    /**
     * The share of the full height shown: 1 expanded, 0 collapsed, in between while animating.
     */
    private float expansion = 1f;
    private ValueAnimator animator;

    public CollapsibleLinearLayout(Context context) {
        super(context);
    }

    public CollapsibleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsibleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Folds or unfolds the content. A layout already on screen animates its height; otherwise the
     * change is immediate.
     */
    public void setCollapsed(boolean collapsed) {
        if (this.collapsed == collapsed) {
            return;
        }
        this.collapsed = collapsed;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        float target = collapsed ? 0f : 1f;
        if (getWindowToken() != null && isShown()) {
            animator = ValueAnimator.ofFloat(expansion, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    expansion = (Float) animation.getAnimatedValue();
                    requestLayout();
                }
            });
            animator.start();
        } else {
            expansion = target;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (expansion < 1f) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An animation cut short by detaching ends at its target.
        if (animator != null) {
            animator.cancel();
            animator = null;
            expansion = collapsed ? 0f : 1f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putBoolean(STATE_COLLAPSED, collapsed);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            collapsed = bundle.getBoolean(STATE_COLLAPSED);
            expansion = collapsed ? 0f : 1f;
            requestLayout();
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
