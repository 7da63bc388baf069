/*
 * Contract for edit fragments that validate their fields and copy them into a Word.
 */
package com.ixdavex.mobilingua.fragments;

import com.ixdavex.mobilingua.db.data.Word;

public interface IEditFragment {
    boolean onSaveData(Word word);
}
