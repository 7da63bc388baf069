/*
 * Holds one dictionary record: a local int id, a server UUID, name, language pair, active and
 * purchased flags, a State, word count, description, and folder and system dictionary UUIDs. The
 * folder constructor makes a new, inactive, version-1 record marked Added with a random server id.
 * The full constructor rebuilds a stored one. getFullName turns the two language codes into
 * display names through java.util.Locale, and isCurrentLanguage compares those codes with the
 * learning language read from PreferenceHelper.
 */
package com.ixdavex.mobilingua.db.data;

import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.Locale;
import java.util.UUID;

public class Dictionary {
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;

    private UUID serverId;
    private String name;
    private int version;
    private boolean active;
    private int languageLevels;
    private String nativeLanguage;
    private String translateLanguage;
    private boolean purchased;
    private State state;
    private int wordsCount;
    private String description;
    private UUID folderId;

    public UUID getSystemDictionaryId() {
        return systemDictionaryId;
    }

    public void setSystemDictionaryId(UUID systemDictionaryId) {
        this.systemDictionaryId = systemDictionaryId;
    }

    private UUID systemDictionaryId;

    /**
     * Sets id to zero explicitly; every other field keeps its Java default (null, false or 0).
     */
    public Dictionary() {
        this.id = 0;
    }

    /**
     * Chains to the no-arg constructor so id is 0, then fills only the fields below. Name,
     * description, languages and systemDictionaryId stay null, so both languages must be set
     * before getFullName or isCurrentLanguage is called.
     */
    public Dictionary(UUID folderId) {
        this();
        this.serverId = UUID.randomUUID();
        this.active = false;
        this.version = 1;
        this.state = State.Added;
        this.folderId = folderId;
    }

    /**
     * Both language codes are lowercased here using the default locale's rules, so a null code
     * throws NullPointerException. The setters store codes unchanged.
     */
    public Dictionary(int id, UUID serverId, String name, int version, boolean active, String nativeLanguage, String translateLanguage, boolean purchased, State state, int wordsCount, String description, int levels, UUID folderId, UUID systemDictionaryId) {
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.version = version;
        this.active = active;
        this.languageLevels = levels;
        this.nativeLanguage = nativeLanguage.toLowerCase();
        this.translateLanguage = translateLanguage.toLowerCase();
        this.purchased = purchased;
        this.state = state;
        this.wordsCount = wordsCount;
        this.description = description;
        this.folderId = folderId;
        this.systemDictionaryId = systemDictionaryId;
    }

    public UUID getServerId() {
        return serverId;
    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public void setNativeLanguage(String nativeLanguage) {
        this.nativeLanguage = nativeLanguage;
    }

    public String getTranslateLanguage() {
        return translateLanguage;
    }

    public void setTranslateLanguage(String translateLanguage) {
        this.translateLanguage = translateLanguage;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getWordsCount() {
        return this.wordsCount;
    }

    public void setWordsCount(int count) {
        this.wordsCount = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UUID getFolderId() {
        return folderId;
    }

    public void setFolderId(UUID folderId) {
        this.folderId = folderId;
    }

    public int getLanguageLevels() {
        return languageLevels;
    }

    public void setLanguageLevels(int languageLevels) {
        this.languageLevels = languageLevels;
    }

    public String getFullName() {
        // Example: name "Basics" with codes "en" and "de" under an English default locale gives
        // "Basics (English-German)".
        return String.format("%s (%s-%s)", getName(), getNativeDisplayLanguage(), getTranslateDisplayLanguage());
    }

    /**
     * Builds a Locale from the code and capitalises the first letter of its display name in the
     * default locale; e.g. "fr" read under a French locale gives "français", then "Français". An
     * empty display name makes substring(0,1) throw.
     */
    public String getNativeDisplayLanguage() {
        Locale locale = new Locale(getNativeLanguage());
        return locale.getDisplayLanguage().substring(0,1).toUpperCase() + locale.getDisplayLanguage().substring(1);
    }

    /**
     * Same steps as getNativeDisplayLanguage, applied to the translate language code.
     */
    public String getTranslateDisplayLanguage() {
        Locale locale = new Locale(getTranslateLanguage());

        return locale.getDisplayLanguage().substring(0,1).toUpperCase() + locale.getDisplayLanguage().substring(1);
    }

    public boolean isCurrentLanguage() {
        // True when either side of the pair equals the learning language. equals is
        // case-sensitive, so a side matches only when the stored code and the preference use the
        // same case.
        return this.nativeLanguage.equals(PreferenceHelper.getLanguageLearn()) || this.translateLanguage.equals(PreferenceHelper.getLanguageLearn());
    }

}
