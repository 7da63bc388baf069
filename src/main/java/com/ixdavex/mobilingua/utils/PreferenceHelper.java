/*
 * Holds one app-wide SharedPreferences handle and exposes each user setting as a static getter or
 * setter. createInstance must run once before any other static call, because every accessor
 * reaches the store through getInstance, which throws IllegalStateException otherwise. Getters
 * fall back to defaults read from string resources and parsed with Integer.valueOf or
 * Boolean.valueOf. Setters write with commit, which finishes the write on the calling thread
 * before returning. Changing the user level or the learning language also updates PreferenceStore,
 * which uses the same default preferences file, so that singleton must be created as well.
 */
package com.ixdavex.mobilingua.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.views.TimePreference;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Every public member is static and goes through the single instance; the Internal methods hold
 * the logic for the settings that have a getter and setter pair.
 */
public class PreferenceHelper {
    /**
     * Assigned once by createInstance and never cleared, so later createInstance calls keep the
     * first Context.
     */
    private static PreferenceHelper instance = null;
    private final Context context;
    private final SharedPreferences preferences;

    // Store Dependencies
    private PreferenceHelper(Context context) {
        // Kept for the life of the process; every key and default below is resolved through it
        // with getString, so it must be a Context that can reach the app's resources.
        this.context = context;
        // This is the default preferences file for the Context, the same one PreferenceStore
        // opens, so key names from both classes share one namespace.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Create singleton
    public static synchronized void createInstance(Context context) {
        // Only the first call builds the instance; because this and getInstance are synchronized
        // on the class, two threads cannot both create one.
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
    }

    // Get singleton
    private static synchronized PreferenceHelper getInstance() {
        // Any public accessor that reaches here before createInstance fails with this exception
        // instead of working on a null store.
        if (instance == null) {
            throw new IllegalStateException("The instance is null");
        }
        return instance;
    }

    // Get SharedPreferences object
    private SharedPreferences getPreferencesInternal() {
        return preferences;
    }

    /**
     * Static shortcut used by the settings that are read inline rather than through an Internal
     * pair; it still goes through getInstance, so the same precondition holds.
     */
    private static SharedPreferences getPreferences() {
        return getInstance().getPreferencesInternal();
    }

    // Get Application Context
    private Context getContextInternal() {
        return context;
    }

    /**
     * Lets static methods here, and other classes, resolve key and default strings without holding
     * their own Context.
     */
    public static Context getContext() {
        return getInstance().getContextInternal();
    }

    // Lookup history
    private static final String LOOKUP_LIST_HISTORY_KEY = "LookupListActivityHistoryKey";

    /**
     * Returns the stored history set, or a new empty HashSet when nothing has been saved yet.
     */
    public static Set<String> getLookupHistory() {
        return getInstance().getLookupHistoryInternal();
    }

    public static void setLookupHistory(Set<String> history) {
        getInstance().setLookupHistoryInternal(history);
    }

    private Set<String> getLookupHistoryInternal() {
        // The set returned by getStringSet is owned by SharedPreferences and must not be changed
        // in place; a caller that edits history should copy it and pass the copy to
        // setLookupHistory.
        return preferences.getStringSet(LOOKUP_LIST_HISTORY_KEY, new HashSet<>());
    }

    private void setLookupHistoryInternal(Set<String> history) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(LOOKUP_LIST_HISTORY_KEY, history);
        // commit writes synchronously, so the new value is stored before this method returns.
        editor.commit();
    }

    // Vocabulary test
    public static int getVocabularyTestResult() {
        return getInstance().getVocabularyTestResultInternal();
    }

    public static void setVocabularyTestResult(int result) {
        getInstance().setVocabularyTestResultInternal(result);
    }

    private int getVocabularyTestResultInternal() {
        // The default is a string resource parsed with Integer.valueOf, so that resource must hold
        // a plain integer or this throws NumberFormatException whenever the key is unset.
        return preferences.getInt(context.getString(R.string.pref_key_vocabulary_test), Integer.valueOf(context.getString(R.string.pref_default_vocabulary_test)));
    }

    private void setVocabularyTestResultInternal(int result) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.pref_key_vocabulary_test), result);
        editor.commit();
    }

    // Vocabulary Threshold
    public static int getVocabularyThreshold() {
        return getInstance().getVocabularyThresholdInternal();
    }

    public static void setVocabularyThreshold(int threshold) {
        getInstance().setVocabularyThresholdInternal(threshold);
    }

    private int getVocabularyThresholdInternal() {
        // Same pattern as the test result: the numeric resource default is used only while the key
        // is absent.
        return preferences.getInt(context.getString(R.string.pref_key_vocabulary_threshold), Integer.valueOf(context.getString(R.string.pref_default_vocabulary_threshold)));
    }

    private void setVocabularyThresholdInternal(int threshold) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.pref_key_vocabulary_threshold), threshold);
        editor.commit();
    }

    // User Level
    public static void setUserLevel(LanguageLevel value) {
        // LanguageLevel values are compared by identity, so when the level is unchanged nothing is
        // written and PreferenceStore is left untouched.
        if (getUserLevel() != value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // Stored as the decimal string of the level's numeric value, so a level whose value is
            // 2 is saved as "2" and parsed back by getUserLevel.
            editor.putString(getContext().getString(R.string.pref_key_user_level), String.valueOf(value.getValue()));
            editor.commit();
            // Keeps the dictionary filter level in step with the user level;
            // PreferenceStore.setFilterDictsLevel also sets the tutor level count to the same
            // number.
            PreferenceStore.setFilterDictsLevel(value);
        }
    }

    public static LanguageLevel getUserLevel() {
        // Reads the stored string or the resource default, parses it with Integer.valueOf and maps
        // the number through LanguageLevel.getEnum; a non-numeric string throws
        // NumberFormatException.
        return LanguageLevel.getEnum(Integer.valueOf(getPreferences().getString(
                getContext().getString(R.string.pref_key_user_level),
                getContext().getString(R.string.pref_default_user_level))));
    }

    // Test interval
    public static void setTestInterval(int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // The test interval is stored as an int, unlike the user level, which is kept as a string.
        editor.putInt(getContext().getString(R.string.pref_key_test_interval), value);
        editor.commit();
    }

    /**
     * The int default comes from a resource string, so that resource must be numeric.
     */
    public static int getTestInterval() {
        return getPreferences().getInt(
                getContext().getString(R.string.pref_key_test_interval),
                Integer.valueOf(getContext().getString(R.string.pref_default_test_interval)));
    }

    // Full version
    public static boolean isFullVersion() {
        return getInstance().isFullVersionInternal();
    }

    public static void setFullVersion(boolean full) {
        getInstance().setFullVersionInternal(full);
    }

    private boolean isFullVersionInternal() {
        // Boolean.valueOf gives true only for the text "true" in any letter case, so any other
        // default resource text means false.
        return preferences.getBoolean(context.getString(R.string.pref_key_full), Boolean.valueOf(context.getString(R.string.pref_default_full)));
    }

    private void setFullVersionInternal(boolean full) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.pref_key_full), full);
        editor.commit();
    }

    // Show intro
    public static boolean isIntro() {
        return getInstance().isIntroInternal();
    }

    public static void setIntro(boolean intro) {
        getInstance().setIntroInternal(intro);
    }

    private boolean isIntroInternal() {
        // Same boolean pattern: the stored value wins, and the resource default applies only while
        // the key is unset.
        return preferences.getBoolean(context.getString(R.string.pref_key_intro), Boolean.valueOf(context.getString(R.string.pref_default_intro)));
    }

    private void setIntroInternal(boolean intro) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.pref_key_intro), intro);
        editor.commit();
    }

    // Keep screen ON in tutor
    public static boolean isScreenOn() {
        return getInstance().isScreenOnInternal();
    }

    public static void setScreenOn(boolean screenOn) {
        getInstance().setScreenOnInternal(screenOn);
    }

    private boolean isScreenOnInternal() {
        return preferences.getBoolean(context.getString(R.string.pref_key_tutor_screen_on),
                Boolean.valueOf(context.getString(R.string.pref_default_tutor_screen_on)));
    }

    private void setScreenOnInternal(boolean screenOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.pref_key_tutor_screen_on), screenOn);
        editor.commit();
    }

    // Sync Login
    public static String getSyncLogin() {
        return getInstance().getSyncLoginInternal();
    }

    public static void setSyncLogin(String syncLogin) {
        getInstance().setSyncLoginInternal(syncLogin);
    }

    private String getSyncLoginInternal() {
        // Returns an empty string, not null, when no login has been saved.
        return preferences.getString(context.getString(R.string.pref_key_sync_login), "");
    }

    private void setSyncLoginInternal(String syncLogin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.pref_key_sync_login), syncLogin);
        editor.commit();
    }

    // Sync Password
    public static String getSyncPassword() {
        return getInstance().getSyncPasswordInternal();
    }

    public static void setSyncPassword(String syncPassword) {
        getInstance().setSyncPasswordInternal(syncPassword);
    }

    private String getSyncPasswordInternal() {
        // Like the login, an unset password reads back as an empty string rather than null.
        return preferences.getString(context.getString(R.string.pref_key_sync_password), "");
    }

    private void setSyncPasswordInternal(String syncPassword) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.pref_key_sync_password), syncPassword);
        editor.commit();
    }

    // Native Language
    public static String getLanguageNative() {
        // Falls back to the device locale's language code, for example "en", rather than to a
        // resource, so the default follows the system language until a value is stored.
        return getPreferences().getString(
                getContext().getString(R.string.pref_key_language_native),
                Locale.getDefault().getLanguage());
    }

    public static void setLanguageNative(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getContext().getString(R.string.pref_key_language_native), value);
        editor.commit();
    }

    // Learning Language
    public static String getLanguageLearn() {
        // Unlike the native language, the learning language default comes from a string resource.
        return getPreferences().getString(
                getContext().getString(R.string.pref_key_language_learn),
                getContext().getString(R.string.pref_default_language_learn));
    }

    public static void setLanguageLearn(String value) {
        // Only a changed value is written and propagated, so calling this again with the current
        // language leaves the language filter in PreferenceStore as it was.
        if (!getLanguageLearn().equals(value)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(getContext().getString(R.string.pref_key_language_learn), value);
            editor.commit();
            // Resets the dictionary language filter to the new learning language.
            PreferenceStore.setLanguageFilter(value);
        }
    }

    // Sync enabled
    public static boolean isSyncEnabled() {
        // This class only reads the sync flag and its related settings; it has no setters for
        // them.
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_sync_enabled), Boolean.valueOf(getContext().getString(R.string.pref_default_sync_enabled)));
    }

    public static Date getSyncTime() {
        // The stored or default time string is turned into a Date by TimePreference.toDate, the
        // same conversion getScheduledTime uses.
        return TimePreference.toDate(getPreferences().getString(getContext().getString(R.string.pref_key_sync_time), getContext().getString(R.string.pref_default_sync_time)));
    }

    // Scheduled notification enabled
    public static boolean isScheduledNotificationEnabled() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_scheduled_notification_enabled), Boolean.valueOf(getContext().getString(R.string.pref_default_scheduled_notification_enabled)));
    }

    public static Date getScheduledTime() {
        return TimePreference.toDate(getPreferences().getString(getContext().getString(R.string.pref_key_scheduled_time), getContext().getString(R.string.pref_default_scheduled_time)));
    }

    // Sync notification enabled
    public static boolean isSyncNotificationEnabled() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_sync_notification_enabled), Boolean.valueOf(getContext().getString(R.string.pref_default_sync_notification_enabled)));
    }

    // Tutor
    public static int getTutorListenDelay() {
        // The tutor settings from here on are only read by this class, each with a resource
        // default; the two delays are ints and the rest are booleans parsed with Boolean.valueOf.
        return getPreferences().getInt(getContext().getString(R.string.pref_key_tutor_listen_delay), Integer.valueOf(getContext().getString(R.string.pref_default_tutor_listen_delay)));
    }

    public static int getTutorSpellDelay() {
        return getPreferences().getInt(getContext().getString(R.string.pref_key_tutor_spell_delay), Integer.valueOf(getContext().getString(R.string.pref_default_tutor_spell_delay)));
    }

    /**
     * Each flag below returns the stored boolean if present, otherwise its resource default.
     */
    public static boolean isTutorReadAuto() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_auto_speech), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_auto_speech)));
    }

    public static boolean isTutorSpell() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_spell), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_spell)));
    }

    public static boolean isTutorSayExample() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_say_example), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_say_example)));
    }

    public static boolean isTutorSayExampleTranslation() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_say_example_translation), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_say_example_translation)));
    }

    public static boolean isTutorDisplayExample() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_display_example), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_display_example)));
    }

    public static boolean isTutorOffline() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_offline), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_offline)));
    }

    public static boolean isTutorBlockMic() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_block_mic), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_block_mic)));
    }

    public static boolean isTutorMute() {
        return getPreferences().getBoolean(getContext().getString(R.string.pref_key_tutor_mute), Boolean.valueOf(getContext().getString(R.string.pref_default_tutor_mute)));
    }
}
