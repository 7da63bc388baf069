/*
 * Contract for an offline dictionary as returned by DictionaryHelper.getDict: its direction, a
 * word's definition source, its stems, and a limited lookup list for a typed fragment.
 */
package com.ixdavex.mobilingua.lookup;

import com.ixdavex.mobilingua.lookup.data.LookupDirection;
import com.ixdavex.mobilingua.lookup.data.LookupSourceDef;

import java.util.List;

public interface ILocalLookupDictionary {
    LookupDirection getDirection();
    LookupSourceDef getLookupSourceDef(String word);
    List<String> getStems(String word);
    List<String> getLookupList(final String fragment, int limit);
}
