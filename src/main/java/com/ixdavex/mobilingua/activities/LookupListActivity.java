/*
 * Shows a searchable word list for a chosen language pair. Text typed in the search box reaches
 * makeSearch through a delayed text watcher. An empty text shows the stored lookup history. Other
 * text gathers matching words from a local dictionary and from a background remote task into one
 * sorted list. Two spinners pick the source and target language from pairs read as "from-to"
 * strings in a resource array, and each complete selection stores the pair in preferences and
 * repeats the search. Tapping a word records it in history as a "timestamp#word" entry and opens
 * the lookup screen, while lastSearch keeps unchanged text from being searched twice and lets late
 * remote results for older text be dropped.
 */
package com.ixdavex.mobilingua.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.lookup.ILocalLookupDictionary;
import com.ixdavex.mobilingua.lookup.LookupListTask;
import com.ixdavex.mobilingua.lookup.data.LookupDirection;
import com.ixdavex.mobilingua.lookup.princeton.PrincetonDictionary;
import com.ixdavex.mobilingua.utils.DelayedTextWatcher;
import com.ixdavex.mobilingua.utils.Helper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LookupListActivity extends AppCompatActivity
{
    /**
     * Maximum number of words asked of the local dictionary for one search key.
     */
    private static final int LIST_LIMIT = 100;
    /**
     * Bundle key under which the list view's own saved state (such as its scroll position) is
     * stored and read back.
     */
    private static final String STATE_KEY_LIST = "LookupListActivityList";

    private WordsListAdapter adapter;
    /**
     * Trimmed text of the last search that ran; null makes the next makeSearch run even when the
     * text is the same.
     */
    private String lastSearch = null;
    // Remote lookups still running; the progress shows until the last one ends
    private int lookupsRunning = 0;
    private EditText searchEditText;
    private ListView listView;
    private TextView historyTextView;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private ProgressBar lookupProgress;

    /**
     * Every language pair read from the resource array; currentDirection stays null until both
     * spinners have a selection.
     */
    private List<LookupDirection> availableDirections;
    private LookupDirection currentDirection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lookup_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init fields
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        listView = (ListView) findViewById(R.id.listView);
        historyTextView = (TextView) findViewById(R.id.historyTextView);
        toSpinner = (Spinner) findViewById(R.id.spinnerTo);
        fromSpinner = (Spinner) findViewById(R.id.spinnerFrom);
        lookupProgress = (ProgressBar) findViewById(R.id.lookupProgress);

        // Init adapter
        adapter = new WordsListAdapter();
        listView.setAdapter(adapter);

        // Add events
        searchEditText.addTextChangedListener(new DelayedTextWatcher(1000) {
            @Override
            public void afterTextChangedDelayed(Editable s) {
                makeSearch();
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Show the keyboard once the edit view has been laid out
                searchEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch_onClick(v);
            }
        });

        registerClickCallback();

        // Fill directions
        availableDirections = new ArrayList<>();
        // Each entry is split at "-", e.g. "aa-bb" gives from "aa" and to "bb"; an entry with no
        // dash throws at fromTo[1].
        String[] stringArray = getResources().getStringArray(R.array.lookup_directions);
        for (String directionText : stringArray) {
            String[] fromTo = directionText.split("-");
            availableDirections.add(new LookupDirection(fromTo[0], fromTo[1]));
        }

        // Init direction spinners
        updateSpinners();

        // On a fresh start the empty text shows the history; after a restore the search is run
        // from onRestoreInstanceState instead.
        if (savedInstanceState == null)
            makeSearch();
    }

    // Init spinners with languages
    private void updateSpinners()
    {
        // Fill languages list
        List<String> fromLanguages = new ArrayList<>();
        // Distinct source languages only, since one source can pair with several targets; sorted
        // for the FROM spinner.
        for (LookupDirection direction : availableDirections)
        {
            if (!fromLanguages.contains(direction.getFrom()))
                fromLanguages.add(direction.getFrom());
        }
        Collections.sort(fromLanguages);

        // Make event handler
        AdapterView.OnItemSelectedListener onItemSelectedListener =
                new AdapterView.OnItemSelectedListener() {
            // Shared by both spinners. Picking a FROM language rebuilds the TO adapter with the
            // targets paired with it, and selects the stored target preference when TO had no
            // selection yet. Once both values are known, the pair becomes currentDirection, is
            // saved, and makeSearch runs.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Get selected values
                String from = fromSpinner.getSelectedItem().toString();
                // TO has no selected item before its adapter is first filled, as on the first FROM
                // selection.
                String to = toSpinner.getSelectedItem() == null ? null :
                                     toSpinner.getSelectedItem().toString();

                // When FROM language selected
                if (parent == fromSpinner) {
                    // Fill languages list for TO language
                    List<String> toLanguages = new ArrayList<>();
                    for (LookupDirection direction : availableDirections) {
                        if (direction.getFrom().equals(from) &&
                            !toLanguages.contains(direction.getTo()))
                            toLanguages.add(direction.getTo());
                    }
                    Collections.sort(toLanguages);
                    toSpinner.setAdapter(new LanguageListAdapter(toLanguages));
                    // Set from app preferences
                    if (to == null)
                        toSpinner.setSelection(toLanguages.indexOf(PreferenceStore.getLanguageTo()));
                }

                // Initialize current direction
                if (from != null && to != null) {
                    // Set current direction
                    currentDirection = new LookupDirection(from, to);

                    // Save direction
                    PreferenceStore.setLanguageFrom(currentDirection.getFrom());
                    PreferenceStore.setLanguageTo(currentDirection.getTo());

                    // Runs a search that failed before the direction was known
                    makeSearch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }};

        // Update adapter
        fromSpinner.setAdapter(new LanguageListAdapter(fromLanguages));
        fromSpinner.setOnItemSelectedListener(onItemSelectedListener);
        toSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // Set from preferences
        fromSpinner.setSelection(fromLanguages.indexOf(PreferenceStore.getLanguageFrom()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list's own state is saved; the words themselves are rebuilt by searching again
        // on restore.
        outState.putParcelable(STATE_KEY_LIST, listView.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // The list is refilled before its saved state is applied so the position refers to
            // words already present; if currentDirection is still null, makeSearch's catch resets
            // lastSearch and a later spinner callback repeats the search.
            makeSearch();
            listView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_KEY_LIST));
        }
    }

    private void registerClickCallback() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // The adapter holds either history or search results at this point; both are plain
                // words.
                String lookup = adapter.getItem(position);

                // Add to <SearchHistory>
                addHistory(lookup);

                // Show lookup activity
                LookupActivity.lookupWord(lookup, currentDirection.getFrom(),
                        currentDirection.getTo(), false, LookupListActivity.this);
            }
        });
    }

    public void clearSearch_onClick(View view) {
        // Emptying the field fires the text watcher, whose delayed search then shows the history
        // list.
        searchEditText.setText(null);
    }

    /**
     * Synchronized on the activity. Runs only when the trimmed text differs from lastSearch or
     * lastSearch is null, so repeated callbacks with the same text do nothing. Non-empty text is
     * lowercased with the default locale before lookup.
     */
    private synchronized void makeSearch()
    {
        // Get entered value
        String searchText = searchEditText.getText().toString().trim();
        // We make search only if entered value is changed
        if (lastSearch == null || !lastSearch.equals(searchText))
        {
            // Set before the lookup starts so that remote results arriving later can be compared
            // with it in updateLookupList.
            lastSearch = searchText;
            // Clear list
            adapter.clear();

            // Hide/show history
            if (searchText.isEmpty()) {
                historyTextView.setVisibility(View.VISIBLE);
                fillHistoryList();
            } else {
                historyTextView.setVisibility(View.GONE);
                try {
                    updateLookupList(searchText.toLowerCase(Locale.getDefault()), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // So that the search runs again, e.g. once a restored screen knows its direction
                    lastSearch = null;
                }
            }
        }
    }

    /**
     * History entries are "millis#word" strings in a set; sorting them as strings puts older
     * entries first, e.g. "1000#cat" before "2000#dog", when the timestamps have the same digit
     * count.
     */
    private void addHistory(String lookup)
    {
        Set<String> history = PreferenceHelper.getLookupHistory();
        List<String> historyList = new ArrayList<>(history);
        Collections.sort(historyList);

        // Find and remove same lookup value
        for (int i = 0; i < historyList.size(); i++) {
            String hist = historyList.get(i);
            // Only the first entry whose text after its first "#" equals the word is removed, so
            // the word comes back once, with a new timestamp.
            if (hist.contains("#") && hist.substring(hist.indexOf("#") + 1).equals(lookup))
            {
                historyList.remove(i);
                break;
            }
        }

        historyList.add(new Date().getTime() + "#" + lookup);

        // Remove old history lookups
        if (historyList.size() > 100)
            historyList.remove(0); // Remove 0, because it is ordered.

        history = new HashSet<>(historyList);
        PreferenceHelper.setLookupHistory(history);

        // fillHistoryList only redraws when the search box is empty, so a click during a search
        // leaves the results in place.
        fillHistoryList();
    }

    /**
     * Shows history newest first by sorting "millis#word" strings in reverse and keeping the text
     * after the first "#"; entries without "#" are skipped. Does nothing when the search box has
     * text.
     */
    private void fillHistoryList()
    {
        String searchText = searchEditText.getText().toString().trim();

        if (searchText.isEmpty()) {
            adapter.clear();
            Set<String> history = PreferenceHelper.getLookupHistory();
            List<String> historyList = new ArrayList<>(history);
            Collections.sort(historyList, Collections.<String>reverseOrder());

            for (String hist : historyList) {
                if (hist.contains("#"))
                    adapter.add(hist.substring(hist.indexOf("#") + 1));
            }
        }
    }

    // Update Lookup list
    private void updateLookupList(final String key, Set<String> remoteSet)
    {
        // With a null remoteSet this starts a search: it adds local words when currentDirection
        // matches the local dictionary's direction, starts a remote task when online, and shows
        // what it has at once. The task later calls back with the merged set, which only redraws
        // the list.
        final HashSet<String> set = new HashSet<>();

        // If HashSet is specified (from async sub process),
        // bypass getting list from Local or Remote resources
        if (remoteSet != null)
            set.addAll(remoteSet);
        else {
            // Getting list from local dictionary
            ILocalLookupDictionary lookupDictionary = PrincetonDictionary.getInstance();
            // The local dictionary serves only its own direction; for other pairs the list stays
            // empty until remote results arrive.
            if (currentDirection.equals(lookupDictionary.getDirection()))
                set.addAll(lookupDictionary.getLookupList(key, LIST_LIMIT));

            // Populate list of words from internet
            if (Helper.isInternetConnected(this, true)) {
                lookupProgress.setVisibility(View.VISIBLE);
                // Counts overlapping tasks started by successive searches, so the progress bar
                // hides only after the last one finishes.
                lookupsRunning++;
                new LookupListTask(this, key,
                        currentDirection.getFrom(), currentDirection.getTo()) {
                    @Override
                    protected void onPostExecute(String errorText) {
                        super.onPostExecute(errorText);
                        if (--lookupsRunning == 0)
                            lookupProgress.setVisibility(View.GONE);
                        // The results for an earlier search text are dropped. The set already
                        // holds the local results, so this adds remote words to them.
                        if (key.equals(lastSearch.toLowerCase(Locale.getDefault()))) {
                            set.addAll(getResult());
                            // A non-null set skips the local and remote fetch, so this call only
                            // redraws the list and starts no further task.
                            updateLookupList(key, set);
                        }
                    }
                }.execute();
            }
        }

        // Convert to list
        List<String> list = new ArrayList<>(set.size());
        list.addAll(set);
        // Alphabetical order; the HashSet already merged words found both locally and remotely.
        Collections.sort(list);

        // Fill list
        adapter.clear();
        adapter.addAll(list);
    }

    /**
     * Swaps the pair by selecting the old TO in the FROM spinner, which fires the listener that
     * rebuilds the TO adapter; the delayed step then looks up the old FROM in that new adapter.
     */
    public void swapButton_onClick(View view)
    {
        // Swap languages
        final String from = fromSpinner.getSelectedItem().toString();
        String to = toSpinner.getSelectedItem() == null ? null : toSpinner.getSelectedItem().toString();
        // getPosition returns -1 when TO is null or is not a source language, and the pair stays.
        int position = ((ArrayAdapter<String>) fromSpinner.getAdapter()).getPosition(to);
        if (position < 0)
            return;
        fromSpinner.setSelection(position);

        // Select the TO language after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getPosition gives -1 if the old FROM is not a target of the new source.
                toSpinner.setSelection(
                        ((ArrayAdapter<String>) toSpinner.getAdapter()).getPosition(from));
            }
        }, 100);
    }

    /**
     * Holds the visible words, history or search results, each shown as an item_lookup row with
     * its word text.
     */
    private class WordsListAdapter extends ArrayAdapter<String> {
        public WordsListAdapter() {
            super(LookupListActivity.this, R.layout.item_lookup, new ArrayList<String>());
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Reuses the recycled row the list passes in and inflates a new one only when none is
            // given.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_lookup, parent, false);
            }

            // Find the item to work with.
            String word = adapter.getItem(position);

            itemView.setVisibility(View.VISIBLE);

            TextView nameTextView = (TextView) itemView.findViewById(R.id.itemWordView);
            nameTextView.setText(word);

            return itemView;
        }
    }

    /**
     * Items are language codes, shown as language names in both the closed spinner and its
     * drop-down.
     */
    private class LanguageListAdapter extends ArrayAdapter<String>
    {
        public LanguageListAdapter(List<String> data)
        {
            super(LookupListActivity.this, R.layout.item_spinner, data);
        }

        @Override
        public View getView(int position, View my_view, ViewGroup parent)
        {
            if(my_view == null){
                my_view = getLayoutInflater().inflate(R.layout.item_spinner, parent, false);
            }

            String language = getItem(position);
            // The code is used as a Locale language, and getDisplayLanguage names it in the
            // default locale, e.g. "fr" shows as "French" on an English device.
            Locale locale = new Locale(language);

            TextView nameTextView = (TextView) my_view.findViewById(R.id.itemTextView);
            nameTextView.setText(locale.getDisplayLanguage());

            return my_view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Drop-down rows use the same layout and display name as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

}
