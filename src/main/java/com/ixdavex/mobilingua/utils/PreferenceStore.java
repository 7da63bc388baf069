/*
 * Keeps app state that the user does not set on a settings screen, such as the sync version, login
 * flags, tutor session choices, filters and dismissed tips, in the same default SharedPreferences
 * file as PreferenceHelper. Like that class it is a lazily created singleton: createInstance must
 * run first, and every static getter or setter goes through getInstance. Several defaults come
 * from PreferenceHelper's learning or native language, so both singletons must exist before those
 * getters run. The last tutor mode and dictionary come back as null when unset rather than as a
 * default.
 */
package com.ixdavex.mobilingua.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.services.TutorMode;

import java.util.Date;
import java.util.UUID;

public class PreferenceStore {
    /**
     * Assigned once by createInstance; later calls keep the first Context.
     */
    private static PreferenceStore instance = null;
    private final Context context;
    private final SharedPreferences preferences;

    // Store Dependencies
    private PreferenceStore(Context context) {
        this.context = context;
        // Same file that PreferenceHelper uses, so the tutor levels written here and the user
        // level written there live side by side.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Create singleton
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
    }

    // Get singleton
    private static synchronized PreferenceStore getInstance() {
        // Reached by any accessor called before createInstance, which then fails instead of using
        // a null store.
        if (instance == null) {
            throw new IllegalStateException("The instance is null");
        }
        return instance;
    }

    // Get Application Context
    private Context getContextInternal() {
        return context;
    }

    public static Context getContext() {
        return getInstance().getContextInternal();
    }

    // Get SharedPreferences object
    private SharedPreferences getPreferencesInternal() {
        return preferences;
    }

    private static SharedPreferences getPreferences() {
        return getInstance().getPreferencesInternal();
    }

    // Sync
    public static long getSyncVersion() {
        // The default resource is parsed with Integer.valueOf and widened to long, so it must fit
        // in an int.
        return getPreferences().getLong(getContext().getString(R.string.pref_sync_version_key), Integer.valueOf(getContext().getString(R.string.pref_sync_version_default)));
    }

    public static void setSyncVersion(long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(getContext().getString(R.string.pref_sync_version_key), value);
        editor.commit();
    }

    public static String getLanguageFrom() {
        // With no stored source language this returns PreferenceHelper's current learning
        // language, so the default follows that setting until setLanguageFrom stores a value.
        return getPreferences().getString(getContext().getString(R.string.pref_language_from_key), PreferenceHelper.getLanguageLearn());
    }

    public static void setLanguageFrom(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_language_from_key), value);
        editor.commit();
    }

    public static String getLanguageTo() {
        // Defaults to PreferenceHelper's native language, which itself falls back to the device
        // locale.
        return getPreferences().getString(getContext().getString(R.string.pref_language_to_key), PreferenceHelper.getLanguageNative());
    }

    public static void setLanguageTo(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_language_to_key), value);
        editor.commit();
    }

    public static boolean isLoggedIn() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_logged_in_key), Boolean.valueOf(getContext().getString(R.string.pref_logged_in_default)));
    }

    public static void setLoggedIn(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_logged_in_key), value);
        editor.commit();
    }

    public static boolean isUserSettingsChanged() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_user_settings_changed_key), Boolean.valueOf(getContext().getString(R.string.pref_user_settings_changed_default)));
    }

    public static void setUserSettingsChanged(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_user_settings_changed_key), value);
        editor.commit();
    }

    // Tutor
    public static int getTutorWordsLimit() {
        return getPreferences().getInt(
                getContext().getString(R.string.pref_key_tutor_words_limit),
                Integer.valueOf(getContext().getString(R.string.pref_default_tutor_words_limit)));
    }

    public static void setTutorWordsLimit(int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(getContext().getString(R.string.pref_key_tutor_words_limit), value);
        editor.commit();
    }

    public static int getTutorLevels() {
        // Also written by setFilterDictsLevel, which copies the filter level's numeric value here.
        return getPreferences().getInt(
                getContext().getString(R.string.pref_key_tutor_levels),
                Integer.valueOf(getContext().getString(R.string.pref_default_tutor_levels)));
    }

    public static void setTutorLevels(int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(getContext().getString(R.string.pref_key_tutor_levels), value);
        editor.commit();
    }

    public static boolean getTutorDirection() {
        return getPreferences().getBoolean(
                getContext().getString(R.string.pref_key_tutor_direction),
                Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_direction)));
    }

    public static void setTutorDirection(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_key_tutor_direction), value);
        editor.commit();
    }

    public static void setTutorDictionary(UUID value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Writes the same key as setLastTutorDictionary, so getLastTutorDictionary returns
        // whichever UUID either method stored last; value must be non-null because toString is
        // called on it.
        editor.putString(getContext().getString(R.string.pref_key_last_tutor_dictionary), value.toString());
        editor.commit();
    }

    // Test
    public static Date getTestDate() {
        // An unset key yields 0, so the result is a Date at the epoch (time 0) rather than null.
        return new Date(getPreferences().getLong(getContext().getString(R.string.pref_key_test_date), 0l));
    }

    public static void setTestDate(Date value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Stored as milliseconds from getTime; a null value throws NullPointerException.
        editor.putLong(getContext().getString(R.string.pref_key_test_date), value.getTime());
        editor.commit();
    }

    // Filter
    public static void setFilterDictsLevel(LanguageLevel value) {
        // Acts only when the level differs by identity: the tutor level count is set first, then
        // the filter level is stored as a decimal string, the same format as the user level.
        if (getFilterDictsLevel() != value) {
            setTutorLevels(value.getValue());
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(getContext().getString(R.string.pref_key_filter_dictionaries_level), String.valueOf(value.getValue()));
            editor.commit();
        }
    }

    public static LanguageLevel getFilterDictsLevel() {
        // Parses the stored or default string with Integer.valueOf and maps it through
        // LanguageLevel.getEnum.
        return LanguageLevel.getEnum(Integer.valueOf(getPreferences().getString(
                getContext().getString(R.string.pref_key_filter_dictionaries_level),
                getContext().getString(R.string.pref_default_filter_dictionaries_level))));
    }

    // Language Filter
    public static String getLanguageFilter() {
        // Falls back to the learning language, the same value PreferenceHelper.setLanguageLearn
        // writes here when that language changes.
        return getPreferences().getString(getContext().getString(R.string.pref_key_language_filter), PreferenceHelper.getLanguageLearn());
    }

    public static void setLanguageFilter(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_key_language_filter), value);
        editor.commit();
    }

    // Need update main screen
    public static boolean isNeedUpdateMainScreen() {
        // Defaults to true, so a check made before any write asks for a main screen update.
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_need_update_main_screen), true);
    }

    public static void setNeedUpdateMainScreen(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_key_need_update_main_screen), value);
        editor.commit();
    }

    // Sync Previous Login
    public static String getSyncPreviousLogin() {
        // null, not an empty string, means that no previous login is stored.
        return getPreferences().getString(getContext().getString(R.string.pref_key_sync_previous_login), null);
    }

    public static void setSyncPreviousLogin(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_key_sync_previous_login), value);
        editor.commit();
    }

    // Last Tutor Mode
    public static TutorMode getLastTutorMode() {
        String value = getPreferences().getString(getContext().getString(R.string.pref_key_last_tutor_mode), null);
        // TutorMode.valueOf throws IllegalArgumentException if the stored text matches no
        // constant; setLastTutorMode stores toString, which equals the constant name unless
        // TutorMode overrides it.
        return value != null ? TutorMode.valueOf(value) : null;
    }

    public static void setLastTutorMode(TutorMode value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_key_last_tutor_mode), value.toString());
        editor.commit();
    }

    // Last Tutor Dictionary
    public static UUID getLastTutorDictionary() {
        String value = getPreferences().getString(getContext().getString(R.string.pref_key_last_tutor_dictionary), null);
        // Returns null when unset; UUID.fromString throws IllegalArgumentException on a malformed
        // string.
        return value != null ? UUID.fromString(value) : null;
    }

    public static void setLastTutorDictionary(UUID value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // value must be non-null because toString is called on it.
        editor.putString(getContext().getString(R.string.pref_key_last_tutor_dictionary), value.toString());
        editor.commit();
    }

    // Not ask for Google TTS
    public static boolean isNotAskGoogleTTS() {
        // Defaults to false until the flag is set.
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_not_ask_google_tts), false);
    }

    public static void setNotAskGoogleTTS(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_key_not_ask_google_tts), value);
        editor.commit();
    }

    // What's New
    public static int getWhatsNewVersion() {
        // Returns 0 when no version has been recorded.
        return getPreferences().getInt(getContext().getString(R.string.pref_key_whats_new), 0);
    }

    public static void setWhatsNewVersion(int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(getContext().getString(R.string.pref_key_whats_new), value);
        editor.commit();
    }

    // Rate app
    public static boolean isRateNever() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_rate_never), false);
    }

    public static void setRateNever(boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getContext().getString(R.string.pref_key_rate_never), value);
        editor.commit();
    }

    public static long getRateFirstLaunched() {
        // Returns 0 when no launch time has been recorded.
        return getPreferences().getLong(getContext().getString(R.string.pref_key_rate_first_launched), 0l);
    }

    public static void setRateFirstLaunched(long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(getContext().getString(R.string.pref_key_rate_first_launched), value);
        editor.commit();
    }

    // Tip
    private static final String TIP_PREFIX = "tip_";

    public static boolean isTip(String tipName) {
        // The key is the prefix plus the tip name, so the name "pkg:string/tip_x" gives
        // "tip_pkg:string/tip_x"; an unset key reads as true, so every tip counts as unseen until
        // setTip runs.
        return getPreferences().getBoolean(TIP_PREFIX + tipName, true);
    }

    public static void setTip(String tipName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Only ever writes false; nothing in this class marks a tip as unseen again.
        editor.putBoolean(TIP_PREFIX + tipName, false);
        editor.commit();
    }
}
