/*
 * Keeps a fixed registry of three lookup sources, built once in the static block. Each source
 * pairs a string resource for its display name with a UUID. findById finds a source by scanning
 * the registry in insertion order.
 */
package com.ixdavex.mobilingua.lookup.data;

import com.ixdavex.mobilingua.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class LookupSource {

    /**
     * Public so that a dictionary such as PrincetonDictionary can look up its own source entry.
     */
    public static final UUID PrincetonId = UUID.fromString("6F68D8CE-E443-488F-B41A-0635F15C3872");

    private static final List<LookupSource> sources = new ArrayList<>();

    static {
        sources.add(new LookupSource(R.string.lookup_source_princeton_name, PrincetonId));
        sources.add(new LookupSource(R.string.lookup_source_yandex_name, UUID.fromString("8C702B5A-F6A1-4C46-8E31-85FAFD1B2FB9")));
        sources.add(new LookupSource(R.string.lookup_source_pearson_name, UUID.fromString("EAC80D93-F213-44AA-B6B9-AA59E125E810")));
    }

    private int nameResId;
    private UUID id;

    /**
     * Private, so the three static-block entries are the only instances.
     */
    private LookupSource(int nameResId, UUID id) {
        this.nameResId = nameResId;
        this.id = id;
    }

    public int getNameResId() {
        return nameResId;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Returns the first source whose id equals the argument, or null when none matches. Because
     * every stored id is non-null, a null argument also gives null.
     */
    public static LookupSource findById(UUID id) {
        Iterator<LookupSource> iterator = sources.iterator();
        while (iterator.hasNext()) {
            LookupSource source = iterator.next();
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }
}
