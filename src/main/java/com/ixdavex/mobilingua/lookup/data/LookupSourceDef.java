/*
 * Groups the per-part-of-speech entries that one lookup source returns for a lemma. Callers fill
 * these through the live list from getLookupDefs.
 */
package com.ixdavex.mobilingua.lookup.data;

import java.util.ArrayList;
import java.util.List;

public class LookupSourceDef {

    private LookupSource lookupSource;
    private List<LookupDef> lookupDefs;

    public LookupSourceDef(LookupSource lookupSource) {
        this.lookupSource = lookupSource;
        this.lookupDefs = new ArrayList<>();
    }

    public LookupSource getLookupSource() {
        return lookupSource;
    }

    public List<LookupDef> getLookupDefs() {
        return lookupDefs;
    }

}
