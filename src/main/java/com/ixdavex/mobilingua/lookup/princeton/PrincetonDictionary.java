/*
 * Serves English-to-English lookups from a WordNet dictionary read through the JWI library, with
 * results cached by the CachingDictionary superclass. createInstance builds one shared instance.
 * On first use it unzips the bundled asset into the app files folder, then opens the dictionary.
 * getInstance works only after that has succeeded. getLookupList gives prefix completions across
 * parts of speech, getLookupSourceDef turns each WordNet sense into meanings, quoted examples and
 * synonyms, and getStems finds base forms.
 */
package com.ixdavex.mobilingua.lookup.princeton;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixdavex.mobilingua.lookup.ILocalLookupDictionary;
import com.ixdavex.mobilingua.lookup.data.LookupDef;
import com.ixdavex.mobilingua.lookup.data.LookupDirection;
import com.ixdavex.mobilingua.lookup.data.LookupExample;
import com.ixdavex.mobilingua.lookup.data.LookupPosType;
import com.ixdavex.mobilingua.lookup.data.LookupSource;
import com.ixdavex.mobilingua.lookup.data.LookupSourceDef;
import com.ixdavex.mobilingua.lookup.data.LookupTr;
import com.ixdavex.mobilingua.utils.UnzipUtility;

import edu.mit.jwi.CachingDictionary;
import edu.mit.jwi.DataSourceDictionary;
import edu.mit.jwi.data.FileProvider;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;
import edu.mit.jwi.morph.WordnetStemmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PrincetonDictionary extends CachingDictionary implements ILocalLookupDictionary {

    public static final String DictFolder = "princeton";
    public static final String DictAsset = "dicts/" + DictFolder + ".zip";

    /**
     * Set by createInstance. It stays null if opening failed, so a later createInstance call tries
     * again.
     */
    private static PrincetonDictionary instance;

    public PrincetonDictionary(URL wordnetDir) {
        super(new DataSourceDictionary(new FileProvider(wordnetDir)));
    }

    /**
     * Synchronized so that concurrent first calls unzip and open the dictionary only once.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            installDictionary(context);
            instance = openDict(context);
        }
    }

    /**
     * Throws IllegalStateException until createInstance has stored an opened dictionary.
     */
    public static synchronized PrincetonDictionary getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The instance is null");
        }

        return instance;
    }

    /**
     * Unzips only when the target folder is missing, so a folder left by an earlier run is reused
     * as it is. An IOException is printed and swallowed, and openDict runs afterwards regardless.
     */
    private static void installDictionary(Context context) {
        try {
            String dataPath = context.getFilesDir().getAbsolutePath() + File.separator + DictFolder;
            File dict = new File(dataPath);
            if (!dict.exists()) {
                AssetManager assetManager = context.getAssets();
                InputStream assetStream = assetManager.open(DictAsset);
                UnzipUtility.unzip(assetStream, dataPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a file URL for the unzipped folder and opens the dictionary there. Any exception is
     * printed and yields null, which createInstance then stores.
     */
    private static PrincetonDictionary openDict(Context context) {
        PrincetonDictionary dict = null;
        try {
            String dataPath = context.getFilesDir().getAbsolutePath() + File.separator + DictFolder;
            File dictFile = new File(dataPath);
            URL wordnetDir = dictFile.toURI().toURL();

            // construct the dictionary object and open it
            dict = new PrincetonDictionary(wordnetDir);
            dict.open();
        } catch (Exception e) {
            e.printStackTrace();
            dict = null;
        }

        return dict;
    }

    /**
     * Reaches into the wrapped DataSourceDictionary to iterate one part of speech's index entries
     * positioned by pattern. checkOpen guards against use before open().
     */
    public Iterator<IIndexWord> getIndexWordIterator(POS pos, String pattern) {
        checkOpen();
        DataSourceDictionary dsd = (DataSourceDictionary)getBackingDictionary();
        return dsd.new IndexFileIterator(pos, pattern);
    }

    @Override
    public LookupDirection getDirection() {
        return new LookupDirection("en", "en");
    }

    /**
     * Collects up to limit distinct lemmas that begin with key, walking the parts of speech in
     * turn. Spaces become underscores for the search, because WordNet lemmas use underscores, and
     * turn back to spaces for display; for example, "ice cr" is searched as "ice_cr". A HashSet
     * merges lemmas shared by several parts of speech and does not keep their order. With a limit
     * of zero or less, the size check never matches, so nothing caps the result.
     */
    @Override
    public List<String> getLookupList(String key, int limit) {
        Set<String> set = new HashSet<>();
        for (POS pos : POS.values()) {
            Iterator<IIndexWord> i = getIndexWordIterator(pos, key.replace(" ", "_"));
            while (i.hasNext()) {
                IIndexWord word = i.next();
                String lemma = word.getLemma().replace("_", " ");
                // Iteration begins at the prefix, so the first lemma without it ends this part of
                // speech.
                if (!lemma.startsWith(key)) {
                    break;
                }
                set.add(lemma);
                if (set.size() == limit) {
                    break;
                }
            }
            // Leaves the outer loop as well once the cap is reached.
            if (set.size() == limit) {
                break;
            }
        }

        return new ArrayList<>(set);
    }

    /**
     * Builds one LookupDef for each part of speech in which lemma has an index entry, each holding
     * one LookupTr per WordNet sense. The transcription is set to an empty string.
     */
    @Override
    public LookupSourceDef getLookupSourceDef(String lemma) {
        LookupSourceDef lookupSourceDef = new LookupSourceDef(LookupSource.findById(LookupSource.PrincetonId));
        List<LookupDef> lookupDefs = lookupSourceDef.getLookupDefs();

        for (POS pos : POS.values()) {
            IIndexWord idxWord = getIndexWord(lemma, pos);
            // Parts of speech with no index entry for lemma add no LookupDef.
            if (idxWord == null) {
                continue;
            }

            LookupPosType lookupPosType = getPosType(pos);
            LookupDef lookupDef = new LookupDef(lemma, lookupPosType, "");
            lookupDefs.add(lookupDef);

            List<IWordID> wordIds = idxWord.getWordIDs();
            for (IWordID wordID : wordIds) {
                IWord word = getWord(wordID);
                ISynset synset = word.getSynset();

                String gloss = synset.getGloss();
                // Splits the gloss on semicolons outside quotes. Quoted parts become examples and
                // the rest are joined into the meaning. For example, a frozen dessert; "she ate ice
                // cream" gives the meaning "a frozen dessert" and the example "she ate ice cream".
                String[] glossParts = gloss.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                String mean = "";
                // Non-quoted parts are trimmed and joined with "; ", so a gloss with two
                // definitions and one quote gives "def1; def2".
                for (String part : glossParts) {
                    part = part.trim();
                    if (!part.startsWith("\"")) {
                        if (mean.length() > 0) {
                            mean += "; " + part;
                        } else {
                            mean += part;
                        }
                    }
                }
                LookupTr lookupTr = new LookupTr(lookupDef, mean);
                lookupDef.getLookupTrs().add(lookupTr);
                // A second pass turns each quoted part into an example with its quotes removed and
                // no translation.
                for (String part : glossParts) {
                    part = part.trim();
                    if (part.startsWith("\"")) {
                        lookupTr.getExamples().add(new LookupExample(part.replace("\"", ""), null));
                    }
                }
                // Synonyms are the other words of the synset, with underscores turned to spaces.
                // Any word equal to lemma is left out, and a one-word synset adds none.
                if (synset.getWords().size() > 1) {
                    for (IWord synsetWord : synset.getWords()) {
                        String syn = synsetWord.getLemma().replace("_", " ");
                        if (!syn.equals(lemma)) {
                            lookupTr.getSyns().add(syn);
                        }
                    }
                }
            }
        }

        return lookupSourceDef;
    }

    /**
     * Runs JWI's stemmer over key for every part of speech, since the part-of-speech argument is
     * null. It then turns underscores into spaces and drops repeats while keeping first-seen
     * order, so a second "run" is dropped.
     */
    @Override
    public List<String> getStems(String key) {
        // create an inflection object and try to get the base form
        WordnetStemmer stemmer = new WordnetStemmer(this);
        List<String> stems = stemmer.findStems(key, null);

        List<String> result = new ArrayList<>();
        for (String s : stems) {
            String stem = s.replace("_", " ");
            if (!result.contains(stem)) {
                result.add(stem);
            }
        }

        return result;
    }

    /**
     * Maps the four JWI parts of speech to LookupPosType. Any value not listed in the switch stays
     * null.
     */
    private LookupPosType getPosType(POS pos) {
        LookupPosType type = null;
        switch (pos) {
            case NOUN:
                type = LookupPosType.Noun;
                break;
            case ADJECTIVE:
                type = LookupPosType.Adjective;
                break;
            case ADVERB:
                type = LookupPosType.Adverb;
                break;
            case VERB:
                type = LookupPosType.Verb;
                break;
        }

        return type;
    }

}
