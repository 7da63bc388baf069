package com.ixdavex.mobilingua.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * View animations shared by the screens: a press effect for buttons and an endless pulse.
 */
public class AnimationUtils {

    private static final int CLICK_DURATION = 100;
    private static final float CLICK_SCALE = 0.9f;
    private static final int ALPHA_DURATION = 700;
    private static final float ALPHA_MIN = 0.2f;

    private AnimationUtils() {
    }

    /**
     * Called on the UI thread once the press animation is over.
     */
    public interface ClickListener {
        void onClick();
    }

    /**
     * Press effect on one view: it shrinks a little and springs back, then the listener runs.
     */
    public static class ViewAnimation {
        private final View view;

        public ViewAnimation(View view) {
            this.view = view;
        }

        public void click(final ClickListener listener) {
            view.animate().cancel();
            view.animate()
                    .scaleX(CLICK_SCALE)
                    .scaleY(CLICK_SCALE)
                    .setDuration(CLICK_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.animate().scaleX(1f).scaleY(1f).setDuration(CLICK_DURATION);
                        }
                    });

            // The listener is timed by the handler rather than by the animator, so it runs even
            // when the view is detached or animations are off.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            }, 2 * CLICK_DURATION);
        }
    }

    /**
     * Fades the view out and in again, endlessly, until its animation is cleared or replaced.
     */
    public static void alphaInfinite(View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, ALPHA_MIN);
        animation.setDuration(ALPHA_DURATION);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }
}
