/*
 * Gives each level a distinct bit (1, 2, 4, 8) so one int can hold several levels, and converts
 * such masks to enum values or a comma-separated label.
 */
package com.ixdavex.mobilingua.db.data;

import android.content.Context;

import com.ixdavex.mobilingua.R;

public enum LanguageLevel {
    None(0),
    Beginner(1),
    Intermediate(2),
    Advanced(4),
    Proficient(8);

    private int value;

    LanguageLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches single values only; a combined mask such as 3 returns null.
     */
    public static LanguageLevel getEnum(int value) {
        for (LanguageLevel languageLevel : LanguageLevel.values()) {
            if (languageLevel.getValue() == value)
                return languageLevel;
        }
        return null;
    }

    /**
     * Indexes the string array by ordinal, so its entries must follow the enum's order with None
     * first. None never matches because 0 & level is 0. A level of 5 gives the Beginner and
     * Advanced entries joined by ", ".
     */
    public static String getDisplayName(Context context, int level) {
        StringBuilder result = new StringBuilder();
        String[] levels = context.getResources().getStringArray(R.array.language_levels);
        for (LanguageLevel languageLevel : LanguageLevel.values()) {
            if ((languageLevel.getValue() & level) > 0) {
                if (result.length() > 0)
                    result.append(", ");

                result.append(levels[languageLevel.ordinal()]);
            }
        }

        return result.toString();
    }

    /**
     * Adds every value, giving 15, the mask with all levels set.
     */
    public static int getValuesSum() {
        int result = 0;
        for (LanguageLevel languageLevel : LanguageLevel.values()) {
            result += languageLevel.getValue();
        }

        return result;
    }
}
