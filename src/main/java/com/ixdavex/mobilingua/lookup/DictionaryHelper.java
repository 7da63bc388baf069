/*
 * Holds the bundled dictionaries for the whole process. createInstance builds the single instance,
 * which sets up the PrincetonDictionary singleton, and getDict hands that dictionary out through
 * the local lookup interface. importTranscription needs createInstance to have run first and reads
 * the transcription asset into a table. getFreqDictReader opens the frequency asset without
 * touching the instance.
 */
package com.ixdavex.mobilingua.lookup;

import android.content.Context;

import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.lookup.princeton.PrincetonDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;

public class DictionaryHelper {

    private static final String FreqDictAsset = "dicts/freq.data";
    private static final String TrDictAsset = "dicts/transcription.data";
    private static DictionaryHelper instance;

    private DictionaryHelper(Context context) {
        installDicts(context);
    }

    /**
     * Only the first call builds the instance; later calls, and the contexts passed to them, are
     * ignored.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryHelper(context);
        }
    }

    /**
     * Throws rather than creating the instance lazily, because building it needs a Context, which
     * only createInstance receives.
     */
    private static synchronized DictionaryHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The instance is null");
        }
        return instance;
    }

    private void installDicts(Context context) {
        PrincetonDictionary.createInstance(context);
    }

    /**
     * The caller owns the returned reader and must close it; the text is decoded with the platform
     * default charset.
     */
    public static BufferedReader getFreqDictReader(Context context) throws IOException {
        InputStream freqStream = context.getAssets().open(FreqDictAsset);
        return new BufferedReader(new InputStreamReader(freqStream));
    }


    public static void importTranscription() {
        getInstance().importTranscriptionInternal();
    }

    private void importTranscriptionInternal() {
        Hashtable<String, String> trTable = new Hashtable<>();
        try {
            InputStream trStream = DataHelper.getContext().getAssets().open(TrDictAsset);
            BufferedReader trReader = new BufferedReader(new InputStreamReader(trStream));
            String strTr = null;
            while ((strTr = trReader.readLine()) != null) {
                // Each line is lowercased with the default locale and split at tabs. The first
                // field becomes the key and the second the value, further fields are dropped, and
                // lines without a tab are skipped. A repeated key keeps its last value.
                String[] posArray = strTr.toLowerCase(Locale.getDefault()).split("\t");
                if (posArray.length > 1) {
                    trTable.put(posArray[0].trim(), posArray[1].trim());
                }
            }
            trReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ILocalLookupDictionary getDict() {
        return PrincetonDictionary.getInstance();
    }
}
