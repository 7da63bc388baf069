/*
 * Record states shared by Dictionary, Plan and Word; new Dictionary and Word objects start as
 * Added.
 */
package com.ixdavex.mobilingua.db.data;

public enum State {
    Normal,
    Added,
    Edited,
    Deleted,
    None
}
