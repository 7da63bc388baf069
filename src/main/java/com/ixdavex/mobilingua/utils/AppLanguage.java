/*
 * Holds per-language data read from Languages.json: positive and negative words, results and
 * revise instructions, a locale, and a letter-to-spelling map.
 */
package com.ixdavex.mobilingua.utils;

import java.util.HashMap;
import java.util.Map;

public class AppLanguage {
    private String positive;
    private String negative;
    private String results;
    private String revise;
    private Map<String, String> spell;
    private String locale;

    public AppLanguage(String positive, String negative, String results, String revise, String locale) {
        this.positive = positive;
        this.negative = negative;
        this.results = results;
        this.revise = revise;
        this.locale = locale;
        // The map starts empty; getSpell hands out this same map, and LanguageHelper fills it
        // directly.
        this.spell = new HashMap<String, String>();
    }

    public String getNegative() {
        return negative;
    }

    public String getPositive() {
        return positive;
    }

    public String getResults() {
        return results;
    }

    public String getRevise() {
        return revise;
    }

    public Map<String, String> getSpell() { return spell; }

    public String getLocale() { return locale; }
}
