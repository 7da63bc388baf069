/*
 * Shows system dictionaries as a collapsible folder tree, filtered by a language spinner and a
 * level spinner. Folders and dictionaries arrive in an EventBus DataChangedEvent, which is
 * received only while the fragment is started. onEvent rebuilds the language choices, and loadData
 * flattens the folder tree into the items list through recursive loadFolder calls; ListAdapter
 * then draws those rows with indentation. The expand and collapse buttons rerun loadFolder on one
 * folder to insert or remove its rows in place. Tapping a dictionary makes it the only active
 * system dictionary and posts a selection event; when hosted by DictsActivity, a tap or a
 * long-press action also opens the download dialog.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.DictsActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.DictionaryFolder;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.dialogs.DownloadDictDialogFragment;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class DictsSystemFragment extends Fragment {

	/**
	 * Folders and dictionaries from the latest DataChangedEvent. Both stay null until the first
	 * event arrives, and loadData reads both.
	 */
	private List<Dictionary> dicts;
	private List<DictionaryFolder> folders;

	/**
	 * Flat list of the rows currently shown, in display order, with each folder row above its
	 * children. loadData rebuilds it and loadFolder edits it in place.
	 */
	private List<TreeItem> items;
	private ListView listView;
	private TextView noDictionariesTextView;

	private ListAdapter adapter;
	private Spinner userLevelSpinner;
	private Spinner languageSpinner;
	/**
	 * Maps a language's display name, as shown in languageSpinner, to its language code.
	 * addFilterLanguage fills it.
	 */
	private Hashtable<String, String> languages = new Hashtable<String, String>();

	/**
	 * Set only while loadData builds the tree, so isActiveDictFolder can open the folders leading
	 * to it; it is cleared right after.
	 */
	private Dictionary activeDict;

	private ActionMode actionMode;
	/**
	 * Row drawn with the selected background. A tap outside edit mode or a long press sets it, and
	 * it is cleared when the action mode ends.
	 */
	private TreeItem selectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dicts_system, container, false);
		prepareView(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events arrive only between onStart and onStop. The views onEvent touches already exist
		// by then, because onCreateView runs first.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void prepareView(View view) {
		noDictionariesTextView = (TextView) view.findViewById(R.id.noDictionariesTextView);
		noDictionariesTextView.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.dictsListView);
		listView.setOnItemClickListener(new ItemClickListener());
		// Long press, and the download action it offers, exists only when the host is
		// DictsActivity.
		if (isEditMode()) {
			listView.setOnItemLongClickListener(new ItemLongClickListener());
		}
		// Keeps the rows from an earlier view when the view is recreated, since items outlives the
		// view.
		if (items == null) {
			items = new ArrayList<>();
		}
		adapter = new ListAdapter(items);
		listView.setAdapter(adapter);

		// user level
		LanguageLevel userLevel = PreferenceStore.getFilterDictsLevel();
		int selection = 0;
		ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_dicts_system, new ArrayList<String>());
		for (LanguageLevel level : LanguageLevel.values()) {
			if (level != LanguageLevel.None) {
				if (level == userLevel) {
					// The spinner skips None, so a level's position is its ordinal minus one. This
					// lines up with the listener's +1 when None is the first constant.
					selection = userLevel.ordinal()-1;
				}
				levelAdapter.add(LanguageLevel.getDisplayName(getActivity(), level.getValue()));
			}
		}
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userLevelSpinner = (Spinner) view.findViewById(R.id.userLevelSpinner);
		userLevelSpinner.setAdapter(levelAdapter);
		userLevelSpinner.setSelection(selection);
		userLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Inverse of the mapping above: position 0 reads values()[1]. The new level is
				// posted as an event, not stored here.
				LanguageLevel userLevel = LanguageLevel.values()[userLevelSpinner.getSelectedItemPosition()+1];
				EventBus.getDefault().post(new DictsFragment.DataFilterChangedEvent(userLevel));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// languages
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_dicts_system, new ArrayList<String>());
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner = (Spinner) view.findViewById(R.id.languageSpinner);
		languageSpinner.setAdapter(langAdapter);
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Translates the shown display name back to the code saved as the language filter,
				// then rebuilds the rows with it.
				PreferenceStore.setLanguageFilter(languages.get((String)languageSpinner.getSelectedItem()));
				loadData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	public void onEvent(DictsFragment.DataChangedEvent event) {
		this.folders = event.getFolders();
		this.dicts = event.getDictionaries();

		// The saved filter language is added first and selected, so it stays at position 0. The
		// languages of the system dictionaries follow, and addFilterLanguage skips codes already
		// present.
		languages.clear();
		((ArrayAdapter)languageSpinner.getAdapter()).clear();
		addFilterLanguage(PreferenceStore.getLanguageFilter());
		languageSpinner.setSelection(0);
		for (Dictionary dict : dicts) {
			if (dict.getSystemDictionaryId() != null) {
				addFilterLanguage(dict.getTranslateLanguage());
				addFilterLanguage(dict.getNativeLanguage());
			}
		}

		loadData();
	}

	private void loadData() {
		noDictionariesTextView.setVisibility(View.GONE);
		items = new ArrayList<>();

		// check for active dictionary
		for (Dictionary currentDict : dicts) {
			// Looks up an active system dictionary in the filtered language. If several match, the
			// last one in dicts wins.
			if (currentDict.isActive() && currentDict.getSystemDictionaryId() != null &&
					(currentDict.getNativeLanguage().equals(PreferenceStore.getLanguageFilter()) ||
							currentDict.getTranslateLanguage().equals(PreferenceStore.getLanguageFilter()))) {
				activeDict = currentDict;
			}
		}

		// Only root folders start the recursion; loadFolder walks down to subfolders itself.
		for (DictionaryFolder folder : folders) {
			if (folder.getParentFolderId() == null) {
				loadFolder(folder, null, 0);
			}
		}
		activeDict = null;

		// A fresh adapter is needed because items now refers to a new list that the old adapter
		// does not hold.
		if (adapter != null){
			adapter = new ListAdapter(items);
			listView.setAdapter(adapter);
		}
		// The placeholder text also shows when every folder was pruned because no dictionary
		// matched the language filter.
		if (items.size() == 0) {
			noDictionariesTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the active dictionary sits in this folder or, by recursion through the folders
	 * list, in any folder below it.
	 */
	private boolean isActiveDictFolder(DictionaryFolder folder) {
		if (activeDict == null) {
			return false;
		}
		if (activeDict.getFolderId() != null && activeDict.getFolderId().equals(folder.getServerId())) {
			return true;
		}
		for (DictionaryFolder subFolder : folders) {
			if (subFolder.getParentFolderId() != null && subFolder.getParentFolderId().equals(folder.getServerId())) {
				boolean active = isActiveDictFolder(subFolder);
				if (active) {
					return active;
				}
			}
		}

		return false;
	}

	/**
	 * Activating a dictionary that is already active does nothing. Otherwise every other active
	 * system dictionary is deactivated, also one that the filters keep out of the list.
	 */
	private void activateDictionary(Dictionary dict) {
		if (!dict.isActive()) {
			dict.setActive(true);
			DataHelper.getDictHelper().save(dict, true);

			// Stored dictionaries are matched by server id, so the saved copy of dict itself stays
			// active.
			for (Dictionary currentDict : DataHelper.getDictHelper().getList()) {
				if (!dict.getServerId().equals(currentDict.getServerId()) && currentDict.getSystemDictionaryId() != null && currentDict.isActive()) {
					currentDict.setActive(false);
					DataHelper.getDictHelper().save(currentDict, true);
				}
			}
			// The shown list holds its own copies.
			for (Dictionary currentDict : dicts) {
				if (currentDict != dict && currentDict.getSystemDictionaryId() != null) {
					currentDict.setActive(false);
				}
			}

			// Redraws the rows so the bold typeface moves to the newly active dictionary.
			adapter.notifyDataSetChanged();
		}
	}

	private void downloadDictionary(Dictionary dict) {
		Bundle args = new Bundle();
		// The dialog finds the dictionary by its server id, passed as text.
		args.putString(DownloadDictDialogFragment.KEY_DICTIONARY_ID, dict.getServerId().toString());
		DownloadDictDialogFragment dialog = new DownloadDictDialogFragment();
		dialog.setArguments(args);
		dialog.show(getActivity().getFragmentManager(), "DownloadDictDialogFragment");
	}

	/**
	 * Places one folder row and its descendants into items, and prunes the folder if it ends up
	 * with no children. A folder seen for the first time gets a new TreeItem, which is shown only
	 * if it is a root or its parent is expanded. A folder already shown is hidden, with its
	 * expanded flag cleared, when its parent is collapsed. The expand and collapse buttons call
	 * this again on an existing row to insert or remove rows.
	 */
	private void loadFolder(DictionaryFolder currentFolder, TreeItem parentItem, int indent) {
		int pos;
		if (parentItem == null) {
			pos = items.size();
		} else {
			// A child goes directly below its parent, so a later sibling folder ends up above an
			// earlier one.
			pos = items.indexOf(parentItem) + 1;
		}

        // An existing row means this is a rerun from an expand or collapse button rather than a
        // fresh build.
        TreeItem item = getTreeItem(currentFolder);
        if (item == null) {
            item = new TreeItem(currentFolder, indent, parentItem);
            if (parentItem == null || parentItem.isExpanded()) {
                items.add(pos, item);
                // Folders leading to the active dictionary start expanded, so its row is visible
                // right after loading.
                if (isActiveDictFolder(currentFolder)) {
                    item.setExpanded(true);
                }
            }
        } else {
            if (parentItem != null && !parentItem.isExpanded()) {
                item.setExpanded(false);
                items.remove(item);
            }
        }

		for (DictionaryFolder folder : folders) {
			if (folder.getParentFolderId() != null && folder.getParentFolderId().equals(currentFolder.getServerId())) {
				loadFolder(folder, item, indent+1);
			}
		}
		// Dictionary rows go right under the folder row, ahead of the subfolders inserted above.
		// pos is -1 when the folder row was never added, but such a folder is collapsed, so
		// nothing is inserted.
		pos = items.indexOf(item);

		// Only dictionaries in this folder whose native or translation language equals the filter
		// get a row. ++pos keeps them in the order of dicts.
		for (Dictionary dict : dicts) {
			if (dict.getFolderId() != null && (dict.getTranslateLanguage().equals(PreferenceStore.getLanguageFilter()) ||
					dict.getNativeLanguage().equals(PreferenceStore.getLanguageFilter())) && dict.getFolderId().equals(currentFolder.getServerId())) {
				TreeItem dictItem = getTreeItem(dict);
				if (dictItem == null) {
					dictItem = new TreeItem(dict, indent+1, item);
					if (item.isExpanded()) {
						items.add(++pos, dictItem);
					}
				} else {
				    if (!item.isExpanded()) {
                        items.remove(dictItem);
                    }
                }
			}
		}

		// A folder with no matching dictionaries and no surviving subfolders is dropped from the
		// rows and from its parent's children. Subfolders are processed first, so pruning works
		// bottom-up: a folder whose only subfolder was pruned is pruned too.
		if (item.getChildren().size() == 0) {
			items.remove(item);
			if (parentItem != null) {
				parentItem.getChildren().remove(item);
			}
		}
	}

	/**
	 * Finds the shown row for a folder or dictionary by reference identity, not equals. Rows
	 * already removed from items are not found, so a re-expanded child gets a fresh TreeItem.
	 */
	private TreeItem getTreeItem(Object data) {
		for (int i = 0; i < items.size(); i++) {
			TreeItem item = items.get(i);
			if (item.getData() == data) {
				return item;
			}
		}

		return null;
	}

	private class ListAdapter extends ArrayAdapter<TreeItem> {
		
		public ListAdapter(List<TreeItem> dataList) {
			super(getActivity(), R.layout.item_dict_system, dataList);
		}
		
		@Override
		public View getView(final int position, View itemView, ViewGroup parent) {
			
			if (itemView == null) {
				itemView = getActivity().getLayoutInflater().inflate(R.layout.item_dict_system, parent, false);
			}
			// Odd rows get the striped color; the selected-row check below overrides either
			// background.
			if (position % 2 != 0) {
				itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_list_odd));
			} else {
				itemView.setBackgroundDrawable(null);
			}
			
			TreeItem treeItem = (TreeItem)listView.getAdapter().getItem(position);
			TextView dictTextView = (TextView)itemView.findViewById(R.id.dictNameTextView);
			ImageView dictLockedImageView = (ImageView)itemView.findViewById(R.id.dictLockedImageView);
			TextView dictWordsCount = (TextView)itemView.findViewById(R.id.dictWordsCountTextView);
			TextView dictLanguagesTextView = (TextView)itemView.findViewById(R.id.dictLanguagesTextView);
			CircleProgressView progressView = (CircleProgressView)itemView.findViewById(R.id.circleView);
			ImageButton expandButton = (ImageButton)itemView.findViewById(R.id.folderExpandButton);
			ImageButton collapseButton = (ImageButton)itemView.findViewById(R.id.folderCollapseButton);

			// Dictionary-only widgets are hidden first, because a recycled view may come from a
			// dictionary row.
			progressView.setVisibility(View.GONE);
			dictWordsCount.setVisibility(View.GONE);
			dictLockedImageView.setVisibility(View.GONE);
			dictLanguagesTextView.setVisibility(View.GONE);

			if (selectedItem == treeItem) {
				itemView.setBackgroundResource(R.drawable.item_selected);
			} else {
				if (position % 2 != 0) {
					itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_list_odd));
				} else {
					itemView.setBackgroundResource(0);
				}
			}

			
			if (treeItem.getData() instanceof DictionaryFolder) {
				DictionaryFolder folder = (DictionaryFolder)treeItem.getData();
				
				dictTextView.setText(folder.getName().toUpperCase());

				if (treeItem.isExpanded()) {
                    expandButton.setVisibility(View.GONE);
					collapseButton.setVisibility(View.VISIBLE);
				} else {
                    expandButton.setVisibility(View.VISIBLE);
					collapseButton.setVisibility(View.GONE);
				}
			} else {
				Dictionary dictionary = (Dictionary)treeItem.getData();

				dictTextView.setText(dictionary.getName());
                expandButton.setVisibility(View.GONE);
                collapseButton.setVisibility(View.GONE);

				progressView.setVisibility(View.VISIBLE);
				// Progress covers the last 60 days at the saved level filter.
				Calendar calendar = new GregorianCalendar();
				calendar.add(Calendar.DAY_OF_YEAR, -60);
				progressView.setValue(DataHelper.getDictHelper().getCompletedPrecentage(dictionary.getServerId(), calendar.getTime(),
						PreferenceStore.getFilterDictsLevel()));
				if (dictionary.isActive()) {
					dictTextView.setTypeface(null, Typeface.BOLD);
				} else {
					dictTextView.setTypeface(null, Typeface.NORMAL);
				}
				
				if (!dictionary.isPurchased()) {
					dictLockedImageView.setVisibility(View.VISIBLE);
				}

				// A user dictionary, one with no system id, counts its words from the database; a
				// system dictionary uses its stored count.
				long wordsCount = dictionary.getSystemDictionaryId() == null ? DataHelper.getWordHelper().getActualWordsCount(dictionary)
						: dictionary.getWordsCount();
                dictWordsCount.setVisibility(View.VISIBLE);
				dictWordsCount.setText(getContext().getString(R.string.dicts_fragment_words_count, wordsCount));

                dictLanguagesTextView.setVisibility(View.VISIBLE);
				dictLanguagesTextView.setText(dictionary.getNativeDisplayLanguage() + "-" + dictionary.getTranslateDisplayLanguage());
			}

			// The row's TreeItem goes in the tag, so the listener acts on the item that the
			// recycled view currently shows.
			expandButton.setTag(treeItem);
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TreeItem item = (TreeItem) view.getTag();
					item.setExpanded(true);
					// Rerunning loadFolder on the now expanded row inserts its children below it;
					// the row itself is found and kept.
					loadFolder((DictionaryFolder)item.getData(), item.getParentItem(), item.getIndent());
					adapter.notifyDataSetChanged();
				}
			});

			collapseButton.setTag(treeItem);
			collapseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TreeItem item = (TreeItem) view.getTag();
					// With the flag cleared, the rerun removes every shown descendant row and
					// clears their expanded flags.
					item.setExpanded(false);
					loadFolder((DictionaryFolder)item.getData(), item.getParentItem(), item.getIndent());
					adapter.notifyDataSetChanged();
				}
			});

			// Indent is 20 dp per level, rounded to whole pixels. Example: at density 2.0 indent 2
			// gives 2 × 20 × 2.0 = 80 px of left padding.
			final float scale = getResources().getDisplayMetrics().density;
			itemView.setPadding((int)(treeItem.getIndent() * 20 * scale + 0.5F), itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());

			return itemView;
		}
	}

	/**
	 * One row of the tree: a DictionaryFolder or Dictionary with its indent depth, expanded flag
	 * and links to its parent and children.
	 */
	public class TreeItem {
		private Object data;
		private int indent;
		private boolean expanded;
		private TreeItem parentItem;
		private List<TreeItem> children;

		public TreeItem(Object data, int indent, TreeItem parentItem) {
			this.data = data;
			this.indent = indent;
			this.parentItem = parentItem;
			expanded = false;
			children = new ArrayList<>();

			// Registers itself with the parent even when the row is never shown, so dictionary
			// rows hidden under a collapsed folder still keep that folder from being pruned.
			if (parentItem != null) {
				parentItem.getChildren().add(this);
			}
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public int getIndent() {
			return indent;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		public TreeItem getParentItem() {
			return parentItem;
		}

		public List<TreeItem> getChildren() {
			return children;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View viewClicked, final int position, long l) {
			// The row animates first; the work runs in the animation's click callback.
			AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(viewClicked);

			viewAnimation.click(new AnimationUtils.ClickListener() {
				@Override
				public void onClick() {

					TreeItem item = adapter.getItem(position);

					// folder rows are expanded and collapsed with their own buttons
					if (item.getData() instanceof Dictionary) {
						Dictionary dict = (Dictionary)item.getData();
						activateDictionary(dict);
						EventBus.getDefault().post(new DictsFragment.DictionarySelectedEvent(dict.getServerId()));

                        // In edit mode the tap also opens the download dialog; elsewhere the row
                        // is highlighted instead.
                        if (isEditMode()) {
                            downloadDictionary(dict);
                        } else {
							selectedItem = item;
							adapter.notifyDataSetChanged();
						}
					}
					// A tap closes any open long-press action mode and clears its highlight.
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

	private class ActionModeCallback implements ActionMode.Callback {
		TreeItem treeItem;

		public ActionModeCallback(TreeItem item) {
			treeItem = item;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_dict_system, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the system the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The cast holds because ItemLongClickListener starts the mode only for dictionary
			// rows.
			Dictionary dict = (Dictionary)treeItem.getData();
			switch (item.getItemId()) {
				case R.id.menu_dict_action_download:
					downloadDictionary(dict);
					// Finishing runs onDestroyActionMode, which clears the selection.
					mode.finish();
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Unchecks whatever row the list holds as checked.
			listView.setItemChecked(listView.getCheckedItemPosition(), false);

			actionMode = null;
            selectedItem = null;
            adapter.notifyDataSetChanged();
		}
	}

	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {

			TreeItem item = adapter.getItem(pos);
			// Only a dictionary row can be downloaded; a folder row has no actions.
			if (!(item.getData() instanceof Dictionary)) {
				return false;
			}
			actionMode = getActivity().startActionMode(new ActionModeCallback(item));
			selectedItem = item;
            adapter.notifyDataSetChanged();
			return true;
		}
	}

	private boolean isEditMode() {
		// Exact class comparison: a subclass of DictsActivity does not count as edit mode.
		return getActivity().getClass() == DictsActivity.class;
	}

	private void addFilterLanguage(String language) {
		// Deduplicates by language code, not by display name.
		if (!languages.containsValue(language)) {
			// The display name comes in the device's default locale. Its first letter is
			// upper-cased because some locales give lower-case names.
			String displayLanguage = (new Locale(language)).getDisplayLanguage();
			displayLanguage = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
			languages.put(displayLanguage, language);
			((ArrayAdapter)languageSpinner.getAdapter()).add(displayLanguage);
		}
	}
}
