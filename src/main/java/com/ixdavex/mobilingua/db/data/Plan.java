/*
 * Holds one dated plan record with three word counts (learn, add, revise), a local id, a server
 * UUID and a State. It is built only through its all-argument constructor and changed through
 * setters.
 */
package com.ixdavex.mobilingua.db.data;

import java.util.Date;
import java.util.UUID;

public class Plan {
    private UUID serverId;
    private int id;
    private Date date;
    private int learnWords;
    private int addWords;
    private int reviseWords;
    private State state;

    /**
     * No default constructor exists, so the caller must supply every field, including state.
     */
    public Plan(int id, UUID serverId, Date date, int learnWords, int addWords, int reviseWords, State state) {
        this.serverId = serverId;
        this.id = id;
        this.date = date;
        this.learnWords = learnWords;
        this.addWords = addWords;
        this.reviseWords = reviseWords;
        this.state = state;
    }

    public int getLearnWords() {
        return learnWords;
    }

    public int getAddWords() {
        return addWords;
    }

    /**
     * Returns the stored Date reference itself, so changes made to it change this plan's date.
     */
    public Date getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public int getReviseWords() {
        return reviseWords;
    }

    public UUID getServerId() {
        return serverId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddWords(int addWords) {
        this.addWords = addWords;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLearnWords(int learnWords) {
        this.learnWords = learnWords;
    }

    public void setReviseWords(int reviseWords) {
        this.reviseWords = reviseWords;
    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
