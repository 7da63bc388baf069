/*
 * Imports words from a JSON file whose root holds a "wordsList" array. For each entry it builds a
 * native WordData and a reversed translate WordData, and it builds a Word that links both to the
 * active dictionary. It saves the two data rows before the word. The public entry point reports
 * success as a boolean, and any exception from opening, reading, parsing or saving makes it return
 * false.
 */
package com.ixdavex.mobilingua.db;

import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferHelper
{
	// VTutor import
	
    public static boolean importVTutor(String fileName)
    {
    	// Exceptions thrown by importData outside its own try, such as from the dictionary lookup,
    	// also end up in this catch and give false.
    	File file = new File(fileName);
	    BufferedReader reader;
		boolean result;
    	try
    	{
    		reader = new BufferedReader(new FileReader(file));
    	    result = importData(reader);
    		reader.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    		result = false;
    	}          	
        return result;
    }
    
    private static boolean importData(BufferedReader reader)
    {
    	// Looked up before the try, and a null result only fails later at dictionary.getServerId()
    	// inside the loop, where the catch turns it into false.
    	Dictionary dictionary = DataHelper.getDictHelper().getActiveDictionary(false);
    	
    	boolean result = false;
    	try
    	{	
			// The whole file is read into one string before parsing, so a file that is not valid
			// JSON fails before any word is saved.
			JSONObject jRoot = new JSONObject(Helper.readFileAsString(reader));
		
            // Get list of words
            JSONArray jList = jRoot.getJSONArray("wordsList");
            for (int i = 0; i < jList.length(); i++)
            {
            	JSONObject jWord = jList.getJSONObject(i);
            	
            	// A date of 0 is replaced by the current time; a missing "date" key throws and
            	// aborts the import.
            	Date date = jWord.getLong("date") == 0 ? new Date() : new Date(jWord.getLong("date")); 
    			
				// The optional counters use isNull, which is true both for a JSON null and for an
				// absent key, so either case defaults to 0; "name", "translation", "keyWord" and
				// "marked" are required.
				WordData wdNative = new WordData(
					0, UUID.randomUUID(), 
					jWord.getString("name"), jWord.getString("translation"), jWord.getString("keyWord"),
                    jWord.getInt("marked"),	date,
                    jWord.isNull("incorrect") ? 0 : jWord.getInt("incorrect"),
                    jWord.isNull("retention") ? 0 : jWord.getInt("retention"),
                    jWord.isNull("retentionMax") ? 0 : jWord.getInt("retentionMax")
                    );
				
				// The reverse direction swaps text and translation and uses "name" as the key
				// word, because the entry has no separate key word for this side.
				WordData wdTranslate = new WordData(
					0, UUID.randomUUID(), 
					jWord.getString("translation"), jWord.getString("name"), jWord.getString("name"),
                    jWord.getInt("marked"),	date,
                    jWord.isNull("incorrect") ? 0 : jWord.getInt("incorrect"),
                    jWord.isNull("retention") ? 0 : jWord.getInt("retention"),
                    jWord.isNull("retentionMax") ? 0 : jWord.getInt("retentionMax")
                    );
				
				// Every id is a fresh random UUID, so importing the same file twice duplicates all
				// words. createDate is the add date and date the learn date; without createDate
				// both are date, which the learnt-word queries do not count as learnt.
				Word word = new Word(
					0, UUID.randomUUID(), 					
                    jWord.isNull("flags") ? 0 : jWord.getInt("flags"),
					jWord.getString("transcription"), 
					jWord.isNull("sound") ? null : jWord.getString("sound"),
					jWord.isNull("example") ? null : jWord.getString("example"),
					null, 								// Theme
					dictionary.getServerId(), 			// Dictionary ID										
                    State.Added, 						// State     
					jWord.isNull("createDate") ? date : new Date(jWord.getLong("createDate")), 		// Add date         
					date, 								// Learn date         
                    LanguageLevel.None, 				// Level     
	                true,								// IsNative
	                wdNative, 							// Native data
	                wdTranslate,						// Translate data	
	                false								// Is Phrase
	                );
 				
                // Save data
				DataHelper.getWordDataHelper().save(wdNative);
				// Both WordData rows are saved before the Word that references them by id.
				DataHelper.getWordDataHelper().save(wdTranslate);
				DataHelper.getWordHelper().save(word, false);    	 	
            }
            
    		// Reached only after every entry in the list has been saved.
    		result = true;
    	} catch (Exception e) {
    		// A missing required key such as "transcription" or "marked" throws a JSONException
    		// and lands here.
    		result = false;
    	}
    	
    	return result;
    }
}
