/*
 * Pairs a source and target language code, and treats two pairs as equal only when both codes
 * match.
 */
package com.ixdavex.mobilingua.lookup.data;

public class LookupDirection {

    private String from;
    private String to;

    public LookupDirection(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (other == this) {
                equal = true;
            } else if (other instanceof LookupDirection) {
                LookupDirection another = (LookupDirection)other;
                // A null from or to on this object makes this line throw NullPointerException.
                // Null codes on the other object just give false.
                equal = getFrom().equals(another.getFrom()) && getTo().equals(another.getTo());
            }
        }
        return equal;
    }
}
