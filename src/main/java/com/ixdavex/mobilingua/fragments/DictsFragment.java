/*
 * Shows dictionaries in two tabs, system and user, through a ViewPager. It loads folders and
 * level-filtered dictionaries from the local database and posts them in a DataChangedEvent on
 * EventBus for the tab fragments. While started it handles filter-change and reload events. It can
 * also run a DataSyncTask, from the sync menu item or after the download dialog confirms, and
 * reloads local data when the task ends. The options menu and instance retention are enabled only
 * when the host is exactly DictsActivity.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixdavex.mobilingua.DataSyncTask;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.DictsActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.DictionaryFolder;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.dialogs.DownloadDictDialogFragment;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class DictsFragment extends Fragment implements DownloadDictDialogFragment.NoticeDialogListener {

    /**
     * Kept so onViewStateRestored can give a running task the current activity after recreation.
     */
    private DataSyncTask dataSyncTask;

    /**
     * The latest loaded lists, posted by notifyFragmentsDataChanged; both stay null until
     * loadLocal first runs.
     */
    private List<Dictionary> dicts;
    private List<DictionaryFolder> folders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dicts, container, false);

        // Tab pages are managed by the activity's FragmentManager, not a child manager of this
        // fragment.
        DictsFragmentPagerAdapter pagerAdapter = new DictsFragmentPagerAdapter(getActivity().getFragmentManager());
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        if (isEditMode()) {
            setHasOptionsMenu(true);
        }

        // Only a restored fragment loads here. On a fresh creation the data arrives through a
        // reload or filter event or after a sync.
        if (savedInstanceState != null) {
            loadLocal();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //keep the fragment instance across configuration changes in edit mode
        if (isEditMode()) {
            setRetainInstance(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(DataFilterChangedEvent event) {
        // The new level is stored first because loadLocal reads the filter back from
        // PreferenceStore.
        PreferenceStore.setFilterDictsLevel(event.getLanguageLevel());
        loadLocal();
    }

    public void onEvent(ReloadDataEvent event) {
        loadLocal();
    }

    private boolean isEditMode() {
        Class<? extends Activity> activityClass = getActivity().getClass();
        // An exact class comparison, so a subclass of DictsActivity does not count as edit mode.
        return (activityClass == DictsActivity.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A retained instance keeps its task across recreation, so the task is pointed at the new
        // activity.
        if (dataSyncTask != null) {
            dataSyncTask.setContext(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dicts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_dicts_action_sync:
                syncData();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Runs after the download dialog has marked the dictionary purchased and saved it.
        syncData();
    }

    private void loadLocal() {
        folders = DataHelper.getFolderHelper().getList();
        // Dictionaries are filtered by the stored level value, and folders are not filtered.
        dicts = DataHelper.getDictHelper().getList(PreferenceStore.getFilterDictsLevel().getValue());
        notifyFragmentsDataChanged();
    }

    private void syncData() {
        dataSyncTask = new DataSyncTask(getActivity()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The result is skipped if the fragment lost its activity while the task was
                // running.
                if (DictsFragment.this.getActivity() != null) {
                    DictsFragment.this.loadLocal();
                    DictsFragment.this.notifyFragmentsDataChanged();
                }
            }
        };
        dataSyncTask.execute();
    }

    public void notifyFragmentsDataChanged() {
        EventBus.getDefault().post(new DataChangedEvent(dicts, folders));
    }

    /**
     * Event carrying a dictionary UUID; the setter lets one instance be reused with a different
     * id.
     */
    public static class DictionarySelectedEvent {
        private UUID dictionaryId;

        public DictionarySelectedEvent(UUID dictionaryId) {
            this.dictionaryId = dictionaryId;
        }

        public UUID getDictionaryId() {
            return dictionaryId;
        }

        public void setDictionaryId(UUID dictionaryId) {
            this.dictionaryId = dictionaryId;
        }
    }

    /**
     * Payload holding the dictionaries and folders for the tab fragments.
     */
    public static class DataChangedEvent {
        private List<Dictionary> dictionaries;
        private List<DictionaryFolder> folders;

        public DataChangedEvent(List<Dictionary> dictionaries, List<DictionaryFolder> folders) {
            this.dictionaries = dictionaries;
            this.folders = folders;
        }

        public List<Dictionary> getDictionaries() {
            return dictionaries;
        }

        public List<DictionaryFolder> getFolders() {
            return folders;
        }
    }

    /**
     * Event carrying the new level filter; onEvent stores it and reloads.
     */
    public static class DataFilterChangedEvent {
        private LanguageLevel languageLevel;

        public DataFilterChangedEvent(LanguageLevel languageLevel) {
            this.languageLevel = languageLevel;
        }

        public LanguageLevel getLanguageLevel() {
            return languageLevel;
        }
    }

    public static class ReloadDataEvent {}

    /**
     * Pager adapter with two fixed pages: position 0 is the system tab and position 1 is the user
     * tab.
     */
    private class DictsFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private static final int FRAGMENTS_COUNT = 2;
        /**
         * Titles are indexed by position in the same order that getItem creates the fragments.
         */
        private String[] tabTitles = new String[] { getString(R.string.fragment_dicts_system),
                getString(R.string.fragment_dicts_user) };
        /**
         * Weak references cache created pages without keeping them alive. The array is sized from
         * getCount, which is 2.
         */
        private WeakReference[] fragments = new WeakReference[getCount()];

        public DictsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // A page is reused while its fragment is still reachable. Otherwise a new one is
            // created and cached, for example a fresh DictsUserFragment at position 1.
            if (fragments[position] != null && fragments[position].get() != null) {
                fragment = (Fragment) fragments[position].get();
            }
            else {
                if (position == 0) {
                    fragment = new DictsSystemFragment();
                }
                else {
                    fragment = new DictsUserFragment();
                }
                fragments[position] = new WeakReference(fragment);
            }
            return fragment;
        }

        /**
         * Lets an existing fragment replace the cached entry for its page.
         */
        public void setFragment(Fragment fragment) {
            // decides position of fragment based on the class of Fragment
            int position = fragment instanceof DictsSystemFragment ? 0 : 1;
            // Any fragment that is not a DictsSystemFragment is stored at position 1.
            fragments[position] = new WeakReference<>(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
