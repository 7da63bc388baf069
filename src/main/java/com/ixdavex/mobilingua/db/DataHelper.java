/*
 * Gives the app one shared entry point to its SQLite data and converts between cursor rows and the
 * data objects. `createInstance` must run before any static accessor, because `getInstance` throws
 * until it has. One DatabaseHelper backs a table adapter for each entity. Non-static inner helper
 * classes read those adapters from the enclosing instance. The helpers also call each other
 * through the static accessors, so removing a folder removes its dictionaries, then their words,
 * word data and history. Every `save` method inserts when the object's id is 0 and stores the new
 * row id back. Otherwise it updates, passing the server id as the only identifying value.
 */
package com.ixdavex.mobilingua.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.adapters.DictionaryDBAdapter;
import com.ixdavex.mobilingua.db.adapters.DictionaryFolderDBAdapter;
import com.ixdavex.mobilingua.db.adapters.HistoryDbAdapter;
import com.ixdavex.mobilingua.db.adapters.PlanDbAdapter;
import com.ixdavex.mobilingua.db.adapters.PurchaseDBAdapter;
import com.ixdavex.mobilingua.db.adapters.WordDBAdapter;
import com.ixdavex.mobilingua.db.adapters.WordDataDBAdapter;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.DictionaryFolder;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.Purchase;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class DataHelper {
    /**
     * Stays null until `createInstance` runs, and is cleared and rebuilt by `deleteDatabase`.
     */
    private static DataHelper instance = null;

    /**
     * Every adapter below gets this same DatabaseHelper, so the transaction methods act on the
     * database all adapters write to.
     */
    private DatabaseHelper databaseHelper;
    private final Context context;
    private DictionaryFolderDBAdapter folderDBAdapter;
    private DictionaryDBAdapter dictionaryDBAdapter;
    private WordDBAdapter wordDBAdapter;
    private WordDataDBAdapter wordDataDBAdapter;
    private PurchaseDBAdapter purchaseDBAdapter;
    private HistoryDbAdapter historyDbAdapter;
    private PlanDbAdapter planDbAdapter;

    private WordHelper wordHelper;
    private WordDataHelper wordDataHelper;
    private FolderHelper folderHelper;
    private DictHelper dictHelper;
    private PurchaseHelper purchaseHelper;
    private HistoryHelper historyHelper;
    private PlanHelper planHelper;

    /**
     * Builds the adapters before the helpers. The helpers read the adapter fields only when their
     * methods are called, not at construction.
     */
    private DataHelper(Context context) {
        databaseHelper = new DatabaseHelper(context);
        this.context = context;
        folderDBAdapter = new DictionaryFolderDBAdapter(databaseHelper);
        dictionaryDBAdapter = new DictionaryDBAdapter(databaseHelper);
        wordDBAdapter = new WordDBAdapter(databaseHelper);
        wordDataDBAdapter = new WordDataDBAdapter(databaseHelper);
        purchaseDBAdapter = new PurchaseDBAdapter(databaseHelper);
        historyDbAdapter = new HistoryDbAdapter(databaseHelper);
        planDbAdapter = new PlanDbAdapter(databaseHelper);

        wordHelper = new WordHelper();
        wordDataHelper = new WordDataHelper();
        folderHelper = new FolderHelper();
        dictHelper = new DictHelper();
        purchaseHelper = new PurchaseHelper();
        historyHelper = new HistoryHelper();
        planHelper = new PlanHelper();
    }

    /**
     * Reads the context before clearing `instance`, because `getInstance` throws once `instance`
     * is null. It closes the helper after deleting the file, then builds a fresh instance with new
     * adapters and helpers. Helper objects a caller obtained earlier stay bound to the old
     * instance and its closed DatabaseHelper, and the WordHelper filter is lost, so callers must
     * fetch helpers again through the static accessors.
     */
    public static void deleteDatabase() {
        Context context = getInstance().context;
        getInstance().databaseHelper.deleteDatabase(context);
        getInstance().databaseHelper.close();
        instance = null;
        DataHelper.createInstance(context);
    }

    /**
     * Must be paired with `commitTransaction` or `rollbackTransaction` on the same thread, or the
     * writable database stays inside the transaction.
     */
    public static void startTransaction() {
        getInstance().databaseHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it. Ending it is what makes SQLite keep the
     * changes made since `startTransaction`.
     */
    public static void commitTransaction() {
        getInstance().databaseHelper.getWritableDatabase().setTransactionSuccessful();
        getInstance().databaseHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Ends the transaction without marking it successful, so Android's SQLiteDatabase discards the
     * changes made since `startTransaction`.
     */
    public static void rollbackTransaction() {
        getInstance().databaseHelper.getWritableDatabase().endTransaction();
    }

    /**
     * The lock only guards the null check and creation. A later call with a different context is
     * ignored while an instance exists.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new DataHelper(context);
        }
    }

    /**
     * Throws before `createInstance` has run. It also throws inside `deleteDatabase`, between
     * clearing the field and recreating it.
     */
    public static DataHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The instance is null");
        }

        return instance;
    }

    public static PurchaseHelper getPurchaseHelper() {
        return getInstance().purchaseHelper;
    }

    public static FolderHelper getFolderHelper() {
        return getInstance().folderHelper;
    }

    public static DictHelper getDictHelper() {
        return getInstance().dictHelper;
    }

    public static WordHelper getWordHelper() {
        return getInstance().wordHelper;
    }

    public static WordDataHelper getWordDataHelper() {
        return getInstance().wordDataHelper;
    }

    public static PlanHelper getPlanHelper() {
        return getInstance().planHelper;
    }

    public static HistoryHelper getHistoryHelper() {
        return getInstance().historyHelper;
    }

    public static Context getContext() {
        return getInstance().getContextInternal();
    }

    private Context getContextInternal() {
        return context;
    }

    /**
     * When the user settings have changed, the answer is true and the plan adapter is not queried
     * at all. Otherwise the plan adapter's own check decides.
     */
    public static boolean isDataModified() {
        return PreferenceStore.isUserSettingsChanged() ? true : getInstance().planDbAdapter.isModifiedData();
    }

    /**
     * Reads and writes dictionary rows. A dictionary counts as a system dictionary exactly when
     * its system dictionary id is non-null.
     */
    public class DictHelper {

        /**
         * First asks the adapter for the active row of the requested kind. If no row comes back,
         * it falls back to the first dictionary of that kind in `getList` order, which is the
         * reverse of the cursor order. Example: with system false and a list of a system
         * dictionary followed by a user dictionary, the user dictionary is returned. The fallback
         * is saved with updateState true, so a read here can turn a Normal dictionary into Edited.
         */
        public Dictionary getActiveDictionary(boolean system) {
            Dictionary dict = null;
            Cursor cursor = dictionaryDBAdapter.getActiveRow(system);
            if (cursor.moveToFirst()) {
                dict = getDictionary(cursor);
            }
            cursor.close();

            if (dict == null) {
                List<Dictionary> list = getList();
                for (Dictionary dictionary : list) {
                    if (dictionary.getSystemDictionaryId() != null && system) {
                        dict = dictionary;
                        break;
                    }
                    if (dictionary.getSystemDictionaryId() == null && !system) {
                        dict = dictionary;
                        break;
                    }
                }
                if (dict != null) {
                    save(dict, true);
                }
            }

            return dict;
        }

        /**
         * Hands the levels value and the Deleted state ordinal to the adapter. Each row is
         * inserted at index 0, so rows r1, r2, r3 from the cursor come back as [r3, r2, r1].
         */
        public List<Dictionary> getList(int languageLevels) {
            List<Dictionary> list = new ArrayList<>();
            Cursor cursor = dictionaryDBAdapter.getRows(languageLevels, State.Deleted.ordinal());
            if (cursor.moveToFirst()) {
                do {
                    list.add(0, getDictionary(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Unlike the overload above, passes no state or level argument. It uses the same prepend
         * order, so the list is the reverse of the cursor order.
         */
        public List<Dictionary> getList() {
            List<Dictionary> list = new ArrayList<>();
            Cursor cursor = dictionaryDBAdapter.getAllRows();
            if (cursor.moveToFirst()) {
                do {
                    list.add(0, getDictionary(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * State is stored by ordinal, so reordering the State enum changes the meaning of rows
         * already stored. Folder and system dictionary ids may be SQL NULL and then map to null.
         * The server id must parse as a UUID, or UUID.fromString throws.
         */
        private Dictionary getDictionary(Cursor cursor) {
            return new Dictionary(
                    cursor.getInt(DictionaryDBAdapter.COL_ROW_ID),
                    UUID.fromString(cursor.getString(DictionaryDBAdapter.COL_SERVER_ID)),
                    cursor.getString(DictionaryDBAdapter.COL_NAME),
                    cursor.getInt(DictionaryDBAdapter.COL_VERSION),
                    cursor.getInt(DictionaryDBAdapter.COL_ACTIVE) == 1,
                    cursor.getString(DictionaryDBAdapter.COL_NATIVE_LANGUAGE),
                    cursor.getString(DictionaryDBAdapter.COL_TRANSLATE_LANGUAGE),
                    cursor.getInt(DictionaryDBAdapter.COL_PURCHASED) == 1,
                    State.values()[cursor.getInt(DictionaryDBAdapter.COL_STATE)],
                    cursor.getInt(DictionaryDBAdapter.COL_WORDS_COUNT),
                    cursor.getString(DictionaryDBAdapter.COL_DESCRIPTION),
                    cursor.getInt(DictionaryDBAdapter.COL_LEVELS),
                    cursor.isNull(DictionaryDBAdapter.COL_FOLDER_ID) ? null : UUID.fromString(cursor.getString(DictionaryDBAdapter.COL_FOLDER_ID)),
                    cursor.isNull(DictionaryDBAdapter.COL_SYSTEM_DICTIONARY_ID) ? null : UUID.fromString(cursor.getString(DictionaryDBAdapter.COL_SYSTEM_DICTIONARY_ID)));
        }

        /**
         * Returns null when no row matches. The cursor is closed on both branches.
         */
        public Dictionary get(UUID serverId) {
            Dictionary dictionary;
            Cursor cursor = dictionaryDBAdapter.getRow(serverId);
            if (cursor.moveToFirst()) {
                dictionary = getDictionary(cursor);
                cursor.close();
            } else {
                dictionary = null;
                cursor.close();
            }
            return dictionary;
        }

        /**
         * With updateState true, only a Normal state becomes Edited; any other state is written as
         * it is. An id of 0 means the row is new, and the long row id from the insert is narrowed
         * to int and stored on the object. The update passes no row id, only the server id and the
         * field values.
         */
        public void save(Dictionary dict, boolean updateState) {
            if (updateState && dict.getState().equals(State.Normal)) {
                dict.setState(State.Edited);
            }

            if (dict.getId() == 0) {
                dict.setId(
                        (int) dictionaryDBAdapter.insertRow(
                                dict.getServerId(),
                                dict.getName(),
                                dict.getVersion(),
                                dict.isActive(),
                                dict.getNativeLanguage(),
                                dict.getTranslateLanguage(),
                                dict.isPurchased(),
                                dict.getState().ordinal(),
                                dict.getWordsCount(),
                                dict.getDescription(),
                                dict.getFolderId(),
                                dict.getSystemDictionaryId(),
                                dict.getLanguageLevels()));
            } else {
                dictionaryDBAdapter.updateRow(
                        dict.getServerId(),
                        dict.getName(),
                        dict.getVersion(),
                        dict.isActive(),
                        dict.getNativeLanguage(),
                        dict.getTranslateLanguage(),
                        dict.isPurchased(),
                        dict.getState().ordinal(),
                        dict.getWordsCount(),
                        dict.getDescription(),
                        dict.getFolderId(),
                        dict.getSystemDictionaryId(),
                        dict.getLanguageLevels());
            }
        }

        /**
         * Deletes the dictionary row, then the words the word adapter returns for this dictionary
         * with the None state ordinal. Each word's removal also deletes its native and translation
         * data. History is matched in memory against every history row. Entries with a null
         * dictionary id never match, because `equals(null)` is false. Nothing here opens a
         * transaction, so a failure midway leaves earlier deletes in place unless the caller wraps
         * the call with `startTransaction`.
         */
        public void remove(Dictionary dict) {
            dictionaryDBAdapter.deleteRow(dict.getServerId());

            List<Word> words = DataHelper.getWordHelper().getList(dict.getServerId(), State.None);
            for (Word word : words) {
                DataHelper.getWordHelper().remove(word);
            }

            List<History> history = DataHelper.getHistoryHelper().getList();
            for (History item : history) {
                if (dict.getServerId().equals(item.getDictionaryId())) {
                    DataHelper.getHistoryHelper().remove(item);
                }
            }
        }

        /**
         * Passes the level value and the Deleted state ordinal straight to the adapter's
         * percentage query. A null languageLevel throws here.
         */
        public int getCompletedPrecentage(UUID serverId, Date startDate, LanguageLevel languageLevel) {
            return dictionaryDBAdapter.getCompletedPercentage(serverId, startDate, State.Deleted.ordinal(), languageLevel.getValue());
        }

        /**
         * The learning language comes from PreferenceHelper on each call, so the count follows the
         * current preference.
         */
        public int getLearntWordsCount() {
            return dictionaryDBAdapter.getLearntWordsCount(PreferenceHelper.getLanguageLearn(), State.Deleted.ordinal());
        }

        public int getLearntWordsCount(LanguageLevel languageLevel) {
            return dictionaryDBAdapter.getLearntWordsCount(PreferenceHelper.getLanguageLearn(), languageLevel.getValue(), State.Deleted.ordinal());
        }
    }

    /**
     * Reads and writes folder rows. Folders carry no State, so `save` has no updateState step.
     */
    public class FolderHelper {

        /**
         * Rows are prepended, so the list is the reverse of the cursor order. A null parent column
         * maps to a null parent id, meaning a top-level folder.
         */
        public List<DictionaryFolder> getList() {
            List<DictionaryFolder> list = new ArrayList<>();
            Cursor cursor = folderDBAdapter.getAllRows();
            if (cursor.moveToFirst()) {
                do {
                    DictionaryFolder folder = new DictionaryFolder(
                            cursor.getInt(DictionaryFolderDBAdapter.COL_ROWID),
                            UUID.fromString(cursor.getString(DictionaryFolderDBAdapter.COL_SERVER_ID)),
                            cursor.getString(DictionaryFolderDBAdapter.COL_PARENT_FOLDER_ID) == null ? null : UUID.fromString(cursor.getString(DictionaryFolderDBAdapter.COL_PARENT_FOLDER_ID)),
                            cursor.getString(DictionaryFolderDBAdapter.COL_NAME));
                    list.add(0, folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Inserts when the id is 0 and stores the new row id, otherwise updates by passing the
         * server id.
         */
        public void save(DictionaryFolder folder) {
            if (folder.getId() == 0) {
                folder.setId((int) folderDBAdapter.insertRow(
                        folder.getServerId(),
                        folder.getParentFolderId(),
                        folder.getName()));
            } else {
                folderDBAdapter.updateRow(
                        folder.getServerId(),
                        folder.getParentFolderId(),
                        folder.getName());
            }

        }

        /**
         * Removes the folder row, then every dictionary whose folder id equals this folder's
         * server id, each with the full dictionary cascade. Folders whose parent is this folder
         * are not touched here.
         */
        public void remove(DictionaryFolder folder) {
            folderDBAdapter.deleteRow(folder.getServerId());
            List<Dictionary> dictionaries = DataHelper.getDictHelper().getList();
            for (Dictionary item : dictionaries) {
                if (folder.getServerId().equals(item.getFolderId())) {
                    DataHelper.getDictHelper().remove(item);
                }
            }
        }

    }

    /**
     * Because DataHelper is a single instance, this one filter and cached list are shared by every
     * caller of `getWordHelper`.
     */
    public class WordHelper {
        private String filter;
        private List<Word> filteredWordsList;

        /**
         * Clears the cached list whenever the filter changes. A null or empty filter makes
         * `getFilteredList` return the unfiltered words.
         */
        public void setFilter(String filter) {
            this.filter = filter;
            filteredWordsList = null;
        }

        public String getFilter() {
            return filter;
        }

        /**
         * Uses the Deleted state as the filter value that is passed to the adapter.
         */
        public List<Word> getList(UUID dictionaryId) {
            return getList(dictionaryId, State.Deleted);
        }

        /**
         * If either argument is null, the other is ignored and every word row is read. Example:
         * getList(null, State.Deleted) returns all words from all dictionaries.
         */
        public List<Word> getList(UUID dictionaryId, State stateFilter) {
            Cursor cursor = (dictionaryId == null || stateFilter == null) ? wordDBAdapter.getRows() : wordDBAdapter.getRows(dictionaryId, stateFilter.ordinal());
            return getList(cursor);
        }

        /**
         * Passes the dictionary id, the Deleted ordinal and the levels value to the adapter in
         * that order.
         */
        public List<Word> getList(UUID dictionaryId, int levels) {
            Cursor cursor = wordDBAdapter.getRows(dictionaryId, State.Deleted.ordinal(), levels);
            return getList(cursor);
        }

        /**
         * Passes both dates and the Deleted ordinal to the adapter's user-dictionary query.
         */
        public List<Word> getUserList(Date startDate, Date endDate) {
            Cursor cursor = wordDBAdapter.getUserDictionariesRows(startDate, endDate, State.Deleted.ordinal());
            return getList(cursor);
        }

        /**
         * Queries on every call, so words added, edited, removed or imported since the last call
         * and a change of the active dictionary show up. With no user dictionary the list is
         * empty.
         */
        public List<Word> getFilteredList() {
            // Looks at the user dictionary only (system false). This can write a fallback
            // dictionary as the active one, as described in DictHelper.
            Dictionary dictionary = DataHelper.getDictHelper().getActiveDictionary(false);
            if (dictionary == null) {
                filteredWordsList = new ArrayList<>();
                return filteredWordsList;
            }
            if (TextUtils.isEmpty(filter)) {
                filteredWordsList = getList(dictionary.getServerId());
                return filteredWordsList;
            }

            // Stores the lowercased text back into the field, so `getFilter` afterwards returns
            // the lowercased value.
            filter = filter.toLowerCase();

            Cursor c = wordDBAdapter.getFilteredRows(dictionary.getServerId(), filter, State.Deleted.ordinal());
            filteredWordsList = getList(c);

            return filteredWordsList;
        }

        /**
         * Keeps the cursor order, unlike the dictionary, folder, purchase and history lists, which
         * prepend each row. Closes the cursor before returning.
         */
        private List<Word> getList(Cursor cursor) {
            List<Word> list = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    list.add(getWord(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Returns null when no row has this server id.
         */
        public Word get(UUID wordId) {
            Word word;
            Cursor cursor = wordDBAdapter.getRow(wordId);
            if (cursor.moveToFirst()) {
                word = getWord(cursor);
                cursor.close();
            } else {
                word = null;
                cursor.close();
            }
            return word;
        }

        // The native and translation word data columns follow the word columns in the joined row.
        private Word getWord(Cursor c) {
            // Native word data starts right after the word's own columns, and translation data
            // starts one word-data width further on. With, say, 14 word keys and 10 word-data
            // keys, native data is read from column 14 and translation data from column 24. Adding
            // a key to either adapter's ALL_KEYS shifts these offsets, so the joined query must
            // change with it.
            return new Word(
                    c.getInt(WordDBAdapter.COL_ROWID),
                    UUID.fromString(c.getString(WordDBAdapter.COL_SERVER_ID)),
                    c.getInt(WordDBAdapter.COL_FLAGS),
                    c.getString(WordDBAdapter.COL_TRANSCRIPTION),
                    c.getString(WordDBAdapter.COL_SOUND),
                    c.getString(WordDBAdapter.COL_EXAMPLE),
                    c.getString(WordDBAdapter.COL_TRANSLATE_EXAMPLE),
                    UUID.fromString(c.getString(WordDBAdapter.COL_DICTIONARY_ID)),
                    State.values()[c.getInt(WordDBAdapter.COL_STATE)],
                    new Date(c.getLong(WordDBAdapter.COL_ADD_DATE)),
                    new Date(c.getLong(WordDBAdapter.COL_LEARN_DATE)),
                    LanguageLevel.getEnum(c.getInt(WordDBAdapter.COL_LANGUAGE_LEVEL)),
                    c.getInt(WordDBAdapter.COL_COPY_NATIVE) == 1,
                    getWordDataHelper().get(c, WordDBAdapter.ALL_KEYS.length),
                    getWordDataHelper().get(c, WordDBAdapter.ALL_KEYS.length + WordDataDBAdapter.ALL_KEYS.length),
                    false);
        }

        /**
         * Writes the word row first, storing the server ids of its native and translation data. It
         * then saves both WordData objects, giving new ones their row ids. Both must be non-null,
         * or the call throws before the row is written. The steps do not run in a transaction.
         */
        public void save(Word word, boolean updateState) {
            if (updateState && word.getState().equals(State.Normal)) {
                word.setState(State.Edited);
            }

            if (word.getId() == 0) {
                word.setId(
                        (int) wordDBAdapter.insertRow(
                                word.getServerId(),
                                word.getTranscription(),
                                word.getFlags(),
                                word.getDictionaryId(),
                                word.getSound(),
                                word.getExample(),
                                word.getTranslateExample(),
                                word.getState().ordinal(),
                                word.getNativeData().getServerId(),
                                word.getTranslateData().getServerId(),
                                word.getAddDate(),
                                word.getLearnDate(),
                                word.getLanguageLevel().getValue(),
                                word.isCopyNative()));
            } else {
                wordDBAdapter.updateRow(
                        word.getServerId(),
                        word.getTranscription(),
                        word.getFlags(),
                        word.getDictionaryId(),
                        word.getSound(),
                        word.getExample(),
                        word.getTranslateExample(),
                        word.getState().ordinal(),
                        word.getNativeData().getServerId(),
                        word.getTranslateData().getServerId(),
                        word.getAddDate(),
                        word.getLearnDate(),
                        word.getLanguageLevel().getValue(),
                        word.isCopyNative());
            }

            getWordDataHelper().save(word.getNativeData());
            getWordDataHelper().save(word.getTranslateData());

            // A word added or changed on the device (edit, training) reloads the main screen; a
            // sync, which saves without updateState, marks it once itself.
            if (updateState) PreferenceStore.setNeedUpdateMainScreen(true);
        }

        /**
         * Looks the word up first. For an id with no row, `get` returns null and `remove(Word)`
         * then throws NullPointerException.
         */
        public void remove(UUID id) {
            remove(get(id));
        }

        /**
         * Deletes the word row and both of its word data rows by server id.
         */
        public void remove(Word word) {
            wordDBAdapter.deleteRow(word.getServerId());

            getWordDataHelper().remove(word.getNativeData());
            getWordDataHelper().remove(word.getTranslateData());
        }

        /**
         * Counts rows for this dictionary's server id, passing the Deleted ordinal to the adapter.
         */
        public long getActualWordsCount(Dictionary dictionary) {
            return wordDBAdapter.getRowsCount(dictionary.getServerId(), State.Deleted.ordinal());
        }

        /**
         * Same as the overload, with the level value passed before the Deleted ordinal.
         */
        public long getActualWordsCount(Dictionary dictionary, LanguageLevel languageLevel) {
            return wordDBAdapter.getRowsCount(dictionary.getServerId(), languageLevel.getValue(), State.Deleted.ordinal());
        }
    }

    /**
     * Reads and writes the per-language halves of a word.
     */
    public class WordDataHelper {

        /**
         * Reads a plain word-data row, so the column offset is 0. Returns null when no row
         * matches.
         */
        public WordData get(UUID serverId) {
            WordData wordData;
            Cursor cursor = wordDataDBAdapter.getRow(serverId);
            if (cursor.moveToFirst()) {
                wordData = get(cursor, 0);
                cursor.close();
            } else {
                wordData = null;
                cursor.close();
            }
            return wordData;
        }

        /**
         * Adds columnOffset to each word-data column index, so one mapping serves both a plain
         * word-data row and the joined word row. Example: with an offset of 14, the name is read
         * from column 14 plus COL_NAME.
         */
        public WordData get(Cursor c, int columnOffset) {
            return new WordData(c.getInt(columnOffset + WordDataDBAdapter.COL_ROWID),
                    UUID.fromString(c.getString(columnOffset + WordDataDBAdapter.COL_SERVER_ID)),
                    c.getString(columnOffset + WordDataDBAdapter.COL_NAME),
                    c.getString(columnOffset + WordDataDBAdapter.COL_TRANSLATION),
                    c.getString(columnOffset + WordDataDBAdapter.COL_KEYWORD),
                    c.getInt(columnOffset + WordDataDBAdapter.COL_MARKED),
                    new Date(c.getLong(columnOffset + WordDataDBAdapter.COL_TEST_DATE)),
                    c.getInt(columnOffset + WordDataDBAdapter.COL_INCORRECT),
                    c.getInt(columnOffset + WordDataDBAdapter.COL_RETENTION),
                    c.getInt(columnOffset + WordDataDBAdapter.COL_RETENTION_MAX));
        }

        /**
         * Inserts when the id is 0 and stores the new row id, otherwise updates by passing the
         * server id.
         */
        public void save(WordData wordData) {
            if (wordData.getId() == 0) {
                wordData.setId(
                        (int) wordDataDBAdapter.insertRow(
                                wordData.getServerId(),
                                wordData.getName(),
                                wordData.getTranslation(),
                                wordData.getKeyWord(),
                                wordData.getMarked(),
                                wordData.getTestDate(),
                                wordData.getIncorrect(),
                                wordData.getRetention(),
                                wordData.getRetentionMax()
                        ));
            } else {
                wordDataDBAdapter.updateRow(
                        wordData.getServerId(),
                        wordData.getName(),
                        wordData.getTranslation(),
                        wordData.getKeyWord(),
                        wordData.getMarked(),
                        wordData.getTestDate(),
                        wordData.getIncorrect(),
                        wordData.getRetention(),
                        wordData.getRetentionMax()
                );
            }
        }

        /**
         * Deletes by server id only. The word row that refers to this data is left alone.
         */
        public void remove(WordData wordData) {
            wordDataDBAdapter.deleteRow(wordData.getServerId());
        }
    }

    /**
     * Keeps purchase data and signature strings exactly as given.
     */
    public class PurchaseHelper {
        /**
         * Rows are prepended, so the list is the reverse of the cursor order.
         */
        public List<Purchase> getList() {
            List<Purchase> list = new ArrayList<>();
            Cursor cursor = purchaseDBAdapter.getAllRows();
            if (cursor.moveToFirst()) {
                do {
                    Purchase purchase = new Purchase(
                            cursor.getInt(PurchaseDBAdapter.COL_ROWID),
                            UUID.fromString(cursor.getString(PurchaseDBAdapter.COL_SERVER_ID)),
                            cursor.getString(PurchaseDBAdapter.COL_DATA),
                            cursor.getString(PurchaseDBAdapter.COL_SIGNATURE));
                    list.add(0, purchase);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Inserts when the id is 0 and stores the new row id, otherwise updates by passing the
         * server id.
         */
        public void save(Purchase purchase) {
            if (purchase.getId() == 0) {
                purchase.setId(
                        (int) purchaseDBAdapter.insertRow(
                                purchase.getServerId(),
                                purchase.getData(),
                                purchase.getSignature()));
            } else {
                purchaseDBAdapter.updateRow(
                        purchase.getServerId(),
                        purchase.getData(),
                        purchase.getSignature());
            }
        }

        /**
         * Deletes by server id only.
         */
        public void remove(Purchase purchase) {
            purchaseDBAdapter.deleteRow(purchase.getServerId());
        }
    }

    /**
     * Reads and writes test-result history rows, one per finished test.
     */
    public class HistoryHelper {

        /**
         * Prepends each row, so the list is the reverse of the cursor order. `getCorrectSum` and
         * the dictionary cascade read through this.
         */
        public List<History> getList() {
            List<History> list = new ArrayList<>();
            Cursor cursor = historyDbAdapter.getRows();
            if (cursor.moveToFirst()) {
                do {
                    list.add(0, getHistory(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Leaves out any entry whose getCalculatedDictionaryName returns null. The entries that
         * remain are prepended, like in the unranged list.
         */
        public List<History> getList(Date startDate, Date endDate) {
            List<History> list = new ArrayList<>();
            Cursor cursor = historyDbAdapter.getRows(startDate, endDate);
            if (cursor.moveToFirst()) {
                do {
                    History history = getHistory(cursor);
                    if (history.getCalculatedDictionaryName() != null) {
                        list.add(0, history);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * The dictionary id column may be SQL NULL, which maps to a null id.
         */
        private History getHistory(Cursor c) {
            return new History(
                    c.getInt(HistoryDbAdapter.COL_ROW_ID),
                    UUID.fromString(c.getString(HistoryDbAdapter.COL_SERVER_ID)),
                    new Date(c.getLong(HistoryDbAdapter.COL_DATE)),
                    c.getInt(HistoryDbAdapter.COL_CORRECT),
                    c.getInt(HistoryDbAdapter.COL_TOTAL),
                    c.isNull(HistoryDbAdapter.COL_DICTIONARY_ID) ? null : UUID.fromString(c.getString(HistoryDbAdapter.COL_DICTIONARY_ID)),
                    c.getInt(HistoryDbAdapter.COL_LEVELS)
            );
        }

        /**
         * Returns null when no row has this server id.
         */
        public History get(UUID serverId) {
            History history;
            Cursor cursor = historyDbAdapter.getRow(serverId);
            if (cursor.moveToFirst()) {
                history = getHistory(cursor);
                cursor.close();
            } else {
                history = null;
                cursor.close();
            }
            return history;
        }

        /**
         * Inserts when the id is 0 and stores the new row id, otherwise updates by passing the
         * server id.
         */
        public void save(History history) {
            if (history.getId() == 0) {
                history.setId((int) historyDbAdapter.insertRow(
                        history.getServerId(),
                        history.getDate(),
                        history.getCorrect(),
                        history.getTotal(),
                        history.getDictionaryId(),
                        history.getLevels()
                ));
            } else {
                historyDbAdapter.updateRow(
                        history.getServerId(),
                        history.getDate(),
                        history.getCorrect(),
                        history.getTotal(),
                        history.getDictionaryId(),
                        history.getLevels()
                );
            }
        }

        /**
         * Total is the number of incorrect words plus the correct count in TestContainer; for
         * example, 3 incorrect and 7 correct store correct 7 with total 10. A total of 0 records
         * nothing and leaves the main-screen flag unset. The row goes straight to the adapter with
         * a fresh random UUID and the current time, so no History object holds its id.
         * TestContainer's dictionary must be non-null whenever the total is positive.
         */
        public void add() {
            int total = TestContainer.getInstance().getIncorrectWordsList().size() + TestContainer.getInstance().getCorrect();
            if (total > 0) {
                Dictionary dictionary = TestContainer.getInstance().getDictionary();
                historyDbAdapter.insertRow(
                        UUID.randomUUID(),
                        new Date(),
                        TestContainer.getInstance().getCorrect(),
                        total,
                        dictionary.getServerId(),
                        TestContainer.getInstance().getLevels()
                );
                PreferenceStore.setNeedUpdateMainScreen(true);
            }
        }

        /**
         * Deletes by server id only.
         */
        public void remove(History history) {
            historyDbAdapter.deleteRow(history.getServerId());
        }

        /**
         * Loads every history row into memory and adds up their correct counts in an int.
         */
        public int getCorrectSum() {
            int sum = 0;
            List<History> list = getList();
            for (History item : list) {
                sum += item.getCorrect();
            }
            return sum;
        }

    }

    /**
     * Reads and writes daily plan rows and counts the work done on a plan's day.
     */
    public class PlanHelper {

        /**
         * Unlike the other helpers' lists, keeps the cursor order.
         */
        public List<Plan> getList() {
            List<Plan> list = new ArrayList<>();
            Cursor cursor = planDbAdapter.getAllRows();
            if (cursor.moveToFirst()) {
                do {
                    list.add(getPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Passes the two dates and the Deleted ordinal to the adapter. Rows keep the cursor order.
         */
        public List<Plan> getList(Date startDate, Date endDate) {
            List<Plan> list = new ArrayList<>();
            Cursor cursor = planDbAdapter.getRows(startDate, endDate, State.Deleted.ordinal());
            if (cursor.moveToFirst()) {
                do {
                    list.add(getPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * State is stored by ordinal, so reordering the State enum changes the meaning of rows
         * already stored.
         */
        private Plan getPlan(Cursor c) {
            return new Plan(
                    c.getInt(PlanDbAdapter.COL_ROW_ID),
                    UUID.fromString(c.getString(PlanDbAdapter.COL_SERVER_ID)),
                    new Date(c.getLong(PlanDbAdapter.COL_DATE)),
                    c.getInt(PlanDbAdapter.COL_LEARN_WORDS),
                    c.getInt(PlanDbAdapter.COL_ADD_WORDS),
                    c.getInt(PlanDbAdapter.COL_REVISE_WORDS),
                    State.values()[c.getInt(PlanDbAdapter.COL_STATE)]
            );
        }

        /**
         * Returns null when no row has this server id.
         */
        public Plan get(UUID serverId) {
            Plan plan;
            Cursor cursor = planDbAdapter.getRow(serverId);
            if (cursor.moveToFirst()) {
                plan = getPlan(cursor);
                cursor.close();
            } else {
                plan = null;
                cursor.close();
            }
            return plan;
        }

        /**
         * With updateState true, a Normal plan becomes Edited and other states are kept. Then it
         * inserts when the id is 0, otherwise updates by passing the server id.
         */
        public void save(Plan plan, boolean updateState) {
            if (updateState && plan.getState().equals(State.Normal)) {
                plan.setState(State.Edited);
            }

            if (plan.getId() == 0) {
                plan.setId((int) planDbAdapter.insertRow(
                        plan.getServerId(),
                        plan.getDate(),
                        plan.getLearnWords(),
                        plan.getAddWords(),
                        plan.getReviseWords(),
                        plan.getState().ordinal()
                ));
            } else {
                planDbAdapter.updateRow(
                        plan.getServerId(),
                        plan.getDate(),
                        plan.getLearnWords(),
                        plan.getAddWords(),
                        plan.getReviseWords(),
                        plan.getState().ordinal()
                );
            }
        }

        /**
         * The window runs from the plan's date to the same wall-clock time one calendar day later,
         * in the default time zone. A plan stored at midnight therefore covers exactly that day.
         * The end can be 23 or 25 hours after the start across a daylight-saving change, and
         * adding a day on the last day of the year rolls into the next year.
         */
        public int getLearntWordsCount(Plan plan, LanguageLevel languageLevel, String language) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(plan.getDate());
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            return planDbAdapter.getLearntWordsCount(
                    plan.getDate(),
                    calendar.getTime(),
                    languageLevel.getValue(),
                    language,
                    State.Deleted.ordinal());
        }

        /**
         * Uses the same one-day window as `getLearntWordsCount` and passes the Deleted ordinal.
         */
        public int getAddedWordsCount(Plan plan) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(plan.getDate());
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            return planDbAdapter.getAddedWordsCount(
                    plan.getDate(),
                    calendar.getTime(),
                    State.Deleted.ordinal());
        }

        /**
         * Uses the same one-day window. No state ordinal is passed, unlike the two counts above.
         */
        public int getRevisedWordsCount(Plan plan) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(plan.getDate());
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            return planDbAdapter.getRevisedWordsCount(plan.getDate(), calendar.getTime());
        }

    }
}
