-- Schema of assets/databases/MobiLingua.db, the database DatabaseHelper (SQLiteAssetHelper,
-- version 1) copies on first open. src/main/scripts/make-assets.sh builds the asset from this file.
--
-- Each table lists its columns in the order of its adapter's ALL_KEYS (db/adapters/*.java): the
-- adapters and DataHelper read cursors by column position. Ids from the server are UUID text,
-- dates are epoch milliseconds, booleans are 0/1, State is the ordinal of db.data.State.
-- The database ships empty: dictionaries, words and plans arrive by sync or are made on the device.

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- DictionaryFolderDBAdapter: a tree of folders; a null ParentFolderId marks a top-level folder.
CREATE TABLE DictionaryFolder (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    ParentFolderId TEXT,
    Name TEXT
);

-- DictionaryDBAdapter: a null SystemDictionaryId marks a user dictionary; Levels is a bit mask
-- (0 means every level).
CREATE TABLE Dictionary (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Name TEXT,
    Version INTEGER NOT NULL DEFAULT 0,
    Active INTEGER NOT NULL DEFAULT 0,
    NativeLanguage TEXT,
    TranslateLanguage TEXT,
    Purchased INTEGER NOT NULL DEFAULT 0,
    State INTEGER NOT NULL DEFAULT 0,
    FolderId TEXT,
    SystemDictionaryId TEXT,
    WordsCount INTEGER NOT NULL DEFAULT 0,
    Description TEXT,
    Levels INTEGER NOT NULL DEFAULT 0
);

-- WordDBAdapter: NativeDataId and TranslateDataId are WordData ServerIds; DictionaryId is a
-- Dictionary ServerId.
CREATE TABLE Word (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Transcription TEXT,
    Flags INTEGER NOT NULL DEFAULT 0,
    DictionaryId TEXT NOT NULL,
    Sound TEXT,
    Example TEXT,
    State INTEGER NOT NULL DEFAULT 0,
    NativeDataId TEXT NOT NULL,
    TranslateDataId TEXT NOT NULL,
    AddDate INTEGER NOT NULL DEFAULT 0,
    TranslateExample TEXT,
    LanguageLevel INTEGER NOT NULL DEFAULT 0,
    CopyNative INTEGER NOT NULL DEFAULT 0,
    LearnDate INTEGER NOT NULL DEFAULT 0
);

-- WordDataDBAdapter: one side (native or translation) of a word with its training results.
CREATE TABLE WordData (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Name TEXT,
    Translation TEXT,
    Keyword TEXT,
    Marked INTEGER NOT NULL DEFAULT 0,
    TestDate INTEGER NOT NULL DEFAULT 0,
    Incorrect INTEGER NOT NULL DEFAULT 0,
    Retention INTEGER NOT NULL DEFAULT 0,
    RetentionMax INTEGER NOT NULL DEFAULT 0
);

-- HistoryDbAdapter: one row per finished training.
CREATE TABLE History (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Date INTEGER NOT NULL DEFAULT 0,
    Correct INTEGER NOT NULL DEFAULT 0,
    Total INTEGER NOT NULL DEFAULT 0,
    DictionaryId TEXT,
    Levels INTEGER NOT NULL DEFAULT 0
);

-- PlanDbAdapter: one row per day of the daily plan.
CREATE TABLE Plan (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Date INTEGER NOT NULL DEFAULT 0,
    LearnWords INTEGER NOT NULL DEFAULT 0,
    AddWords INTEGER NOT NULL DEFAULT 0,
    ReviseWords INTEGER NOT NULL DEFAULT 0,
    State INTEGER NOT NULL DEFAULT 0
);

-- PurchaseDBAdapter: the purchase receipts (data and signature) as the store returned them.
CREATE TABLE Purchase (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerId TEXT NOT NULL,
    Data TEXT,
    Signature TEXT
);

-- The adapters find rows by ServerId and join words to their data and dictionaries.
CREATE INDEX IX_DictionaryFolder_ServerId ON DictionaryFolder (ServerId);
CREATE INDEX IX_Dictionary_ServerId ON Dictionary (ServerId);
CREATE INDEX IX_Word_ServerId ON Word (ServerId);
CREATE INDEX IX_Word_DictionaryId ON Word (DictionaryId);
CREATE INDEX IX_WordData_ServerId ON WordData (ServerId);
CREATE INDEX IX_History_ServerId ON History (ServerId);
CREATE INDEX IX_Plan_ServerId ON Plan (ServerId);
CREATE INDEX IX_Purchase_ServerId ON Purchase (ServerId);
