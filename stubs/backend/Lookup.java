package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Part of the stand-in for the app's backend (see BackendServer): the word lookup behind
 * /en/Lookup/Langs, /List and /Get, answered from the server's own English-based data file
 * (lookup.json). Each entry is an English word with its parts of speech and meanings; a meaning
 * has an English definition and example, English synonyms, and translations of the word and the
 * example into other languages. "en-en" serves the definitions, "en-xx" the translations, and
 * "xx-en" the same data read backwards (the entries whose translation is the text).
 */
final class Lookup
{
    /**
     * The app's part-of-speech order: a PosType number is an index into it.
     */
    private static final List<String> POS_TYPES = Arrays.asList("Noun", "Pronoun", "Adjective", "Verb",
            "Adverb", "Preposition", "Conjunction", "Interjection", "Article");
    private static final String ENGLISH = "en";
    private static final int LIST_LIMIT = 20;

    private final String bilingualSource;
    private final String definitionSource;
    private final List<Map<String, Object>> entries;

    @SuppressWarnings("unchecked")
    Lookup(Map<String, Object> data)
    {
        Map<String, Object> sources = (Map<String, Object>) data.get("Sources");
        bilingualSource = (String) sources.get("Bilingual");
        definitionSource = (String) sources.get("Definitions");
        entries = new ArrayList<>();
        for (Object entry : (List<Object>) data.get("Entries"))
            entries.add((Map<String, Object>) entry);
    }

    /**
     * Every "from-to" pair the data serves: "en-en" when there are definitions, and "en-xx" and
     * "xx-en" for each language xx with translations.
     */
    List<String> langs()
    {
        TreeSet<String> pairs = new TreeSet<>();
        for (Map<String, Object> entry : entries)
        {
            for (Map<String, Object> tr : meanings(entry))
            {
                if (tr.get("Def") != null)
                    pairs.add(ENGLISH + "-" + ENGLISH);
                for (String language : texts(tr, "Mean").keySet())
                {
                    pairs.add(ENGLISH + "-" + language);
                    pairs.add(language + "-" + ENGLISH);
                }
            }
        }
        return new ArrayList<>(pairs);
    }

    /**
     * Words of the source language that start with the text and can be looked up in this
     * direction, sorted, at most LIST_LIMIT.
     */
    List<String> list(String text, String from, String to)
    {
        String key = normalize(text);
        TreeSet<String> words = new TreeSet<>();
        if (key.isEmpty())
            return new ArrayList<>();
        for (Map<String, Object> entry : entries)
        {
            for (Map<String, Object> tr : meanings(entry))
            {
                String word = null;
                if (from.equals(ENGLISH))
                {
                    if (to.equals(ENGLISH) ? tr.get("Def") != null : texts(tr, "Mean").containsKey(to))
                        word = (String) entry.get("Word");
                }
                else if (to.equals(ENGLISH))
                    word = texts(tr, "Mean").get(from);
                if (word != null && normalize(word).startsWith(key))
                    words.add(word);
            }
        }
        List<String> result = new ArrayList<>(words);
        return result.size() > LIST_LIMIT ? result.subList(0, LIST_LIMIT) : result;
    }

    /**
     * The definitions of the text in this direction as the app reads them: {"LookupSourceDefs":
     * [{"Source", "LookupDefs": [{"PosType", "Transcription", "LookupTrs": [{"Mean", "Examples":
     * [{"Example", "ExampleTr"}], "Syns"}]}]}]}. A text found nowhere gives an empty list.
     */
    Map<String, Object> get(String text, String from, String to)
    {
        String key = normalize(text);
        // LookupDefs by part of speech, in the order they are first met
        Map<String, Map<String, Object>> defs = new LinkedHashMap<>();
        for (Map<String, Object> entry : entries)
        {
            boolean forward = from.equals(ENGLISH) && normalize((String) entry.get("Word")).equals(key);
            for (Map<String, Object> def : list(entry, "Defs"))
            {
                for (Map<String, Object> tr : list(def, "Trs"))
                {
                    Map<String, Object> lookupTr = null;
                    if (forward && to.equals(ENGLISH) && tr.get("Def") != null)
                        lookupTr = lookupTr((String) tr.get("Def"), (String) tr.get("Example"), null, tr.get("Syns"));
                    else if (forward && texts(tr, "Mean").containsKey(to))
                        lookupTr = lookupTr(texts(tr, "Mean").get(to), (String) tr.get("Example"),
                                texts(tr, "ExampleTr").get(to), tr.get("Syns"));
                    else if (!from.equals(ENGLISH) && to.equals(ENGLISH) && texts(tr, "Mean").containsKey(from)
                            && normalize(texts(tr, "Mean").get(from)).equals(key))
                        lookupTr = lookupTr((String) entry.get("Word"), texts(tr, "ExampleTr").get(from),
                                (String) tr.get("Example"), null);
                    if (lookupTr == null)
                        continue;

                    String pos = (String) def.get("Pos");
                    Map<String, Object> lookupDef = defs.get(pos);
                    if (lookupDef == null)
                    {
                        lookupDef = new LinkedHashMap<>();
                        int posType = POS_TYPES.indexOf(pos);
                        if (posType < 0)
                            throw new IllegalStateException("lookup data: unknown part of speech " + pos);
                        lookupDef.put("PosType", (long) posType);
                        // the transcription is of the English word, so only a forward lookup has it
                        lookupDef.put("Transcription", forward ? entry.get("Transcription") : null);
                        lookupDef.put("LookupTrs", new ArrayList<Object>());
                        defs.put(pos, lookupDef);
                    }
                    lookupTrs(lookupDef).add(lookupTr);
                }
            }
        }

        List<Object> sourceDefs = new ArrayList<>();
        if (!defs.isEmpty())
        {
            Map<String, Object> sourceDef = new LinkedHashMap<>();
            sourceDef.put("Source", from.equals(to) ? definitionSource : bilingualSource);
            sourceDef.put("LookupDefs", new ArrayList<Object>(defs.values()));
            sourceDefs.add(sourceDef);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("LookupSourceDefs", sourceDefs);
        return result;
    }

    private static Map<String, Object> lookupTr(String mean, String example, String exampleTr, Object syns)
    {
        Map<String, Object> tr = new LinkedHashMap<>();
        tr.put("Mean", mean);
        List<Object> examples = new ArrayList<>();
        if (example != null || exampleTr != null)
        {
            Map<String, Object> ex = new LinkedHashMap<>();
            ex.put("Example", example);
            ex.put("ExampleTr", exampleTr);
            examples.add(ex);
        }
        tr.put("Examples", examples);
        if (syns instanceof List && !((List<?>) syns).isEmpty())
            tr.put("Syns", syns);
        return tr;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> lookupTrs(Map<String, Object> lookupDef)
    {
        return (List<Object>) lookupDef.get("LookupTrs");
    }

    private static List<Map<String, Object>> meanings(Map<String, Object> entry)
    {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> def : list(entry, "Defs"))
            result.addAll(list(def, "Trs"));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> texts(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value == null ? Collections.<String, String>emptyMap() : (Map<String, String>) value;
    }

    private static String normalize(String text)
    {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }
}
