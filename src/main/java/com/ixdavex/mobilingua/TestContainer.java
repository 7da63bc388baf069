package com.ixdavex.mobilingua;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The words of one training and its progress, shared by the tutor screens through a single
 * instance. It is written into the saved state as a parcel so a training survives a configuration
 * change.
 */
public class TestContainer implements Parcelable {

    private static TestContainer instance;

    private List<UUID> wordsList = new ArrayList<>();
    private List<UUID> incorrectWordsList = new ArrayList<>();
    private int position;
    private int correct;
    private boolean revision;
    private boolean useNative = true;
    private UUID dictionaryId;
    private int levels;

    public TestContainer() {
    }

    public static void createInstance() {
        instance = new TestContainer();
    }

    public static TestContainer getInstance() {
        return instance;
    }

    public static void setInstance(TestContainer testContainer) {
        instance = testContainer;
    }

    /**
     * The word at the current position, loaded from the database.
     */
    public static Word getWord() {
        return DataHelper.getWordHelper().get(instance.wordsList.get(instance.position));
    }

    /**
     * Picks up to wordsCount words of the dictionary, those tested longest ago first (ties in
     * random order). A system dictionary gives only the words at the levels mask; a user
     * dictionary, whose levels are not offered, gives all its words. False when there are none.
     */
    public boolean startTest(int wordsCount, UUID dictionaryId, int levels, final boolean directionNative) {
        this.dictionaryId = dictionaryId;
        this.levels = levels;
        this.useNative = directionNative;
        wordsList.clear();
        incorrectWordsList.clear();
        position = 0;
        correct = 0;
        revision = false;

        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);
        if (dictionary == null) {
            return false;
        }

        List<Word> words = dictionary.getSystemDictionaryId() != null
                ? DataHelper.getWordHelper().getList(dictionaryId, levels)
                : DataHelper.getWordHelper().getList(dictionaryId);
        Collections.shuffle(words);
        Collections.sort(words, new Comparator<Word>() {
            @Override
            public int compare(Word a, Word b) {
                return a.getWordData(directionNative).getTestDate().compareTo(b.getWordData(directionNative).getTestDate());
            }
        });

        for (int i = 0; i < words.size() && i < wordsCount; i++) {
            wordsList.add(words.get(i).getServerId());
        }
        return !wordsList.isEmpty();
    }

    /**
     * Turns the words answered wrongly into a new run: they become the words list, and the
     * position, the correct count and the incorrect list start again.
     */
    public void startRevision() {
        wordsList = new ArrayList<>(incorrectWordsList);
        incorrectWordsList.clear();
        position = 0;
        correct = 0;
        revision = true;
    }

    public List<UUID> getWordsList() {
        return wordsList;
    }

    public List<UUID> getIncorrectWordsList() {
        return incorrectWordsList;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public boolean isRevision() {
        return revision;
    }

    /**
     * True when the native side of each word is shown and its translation asked for.
     */
    public boolean isUseNative() {
        return useNative;
    }

    public Dictionary getDictionary() {
        return dictionaryId == null ? null : DataHelper.getDictHelper().get(dictionaryId);
    }

    public int getLevels() {
        return levels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read back in the order written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeIds(dest, wordsList);
        writeIds(dest, incorrectWordsList);
        dest.writeInt(position);
        dest.writeInt(correct);
        dest.writeByte((byte) (revision ? 1 : 0));
        dest.writeByte((byte) (useNative ? 1 : 0));
        dest.writeString(dictionaryId == null ? null : dictionaryId.toString());
        dest.writeInt(levels);
    }

    private TestContainer(Parcel in) {
        readIds(in, wordsList);
        readIds(in, incorrectWordsList);
        position = in.readInt();
        correct = in.readInt();
        revision = in.readByte() == 1;
        useNative = in.readByte() == 1;
        String id = in.readString();
        dictionaryId = id == null ? null : UUID.fromString(id);
        levels = in.readInt();
    }

    private static void writeIds(Parcel dest, List<UUID> ids) {
        List<String> strings = new ArrayList<>();
        for (UUID id : ids) {
            strings.add(id.toString());
        }
        dest.writeStringList(strings);
    }

    private static void readIds(Parcel in, List<UUID> ids) {
        List<String> strings = new ArrayList<>();
        in.readStringList(strings);
        for (String id : strings) {
            ids.add(UUID.fromString(id));
        }
    }

    public static final Parcelable.Creator<TestContainer> CREATOR = new Parcelable.Creator<TestContainer>() {
        public TestContainer createFromParcel(Parcel in) {
            return new TestContainer(in);
        }

        public TestContainer[] newArray(int size) {
            return new TestContainer[size];
        }
    };
}
