/*
 * Holds one sense of an entry: its meaning text and a back reference to the owning LookupDef. It
 * also keeps growable lists of examples and synonyms, which callers fill through the returned
 * lists.
 */
package com.ixdavex.mobilingua.lookup.data;

import java.util.ArrayList;
import java.util.List;

public class LookupTr {

    private LookupDef lookupDef;
    private String mean;
    private List<LookupExample> examples;
    private List<String> syns;

    public LookupTr(LookupDef lookupDef, String mean) {
        this.lookupDef = lookupDef;
        this.mean = mean;
        this.examples = new ArrayList<>();
        this.syns = new ArrayList<>();
    }

    public LookupDef getLookupDef() {
        return lookupDef;
    }

    public String getMean() {
        return mean;
    }

    public List<LookupExample> getExamples() {
        return examples;
    }

    public List<String> getSyns() {
        return syns;
    }
}
