/*
 * Shows one word of the current test as a pager page. The page index comes from the fragment
 * arguments, the word id from the shared TestContainer list, and the word itself from DataHelper.
 * loadData fills every view from that word and chooses what is visible from translationShown and
 * tutorMode, so showTranslation and changeMode each change one of those and then call loadData
 * again. onResume loads the page and refreshes the right/wrong counters, which setUserVisibleHint
 * also refreshes when the page becomes visible. Taps on the page go to the hosting TutorActivity's
 * service: in Cards mode they reveal the translation, and in Recognition mode they pause or
 * resume.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.services.TutorMode;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.views.CollapsibleLinearLayout;
import com.ixdavex.mobilingua.views.TutorProgressView;

import java.util.UUID;

public class TutorPageFragment extends Fragment implements View.OnClickListener {

    /**
     * The creator of this fragment must fill both argument keys: ARG_KEY_POS with the index into
     * the TestContainer word list, and ARG_KEY_TUTOR_MODE with a TutorMode constant name.
     * onCreateView reads both, and valueOf throws for a missing name or one that is not a
     * constant.
     */
    public static final String ARG_KEY_POS = "Pos";
    public static final String ARG_KEY_TUTOR_MODE = "TutorMode";
    /**
     * Bundle key under which translationShown survives recreation of the fragment.
     */
    private static final String TranslationShownStateKey = "TranslationShownKey";

    /**
     * Index of this page's word in TestContainer's list, which is also the number of words before
     * it; setRightWrong uses it for the wrong counter.
     */
    private int position;
    private ViewGroup activityTutorLayout;
    private TextView textViewName;
    private TextView textViewTranslation;
    private TextView textViewExample;
    private TextView textViewExampleTranslation;
    private TextView textViewTranscription;
    private TextView textViewPosition;
    private TextView textViewKewWord;
    private TextView textViewRight;
    private TextView textViewWrong;
    private ProgressBar progressView;
    private CheckBox checkBoxFormal;
    private CheckBox checkBoxInformal;
    private CheckBox checkBoxIdiom;
    private CheckBox checkBoxPhrasal;
    private CheckBox checkBoxSpoken;
    private CheckBox checkBoxCountable;
    private CheckBox checkBoxUncountable;
    private CheckBox checkBoxBrE;
    private CheckBox checkBoxAmE;
    private CheckBox checkBoxSingular;
    private CheckBox checkBoxPlural;
    private ImageButton sayNativeButton;
    private ImageButton sayTranslationButton;
    private View buttonsView;
    private View exampleLayout;
    private TutorProgressView tutorProgressView;
    private ViewGroup flagsLayout;
    /**
     * Whether the answer side of the card is revealed. It starts false, only showTranslation sets
     * it, and it is restored from saved state.
     */
    private boolean translationShown;
    /**
     * Mode that loadData uses to decide button visibility; onClick instead asks the activity for
     * its current mode.
     */
    private TutorMode tutorMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutor, container, false);

        activityTutorLayout = (ViewGroup) rootView.findViewById(R.id.activityTutorLayout);
        flagsLayout = (ViewGroup) rootView.findViewById(R.id.flagsLayout);
        textViewName = (TextView) rootView.findViewById(R.id.activityTutorNameView);
        textViewTranslation = (TextView) rootView.findViewById(R.id.activityTutorTranslationView);
        textViewExample = (TextView) rootView.findViewById(R.id.activityTutorExampleView);
        textViewExampleTranslation = (TextView) rootView.findViewById(R.id.activityTutorExampleTranslationView);
        textViewTranscription = (TextView) rootView.findViewById(R.id.activityTutorTranscriptionView);
        textViewPosition = (TextView) rootView.findViewById(R.id.activityTutorPositionView);
        textViewKewWord = (TextView) rootView.findViewById(R.id.activityTutorKewWordView);
        sayNativeButton = (ImageButton) rootView.findViewById(R.id.sayNativeButton);
        // Both speak buttons go straight to the activity's tutor service, so they work only while
        // this fragment is attached to a TutorActivity.
        sayNativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTutorActivity().getTutorService().sayWord(true);
            }
        });
        sayTranslationButton = (ImageButton) rootView.findViewById(R.id.sayTranslationButton);
        sayTranslationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTutorActivity().getTutorService().sayTranslation(true);
            }
        });
        textViewRight = (TextView) rootView.findViewById(R.id.activityTutorRightView);
        textViewWrong = (TextView) rootView.findViewById(R.id.activityTutorWrongView);
        progressView = (ProgressBar) rootView.findViewById(R.id.activityTutorProgressView);
        checkBoxFormal = (CheckBox) rootView.findViewById(R.id.checkFormal);
        checkBoxInformal = (CheckBox) rootView.findViewById(R.id.checkInformal);
        checkBoxIdiom = (CheckBox) rootView.findViewById(R.id.checkIdiom);
        checkBoxPhrasal = (CheckBox) rootView.findViewById(R.id.checkPhrasal);
        checkBoxSpoken = (CheckBox) rootView.findViewById(R.id.checkSpoken);
        checkBoxCountable = (CheckBox) rootView.findViewById(R.id.checkCountable);
        checkBoxUncountable = (CheckBox) rootView.findViewById(R.id.checkUncountable);
        checkBoxBrE = (CheckBox) rootView.findViewById(R.id.checkBrE);
        checkBoxAmE = (CheckBox) rootView.findViewById(R.id.checkAmE);
        checkBoxSingular = (CheckBox) rootView.findViewById(R.id.checkSingular);
        checkBoxPlural = (CheckBox) rootView.findViewById(R.id.checkPlural);
        buttonsView = rootView.findViewById(R.id.activityTutorButtons);
        exampleLayout = rootView.findViewById(R.id.exampleLayout);
        tutorProgressView = (TutorProgressView) rootView.findViewById(R.id.tutorProgressView);

        // A tap anywhere on the page layout reaches onClick below.
        activityTutorLayout.setOnClickListener(this);
        // Position and mode are read from the arguments on every creation, so a mode stored there
        // by changeMode carries over when the view is rebuilt.
        position = getArguments().getInt(ARG_KEY_POS);
        tutorMode = TutorMode.valueOf(getArguments().getString(ARG_KEY_TUTOR_MODE));

        // On first creation the example block starts collapsed or expanded according to the user
        // preference. On recreation the collapse state is not set here, and only translationShown
        // is read back, defaulting to false.
        if (savedInstanceState == null) {
            ((CollapsibleLinearLayout) exampleLayout).setCollapsed(!PreferenceHelper.isTutorDisplayExample());
        } else {
            translationShown = savedInstanceState.getBoolean(TranslationShownStateKey, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(TranslationShownStateKey, translationShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so the views take the current word data and score from the
        // shared stores each time the page returns.
        loadData();
        setRightWrong();
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Checks the activity's mode rather than the tutorMode field. The two modes are handled by
        // separate checks, and in any other mode a tap does nothing.
        if (getTutorActivity().getTutorMode() == TutorMode.Cards) {
            // Cards mode
            showTranslation();
            // After revealing the translation, the page speaks it only when auto reading is
            // enabled in preferences.
            if (PreferenceHelper.isTutorReadAuto()) {
                getTutorActivity().getTutorService().sayTranslation(true);
            }
        }
        if (getTutorActivity().getTutorMode() == TutorMode.Recognition) {
            // Recognition mode
            if (getTutorActivity().getTutorService().isPaused()) {
                getTutorActivity().getTutorService().resumeRecognitionTutor();
            } else {
                getTutorActivity().getTutorService().pauseRecognitionTutor();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The counts refresh when this page becomes visible. Before onCreateView the views are
        // null, and setRightWrong then does nothing.
        if (isVisibleToUser) {
            setRightWrong();
        }
    }

    private void setRightWrong() {
        if (textViewRight != null) {
            int correct = TestContainer.getInstance().getCorrect();
            textViewRight.setText(String.valueOf(correct));
            // Every word before this page that was not counted correct is counted wrong: at
            // position 5 with 3 correct, the page shows 3 right and 2 wrong.
            int wrong = position - correct;
            textViewWrong.setText(String.valueOf(wrong));
        }
    }

    private void loadData() {
        // Does no work while the fragment is not attached, since getString needs an attached
        // fragment. showTranslation and changeMode can call this at any time.
        if (isAdded()) {
            UUID wordId = TestContainer.getInstance().getWordsList().get(position);
            Word word = DataHelper.getWordHelper().get(wordId);
            // isUseNative picks which side of the word is tested, and the same flag swaps the
            // example and its translation below.
            WordData wordData = word.getWordData(TestContainer.getInstance().isUseNative());
            textViewName.setText(wordData.getName());
            int size = TestContainer.getInstance().getWordsList().size();
            // The title gets a 1-based page number, the total and the word's test date: position 0
            // in a list of 10 is passed as 1 and 10.
            String title = getString(R.string.tutor_page_marks, position + 1, size, wordData.getTestDate());
            tutorProgressView.setValue(wordData.getMarked(), wordData.getIncorrect(), wordData.getRetentionMax());
            textViewPosition.setText(title);
            // The bar runs from 0 to size - 1, so the last page fills it: with 10 words, position
            // 9 gives progress 9 of 9.
            progressView.setMax(size - 1);
            progressView.setProgress(position);
            textViewTranslation.setText(wordData.getTranslation());
            textViewKewWord.setText(wordData.getKeyWord());
            // A non-empty key word is wrapped in braces, so "run" shows as {run}. An empty one
            // keeps its empty text and is hidden further down.
            if (!TextUtils.isEmpty(wordData.getKeyWord())) {
                textViewKewWord.setText("{" + wordData.getKeyWord() + "}");
            }
            textViewTranscription.setText(word.getTranscription());

            String example;
            // In native mode the example is the native one and its translation the translated one;
            // otherwise the two are swapped.
            if (TestContainer.getInstance().isUseNative()) {
                example = word.getExample();
            } else {
                example = word.getTranslateExample();
            }
            String exampleTranslation;
            if (TestContainer.getInstance().isUseNative()) {
                exampleTranslation = word.getTranslateExample();
            } else {
                exampleTranslation = word.getExample();
            }
            textViewExample.setText(example);
            // Shown again on a reload that finds an example this line was hidden without
            textViewExample.setVisibility(View.VISIBLE);
            textViewExampleTranslation.setText(exampleTranslation);

            // visibility
            int visibility;
            // Translation, key word, transcription and example translation all follow
            // translationShown; the empty ones among them are hidden again below regardless.
            if (translationShown) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            textViewTranslation.setVisibility(visibility);
            textViewKewWord.setVisibility(visibility);
            textViewTranscription.setVisibility(visibility);
            textViewExampleTranslation.setVisibility(visibility);

            // The example block is hidden only when neither line has anything to show. The example
            // line was just made visible, so this happens when the example is empty and the
            // example translation is empty or still hidden.
            exampleLayout.setVisibility(View.VISIBLE);
            if (textViewExample.getText().length() == 0 || textViewExample.getVisibility() == View.GONE) {
                if (textViewExampleTranslation.getText().length() == 0 || textViewExampleTranslation.getVisibility() == View.GONE) {
                    exampleLayout.setVisibility(View.GONE);
                }
            }
            // In Cards mode the native-word speak button always shows, while the answer buttons
            // and the translation speak button appear with the translation. Other modes hide all
            // three.
            if (tutorMode == TutorMode.Cards) {
                // buttons visibility
                buttonsView.setVisibility(visibility);
                // say native word button - for cards mode only
                sayNativeButton.setVisibility(View.VISIBLE);
                sayTranslationButton.setVisibility(visibility);
            } else {
                buttonsView.setVisibility(View.GONE);
                sayNativeButton.setVisibility(View.GONE);
                sayTranslationButton.setVisibility(View.GONE);
            }

            // These checks run after the visibility assignments above, so an empty field stays
            // hidden even once the translation is revealed.
            if (textViewKewWord.getText().length() == 0) {
                textViewKewWord.setVisibility(View.GONE);
            }
            if (textViewTranscription.getText().length() == 0) {
                textViewTranscription.setVisibility(View.GONE);
            }
            if (textViewExample.getText().length() == 0) {
                textViewExample.setVisibility(View.GONE);
            }
            if (textViewExampleTranslation.getText().length() == 0) {
                textViewExampleTranslation.setVisibility(View.GONE);
            }

            // check boxes
            checkBoxFormal.setChecked((word.getFlags() & 0x01) > 0);
            // Each flag box, including the Formal box above, reads one bit of word.getFlags(),
            // from 0x01 for Formal up to 0x400 for Plural. For example, flags 0x21 check Formal
            // and Countable.
            checkBoxInformal.setChecked((word.getFlags() & 0x02) > 0);
            checkBoxSpoken.setChecked((word.getFlags() & 0x04) > 0);
            checkBoxIdiom.setChecked((word.getFlags() & 0x08) > 0);
            checkBoxPhrasal.setChecked((word.getFlags() & 0x10) > 0);
            checkBoxCountable.setChecked((word.getFlags() & 0x20) > 0);
            checkBoxUncountable.setChecked((word.getFlags() & 0x40) > 0);
            checkBoxBrE.setChecked((word.getFlags() & 0x80) > 0);
            checkBoxAmE.setChecked((word.getFlags() & 0x100) > 0);
            checkBoxSingular.setChecked((word.getFlags() & 0x200) > 0);
            checkBoxPlural.setChecked((word.getFlags() & 0x400) > 0);
            // Only checked boxes stay visible, so a word with no flags shows none. Children of
            // flagsLayout that are not CheckBoxes keep their visibility.
            for (int i = 0; i < flagsLayout.getChildCount(); i++) {
                View nextChild = flagsLayout.getChildAt(i);
                if (nextChild instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) nextChild;
                    if (checkBox.isChecked()) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reveals the answer and redraws the page. Nothing here resets the flag, so later reloads of
     * this page keep the answer revealed.
     */
    public void showTranslation() {
        translationShown = true;
        loadData();
    }

    public void changeMode(TutorMode tutorMode) {
        this.tutorMode = tutorMode;
        // The mode is also written back to the arguments, because onCreateView reads it from there
        // when the view is rebuilt.
        getArguments().putString(ARG_KEY_TUTOR_MODE, tutorMode.toString());
        loadData();
    }

    private TutorActivity getTutorActivity() {
        // The host must be a TutorActivity; any other activity makes this cast throw.
        return (TutorActivity) getActivity();
    }
}
