package com.ixdavex.mobilingua.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that waits for typing to pause. Each change restarts the timer, and
 * afterTextChangedDelayed runs on the UI thread once no change came for the delay.
 */
public abstract class DelayedTextWatcher implements TextWatcher {

    private final int delay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Editable lastEditable;

    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            afterTextChangedDelayed(lastEditable);
        }
    };

    /**
     * @param delay pause in milliseconds after the last change
     */
    public DelayedTextWatcher(int delay) {
        this.delay = delay;
    }

    public abstract void afterTextChangedDelayed(Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        lastEditable = s;
        handler.removeCallbacks(notifier);
        handler.postDelayed(notifier, delay);
    }
}
