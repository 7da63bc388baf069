/*
 * Shows the two test-mode panels, starting both invisible and revealing them one after the other
 * with a zoom-in animation. Portrait uses an upward zoom and landscape a rightward one, and the
 * second panel starts after the first animation's 500 ms duration.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixdavex.mobilingua.R;

public class TestModeFragment extends Fragment {
    private static final int ANIMATION_LENGTH = 500;
    private View quickModeLayout;
    private View fullModeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_test_mode, container, false);

        quickModeLayout = rootView.findViewById(R.id.quickModeLayout);
        fullModeLayout = rootView.findViewById(R.id.fullModeLayout);

        // Both panels start invisible, so they appear only when their delayed animation runs
        // rather than before it.
        quickModeLayout.setVisibility(View.INVISIBLE);
        fullModeLayout.setVisibility(View.INVISIBLE);

        Techniques technique;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            technique = Techniques.ZoomInUp;
        }
        else {
            technique = Techniques.ZoomInRight;
        }

        // Even a 0 ms post runs after onCreateView returns, so the first animation starts on an
        // attached view.
        new Handler().postDelayed(new Runnable() { public void run() {
            quickModeLayout.setVisibility(View.VISIBLE);
            YoYo.with(technique).duration(ANIMATION_LENGTH).playOn(quickModeLayout);
        }}, 0);

        // Delaying by one animation length makes the second panel start exactly as the first one
        // finishes.
        new Handler().postDelayed(new Runnable() { public void run() {
            fullModeLayout.setVisibility(View.VISIBLE);
            YoYo.with(technique).duration(ANIMATION_LENGTH).playOn(fullModeLayout);
        }}, ANIMATION_LENGTH);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
