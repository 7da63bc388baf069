/*
 * Runs a vocabulary-size test: it samples words from a frequency-ordered dictionary file, shows
 * them in a checkable list, and turns the user's checks into a rank estimate that is stored with a
 * derived language level. In Full mode, a first pass of 40 words spread over the whole file finds
 * a rough boundary, and a second pass samples 120 words inside that boundary. In any other mode
 * the 40-word pass is scored directly. nextStep drives the progression and refuses to advance
 * until the user has scrolled to the end of the list. The word list, step and scroll flag go
 * through the instance-state bundle so that a recreated fragment continues where it was.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.LookupActivity;
import com.ixdavex.mobilingua.activities.TestActivity;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.lookup.DictionaryHelper;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TestMainFragment extends Fragment {
    /**
     * Bundle keys; each is written in onSaveInstanceState and read back in onViewStateRestored.
     */
    private static final String STATE_KEY_LIST = "VocabularyTestActivityList";
    private static final String STATE_KEY_LAST_ITEM_VIEWED = "VocabularyTestActivityLastItemViewed";
    private static final String STATE_KEY_WORDS = "VocabularyTestActivityListData";
    private static final String STATE_KEY_STEP = "VocabularyTestActivityStep";
    /**
     * Size of the line range sampled in the first pass, and the default end of the second-pass
     * range when no boundary is found.
     */
    private static final int TOTAL_WORDS_COUNT = 24030;
    /**
     * Sample size of the first pass, and also the number of words scored when the test is not in
     * Full mode.
     */
    private static final int FIRST_STEP_COUNT = 40;
    private static final int SECOND_STEP_COUNT = 120;

    private ListView listView;
    private WordsListAdapter adapter;
    private ArrayList<Word> words;
    /**
     * 1 while the Full-mode first pass is showing, 2 after finishFirstStep has loaded the second
     * pass.
     */
    private int step = 1;
    /**
     * Gate for nextStep; it is set by the scroll listener and cleared only when a new word list is
     * loaded.
     */
    private boolean lastItemViewed = false;

    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with 40 items and 10 visible from index 30, lastItem is 40, which equals
            // the total, so the end has been seen; the zero check keeps an empty list from
            // counting.
            int lastItem = firstVisibleItem + visibleItemCount;
            if (totalItemCount != 0 && lastItem == totalItemCount) {
                lastItemViewed = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_test_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnScrollListener(new ScrollListener());

        // On a fresh start the first pass is sampled here; on recreation the list starts empty and
        // onViewStateRestored fills it from the bundle.
        if (savedInstanceState == null) {
            words = getFirstStepWords();
        }
        else {
            words = new ArrayList<>();
        }

        // The adapter is built over the list currently held in words, so clear and addAll on the
        // adapter also change that list.
        adapter = new WordsListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // Tapping anywhere on a row toggles the Word itself, and the refresh redraws its
                // checkbox from that state.
                Word word = adapter.getItem(position);
                word.setChecked(!word.isChecked());
                adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_STEP, step);
        outState.putBoolean(STATE_KEY_LAST_ITEM_VIEWED, lastItemViewed);
        outState.putParcelableArrayList(STATE_KEY_WORDS, words);
        // The ListView's own state is saved too, so the scroll position survives recreation.
        outState.putParcelable(STATE_KEY_LIST, listView.onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(STATE_KEY_STEP);
            lastItemViewed = savedInstanceState.getBoolean(STATE_KEY_LAST_ITEM_VIEWED);
            // This local shadows the field; addAll puts the restored words into the adapter's
            // list, which is the empty list that onCreateView assigned to the field.
            List<Word> words = savedInstanceState.getParcelableArrayList(STATE_KEY_WORDS);

            adapter.clear();
            adapter.addAll(words);
            listView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_KEY_LIST));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false and only shows a warning when the list has not been scrolled to its end;
     * otherwise it advances or scores the test and returns true.
     */
    public boolean nextStep() {
        if (!lastItemViewed) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_main_test)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(R.string.activity_test_check_message)
                    .setPositiveButton(R.string.activity_test_continue_button, null)
                    .show();
            return false;
        }

        // Full mode runs two passes: the first call resamples and sets step to 2, and a later call
        // scores the 120 words; any other mode scores the 40 first-pass words at once.
        if (((TestActivity) getActivity()).getTestMode() == TestActivity.TestMode.Full) {
            if (step == 1) {
                step = 2;
                finishFirstStep();
            }
            else {
                finishSecondStep(SECOND_STEP_COUNT);
            }
        }
        else {
            finishSecondStep(FIRST_STEP_COUNT);
        }

        return true;
    }

    private ArrayList<Word> getFirstStepWords() {
        Random rand = new Random(new Date().getTime());
        int wordsInPosition = TOTAL_WORDS_COUNT / FIRST_STEP_COUNT;
        int[] positions = new int[FIRST_STEP_COUNT];
        for (int i = 0; i < FIRST_STEP_COUNT; i++) {
            positions[i] = i * wordsInPosition + rand.nextInt(wordsInPosition);
        }

        return getFileWords(positions);
    }

    /**
     * Reads the dictionary file line by line and keeps the first space-separated token of each
     * line whose zero-based index appears in positions. The rank is the one-based line number.
     */
    private ArrayList<Word> getFileWords(int[] positions) {
        ArrayList<Word> words = new ArrayList<Word>();
        try {
            BufferedReader bf = DictionaryHelper.getFreqDictReader(getActivity());
            String line;
            int count = 0;
            int pos = 0;
            while ((line = bf.readLine()) != null) {
                // Matching only compares against the next expected position, so positions must be
                // strictly ascending. If the file ends first, fewer words come back, and on an
                // IOException the words read so far are returned.
                if (count == positions[pos]) {
                    String[] syns = line.split(" ");
                    Word word = new Word(syns[0], false, count + 1);
                    words.add(word);
                    pos++;
                    if (pos == positions.length) {
                        break;
                    }
                }
                count++;
            }

            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return words;
    }

    /**
     * Narrows the second pass to the zone between the last stretch of known words and the first
     * unknown word after the last known one.
     */
    private void finishFirstStep() {
        lastItemViewed = false;
        Collections.sort(words, new Comparator<Word>() {
            @Override
            public int compare(Word lhs, Word rhs) {
                return lhs.getRank() - rhs.getRank();
            }
        });

        // Example, after sorting by rank: if indices 0 to 9 are checked, 10 and 11 are not, 12 is
        // checked and the rest are not, then start is the rank of index 9 and finish is the rank
        // of index 13. A checked final word leaves finish where it was.
        int start = 0;
        int finish = TOTAL_WORDS_COUNT;
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            if (start == 0 && i > 0 && !word.isChecked()) {
                start = words.get(i - 1).getRank();
            }
            if (i < words.size() - 1 && word.isChecked()) {
                finish = words.get(i + 1).getRank();
            }
        }
        // Example: start 3000 and finish 9000 give a spacing of 50, so the 120 positions fall in
        // 3000 to 8999. When the gap is under 120, the spacing is forced to 1 and 120 consecutive
        // lines from start are read.
        int wordsInPosition = (finish - start) / SECOND_STEP_COUNT;
        if (wordsInPosition == 0) {
            wordsInPosition = 1;
        }
        Random rand = new Random(new Date().getTime());
        int[] positions = new int[SECOND_STEP_COUNT];
        for (int i = 0; i < SECOND_STEP_COUNT; i++) {
            positions[i] = i * wordsInPosition + start + rand.nextInt(wordsInPosition);
        }

        // The field now points to the new list, while the adapter keeps its old list object
        // refilled with the same Word instances, so checks still reach the words that nextStep
        // scores.
        words = getFileWords(positions);
        adapter.clear();
        adapter.addAll(words);
        listView.setSelectionFromTop(0, 0);
    }

    /**
     * Scores the test by finding the rank where the unknown words seen so far balance the known
     * words still ahead. It assumes words holds at least wordsCount entries.
     */
    private void finishSecondStep(int wordsCount) {
        Collections.sort(words, new Comparator<Word>() {
            @Override
            public int compare(Word lhs, Word rhs) {
                return lhs.getRank() - rhs.getRank();
            }
        });

        // checkedCount[i] counts the checked words strictly after index i, built from the end; the
        // last entry stays 0.
        int[] checkedCount = new int[wordsCount];
        checkedCount[wordsCount - 1] = 0;
        for (int i = wordsCount - 2; i >= 0; i--) {
            checkedCount[i] = checkedCount[i + 1];
            if (words.get(i + 1).isChecked()) {
                checkedCount[i]++;
            }
        }

        int result = 0;
        // With no checked word at all, the scan is skipped and the result stays 0, as it also does
        // if no index balances.
        if (checkedCount[0] > 0 || words.get(0).isChecked()) {
            int notCheckedCount = 0;
            for (int i = 0; i < wordsCount; i++) {
                if (!words.get(i).isChecked()) {
                    notCheckedCount++;
                }
                // Example with ranks 10, 20, 30, 40, checked, checked, unchecked, unchecked:
                // checkedCount is 1, 0, 0, 0; at i = 1 nothing is unchecked yet and nothing
                // checked lies ahead, so the result is 20 + (30 - 20) / 2 = 25.
                if (checkedCount[i] == notCheckedCount) {
                    if (i == 0) {
                        result = words.get(i).getRank() / 2;
                    }
                    else if (i == wordsCount - 1) {
                        result = words.get(i).getRank();
                    }
                    else {
                        result = words.get(i).getRank() +
                                (words.get(i + 1).getRank() - words.get(i).getRank()) / 2;
                    }
                    break;
                }
            }
        }

        // calculate vocabulary level
        LanguageLevel languageLevel = LanguageHelper.calcLanguageLevel(result);

        // The score, the test date, the derived level and a settings-changed flag are all
        // persisted here.
        PreferenceHelper.setVocabularyTestResult(result);
        PreferenceStore.setTestDate(new Date());

        PreferenceHelper.setUserLevel(languageLevel);
        PreferenceStore.setUserSettingsChanged(true);
    }

    /**
     * Renders each Word as a checkbox plus a tappable word label, reusing recycled row views.
     */
    private class WordsListAdapter extends ArrayAdapter<Word> {
        public WordsListAdapter() {
            super(TestMainFragment.this.getActivity(), R.layout.item_test, words);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = TestMainFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_test, parent, false);
            }

            Word word = adapter.getItem(position);

            CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.itemCheckBox);
            checkBox.setChecked(word.isChecked());
            // Recycled rows get new Words, so the listeners read the Word from the tag instead of
            // capturing it.
            checkBox.setTag(word);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClicked) {
                    CheckBox checkBox = (CheckBox)viewClicked;
                    Word word = (Word)checkBox.getTag();
                    // A direct checkbox tap already flipped the box, so the Word just copies its
                    // new state and no refresh is needed.
                    word.setChecked(checkBox.isChecked());
                }
            });

            TextView textView = (TextView)itemView.findViewById(R.id.itemTextView);
            textView.setText(word.getName());
            textView.setTag(word);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClicked) {
                    Word word = (Word)viewClicked.getTag();
                    // Tapping the word text opens a lookup from English into the user's native
                    // language instead of toggling the check.
                    LookupActivity.lookupWord(word.getName(), "en", PreferenceHelper.getLanguageNative(), true, getActivity());
                }
            });

            return itemView;
        }
    }


    /**
     * A sampled word with its one-based rank in the frequency file and its known flag; it is
     * Parcelable so the list can be stored in the bundle.
     */
    private static class Word implements Parcelable {
        private String name;
        private boolean checked;
        private int rank;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order must match the Parcel constructor: name, then checked as one byte, then
            // rank.
            out.writeString(name);
            out.writeByte((byte) (checked ? 1 : 0));
            out.writeInt(rank);
        }

        public static final Parcelable.Creator<Word> CREATOR
                = new Parcelable.Creator<Word>() {
            public Word createFromParcel(Parcel in) {
                return new Word(in);
            }

            public Word[] newArray(int size) {
                return new Word[size];
            }
        };

        public Word(Parcel in) {
            name = in.readString();
            checked = in.readByte() == 1;
            rank = in.readInt();
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public int getRank() {
            return rank;
        }

        public Word(String name, boolean checked, int rank) {
            this.name = name;
            this.checked = checked;
            this.rank = rank;
        }
    }
}
