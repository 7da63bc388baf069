package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

/**
 * Vocabulary test results: the word count and level stored by the test. The pager builds this page
 * before the score exists, so the texts are filled when the page becomes visible. Its buttons are
 * handled by TestActivity.publish_onClick and finish_onClick.
 */
public class TestResultsFragment extends Fragment {
    private TextView wordsTextView;
    private TextView levelTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_results, container, false);
        wordsTextView = (TextView) rootView.findViewById(R.id.testResultWordsTextView);
        levelTextView = (TextView) rootView.findViewById(R.id.testResultLevelTextView);
        showResults();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showResults();
        }
    }

    private void showResults() {
        if (wordsTextView != null) {
            wordsTextView.setText(String.valueOf(PreferenceHelper.getVocabularyTestResult()));
            levelTextView.setText(LanguageLevel.getDisplayName(getActivity(), PreferenceHelper.getUserLevel().getValue()));
        }
    }
}
