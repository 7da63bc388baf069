/*
 * Rebuilds the tutor's dictionary list from the database on every resume. Deleted dictionaries and
 * those without words are dropped, user dictionaries come first, and system dictionaries of the
 * current language follow. Word counts are cached per server id during loading, so each row's info
 * and trial texts reuse them without another query. A tap animates the row, posts the chosen id,
 * then redraws the rows, which read the selection from TutorActivity.getDictionaryId.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.utils.AnimationUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The dictionary page of TutorActivity: the user's dictionaries, then the system dictionaries of
 * the learning language, each only when it has words on the device. A tap posts
 * DictsFragment.DictionarySelectedEvent, and TutorActivity takes it from there (a system
 * dictionary not yet purchased is offered as a trial of the words it has).
 */
public class TutorDictsFragment extends Fragment {

    private ListView listView;
    private TextView emptyTextView;
    private ListAdapter adapter;
    /**
     * Filled by loadDictionaries and read by getView, which unboxes the value, so every listed
     * dictionary needs an entry here.
     */
    private final Map<UUID, Long> wordsCounts = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutor_dicts, container, false);

        emptyTextView = (TextView) rootView.findViewById(R.id.tutorDictsEmptyTextView);
        listView = (ListView) rootView.findViewById(R.id.tutorDictsListView);
        // Starts empty; rows arrive in onResume.
        adapter = new ListAdapter(new ArrayList<Dictionary>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
                    @Override
                    public void onClick() {
                        // Posts only the server id. The subscriber decides what follows, including
                        // the trial case.
                        EventBus.getDefault().post(new DictsFragment.DictionarySelectedEvent(adapter.getItem(position).getServerId()));
                        // Redraws so the highlight and bold name are recomputed from
                        // TutorActivity's current dictionary id.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Reloaded on every resume, so dictionaries made or synced meanwhile show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadDictionaries();
    }

    private void loadDictionaries() {
        List<Dictionary> user = new ArrayList<>();
        List<Dictionary> system = new ArrayList<>();
        // Cleared along with the lists so counts of dictionaries gone since the last load don't
        // linger.
        wordsCounts.clear();
        for (Dictionary dictionary : DataHelper.getDictHelper().getList()) {
            // getList returns dictionaries marked Deleted too, so they are skipped here.
            if (dictionary.getState() == State.Deleted) {
                continue;
            }
            long count = DataHelper.getWordHelper().getActualWordsCount(dictionary);
            // A dictionary with no actual words is neither listed nor counted, so the empty text
            // shows when every dictionary has zero words.
            if (count == 0) {
                continue;
            }
            wordsCounts.put(dictionary.getServerId(), count);
            // A null system id marks a user dictionary, which is shown whatever its language. A
            // system dictionary is shown only for the current language, though its count is stored
            // either way.
            if (dictionary.getSystemDictionaryId() == null) {
                user.add(dictionary);
            } else if (dictionary.isCurrentLanguage()) {
                system.add(dictionary);
            }
        }
        // Within each group, dictionaries keep getList's order.
        user.addAll(system);

        adapter.clear();
        adapter.addAll(user);
        emptyTextView.setVisibility(user.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ListAdapter extends ArrayAdapter<Dictionary> {

        public ListAdapter(List<Dictionary> dictionaries) {
            // The list passed in backs the adapter, and loadDictionaries clears and refills it.
            super(getActivity(), R.layout.item_tutor_dict, dictionaries);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Recycled rows keep their old background and trial visibility, so each branch below
            // sets them again.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.item_tutor_dict, parent, false);
            }

            Dictionary dictionary = getItem(position);
            // Cannot meet a missing entry: loadDictionaries puts the count before adding the
            // dictionary.
            long wordsCount = wordsCounts.get(dictionary.getServerId());
            // Casts the host to TutorActivity and compares with its current dictionary id.
            boolean selected = dictionary.getServerId().equals(((TutorActivity) getActivity()).getDictionaryId());

            // The picked dictionary is highlighted; other rows are striped.
            if (selected) {
                itemView.setBackgroundResource(R.drawable.item_selected);
            } else if (position % 2 != 0) {
                // Striping goes by position: rows 1, 3 and 5 get the odd color, rows 0, 2 and 4
                // none, and the selected row overrides both.
                itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_list_odd));
            } else {
                // Clears a background a recycled view may still carry.
                itemView.setBackgroundResource(0);
            }

            TextView nameTextView = (TextView) itemView.findViewById(R.id.tutorDictNameTextView);
            nameTextView.setText(dictionary.getName());
            nameTextView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

            ((TextView) itemView.findViewById(R.id.tutorDictInfoTextView)).setText(
                    dictionary.getNativeDisplayLanguage() + "-" + dictionary.getTranslateDisplayLanguage() + ", "
                            + getString(R.string.dicts_fragment_words_count, wordsCount));

            TextView trialTextView = (TextView) itemView.findViewById(R.id.tutorDictTrialTextView);
            // Only for system dictionaries not yet purchased. The trial text is formatted with the
            // word count, so 120 words gives the trial string filled with 120.
            if (!dictionary.isPurchased() && dictionary.getSystemDictionaryId() != null) {
                trialTextView.setText(getString(R.string.tutor_dicts_trial, wordsCount));
                trialTextView.setVisibility(View.VISIBLE);
            } else {
                trialTextView.setVisibility(View.GONE);
            }

            return itemView;
        }
    }
}
