/*
 * Reveals the tutor-mode panels in a staggered sequence, one every 500 ms, each zooming in from a
 * direction chosen by screen orientation. The third step also shows a video tip to users whose
 * native language is Russian. The fourth panel, a quick resume option, is animated only when the
 * last tutor dictionary stored in preferences still resolves in the dictionary helper.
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
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;
import com.ixdavex.mobilingua.utils.Tip;

public class TutorModeFragment extends Fragment {
    private static final int ANIMATION_LENGTH = 500;
    private View handsFreeModeLayout;
    private View touchModeLayout;
    private View crosswordModeLayout;
    private View quickModeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_tutor_mode, container, false);

        handsFreeModeLayout = rootView.findViewById(R.id.handsFreeModeLayout);
        touchModeLayout = rootView.findViewById(R.id.touchModeLayout);
        crosswordModeLayout = rootView.findViewById(R.id.crosswordModeLayout);
        quickModeLayout = rootView.findViewById(R.id.quickModeLayout);

        // All panels start invisible; each becomes visible only inside its own delayed runnable,
        // so a skipped panel stays hidden.
        handsFreeModeLayout.setVisibility(View.INVISIBLE);
        touchModeLayout.setVisibility(View.INVISIBLE);
        crosswordModeLayout.setVisibility(View.INVISIBLE);
        quickModeLayout.setVisibility(View.INVISIBLE);

        Techniques technique;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            technique = Techniques.ZoomInUp;
        }
        else {
            technique = Techniques.ZoomInRight;
        }

        // The delays are 0, 500, 1000 and 1500 ms, so each panel starts as the previous 500 ms
        // animation ends.
        new Handler().postDelayed(new Runnable() { public void run() {
            handsFreeModeLayout.setVisibility(View.VISIBLE);
            YoYo.with(technique).duration(ANIMATION_LENGTH).playOn(handsFreeModeLayout);
        }}, 0);

        new Handler().postDelayed(new Runnable() { public void run() {
            touchModeLayout.setVisibility(View.VISIBLE);
            YoYo.with(technique).duration(ANIMATION_LENGTH).playOn(touchModeLayout);
        }}, ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() { public void run() {
            crosswordModeLayout.setVisibility(View.VISIBLE);
            YoYo.with(technique).duration(ANIMATION_LENGTH).playOn(crosswordModeLayout);

            // Show the video tip to users with Russian as native language
            if (getActivity() != null && PreferenceHelper.getLanguageNative().equals("ru")) {
                Tip.show(getActivity(), R.string.tip_tutor_video, 500);
            }
        }}, 2 * ANIMATION_LENGTH);

        // Both checks are needed: a stored identifier alone is not enough if the dictionary it
        // names no longer resolves, and in that case the quick panel is never shown.
        if (PreferenceStore.getLastTutorDictionary() != null &&
            DataHelper.getDictHelper().get(PreferenceStore.getLastTutorDictionary()) != null)
        {
            new Handler().postDelayed(new Runnable() { public void run() {
                quickModeLayout.setVisibility(View.VISIBLE);
                // This panel always zooms in from above, whatever the orientation.
                YoYo.with(Techniques.ZoomInDown).duration(ANIMATION_LENGTH).playOn(quickModeLayout);
            }}, 3 * ANIMATION_LENGTH);
        }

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
