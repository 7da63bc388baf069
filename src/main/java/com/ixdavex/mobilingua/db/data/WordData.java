/*
 * Holds one side of a word: its text (name, translation, key word), a mark score kept within
 * MARKED_MIN and MARKED_MAX, a count of incorrect answers, a test date and retention counters.
 * incMarked and decMarked update the mark, the incorrect count and the retention values together.
 */
package com.ixdavex.mobilingua.db.data;

import java.util.Date;
import java.util.UUID;

public class WordData {
    public static final int MARKED_MIN = -5;
    public static final int MARKED_MAX = 5;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getMarked() {
        return marked;
    }

    /**
     * Stores the value as given, without the clamping that incMarked and decMarked apply.
     */
    public void setMarked(int marked) {
        this.marked = marked;
    }

    public Date getTestDate() {
        return testDate;
    }

    public void setTestDate(Date testDate) {
        this.testDate = testDate;
    }

    public int getIncorrect() {
        return incorrect;
    }

    public void setIncorrect(int incorrect) {
        this.incorrect = incorrect;
    }

    private int id;
    private UUID serverId;
    private String name;
    private String translation;
    private String keyWord;
    private int marked;
    private Date testDate;
    private int incorrect;
    private int retention;
    /**
     * retentionMax has no setter; only the full constructor, incMarked and decMarked change it.
     */
    private int retentionMax;

    /**
     * A new side gets a random server UUID, zero counters and null text.
     */
    public WordData(Date testDate) {
        this.id = 0;
        this.serverId = UUID.randomUUID();
        this.marked = 0;
        this.testDate = testDate;
        this.incorrect = 0;
        this.retention = 0;
        this.retentionMax = 0;
    }

    public WordData(int id, UUID serverId, String name, String translation, String keyWord, int marked, Date testDate, int incorrect, int retention, int retentionMax) {
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.translation = translation;
        this.keyWord = keyWord;
        this.marked = marked;
        this.testDate = testDate;
        this.incorrect = incorrect;
        this.retention = retention;
        this.retentionMax = retentionMax;
    }

    public int getRetention() {
        return retention;
    }

    public void setRetention(int retention) {
        this.retention = retention;
    }

    public int getRetentionMax() {
        return retentionMax;
    }

    /**
     * Retention grows only when the mark is already at MARKED_MAX: from 5 with retentionMax 0,
     * both retention and retentionMax become 1. Reaching the maximum also clears incorrect; e.g. 4
     * becomes 5 and incorrect becomes 0.
     */
    public void incMarked() {
        if (this.marked == MARKED_MAX) {
            this.retention = ++this.retentionMax;
        }

        this.marked++;
        if (this.marked > MARKED_MAX)
            this.marked = MARKED_MAX;

        if (this.marked == MARKED_MAX)
            this.incorrect = 0;

    }

    /**
     * Drops the mark by two, clamped at MARKED_MIN (3 becomes 1, -4 becomes -5), clears both
     * retention values and adds one to incorrect.
     */
    public void decMarked() {
        this.retention = 0;
        this.retentionMax = 0;

        this.marked -= 2;
        if (this.marked < MARKED_MIN)
            this.marked = MARKED_MIN;

        this.incorrect++;
    }

}
