/*
 * Shows the words from the word helper's filtered list, with the active dictionary's name and word
 * count, and lets the user search, add a word, edit a tapped word or import a file. The search box
 * starts from the filter stored in the word helper, and a delayed text watcher writes a changed
 * filter back and reloads. Every reload goes through populateListView, which queries on a
 * background thread and then fills or refreshes the one WordsListAdapter. Reloads run on each
 * onResume, after a changed search and after any OK result from a started activity.
 */
package com.ixdavex.mobilingua.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.TransferHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.utils.DelayedTextWatcher;
import com.ixdavex.mobilingua.utils.Tip;

import java.util.List;

public class UserDictionaryActivity extends AppCompatActivity {

    // Интервал который система выдерживает после окончания ввода текста в поле поиска
    private static final int TEXT_CHANGED_DELAY = 2000;

    /**
     * Tags the FileSelectActivity request, so onActivityResult knows that the returned file name
     * is meant for import.
     */
    private static final int IMPORT_REQUEST_CODE = 1000;

    private ListView listView;

    private EditText searchEditText;

    private TextView   listNameTextView;
    private TextView   wordCountTextView;

    /**
     * Created by the first finished load; later loads only clear and refill it.
     */
    private WordsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dictionary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the editor with no word id, unlike an item click, which passes the word's
                // server id.
                startActivity(new Intent(UserDictionaryActivity.this, EditActivity.class));
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        searchEditText = (EditText)findViewById(R.id.searchEditText);
        listNameTextView = (TextView)findViewById(R.id.listNameTextView);
        wordCountTextView = (TextView)findViewById(R.id.wordCountTextView);

        // Заполняем поиск из базы
        searchEditText.setText(DataHelper.getWordHelper().getFilter());

        // Fires once typing has paused for TEXT_CHANGED_DELAY. Text equal to the stored filter,
        // such as a retyped filter, causes no write and no reload.
        searchEditText.addTextChangedListener(new DelayedTextWatcher(TEXT_CHANGED_DELAY) {
            @Override
            public void afterTextChangedDelayed(Editable s) {
                String searchText = searchEditText.getText().toString();
                if (! searchText.equals(DataHelper.getWordHelper().getFilter())) {
                    DataHelper.getWordHelper().setFilter(searchText);
                    populateListView();
                }
            }
        });

        registerClickCallback(listView);

        Tip.show(this, R.string.tip_user_dictionary);

    }

    @Override
    protected void onResume() {
        // Reloading here shows words added or edited in EditActivity once the user comes back.
        populateListView();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_user_dictionary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_import:
                //  Выбираем файл для импорта
                Intent fileSelectIntent = new Intent(this, FileSelectActivity.class);
                // The chosen file comes back through onActivityResult under IMPORT_REQUEST_CODE.
                startActivityForResult(fileSelectIntent, IMPORT_REQUEST_CODE);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result reloads the list. An import result runs the import first, and that import
        // also reloads on success, so a successful import loads the list twice.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMPORT_REQUEST_CODE) {
                importData(data.getStringExtra(FileSelectActivity.FILE_NAME_INTENT));
            }

            populateListView();
        }
    }

    //  Callback for each item in ListView
    private void registerClickCallback(View view) {
        ListView list = (ListView) view.findViewById(R.id.listView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // The position indexes the adapter, which holds the last loaded list, so the word
                // matches the tapped row.
                Word word = adapter.getItem(position);
                Intent intent = new Intent(UserDictionaryActivity.this, EditActivity.class);
                intent.putExtra(EditActivity.KEY_WORD_ID, word.getServerId());
                startActivity(intent);
            }
        });
    }

    // Импорт данных из файла
    private void importData(String fileName) {

        // importVTutor reports success as a boolean, and both the success toast and the error
        // toast name the file.
        if (TransferHelper.importVTutor(fileName)) {
            populateListView();
            Toast.makeText(this, getString(R.string.activity_user_dictionary_imported, fileName), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.activity_user_dictionary_import_error, fileName), Toast.LENGTH_LONG).show();
        }

    }

    // Заполнить список
    private void populateListView() {

        // Each call starts a new AsyncTask, so overlapping reloads each post their own result in
        // turn.
        new AsyncTask<Void, Void, List<Word>>() {

            private ProgressBar progress;
            private Dictionary dictionary;
            private long       wordsCount;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = (ProgressBar)findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Word> doInBackground(Void... params) {

                List<Word> words = DataHelper.getWordHelper().getFilteredList();
                // With no active dictionary the count falls back to 0, and onPostExecute clears
                // the name label.
                dictionary = DataHelper.getDictHelper().getActiveDictionary(false);
                wordsCount = dictionary == null ? 0 : DataHelper.getWordHelper().getActualWordsCount(dictionary);

                return words;
            }

            @Override
            protected void onPostExecute(List<Word> words) {
                super.onPostExecute(words);
                // The first load creates and attaches the adapter. Later loads replace its
                // contents in place and keep the same adapter instance.
                if (listView.getAdapter() == null) {
                    adapter = new WordsListAdapter(words);
                    listView.setAdapter(adapter);
                } else {
                    adapter.clear();
                    adapter.addAll(words);
                }

                // Toggle fast scroll to refresh its indicator
                listView.setFastScrollAlwaysVisible(true);
                listView.setFastScrollAlwaysVisible(false);

                wordCountTextView.setText(getString(R.string.activity_user_dictionary_active_list, wordsCount));
                listNameTextView.setText(dictionary == null ? null : dictionary.getFullName());

                progress.setVisibility(View.GONE);
            }
        }.execute();
    }

    // Событие кнопки Очистить
    public void clearButton_onClick(View v) {
        // Clearing still goes through the delayed watcher, so after the delay the stored filter
        // becomes the empty string and the list reloads.
        searchEditText.setText(null);
    }

    // Адаптер для вывода списка слов
    private class WordsListAdapter extends ArrayAdapter<Word> {
        public WordsListAdapter(List<Word> words) {
            super(UserDictionaryActivity.this, R.layout.item_user_dictionary, words);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Rows are recycled, so both branches below must set the background: odd positions get
            // the stripe color, and even positions have it removed with resource 0.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_user_dictionary, parent, false);
            }

            if ((position % 2) != 0) {
                itemView.setBackgroundColor(ContextCompat.getColor(UserDictionaryActivity.this, R.color.primary_list_odd));
            } else {
                itemView.setBackgroundResource(0);
            }

            // Find the word to work with.
            Word word = adapter.getItem(position);

            TextView itemPositionView = (TextView)itemView.findViewById(R.id.itemPositionView);
            TextView wordNameTextView = (TextView)itemView.findViewById(R.id.nameTextView);
            TextView translationTextView = (TextView)itemView.findViewById(R.id.translationTextView);

            WordData wordData = word.getWordData(true);

            // Shows a 1-based index: position 0 is labelled 1, and position 1 is labelled 2 and is
            // striped.
            itemPositionView.setText(String.valueOf(position + 1));
            wordNameTextView.setText(wordData.getName());
            translationTextView.setText(wordData.getTranslation());

            return itemView;
        }
    }

}
