/*
 * Callbacks through which the crossword screen receives progress and word selection.
 */
package com.ixdavex.mobilingua.activities.cross;

import com.ixdavex.mobilingua.db.data.Word;

public interface CrossListener {
    void onProgress(int progress, int progressMax);
    void onWordSelected(Word word);
}
