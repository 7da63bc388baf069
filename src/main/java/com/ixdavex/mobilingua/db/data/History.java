/*
 * Holds one result record: a date, correct and total counts, the dictionary's UUID and a levels
 * value, plus a local id and a server UUID. getCalculatedDictionaryName looks the dictionary up
 * through DataHelper and keeps its name in a cache field.
 */
package com.ixdavex.mobilingua.db.data;

import com.ixdavex.mobilingua.db.DataHelper;

import java.util.Date;
import java.util.UUID;

public class History {
    private UUID serverId;
    private int id;
    private Date date;
    private int correct;
    private int total;
    private UUID dictionaryId;
    private int levels;

    /**
     * Cache for getCalculatedDictionaryName; null means the name has not been found yet.
     */
    private String calculatedDictionaryName;

    /**
     * Leaves every field at its Java default; callers fill it through the setters.
     */
    public History() {

    }

    public History(int id, UUID serverId, Date date, int correct, int total, UUID dictionaryId, int levels) {
        this.serverId = serverId;
        this.id = id;
        this.date = date;
        this.correct = correct;
        this.total = total;
        this.dictionaryId = dictionaryId;
        this.levels = levels;
    }

    public UUID getServerId() {
        return serverId;
    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public UUID getDictionaryId() {
        return dictionaryId;
    }

    public void setDictionaryId(UUID dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    /**
     * The name is cached only when the dictionary exists and is not Deleted; otherwise null is
     * returned and the lookup runs again on the next call. Once cached, the name does not change
     * if the dictionary is later renamed or deleted.
     */
    public String getCalculatedDictionaryName() {
        if (this.calculatedDictionaryName == null) {
            Dictionary dictionary = DataHelper.getDictHelper().get(this.dictionaryId);
            if (dictionary == null || dictionary.getState() == State.Deleted)
                return null;

            this.calculatedDictionaryName = dictionary.getName();
        }

        return this.calculatedDictionaryName;
    }
}
