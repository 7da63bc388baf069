/*
 * Only inflates the instructions layout. It keeps no state and registers no click listener itself,
 * so the start button's click reaches the hosting activity.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdavex.mobilingua.R;

/**
 * Vocabulary test instructions. Its start button is handled by TestActivity.startButton_onClick.
 */
public class TestInstructionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(R.layout.fragment_test_instructions, container, false);
    }
}
