/*
 * Holds one part-of-speech entry for a lemma. It keeps the lemma, its part of speech, a
 * transcription and its senses, which callers fill in through the list that getLookupTrs returns.
 */
package com.ixdavex.mobilingua.lookup.data;

import java.util.ArrayList;
import java.util.List;

public class LookupDef {

    private String lemma;
    private LookupPosType posType;
    private List<LookupTr> lookupTrs;
    private String transcription;

    public LookupDef(String lemma, LookupPosType posType, String transcription) {
        this.lemma = lemma;
        this.posType = posType;
        // Starts empty. Callers add LookupTr items to this live list after construction.
        this.lookupTrs = new ArrayList<>();
        this.transcription = transcription;
    }

    public LookupPosType getPosType() {
        return posType;
    }

    public List<LookupTr> getLookupTrs() {
        return lookupTrs;
    }

    public String getTranscription() {
        return transcription;
    }

    public String getLemma() {
        return lemma;
    }

}
