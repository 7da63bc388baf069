/*
 * Lists parts of speech and gives each one a localized label.
 */
package com.ixdavex.mobilingua.lookup.data;

import android.content.Context;

import com.ixdavex.mobilingua.R;

public enum LookupPosType {

    Noun,
    Pronoun,
    Adjective,
    Verb,
    Adverb,
    Preposition,
    Conjunction,
    Interjection,
    Article;

    public String getDescription(Context context) {
        String[] descs = context.getResources().getStringArray(R.array.lookup_pos_type_descriptions);
        // Labels are picked by ordinal, so the string array must follow the constant order and
        // have at least nine entries.
        return descs[ordinal()];
    }
}
