/*
 * Edits one word of a dictionary, or creates a new one when no word id is passed. onCreate reads
 * the word and dictionary ids from the intent extras, falls back to the active dictionary, and
 * shows that dictionary's full name above a two-page pager. Both pages get the whole extras bundle
 * as their arguments. Saving runs one Word object through each page's onSaveData in page order and
 * writes it only when every page accepts. Removing asks for confirmation first, and each path that
 * succeeds ends by finishing the activity.
 */
package com.ixdavex.mobilingua.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.fragments.EditAuxFragment;
import com.ixdavex.mobilingua.fragments.EditMainFragment;
import com.ixdavex.mobilingua.fragments.IEditFragment;

import java.util.UUID;

public class EditActivity extends AppCompatActivity {

    /**
     * Keys of the intent extras; the whole extras bundle is also handed to both pages as their
     * arguments, so the pages receive these values too.
     */
    public static String KEY_WORD_ID = "WordId";

    public static String KEY_DICTIONARY_ID = "DictionaryId";

    public static String KEY_WORD_NATIVE_NAME = "NativeName";

    public static String KEY_WORD_NATIVE_TRANSLATION = "NativeTranslation";

    public static String KEY_WORD_EXAMPLE = "Example";

    public static String KEY_WORD_EXAMPLE_TRANSLATION = "ExampleTranslation";

    public static String KEY_WORD_TRANSCRIPTION = "Transcription";

    /**
     * When true the remove item is hidden; absent or false leaves it shown, because
     * onPrepareOptionsMenu reads it with a default of false.
     */
    public static String KEY_HIDE_REMOVE = "HideRemove";

    private TextView listNameTextView;

    private EditFragmentPagerAdapter pagerAdapter;

    /**
     * Null means a new word is being created; set only from the extras in onCreate.
     */
    private UUID wordId;

    /**
     * Dictionary a new word is created in: the passed id, or else the active dictionary's server
     * id.
     */
    private UUID dictionaryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the dictionary name is shown below, since it looks up listNameTextView.
        prepareView();

        // we expect editable Word here, this ID was used to call this Activity.
        // If wordId==null the new word will be created
        if (getIntent().getExtras() != null) {
            // Both values must be UUIDs if present, or the cast throws ClassCastException; a
            // missing key leaves the field null.
            wordId = (UUID) getIntent().getExtras().get(KEY_WORD_ID);
            dictionaryId = (UUID) getIntent().getExtras().get(KEY_DICTIONARY_ID);
        }

        if (dictionaryId == null) {
            // no dictionary passed, use the active one
            dictionaryId = DataHelper.getDictHelper().getActiveDictionary(false).getServerId();
        }

        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);
        listNameTextView.setText(dictionary.getFullName());

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getIntent().getExtras() != null) {
            // Without extras the item keeps the visibility it has in the menu resource.
            menu.findItem(R.id.action_remove).setVisible(!(getIntent().getExtras().getBoolean(KEY_HIDE_REMOVE, false)));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // save() returns false when a page rejects its data, and the screen stays open.
                return save();
            case R.id.action_remove:
                // Only shows the dialog and then falls through to the superclass; the removal
                // itself happens on confirmation.
                remove();
                break;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Collect data from fragments and save the word
    private boolean save() {
        boolean result = false;
        Word word;
        if (wordId == null) {
            // new word
            word = new Word(dictionaryId);
        } else {
            // updated word
            word = DataHelper.getWordHelper().get(wordId);
        }

        // it goes through all fragments to save editable word
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // The cast needs both pages to implement IEditFragment; getFragment returns the
            // instance the pager currently holds.
            IEditFragment fragment = (IEditFragment) pagerAdapter.getFragment(i);
            // Pages fill the one Word in order, main page first. The first page that returns false
            // stops the save: nothing is written and the partly filled word object is discarded.
            boolean fResult = fragment.onSaveData(word);
            if (!fResult) {
                return result;
            }
        }

        // Runs after all pages have filled the word, so the copy sees their final values.
        if (word.isCopyNative()) {
            // Copy native data to the translation
            word.copyNativeDataToTranslate();
        }

        DataHelper.getWordHelper().save(word, true);
        Toast.makeText(this, R.string.activity_edit_saved, Toast.LENGTH_SHORT).show();
        // The screen closes only after a successful save.
        this.finish();
        return true;
    }

    private void remove() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_warning_128)
                .setMessage(R.string.activity_edit_remove)
                .setNegativeButton(R.string.alert_dialog_no, null)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A new word has nothing stored yet, so confirming only closes the screen.
                        // A word the server never had is dropped at once; any other is marked
                        // Deleted, and the next sync deletes it on the server and then here.
                        if (wordId != null) {
                            Word word = DataHelper.getWordHelper().get(wordId);
                            if (word.getState() == State.Added) {
                                DataHelper.getWordHelper().remove(word);
                            } else {
                                word.setState(State.Deleted);
                                DataHelper.getWordHelper().save(word, false);
                            }
                        }
                        EditActivity.this.finish();
                    }
                }).show();
    }

    private void prepareView() {
        listNameTextView = (TextView) findViewById(R.id.listNameTextView);

        // The v13 adapter works with framework fragments, hence the framework fragment manager
        // rather than the support one.
        pagerAdapter = new EditFragmentPagerAdapter(this.getFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    // Fragments (pages) for the view pager
    private class EditFragmentPagerAdapter extends FragmentPagerAdapter {

        // Count of fragments
        private static final int FRAGMENTS_COUNT = 2;

        /**
         * Indexed like the fragments array: main page at 0, extended page at 1.
         */
        private String tabTitles[] = new String[]{
                getString(R.string.activity_edit_fragment_main),
                getString(R.string.activity_edit_fragment_extended)};

        private Fragment[] fragments = new Fragment[getCount()];

        public EditFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            // Fresh pages are built each time the adapter is created, including after a
            // configuration change.
            fragments[0] = new EditMainFragment();
            fragments[1] = new EditAuxFragment();

            for (Fragment fragment : fragments) {
                // Both pages get the same extras bundle object; when the activity was started
                // without extras their arguments are null.
                fragment.setArguments(getIntent().getExtras());
            }
        }

        public Fragment getFragment(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a configuration change the pager shows the restored page, which save() reads
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position yet.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }

}
