/*
 * Synchronizes local database tables and user preferences with a remote sync service, and
 * registers accounts. Each public sync method fetches one collection through the inherited request
 * helper. It matches server rows to local rows by server id, or by date for plans, and overwrites
 * or creates the local rows. It then pushes, deletes or drops the rows left over, according to
 * their State flag. The word pass is incremental: it asks only for rows newer than the stored sync
 * version and tracks the highest row TimeStamp in timeStampMax. Words are fetched for each
 * dictionary currently stored locally, so the dictionary pass decides which dictionaries they are
 * read for.
 */
package com.ixdavex.mobilingua.server;

import android.content.Context;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.DictionaryFolder;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.Purchase;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the request helper and the context and cookiesHeader fields of ServerRequest. Every sync
 * method propagates any failure, so the steps after the failing call in that method are not run.
 */
public class DataSyncRequest extends ServerRequest {

	/**
	 * Service endpoints. The dictionary, word and plan URIs get "/" plus a server id appended for
	 * single-item PUT or DELETE calls.
	 */
	private static final String DICTIONARY_URL = "https://sync.example/api/Dictionary";
	private static final String REGISTER_URL = "https://sync.example/en/Account/APIRegister";
	private static final String REGISTER_EXTERNAL_URL = "https://sync.example/en/Account/APIExternalRegister";
	private static final String WORDS_URL = "https://sync.example/api/Words";
	private static final String WORD_URL = "https://sync.example/api/Word";
	private static final String USER_URL = "https://sync.example/api/User";
	private static final String PLAN_URL = "https://sync.example/api/Plan";
	private static final String FOLDER_URL = "https://sync.example/api/DictionaryFolder";
	private static final String PRODUCT_URL = "https://sync.example/api/Product";
	private static final String PURCHASE_URL = "https://sync.example/api/Purchase";
	private static final String HISTORY_URL = "https://sync.example/api/TestHistory";
	/**
	 * Highest word TimeStamp seen during the current words() run. It starts at the stored sync
	 * version and is raised by getWord for each parsed row.
	 */
	private long timeStampMax;
	
	public DataSyncRequest(Context context) {
		super(context);
	}

	/**
	 * Server rows overwrite matching local purchases or are inserted as new ones. Local purchases
	 * the server did not list are uploaded.
	 */
	public void purchases() throws Exception {
		StringBuilder builder = new StringBuilder();
		request(PURCHASE_URL, "GET", false, null, builder, 200);
		
		// Serves as a working set: matched entries are removed, so only local-only purchases
		// remain after the loop.
		List<Purchase> localPurchases = DataHelper.getPurchaseHelper().getList();
		
		JSONArray arr = new JSONArray(builder.toString());
		for(int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			// A malformed or missing Id throws and aborts the whole pass.
			UUID serverId = UUID.fromString(obj.getString("Id"));
			
			Purchase localPurchase = null;
			for(Purchase item : localPurchases) {
				if(item.getServerId().equals(serverId)) {
					localPurchase = item;
					break;
				}
			}			
			if(localPurchase != null)
				localPurchases.remove(localPurchase);
			else {
				localPurchase = new Purchase();
				// Id 0 is used throughout this class for a row that has no local record yet.
				localPurchase.setId(0);
				localPurchase.setServerId(serverId);
			} 
			
			// The server copy wins; any local Data and Signature are overwritten.
			localPurchase.setData(obj.getString("Data"));
			localPurchase.setSignature(obj.getString("Signature"));
			
			DataHelper.getPurchaseHelper().save(localPurchase);
		}
		
		// Local purchases the server did not return are uploaded but not re-saved locally.
		for(Purchase item : localPurchases) {
			uploadPurchase(item);
		}
	}
	
	/**
	 * Sends a single purchase as JSON and expects status 201.
	 */
	private void uploadPurchase(Purchase purchase) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("Id", purchase.getServerId());		
		obj.put("Data", purchase.getData());		
		obj.put("Signature", purchase.getSignature());
		request(DataSyncRequest.PURCHASE_URL, "POST", true, obj.toString(), null, 201);
	}

	/**
	 * Same pull-then-push scheme as purchases(), applied to test history rows.
	 */
	public void histories() throws Exception {
		StringBuilder builder = new StringBuilder();
		request(HISTORY_URL, "GET", false, null, builder, 200);
		
		List<History> localHistories = DataHelper.getHistoryHelper().getList();
		
		JSONArray arr = new JSONArray(builder.toString());
		for(int i = 0; i < arr.length(); i++) {	
			JSONObject obj = arr.getJSONObject(i);					
			UUID serverId = UUID.fromString(obj.getString("Id"));
			
			History localHistory = null;
			for(History item : localHistories) {
				if(item.getServerId().equals(serverId)) {
					localHistory = item;
					break;
				}
			}			
			if(localHistory != null)
				localHistories.remove(localHistory);
			else {
				localHistory = new History();
				localHistory.setId(0);
				localHistory.setServerId(serverId);
			} 
			
			// The server sends Date as epoch milliseconds, matching what uploadHistory sends.
			localHistory.setDate(new Date(obj.getLong("Date")));			
			localHistory.setDictionaryId(UUID.fromString(obj.getString("DictionaryId")));
			localHistory.setCorrect(obj.getInt("Correct"));
			localHistory.setTotal(obj.getInt("Total"));
			localHistory.setLevels(obj.getInt("Levels"));
			
			DataHelper.getHistoryHelper().save(localHistory);
		}
		
		// Local histories missing from the response are uploaded one request each.
		for(History item : localHistories) {
			uploadHistory(item);
		}
	}
	
	/**
	 * getDate() must be non-null, because its getTime() value is sent as milliseconds.
	 */
	private void uploadHistory(History history) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("Id", history.getServerId());
		obj.put("Date", history.getDate().getTime());
		obj.put("DictionaryId", history.getDictionaryId());
		obj.put("Correct", history.getCorrect());
		obj.put("Total", history.getTotal());
		obj.put("Levels", history.getLevels());
		
		request(DataSyncRequest.HISTORY_URL, "POST", true, obj.toString(), null, 201);
	}
	    
	/**
	 * Reconciles dictionaries by State. Normal rows take the server copy, Edited rows are pushed
	 * with PUT, and Deleted rows are deleted on the server. Added rows missing on the server are
	 * POSTed, and any other local row missing on the server is removed.
	 */
	public void dictionaries() throws Exception {
		StringBuilder builder = new StringBuilder();
		request(DICTIONARY_URL, "GET", false, null, builder, 200);
		
		List<Dictionary> localDictionaries = DataHelper.getDictHelper().getList();

		JSONArray arr = new JSONArray(builder.toString());
		for(int i = 0; i < arr.length(); i++) {		
			JSONObject obj = arr.getJSONObject(i);
			UUID serverId = UUID.fromString(obj.getString("Id"));
			
			Dictionary localDictionary = null;
			for(Dictionary dict : localDictionaries) {
				if(dict.getServerId().equals(serverId)) {
					localDictionary = dict;
					break;
				}
			}

			// Unmatched server row: becomes a new local dictionary.
			if(localDictionary == null)
				localDictionary = getDictionary(obj, 0);
			else {
				// Unchanged locally, so the server copy replaces it while keeping the local id,
				// letting the save update the same record.
				if(localDictionary.getState() == State.Normal) {
					localDictionaries.remove(localDictionary);					
					localDictionary = getDictionary(obj, localDictionary.getId());																				
				} else if(localDictionary.getState()== State.Deleted) {
					localDictionaries.remove(localDictionary);
					localDictionary = null;					
				} else if(localDictionary.getState() == State.Edited) {
					localDictionaries.remove(localDictionary);
					uploadDictionary(localDictionary, true);					
				}
			}
			
			if(localDictionary != null) {
				localDictionary.setState(State.Normal);
				DataHelper.getDictHelper().save(localDictionary, false);
			}
		}
		
		// What is left here was not in the server response.
		for(Dictionary dict : localDictionaries) {
			if(dict.getState() == State.Added) {
				uploadDictionary(dict, false);
				dict.setState(State.Normal);
				DataHelper.getDictHelper().save(dict, false);
			} else {
				// Any local dictionary that is not Added and that the server no longer lists is
				// dropped locally.
				DataHelper.getDictHelper().remove(dict);
			}
		}
		
		// Re-reads the store, so only Deleted rows the server returned reach here; unmatched
		// Deleted rows were already removed above. The server delete runs first, so if it throws
		// the row stays Deleted for the next sync.
		for(Dictionary dict : DataHelper.getDictHelper().getList()) {
			if(dict.getState() == State.Deleted) {
				deleteDictionary(dict);
				DataHelper.getDictHelper().remove(dict);
			}
		}

	}
	
	/**
	 * Serializes every dictionary field. exists selects an update of a known server row rather
	 * than a create.
	 */
	private void uploadDictionary(Dictionary dict, boolean exists) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("Id", dict.getServerId());
		obj.put("Name", dict.getName());
		obj.put("Active", dict.isActive());
		obj.put("Version", dict.getVersion());
		obj.put("WordsCount", dict.getWordsCount());
		obj.put("Description", dict.getDescription());
		obj.put("NativeLanguage", dict.getNativeLanguage());
		obj.put("TranslateLanguage", dict.getTranslateLanguage());
		obj.put("Purchased", dict.isPurchased());
		obj.put("FolderId", dict.getFolderId());
		obj.put("SystemDictionaryId", dict.getSystemDictionaryId());
		obj.put("LanguageLevels", dict.getLanguageLevels());

		String uri = DICTIONARY_URL;
		String method = "POST";
		int successCode = 201;
		// For example, exists true for id X sends a PUT to the dictionary URI plus "/X" and
		// expects 204; otherwise it sends a POST to the collection and expects 201.
		if(exists) {
			uri += "/" + dict.getServerId().toString();
			method = "PUT";
			successCode = 204;
		}
		
		request(uri, method, true, obj.toString(), null, successCode);
	}
	
	private void deleteDictionary(Dictionary dict) throws Exception {
		String uri = DICTIONARY_URL + "/" + dict.getServerId();
		// Expects status 200.
		request(uri, "DELETE", true, null, null, 200);
	}
	
	/**
	 * Builds a Normal-state dictionary from a server row under the given local id, where 0 means a
	 * new row. Missing required fields throw JSONException.
	 */
	private Dictionary getDictionary(JSONObject obj, int localId) throws JSONException, ParseException {
		Dictionary localDictionary;
		localDictionary = new Dictionary();
		localDictionary.setId(localId);
		localDictionary.setServerId(UUID.fromString(obj.getString("Id")));
		localDictionary.setState(State.Normal);
		
		localDictionary.setName(obj.getString("Name"));
		localDictionary.setActive(obj.getBoolean("Active"));
		localDictionary.setVersion(obj.getInt("Version"));
		localDictionary.setWordsCount(obj.getInt("WordsCount"));
		localDictionary.setDescription(obj.getString("Description"));		
		localDictionary.setNativeLanguage(obj.getString("NativeLanguage"));
		localDictionary.setTranslateLanguage(obj.getString("TranslateLanguage"));
		localDictionary.setPurchased(obj.getBoolean("Purchased"));	
		// JSON null becomes a null UUID; a present value must be a valid UUID string.
		localDictionary.setFolderId(obj.isNull("FolderId") ? null : UUID.fromString(obj.getString("FolderId")));	
		localDictionary.setSystemDictionaryId(obj.isNull("SystemDictionaryId") ? null : UUID.fromString(obj.getString("SystemDictionaryId")));	
		localDictionary.setLanguageLevels(obj.getInt("LanguageLevels"));
		
		return localDictionary;
	}

	/**
	 * One-way pull: the server list is authoritative and folders are never uploaded.
	 */
	public void folders() throws Exception {
		StringBuilder builder = new StringBuilder();
		request(FOLDER_URL, "GET", false, null, builder, 200);
		
		List<DictionaryFolder> localFolders = DataHelper.getFolderHelper().getList();

		JSONArray arr = new JSONArray(builder.toString());
		for(int i = 0; i < arr.length(); i++) {		
			JSONObject obj = arr.getJSONObject(i);
			UUID serverId = UUID.fromString(obj.getString("Id"));
			String name = obj.getString("Name");
			
			// A JSON null ParentFolderId becomes a null parent id.
			UUID parentId = obj.isNull("ParentFolderId") ? null : UUID.fromString(obj.getString("ParentFolderId"));

			DictionaryFolder localFolder = null;
			for(DictionaryFolder folder : localFolders) {
				if(folder.getServerId().equals(serverId)) {
					localFolder = folder;
					break;
				}
			}

			// A matched folder is updated in place, keeping its local id.
			if(localFolder != null) {
				localFolder.setName(name);
				localFolder.setParentFolderId(parentId);									
				localFolders.remove(localFolder);					
			} else
				localFolder = new DictionaryFolder(0, serverId, parentId, name);					
			
			DataHelper.getFolderHelper().save(localFolder);
		}
		
		// Local folders the server did not return are removed.
		for(DictionaryFolder folder : localFolders) {
			DataHelper.getFolderHelper().remove(folder);
		}		
	}

	/**
	 * Pulls changed words for each local dictionary and reconciles them by State. Added and Edited
	 * words from all dictionaries go up in one bulk upload, and the sync version is advanced only
	 * at the very end.
	 */
	public void words() throws Exception {
		// Seeds the maximum with the stored version, so a run that parses no rows saves the same
		// value back.
		timeStampMax = PreferenceStore.getSyncVersion();

		List<Word> uploadWords = new ArrayList<Word>();
		
		for(Dictionary dict : DataHelper.getDictHelper().getList()) {
			StringBuilder builder = new StringBuilder();
			// Uses the stored version rather than timeStampMax, so every dictionary in one run is
			// asked from the same baseline. For example, version 500 and dictionary X produce the
			// dictionary URI plus "/X/500/true".
			String uri = String.format("%s/%s/%d/true", DICTIONARY_URL, dict.getServerId(), PreferenceStore.getSyncVersion());
			request(uri, "GET", false, null, builder, 200);
			
			List<Word> localWords = DataHelper.getWordHelper().getList(dict.getServerId(), State.None); //None - all

			// The response is an object whose Words array holds the changed rows.
			JSONObject response = new JSONObject(builder.toString());
			JSONArray arr = response.getJSONArray("Words");
			for(int i = 0; i < arr.length(); i++) {		
				JSONObject obj = arr.getJSONObject(i);
				UUID serverId = UUID.fromString(obj.getString("Id"));
				
				Word localWord = null;
				for(Word word : localWords) {
					if(word.getServerId().equals(serverId)) {
						localWord = word;
						break;
					}
				}
				
				// New server row. If it is flagged deleted, it is dropped below without being
				// saved.
				if(localWord == null) {
					localWord = getWord(obj, 0, 0, 0);
				} else {
					if(localWord.getState() == State.Normal) {
						localWords.remove(localWord);
						// Keeps the local ids of the word and of both WordData rows, so the save
						// updates the existing records.
						localWord = getWord(obj, localWord.getId(), localWord.getNativeData().getId(), localWord.getTranslateData().getId());																		
					} else if(localWord.getState() == State.Deleted) {
						localWords.remove(localWord);
						// The local delete wins: the word is deleted on the server first, then
						// locally, and is not saved.
						deleteWord(localWord);
						DataHelper.getWordHelper().remove(localWord);
						localWord = null;					
					} else if(localWord.getState() == State.Edited) { 
						// A local edit is kept over the server copy. The server row is parsed only
						// to see whether it was deleted there, and in that case the local word is
						// dropped; otherwise it stays queued for the upload below.
						Word server = getWord(obj, 0, 0, 0);

						if(server.isRtDeletedOnServer()) {
							localWords.remove(localWord);
							localWord.setRtDeletedOnServer(true);
						} else
							localWord = null;
					}
				}
					
				// A server copy flagged deleted is removed locally; any other result is stored as
				// Normal.
				if(localWord != null) {
					if(localWord.isRtDeletedOnServer()) {
						DataHelper.getWordHelper().remove(localWord);
					} else {
						localWord.setState(State.Normal);
						DataHelper.getWordHelper().save(localWord, false);
					}
				}
			}

			// Words left here were not in this response, or are local edits it returned. Added and
			// Edited ones are queued for one bulk upload, Deleted ones are deleted on the server and
			// then locally, and all others stay untouched rather than removed.
			for(Word localWord : localWords ) {
				if(localWord.getState() == State.Added) {
					uploadWords.add(localWord);
				} else if(localWord.getState() == State.Edited) {
					uploadWords.add(localWord);
				} else if(localWord.getState() == State.Deleted) {
					deleteWord(localWord);
					DataHelper.getWordHelper().remove(localWord);
				}
			}						
		}

		// One bulk request after all dictionaries. Only after it succeeds are the words marked
		// Normal and saved.
		if(uploadWords.size() > 0) {
			uploadWords(uploadWords);
			for(Word word : uploadWords) {
				word.setState(State.Normal);
				DataHelper.getWordHelper().save(word, false);
			}
		}
		
		// Stored last, so an exception anywhere above leaves the version unchanged and the next
		// run fetches from the same point. For example, baseline 500 with rows stamped 510 and 530
		// stores 530.
		PreferenceStore.setSyncVersion(timeStampMax);
	}
	
	/**
	 * Deletes one word on the server by its server id and expects 200.
	 */
	private void deleteWord(Word word) throws Exception {
		String uri = WORD_URL + "/" + word.getServerId();
		request(uri, "DELETE", true, null, null, 200);
	}

	/**
	 * Sends all words as a single JSON array in one POST and expects 200.
	 */
	private void uploadWords(List<Word> words) throws Exception {
		JSONArray arr = new JSONArray();
		for(int i = 0; i < words.size(); i++) {
			Word word = words.get(i);
			JSONObject obj = new JSONObject();
			obj.put("Id", word.getServerId());
			obj.put("Flags", word.getFlags());		
			obj.put("Transcription", word.getTranscription());
			obj.put("Sound", word.getSound());
			obj.put("Example", word.getExample());
			obj.put("TranslateExample", word.getTranslateExample());
			obj.put("DictionaryId", word.getDictionaryId());
			// AddDate and LearnDate must be non-null, because their getTime() values are sent as
			// milliseconds.
			obj.put("AddDate", word.getAddDate().getTime());
			obj.put("LearnDate", word.getLearnDate().getTime());
			obj.put("LanguageLevel", word.getLanguageLevel().getValue());		
			obj.put("CopyNative", word.isCopyNative());
			obj.put("Native", uploadWordData(word.getNativeData()));
			obj.put("Translate", uploadWordData(word.getTranslateData()));
				
			arr.put(obj);
		}
		
		request(WORDS_URL, "POST", true, arr.toString(), null, 200);
	}
	
	/**
	 * Builds the nested JSON for one side of a word; TestDate must be non-null.
	 */
	private JSONObject uploadWordData(WordData wordData) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("Id", wordData.getServerId());
		obj.put("Name", wordData.getName());
		obj.put("Translation", wordData.getTranslation());
		obj.put("KeyWord", wordData.getKeyWord());
		obj.put("Marked", wordData.getMarked());
		obj.put("TestDate", wordData.getTestDate().getTime());
		obj.put("Incorrect", wordData.getIncorrect());
		obj.put("Retention", wordData.getRetention());
		obj.put("RetentionMax", wordData.getRetentionMax());
		
		return obj;
	}
	
	/**
	 * Parses a server word with both WordData sides under the given local ids. It also raises
	 * timeStampMax, so every parse counts toward the saved sync version, including the check of
	 * Edited rows.
	 */
	private Word getWord(JSONObject obj, int localId, int nativeLocalId, int translateLocalId) throws JSONException, ParseException {
		WordData native_ = getWordData(obj.getJSONObject("Native"), nativeLocalId);
		WordData translate = getWordData(obj.getJSONObject("Translate"), translateLocalId);

		Date created = new Date();
		// A null AddDate falls back to the current time, and a null LearnDate falls back to
		// AddDate. So a row with both null gets now for both.
		Date addDate = obj.isNull("AddDate") ? created : new Date(obj.getLong("AddDate"));		
		Word server = new Word(localId,
							   UUID.fromString(obj.getString("Id")),
				               obj.getInt("Flags"),
				               obj.isNull("Transcription") ? null : obj.getString("Transcription"),
				               obj.isNull("Sound") ? null : obj.getString("Sound"),
				               obj.isNull("Example") ? null : obj.getString("Example"),
				               obj.isNull("TranslateExample") ? null : obj.getString("TranslateExample"),
				               UUID.fromString(obj.getString("DictionaryId")),
				               State.Normal,
				               addDate,
				               obj.isNull("LearnDate") ? addDate : new Date(obj.getLong("LearnDate")),
				               LanguageLevel.getEnum(obj.getInt("LanguageLevel")),
				               obj.getBoolean("CopyNative"),
				               native_,
				               translate,			
				               obj.getBoolean("Deleted")
				               );
		
		// For example, with timeStampMax at 500, a row stamped 520 raises it to 520, while a row
		// stamped 480 leaves it unchanged.
		long rowVersion = obj.getLong("TimeStamp");
		
		if(rowVersion > timeStampMax)	
			timeStampMax = rowVersion;
		
		return server;
	}
	
	/**
	 * A null KeyWord becomes an empty string; the other fields are required, and TestDate is read
	 * as epoch milliseconds.
	 */
	private WordData getWordData(JSONObject objData, int localDataId) throws JSONException, ParseException {
		return new WordData(localDataId,
	            			UUID.fromString(objData.getString("Id")),
	            			objData.getString("Name"),
				            objData.getString("Translation"),
				            objData.isNull("KeyWord") ? "" : objData.getString("KeyWord"),
				            objData.getInt("Marked"),
				            new Date(objData.getLong("TestDate")),				            
				            objData.getInt("Incorrect"),
				            objData.getInt("Retention"),
				            objData.getInt("RetentionMax")
				            );
	}

	/**
	 * Reconciles daily plans. Unlike the other passes, a server row is matched to a local plan by
	 * equal Date, not by server id.
	 */
	public void plans() throws Exception {
		StringBuilder builder = new StringBuilder();
		request(PLAN_URL, "GET", false, null, builder, 200);
		
		List<Plan> localPlans = DataHelper.getPlanHelper().getList();

		JSONArray arr = new JSONArray(builder.toString());
		for(int i = 0; i < arr.length(); i++) {		
			JSONObject obj = arr.getJSONObject(i);
			// The server row's id is used for new plans and as the target of an Edited upload.
			UUID planServerId = UUID.fromString(obj.getString("Id"));

			Date serverDate = new Date(obj.getLong("Date"));			
			Plan localPlan = null;
			for(Plan plan : localPlans) {
				// Date.equals compares milliseconds, so only an exact timestamp matches.
				if(plan.getDate().equals(serverDate)) {
					localPlan = plan;
					break;
				}
			}
			
			if(localPlan == null)
				localPlan = getPlan(obj, 0, planServerId);
			else {
				// Normal or Added plans take the server values but keep the local id and local
				// server id.
				if(localPlan.getState() == State.Normal || localPlan.getState() == State.Added) {
					localPlans.remove(localPlan);					
					localPlan = getPlan(obj, localPlan.getId(), localPlan.getServerId());																				
				} else if(localPlan.getState() == State.Edited) {
					localPlans.remove(localPlan);
					uploadPlan(localPlan, true, planServerId);					
				}
			}
			
			if(localPlan != null) {
				localPlan.setState(State.Normal);
				DataHelper.getPlanHelper().save(localPlan, false);
			}
		}
		
		// Only unmatched Added plans are POSTed; other unmatched plans are left untouched.
		for(Plan plan : localPlans) {
			if(plan.getState() == State.Added) {
				uploadPlan(plan, false, plan.getServerId());
				plan.setState(State.Normal);
				DataHelper.getPlanHelper().save(plan, false);
			}
		}
	}
	
	/**
	 * The serverId is passed separately because an Edited plan is sent under the id of the
	 * matching server row rather than its own.
	 */
	private void uploadPlan(Plan plan, boolean exists, UUID serverId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("Id", serverId);		
		obj.put("Date", plan.getDate().getTime());
		obj.put("LearnWords", plan.getLearnWords());
		obj.put("AddWords", plan.getAddWords());
		obj.put("ReviseWords", plan.getReviseWords());

		String uri = PLAN_URL;
		String method = "POST";
		int successCode = 201;
		// An existing plan is PUT to a URI built from the server id it goes up under and expects
		// 204. A new one is POSTed to the collection and expects 201.
		if(exists) {
			uri += "/" + serverId.toString();
			method = "PUT";
			successCode = 204;
		}
		
		request(uri, method, true, obj.toString(), null, successCode);
	}
	
	/**
	 * Builds a Normal-state plan from a server row under the given local and server ids.
	 */
	private Plan getPlan(JSONObject obj, int localId, UUID serverId) throws JSONException, ParseException {

		Plan server = new Plan(localId,
							   serverId,
				               new Date(obj.getLong("Date")),
				               obj.getInt("LearnWords"),
				               obj.getInt("AddWords"),
				               obj.getInt("ReviseWords"),
				               State.Normal);
		return server;
	}

	/**
	 * Either pushes or pulls user settings, never both in one call: local changes are sent when
	 * flagged, otherwise the server values overwrite the local preferences.
	 */
	public void user() throws Exception {
		if(PreferenceStore.isUserSettingsChanged()) {
			JSONObject obj = new JSONObject();	
			obj.put("NativeLanguage", PreferenceHelper.getLanguageNative());
			obj.put("LearningLanguage", PreferenceHelper.getLanguageLearn());
			obj.put("LanguageLevel", PreferenceHelper.getUserLevel().getValue());		
			obj.put("VocabularyLevel", PreferenceHelper.getVocabularyTestResult());
			obj.put("VocabularyThreshold", PreferenceHelper.getVocabularyThreshold());
			obj.put("VocabularyTestInterval", PreferenceHelper.getTestInterval());				
			obj.put("VocabularyTestDate", PreferenceStore.getTestDate().getTime());			
			
			request(USER_URL, "POST", true, obj.toString(), null, 204);
			
			// Cleared only after the request returns, so a failed push stays flagged and is
			// retried on the next sync.
			PreferenceStore.setUserSettingsChanged(false);
		} else {
			StringBuilder builder = new StringBuilder();
			request(USER_URL, "GET", false, null, builder, 200);
	    			
			JSONObject obj = new JSONObject(builder.toString());
			// FullVersion is only read from the server, never sent.
			PreferenceHelper.setFullVersion(obj.getBoolean("FullVersion"));
			PreferenceHelper.setLanguageNative(obj.getString("NativeLanguage"));
			PreferenceHelper.setLanguageLearn(obj.getString("LearningLanguage"));
			PreferenceHelper.setUserLevel(LanguageLevel.getEnum(obj.getInt("LanguageLevel")));
			PreferenceHelper.setVocabularyTestResult(obj.getInt("VocabularyLevel"));
			PreferenceHelper.setVocabularyThreshold(obj.getInt("VocabularyThreshold"));
			PreferenceHelper.setTestInterval(obj.getInt("VocabularyTestInterval"));					
			PreferenceStore.setTestDate(new Date(obj.getLong("VocabularyTestDate")));
		}
	}	
	
	/**
	 * Registers through an external provider token and maps the HTTP status to a Status value.
	 */
	public Status registerExternal(String network, String token) throws Exception {
    	// Installs a fresh default cookie store and clears the inherited cookie header, so
    	// registration starts without earlier session cookies.
    	CookieHandler.setDefault(new CookieManager());
    	
    	Hashtable<String,String> values = new Hashtable<String,String>();
    	values.put("NativeLanguage", PreferenceHelper.getLanguageNative());        
        values.put("TranslateLanguage", PreferenceHelper.getLanguageLearn());
        values.put("Token", token);
        values.put("Provider", network);
        values.put("Email", PreferenceHelper.getSyncLogin());
        cookiesHeader = null;
        
    	int status;
    	try {
    		StringBuilder builder = new StringBuilder();
    		// The status code is returned for the mapping below instead of being checked against a
    		// success code.
    		status = request(REGISTER_EXTERNAL_URL, "POST", false, getQuery(values), builder, -1);
    		// The response body is saved as the sync password.
    		PreferenceHelper.setSyncPassword(builder.toString());
    	} catch(Exception e) {
    		// Any failure is replaced by a localized message, and the original exception is not
    		// kept.
    		throw new Exception(context.getString(R.string.sync_register_failed));
    	}

    	// For example, 409 yields Conflict, 500 yields Error, and 200 yields Ok.
    	return
    		status == 409 ? Status.Conflict :
    		status != 200 ? Status.Error :
    		Status.Ok;	
	}

	/**
	 * Registers with the stored login and password, using the same cookie reset and status mapping
	 * as registerExternal.
	 */
	public Status register() throws Exception {
    	CookieHandler.setDefault(new CookieManager());
    	
    	Hashtable<String,String> values = new Hashtable<String,String>();
        values.put("Email", PreferenceHelper.getSyncLogin());
        values.put("NativeLanguage", PreferenceHelper.getLanguageNative());        
        values.put("TranslateLanguage", PreferenceHelper.getLanguageLearn());
        values.put("Password", PreferenceHelper.getSyncPassword());
        // ConfirmPassword always repeats the stored password.
        values.put("ConfirmPassword", PreferenceHelper.getSyncPassword());        
        
        cookiesHeader = null;
        
    	int result;
    	try {
    		// The response body is not read here; only the status code is used.
    		result = request(REGISTER_URL, "POST", false, getQuery(values), null, -1);
    	} catch(Exception e) {
    		throw new Exception(context.getString(R.string.sync_register_failed));
    	}

    	return 
    		result == 409 ? Status.Conflict :
    		result != 200 ? Status.Error :
    		Status.Ok;    			
	}

}
