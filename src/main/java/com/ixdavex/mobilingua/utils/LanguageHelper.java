/*
 * Holds process-wide language data behind a single instance that createInstance must build before
 * any static getter is used. The constructor parses the Languages.json asset into AppLanguage
 * entries keyed by code, builds an alphabetically sorted list of ISO languages with display names,
 * and starts a TextToSpeech engine. Once the engine initialises, an ordered broadcast asks speech
 * recognition for its languages. The receiver keeps those that text-to-speech can also speak, then
 * shuts the engine down, so supported-language queries see an empty set until that result arrives.
 */
package com.ixdavex.mobilingua.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.data.LanguageLevel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageHelper {
    private static final String LOG_TAG = "LanguageHelper";
    private static final String LANGUAGES_ASSET_PATH = "Languages.json";

    private static LanguageHelper instance;
    /**
     * Maps a bare language code to the first full recognizer tag seen for it, for example "en" to
     * "en-US".
     */
    private HashMap<String, String> supportedLanguages = new HashMap<String, String>();
    private HashMap<String, AppLanguage> appLanguages = new HashMap<String, AppLanguage>();
    /**
     * languages and displayLanguages are parallel arrays in display-name order, so index i in one
     * matches index i in the other.
     */
    private String[] languages;
    private CharSequence[] displayLanguages;
    private TextToSpeech tts;

    /**
     * Exclusive upper vocabulary bounds of the Beginner, Intermediate and Advanced levels; at
     * ADVANCED_WORDS_COUNT or more the level is Proficient.
     */
    private static final int BEGINNER_WORDS_COUNT = 2500;
    private static final int INTERMEDIATE_WORDS_COUNT = 5500;
    private static final int ADVANCED_WORDS_COUNT = 9000;

    /**
     * synchronized stops two callers from each building an instance; any call after the first does
     * nothing.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new LanguageHelper(context);
        }
    }

    private LanguageHelper(final Context context) {

        try
        {
            InputStream stream = context.getAssets().open(LANGUAGES_ASSET_PATH);
            BufferedReader bf = new BufferedReader(new InputStreamReader(stream));

            // Each element needs code, positive, negative, locale and an instructions object with
            // results and revise; a missing key throws, and since the catch wraps the whole loop,
            // the entries after it are not loaded.
            JSONArray appLanguagesJSON = new JSONArray(Helper.readFileAsString(bf));
            for(int i = 0; i < appLanguagesJSON.length(); ++i) {
                JSONObject languageObject = appLanguagesJSON.getJSONObject(i);
                JSONObject instructionsObject = languageObject.getJSONObject("instructions");
                AppLanguage appLanguage = new AppLanguage(
                        languageObject.getString("positive"),
                        languageObject.getString("negative"),
                        instructionsObject.getString("results"),
                        instructionsObject.getString("revise"),
                        languageObject.getString("locale"));
                // alphabet and spell are comma-separated lists paired by position, so the first
                // letter maps to the first spelling.
                if (languageObject.has("alphabet") && languageObject.has("spell")) {
                    String alphabet = languageObject.getString("alphabet");
                    String spell = languageObject.getString("spell");
                    String[] alphabetParts = alphabet.split(",");
                    String[] spellParts = spell.split(",");
                    for(int j = 0; j < alphabetParts.length; ++j) {
                        appLanguage.getSpell().put(alphabetParts[j], spellParts[j]);
                    }
                }
                appLanguages.put(languageObject.getString("code"), appLanguage);
            }
            bf.close();
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, e.toString());
        }

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On error the engine is dropped, and the receiver then accepts every recognizer
                // language without a TTS check.
                if (status == TextToSpeech.ERROR) {
                    tts = null;
                }
                Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                // The receiver is passed as the final result receiver, so it sees the extras that
                // the recognizer's receivers put into the ordered broadcast.
                context.sendOrderedBroadcast(detailsIntent, null, new LangBroadcastReceiver(), null, Activity.RESULT_OK, null, null);
            }
        });

        //Get the list of languages
        Map<CharSequence, String> langMap = new HashMap();
        languages = Locale.getISOLanguages();
        displayLanguages = new CharSequence[languages.length];

        // At this point languages is still in ISO order; the map links each display name back to
        // its code.
        int i = 0;
        for (String language : languages) {
            Locale loc = new Locale(language);
            displayLanguages[i] = loc.getDisplayLanguage();
            langMap.put(displayLanguages[i], languages[i]);
            i++;
        }

        // Sorting the display names and then rewriting languages through the map keeps the two
        // arrays aligned. Example: codes de, en give German, English; after sorting,
        // displayLanguages is English, German and languages becomes en, de.
        Arrays.sort(displayLanguages);
        int ii = 0;
        for (CharSequence lang: displayLanguages) {
            languages[ii++] = langMap.get(lang);
        }
    }

    public static String[] getLanguages() {
        return instance.languages;
    }

    public static CharSequence[] getDisplayLanguages() {
        return instance.displayLanguages;
    }

    /**
     * Shows a warning dialog naming the language in the device's display language when it is not
     * supported; otherwise shows nothing.
     */
    public static void checkLanguage(Context context, String language) {
        if ( !LanguageHelper.isLanguageSupported(language) ) {
            Locale locale = new Locale(language);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alert_dialog_alarm)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(context.getString(R.string.fragment_settings_not_supported,locale.getDisplayLanguage()))
                    .setIcon(R.drawable.ic_warning_128)
                    .setPositiveButton(R.string.alert_dialog_ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static boolean isLanguageSupported(String language) {
        return instance.supportedLanguages.containsKey(language);
    }

    /**
     * The locale from Languages.json wins; otherwise the recognizer tag is returned, or null if
     * the code is in neither.
     */
    public static String getDefaultLanguageLocale(String language) {
        // App language annotation have a priority
        AppLanguage appLanguage = getAppLanguage(language);
        if (appLanguage != null) return appLanguage.getLocale();
        // Get default locale language for TTS
        return instance.supportedLanguages.get(language);
    }

    /**
     * The receiver calls this once the supported list is built, so the engine lives only for that
     * check; the null check makes a second call do nothing.
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public static AppLanguage getAppLanguage(String code) {
        return instance.appLanguages.get(code);
    }

    /**
     * Example: 3000 words is not below 2500 but is below 5500, so Intermediate; 9000 or more is
     * Proficient.
     */
    public static LanguageLevel calcLanguageLevel(int vocabularySize) {
        LanguageLevel languageLevel = LanguageLevel.Proficient;

        if (vocabularySize < BEGINNER_WORDS_COUNT) {
            languageLevel = LanguageLevel.Beginner;
        }
        else if (vocabularySize < INTERMEDIATE_WORDS_COUNT) {
            languageLevel = LanguageLevel.Intermediate;
        }
        else if (vocabularySize < ADVANCED_WORDS_COUNT) {
            languageLevel = LanguageLevel.Advanced;
        }
        return languageLevel;
    }

    /**
     * Returns the vocabulary size that ends the given level; Proficient has no next level and
     * gives 0.
     */
    public static int getNextLanguageLevelThreshold(LanguageLevel languageLevel) {
        int threshold = 0;
        switch(languageLevel) {
            case Beginner: threshold = BEGINNER_WORDS_COUNT; break;
            case Intermediate: threshold = INTERMEDIATE_WORDS_COUNT; break;
            case Advanced: threshold = ADVANCED_WORDS_COUNT; break;
        }
        return threshold;
    }


    private class LangBroadcastReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) gives an empty bundle rather than null when no extras were
            // set.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                List<String> languagesList = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                for (String language: languagesList) {
                    // Does tts lang also supports of this lang
                    if (tts == null || tts.isLanguageAvailable(Locale.forLanguageTag(language)) >= TextToSpeech.LANG_AVAILABLE) {
                        int i = language.lastIndexOf("-");
                        if (i != -1) {
                            String name = language.substring(0, i);
                            if (!supportedLanguages.containsKey(name)) {
                                supportedLanguages.put(name, language);
                            }
                        }
                    }
                }
            }
            // This is the outer instance's shutdown, which releases the TTS engine.
            shutdown();
        }
    }
}
