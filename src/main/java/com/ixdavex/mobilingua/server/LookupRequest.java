/*
 * Fetches dictionary data from the server through the inherited request method and turns the JSON
 * replies into lookup objects. Each load method collects the reply body in a StringBuilder and
 * requires status 200, since request throws on any other code before parsing starts.
 * loadLookupList and loadLookupGet send the same Text, From and To JSON body. loadLookupGet then
 * walks four nested levels: source, definition, translation, and finally examples and synonyms.
 * The only state is what ServerRequest holds, such as the cookie header reused across calls.
 */
package com.ixdavex.mobilingua.server;

import android.content.Context;

import com.ixdavex.mobilingua.lookup.data.LookupDef;
import com.ixdavex.mobilingua.lookup.data.LookupDirection;
import com.ixdavex.mobilingua.lookup.data.LookupExample;
import com.ixdavex.mobilingua.lookup.data.LookupPosType;
import com.ixdavex.mobilingua.lookup.data.LookupSource;
import com.ixdavex.mobilingua.lookup.data.LookupSourceDef;
import com.ixdavex.mobilingua.lookup.data.LookupTr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookupRequest extends ServerRequest
{
    private final static String LOOKUP_LANGS_URL = "https://dictionary.example/en/Lookup/Langs";
    private final static String LOOKUP_LIST_URL = "https://dictionary.example/en/Lookup/List";
    private final static String LOOKUP_GET_URL = "https://dictionary.example/en/Lookup/Get";
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Construct / Destruct
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public LookupRequest(Context context)
    {
        super(context);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Load Dictionaries From Server
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public List<LookupDirection> loadLookupDirections() throws Exception
    {
        StringBuilder outData = new StringBuilder();
        // No body is sent here, because inData is null and isJson is false.
        request(LOOKUP_LANGS_URL, "GET", false, null, outData, HttpsURLConnection.HTTP_OK);
        List<LookupDirection> langs = new ArrayList<LookupDirection>();
        JSONArray jarray = new JSONArray(outData.toString());
        for (int i = 0; i < jarray.length(); i++)
        {
            // Each entry is a hyphen-joined pair: "en-ru" gives from "en" and to "ru". An entry
            // with no hyphen has no pair[1] and throws ArrayIndexOutOfBoundsException.
            String pair[] = jarray.getString(i).split("-");
            langs.add(new LookupDirection(pair[0], pair[1]));
        }
        return langs;
    }
    
    public List<String> loadLookupList(String key, String from, String to) throws Exception
    {
        JSONObject jsonRequest = new JSONObject();
        // These are the field names the server reads. Because isJson is true, request sends this
        // body with a JSON content type.
        jsonRequest.put("Text", key);
        jsonRequest.put("From", from);
        jsonRequest.put("To", to);

        StringBuilder outData = new StringBuilder();
        request(LOOKUP_LIST_URL, "GET", true, jsonRequest.toString(), outData, HttpsURLConnection.HTTP_OK);

        List<String> list = new ArrayList<String>();
        // The reply is a flat array of strings, copied in server order.
        JSONArray jarray = new JSONArray(outData.toString());
        for (int i = 0; i < jarray.length(); i++)
        {
            list.add(jarray.getString(i));
        }
        return list;
    }
    
    public List<LookupSourceDef> loadLookupGet(String key, String from, String to) throws Exception
    {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("Text", key);
        jsonRequest.put("From", from);
        jsonRequest.put("To", to);
        
        StringBuilder outData = new StringBuilder();
        request(LOOKUP_GET_URL, "GET", true, jsonRequest.toString(), outData, HttpsURLConnection.HTTP_OK);
        
        // The reply is an object whose LookupSourceDefs array holds one entry per dictionary
        // source.
        JSONObject jLookupSource = new JSONObject(outData.toString());
        JSONArray jSources = jLookupSource.getJSONArray("LookupSourceDefs");
        
        List<LookupSourceDef> lookupSourceDefs = new ArrayList<LookupSourceDef>();
        
        for (int i = 0; i < jSources.length(); i++)
        {
            JSONObject jLookup = jSources.getJSONObject(i);
            // Source arrives as a UUID string, and UUID.fromString throws IllegalArgumentException
            // if it is malformed.
            LookupSource lookupSource = LookupSource.findById(UUID.fromString(jLookup.getString("Source")));
            LookupSourceDef lookupSourceDef = new LookupSourceDef(lookupSource);
            // The def is added to the result before it is filled, and later steps fill it in place
            // through getLookupDefs.
            lookupSourceDefs.add(lookupSourceDef);
            
            JSONArray jLookupDefs = jLookup.getJSONArray("LookupDefs");
            for (int j = 0; j < jLookupDefs.length(); j++)
            {
                JSONObject jLookupDef = jLookupDefs.getJSONObject(j);
                // PosType is an index into LookupPosType.values(), so the server's numbering must
                // follow the enum's declaration order; 0 picks the first constant, and an index
                // out of range throws. The isNull check keeps a JSON null transcription from
                // reaching getString.
                LookupDef lookupDef = new LookupDef(key, LookupPosType.values()[jLookupDef.getInt("PosType")], (jLookupDef.isNull("Transcription") ? null : jLookupDef.getString("Transcription")));
                lookupSourceDef.getLookupDefs().add(lookupDef);
                
                // LookupTrs and Examples are required, because getJSONArray throws if they are
                // absent or null; Syns is optional.
                JSONArray jLookupTrs = jLookupDef.getJSONArray("LookupTrs");
                for (int k = 0; k < jLookupTrs.length(); k++)
                {
                    JSONObject jLookupTr = jLookupTrs.getJSONObject(k);
                    // Each translation keeps a reference back to the definition it belongs to.
                    LookupTr lookupTr = new LookupTr(lookupDef, jLookupTr.getString("Mean"));
                    lookupDef.getLookupTrs().add(lookupTr);
    
                    JSONArray jExamples = jLookupTr.getJSONArray("Examples");
                    for (int l = 0; l < jExamples.length(); l++)
                    {
                        JSONObject jExample = jExamples.getJSONObject(l);
                        // Either side of an example may be null on its own.
                        LookupExample lookupExample = new LookupExample((jExample.isNull("Example") ? null : jExample.getString("Example")), (jExample.isNull("ExampleTr") ? null : jExample.getString("ExampleTr")));
                        lookupTr.getExamples().add(lookupExample);
                    }
                    // isNull is also true when the key is absent, so a missing Syns is skipped
                    // rather than throwing.
                    if (!jLookupTr.isNull("Syns"))
                    {
                        JSONArray jSyns = jLookupTr.getJSONArray("Syns");
                        for (int l = 0; l < jSyns.length(); l++)
                            lookupTr.getSyns().add(jSyns.getString(l));
                    }
                }
            }
        }
        return lookupSourceDefs;
    }
}
