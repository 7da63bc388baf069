/*
 * Lists the user's dictionaries that sit in no folder. A tap makes one the active dictionary, and
 * when the host is DictsActivity a long press opens an edit/remove action bar. The list is filled
 * only from DataChangedEvent messages on the default EventBus, received between onStart and
 * onStop. After the edit screen returns RESULT_OK, the fragment posts ReloadDataEvent to ask for
 * fresh data. The click listener, the action mode callback and the adapter share items,
 * selectedItem and actionMode, and the adapter redraws rows from them on each
 * notifyDataSetChanged.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.DictionaryEditActivity;
import com.ixdavex.mobilingua.activities.DictsActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.Tip;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DictsUserFragment extends Fragment {
    /**
     * The add button and the edit menu action share this request code, so onActivityResult handles
     * a created and an edited dictionary the same way.
     */
    private static final int EDIT_DICTIONARY_REQUEST = 1000;

    /**
     * Full list from the latest DataChangedEvent. activateDictionary scans this list, not items,
     * so it also finds an active dictionary that sits in a folder.
     */
    private List<Dictionary> dicts;
    private List<Dictionary> items;

    private ListView listView;
    private ListAdapter adapter;

    private ActionMode actionMode;

    /**
     * getView compares rows to this by reference, so it must be an object taken from the adapter.
     */
    private Dictionary selectedItem;

    public DictsUserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dicts_user, container, false);

        prepareView(view);

        return view;
    }

    private void prepareView(View view) {
        listView = (ListView) view.findViewById(R.id.dictsListView);
        listView.setOnItemClickListener(new ItemClickListener());
        // Long press, and with it the action mode, exists only when the host is DictsActivity;
        // elsewhere a tap is the only action.
        if (isEditMode()) {
            listView.setOnItemLongClickListener(new ItemLongClickListener());
        }

        // items may already exist from an earlier view or an earlier event, so it is reused and
        // only created empty the first time.
        if (items == null) {
            items = new ArrayList<>();
        }

        adapter = new ListAdapter(items);
        listView.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), DictionaryEditActivity.class), EDIT_DICTIONARY_REQUEST);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are currently visible
        if (isVisibleToUser) {
            // Tip.show is called each time the page becomes visible, and only inside
            // DictsActivity.
            if (isEditMode())
                Tip.show(getActivity(), R.string.tip_user_dictionaries);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // onEvent is delivered only while registered, from onStart to onStop; events posted while
        // the fragment is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit screen leaves the list as it is; the new list arrives later through
        // onEvent, not here.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case EDIT_DICTIONARY_REQUEST:
                    //Перегружаем словари
                    Handler handler = new Handler();
                    // The Handler posts the reload request, so it goes onto the EventBus after
                    // onActivityResult has returned, not from inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new DictsFragment.ReloadDataEvent());
                        }
                    });
                    break;
            }
    }

    /**
     * Each event builds a new items list rather than changing the old one. When a view exists, a
     * fresh adapter is installed; otherwise prepareView picks up items later.
     */
    public void onEvent(DictsFragment.DataChangedEvent event) {

        items = new ArrayList<>();

        dicts = event.getDictionaries();

        for (Dictionary dict : dicts) {
            if (dict.getFolderId() == null)
                items.add(dict);
        }

        if (adapter != null) {
            adapter = new ListAdapter(items);
            listView.setAdapter(adapter);
        }

    }


    /**
     * Marks dict active and saves it, then switches off and saves only the first other active
     * dictionary with no system id. This keeps at most one such dictionary active, provided at
     * most one was active before. Dictionaries with a system id are never changed here.
     */
    private void activateDictionary(Dictionary dict) {

        dict.setActive(true);

        DataHelper.getDictHelper().save(dict, true);

        for (Dictionary dictionary : dicts) {

            // The reference check skips the tapped object itself, which is now active. Tapping the
            // dictionary that is already active therefore just saves it again and switches nothing
            // off.
            if (dict != dictionary && dictionary.getSystemDictionaryId() == null && dictionary.isActive()) {
                dictionary.setActive(false);
                DataHelper.getDictHelper().save(dictionary, true);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }


    private class ItemLongClickListener implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            Dictionary item = adapter.getItem(position);

            actionMode = getActivity().startActionMode(new ActionModeCallback(item));

            // getView paints this row with the selected background until onDestroyActionMode
            // clears it.
            selectedItem = item;
            adapter.notifyDataSetChanged();

            return true;
        }
    }


    private class ActionModeCallback implements ActionMode.Callback {
        Dictionary dict;

        public ActionModeCallback(Dictionary item) {
            this.dict = item;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_dict_user, menu);
            // Remove is hidden for the active dictionary, so the active one can only be edited.
            if (dict.isActive()) {
                menu.findItem(R.id.menu_dict_action_remove).setVisible(false);
            }
            return true;
        }

        /**
         * Returning false tells the framework the menu is unchanged; the menu is built once in
         * onCreateActionMode.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean result = true;

            switch (item.getItemId()) {
                case R.id.menu_dict_action_edit:
                    Intent intent = new Intent(getActivity(), DictionaryEditActivity.class);
                    // The server id makes the edit screen open this dictionary; the add button
                    // sends no id.
                    intent.putExtra(DictionaryEditActivity.KEY_DICTIONARY_ID, dict.getServerId());
                    startActivityForResult(intent, EDIT_DICTIONARY_REQUEST);
                    mode.finish();
                    break;

                case R.id.menu_dict_action_remove:

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.fragment_dicts_user_delete_title)
                            .setIcon(R.drawable.ic_warning_128)
                            .setMessage(R.string.fragment_dicts_user_delete)
                            .setNegativeButton(R.string.alert_dialog_no, null)
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The dictionary is marked Deleted and saved, and its row
                                    // leaves the adapter at once without waiting for a
                                    // DataChangedEvent.
                                    dict.setState(State.Deleted);

                                    DataHelper.getDictHelper().save(dict, false);

                                    adapter.remove(dict);
                                }
                            })
                            .show();

                    // The action mode ends before the user answers the dialog, which clears
                    // selectedItem. The dialog therefore uses the callback's dict instead.
                    mode.finish();
                    break;

                default:
                    result = false;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the list's check state, the stored mode and selectedItem, then redraws so the
            // highlighted row gets its normal background back.
            listView.setItemChecked(listView.getCheckedItemPosition(), false);
            actionMode = null;
            selectedItem = null;
            adapter.notifyDataSetChanged();
        }
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View viewClicked, final int position, long id) {
            // The work runs in the callback given to the animation helper, using the position
            // captured when the row was tapped.
            new AnimationUtils.ViewAnimation(viewClicked)
                    .click(new AnimationUtils.ClickListener() {
                        @Override
                        public void onClick() {

                            Dictionary dict = adapter.getItem(position);

                            activateDictionary(dict);

                            // Outside DictsActivity a tap also picks the dictionary:
                            // DictionarySelectedEvent carries its server id to other subscribers,
                            // and the row stays highlighted.
                            if (!isEditMode()) {
                                EventBus.getDefault().post(new DictsFragment.DictionarySelectedEvent(dict.getServerId()));
                                selectedItem = dict;
                                adapter.notifyDataSetChanged();
                            }

                            // A tap while the action bar is open closes it and drops the
                            // highlight.
                            if (actionMode != null) {
                                actionMode.finish();
                                actionMode = null;
                                selectedItem = null;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }


    /**
     * Rows are drawn from selectedItem and from database queries made for every row on every
     * getView call.
     */
    private class ListAdapter extends ArrayAdapter<Dictionary> {

        public ListAdapter(List<Dictionary> dataList) {
            super(getActivity(), R.layout.item_dict_user, dataList);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.item_dict_user, parent, false);
            }

            Dictionary dictionary = (Dictionary) listView.getAdapter().getItem(position);

            TextView dictTextView = (TextView) itemView.findViewById(R.id.dictNameTextView);
            TextView dictWordsCount = (TextView) itemView.findViewById(R.id.dictWordsCountTextView);
            TextView dictLanguagesTextView = (TextView) itemView.findViewById(R.id.dictLanguagesTextView);
            CircleProgressView progressView = (CircleProgressView) itemView.findViewById(R.id.circleView);

            dictWordsCount.setVisibility(View.GONE);

            // Selected row first, then a striped colour on odd positions (1, 3, 5...), and no
            // background on even ones. The explicit reset matters because a recycled row may still
            // carry an earlier background.
            if (selectedItem == dictionary) {
                itemView.setBackgroundResource(R.drawable.item_selected);
            } else if (position % 2 != 0) {
                itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_list_odd));
            } else {
                itemView.setBackgroundResource(0);
            }

            dictTextView.setText(dictionary.getName());

            if (dictionary.isActive())
                dictTextView.setTypeface(null, Typeface.BOLD);
            else
                dictTextView.setTypeface(null, Typeface.NORMAL);

            // The count row is hidden above and always shown again here, with the count queried
            // fresh each time.
            long wordsCount = DataHelper.getWordHelper().getActualWordsCount(dictionary);
            {
                dictWordsCount.setVisibility(View.VISIBLE);
                dictWordsCount.setText(getContext().getString(R.string.dicts_fragment_words_count, wordsCount));
            }

            {
                dictLanguagesTextView.setVisibility(View.VISIBLE);
                dictLanguagesTextView.setText(dictionary.getNativeDisplayLanguage() + "-" + dictionary.getTranslateDisplayLanguage());
            }


            {
                // Progress covers the last 60 days from now. For a row drawn on day 100 of the
                // year, the start is day 40 at the current time of day.
                Calendar calendar = new GregorianCalendar();
                calendar.add(Calendar.DAY_OF_YEAR, -60);

                progressView.setValue(DataHelper.getDictHelper().getCompletedPrecentage(dictionary.getServerId(), calendar.getTime(), LanguageLevel.None));
            }

            return itemView;
        }
    }

    /**
     * Classes are compared by identity, so only DictsActivity itself counts, not a subclass of it.
     */
    private boolean isEditMode() {
        return getActivity().getClass() == DictsActivity.class;
    }
}
