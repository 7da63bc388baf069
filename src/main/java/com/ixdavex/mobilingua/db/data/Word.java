/*
 * Models one vocabulary entry with two WordData sides, native and translate, plus shared details
 * such as flags, transcription, sound, examples, level and a State. The UUID constructor creates a
 * new entry marked Added whose add date, learn date and both sides' test dates share one
 * timestamp. The full constructor restores a stored entry. Tests read the side chosen by
 * TestContainer through getTestWordData, which getCrossName uses. setLearnDate checks both sides'
 * marks before recording the date.
 */
package com.ixdavex.mobilingua.db.data;

import com.ixdavex.mobilingua.TestContainer;

import java.util.Date;
import java.util.UUID;

public class Word {
    /**
     * The space character that getCrossName uses to reject multi-word key words.
     */
    public static final char EMPTY = ' ';

    /**
     * Flag bits, each a distinct power of two, combined into the flags field with bitwise OR;
     * Formal and Idiom together give 1 | 8 = 9.
     */
    public static final int FlagsFormal = 1;
    public static final int FlagsInformal = 2;
    public static final int FlagsSpoken = 4;
    public static final int FlagsIdiom = 8;
    public static final int FlagsPhrasal = 16;
    public static final int FlagsCountable = 32;
    public static final int FlagsUncountable = 64;
    public static final int FlagsBrE = 128;
    public static final int FlagsAmE = 256;
    public static final int FlagsSingular = 512;
    public static final int FlagsPlural = 1024;

    private int id;
    private UUID serverId;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Bitmask of the Flags constants above; 0 means no flag is set.
     */
    private int flags;
    private String transcription;
    private String sound;
    private String example;
    private String translateExample;
    private UUID dictionaryId;
    private State state;
    private Date addDate;
    private Date learnDate;
    private LanguageLevel languageLevel;
    private boolean copyNative;

    private WordData nativeData;
    private WordData translateData;

    private boolean rtDeletedOnServer;

    /**
     * learnDate starts as the same Date as addDate. This is what lets setLearnDate tell that no
     * learn date has been recorded yet.
     */
    public Word(UUID dictionaryId) {
        Date now = new Date();
        this.id = 0;
        this.serverId = UUID.randomUUID();
        this.dictionaryId = dictionaryId;
        this.state = State.Added;
        this.addDate = now;
        this.learnDate = addDate;
        this.rtDeletedOnServer = false;
        this.flags = 0;
        // Copying native data is on by default, and the level starts at None.
        this.copyNative = true;
        this.languageLevel = LanguageLevel.None;
        this.nativeData = new WordData(now);
        this.translateData = new WordData(now);
    }

    public Word(int id, UUID serverId, int flags, String transcription, String sound, String example, String translateExample, UUID dictionaryId, State state, Date addDate, Date learnDate, LanguageLevel languageLevel, boolean copyNative, WordData nativeData, WordData translateData,  boolean rtDeletedOnServer) {
        this.id = id;
        this.serverId = serverId;
        this.flags = flags;
        this.transcription = transcription;
        this.sound = sound;
        this.example = example;
        this.translateExample = translateExample;
        this.dictionaryId = dictionaryId;
        this.state = state;
        this.addDate = addDate;
        this.learnDate = learnDate;
        this.languageLevel = languageLevel;
        this.copyNative = copyNative;
        this.nativeData = nativeData;
        this.translateData = translateData;
        this.rtDeletedOnServer = rtDeletedOnServer;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getServerId() {
        return serverId;
    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }


    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public UUID getDictionaryId() {
        return dictionaryId;
    }

    public void setDictionaryId(UUID dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    public WordData getNativeData() {
        return nativeData;
    }

    public void setNativeData(WordData nativeData) {
        this.nativeData = nativeData;
    }

    public WordData getTranslateData() {
        return translateData;
    }

    public void setTranslateData(WordData translateData) {
        this.translateData = translateData;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public WordData getWordData(boolean isNative) {
        return isNative ? getNativeData() : getTranslateData();
    }

    /**
     * Picks the native side when TestContainer reports isUseNative, otherwise the translate side.
     */
    public WordData getTestWordData() {
        return getWordData(TestContainer.getInstance().isUseNative());
    }

    /**
     * Uses the tested side's trimmed key word, falling back to its translation when the key word
     * is empty or contains a space. Example: " run " gives "RUN", while "look up" or "" uses the
     * translation instead. A null key word throws.
     */
    public String getCrossName() {
        String result = getTestWordData().getKeyWord().trim();
        if (result.isEmpty() || result.contains(String.valueOf(EMPTY)))
            result = getTestWordData().getTranslation().trim();

        return result.toUpperCase();
    }

    public Date getAddDate() {
        return addDate;
    }

    public Date getLearnDate() {
        return learnDate;
    }

    // The learn date is only recorded once, when either side first becomes fully marked
    public void setLearnDate(Date learnDate) {
        // After the first recorded date, learnDate no longer equals addDate, so later calls are
        // ignored. For example, native marked reaching 5 records the date once, and a later drop
        // and re-reach keeps it.
        if (addDate.equals(this.learnDate) && (nativeData.getMarked() == WordData.MARKED_MAX || translateData.getMarked() == WordData.MARKED_MAX))
            this.learnDate = learnDate;
    }

    public boolean isRtDeletedOnServer() {
        return rtDeletedOnServer;
    }

    public void setRtDeletedOnServer(boolean rtDeletedOnServer) {
        this.rtDeletedOnServer = rtDeletedOnServer;
    }

    public String getTranslateExample() {
        return translateExample;
    }

    public void setTranslateExample(String translateExample) {
        this.translateExample = translateExample;
    }

    public LanguageLevel getLanguageLevel() {
        return languageLevel;
    }

    public void setLanguageLevel(LanguageLevel languageLevel) {
        this.languageLevel = languageLevel;
    }

    public boolean isCopyNative() {
        return copyNative;
    }

    public void setCopyNative(boolean copyNative) {
        this.copyNative = copyNative;
    }

    /**
     * Keeps the key word but swaps name and translation: native name "cat" with translation
     * "Katze" gives a translate side named "Katze" and translated "cat". Marks, dates and ids are
     * untouched, and the copyNative flag is not checked here.
     */
    public void copyNativeDataToTranslate() {
        this.translateData.setKeyWord(this.nativeData.getKeyWord());
        this.translateData.setName(this.nativeData.getTranslation());
        this.translateData.setTranslation(this.nativeData.getName());
    }

}
