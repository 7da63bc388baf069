/*
 * Runs full sync passes against a local backend through the BackendCase helpers (signedIn, sync,
 * call, remote, remoteWords, find) and checks, one entity type at a time, which side wins a
 * conflict. Each test changes data on the device through DataHelper and on the server through raw
 * HTTP calls, runs sync(), then compares both sides; most also require DataHelper.isDataModified()
 * to be false afterwards. The cut-reply test points the client at a bare socket instead, to see a
 * truncated body fail sign-in without touching the stored password.
 */
package com.ixdavex.mobilingua;

import static org.junit.Assert.*;

import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.DictionaryFolder;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.Purchase;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.server.DataSyncRequest;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The rules DataSyncTask's steps follow, entity by entity, against the backend stand-in.
 */
public class SyncRulesTest extends BackendCase
{
    /**
     * Linear search by exact name over the stored dictionaries; returns null when none matches, so
     * a missing dictionary surfaces later as a NullPointerException in the test.
     */
    private Dictionary named(String name)
    {
        for (Dictionary dictionary : DataHelper.getDictHelper().getList())
        {
            if (name.equals(dictionary.getName()))
                return dictionary;
        }
        return null;
    }

    /** The largest TimeStamp the stand-in now serves for the dictionaries stored here. */
    private long maxStamp() throws Exception
    {
        // Starts at 0, so no dictionaries or no words give 0; only dictionaries stored locally are
        // queried, one remoteWords call each.
        long max = 0;
        for (Dictionary dictionary : DataHelper.getDictHelper().getList())
        {
            JSONArray words = remoteWords(dictionary.getServerId());
            for (int i = 0; i < words.length(); i++)
                max = Math.max(max, words.getJSONObject(i).getLong("TimeStamp"));
        }
        return max;
    }

    @Test
    public void dictionariesAndFoldersFollowTheirState() throws Exception
    {
        signedIn();
        Dictionary mine = DataHelper.getDictHelper().getActiveDictionary(false);
        Dictionary food = named("Еда и напитки");
        Dictionary travel = named("В аэропорту и в гостинице");
        Dictionary german = named("Essen und Trinken");

        mine.setName("Mine");                                   // Edited here: goes up
        DataHelper.getDictHelper().save(mine, true);
        travel.setState(State.Deleted);                         // Deleted here: deleted there
        DataHelper.getDictHelper().save(travel, false);
        // find returns the server's whole JSON record and JSONObject.put returns that same object,
        // so the PUT sends the full dictionary with only Name changed.
        JSONObject renamed = find(remote("/api/Dictionary"), food.getServerId()).put("Name", "Food");
        call("PUT", "/api/Dictionary/" + food.getServerId(), renamed);   // changed there: comes down
        call("DELETE", "/api/Dictionary/" + german.getServerId(), null); // gone there: goes here
        // A folder that exists only on the device, with a fresh id and no parent; the folder count
        // of 3 checked after the sync is taken with it present.
        DataHelper.getFolderHelper().save(new DictionaryFolder(0, UUID.randomUUID(), null, "Old"));
        sync();

        JSONArray server = remote("/api/Dictionary");
        assertEquals("Mine", find(server, mine.getServerId()).getString("Name"));
        assertNull(find(server, travel.getServerId()));
        assertEquals("Food", DataHelper.getDictHelper().get(food.getServerId()).getName());
        // For both removals (deleted here, and deleted there), neither the dictionary nor any of
        // its words may remain on the device.
        for (Dictionary gone : new Dictionary[] {travel, german})
        {
            assertNull(DataHelper.getDictHelper().get(gone.getServerId()));
            assertTrue(DataHelper.getWordHelper().getList(gone.getServerId(), State.None).isEmpty());
        }
        assertEquals(3, DataHelper.getFolderHelper().getList().size());
        // Two dictionaries remain: the edited one and the one renamed on the server; travel and
        // german are gone.
        assertEquals(2, DataHelper.getDictHelper().getList().size());
        assertFalse(DataHelper.isDataModified());
    }

    @Test
    public void wordsFollowTimeStampAndState() throws Exception
    {
        signedIn();
        // Right after sign-in the stored sync version equals the largest word TimeStamp the server
        // holds for the local dictionaries, so the first sync took everything.
        assertEquals(maxStamp(), PreferenceStore.getSyncVersion());
        Dictionary mine = DataHelper.getDictHelper().getActiveDictionary(false);
        Dictionary food = DataHelper.getDictHelper().getActiveDictionary(true);

        Word added = word(mine, "гора", "mountain");
        sync();
        assertEquals("гора", find(remoteWords(mine.getServerId()), added.getServerId()).getJSONObject("Native").getString("Name"));

        // the upload is stamped after this sync's version, so the next sync gets it back: a local
        // edit made meanwhile still wins and goes up
        Word edited = DataHelper.getWordHelper().get(added.getServerId());
        edited.getNativeData().setName("горы");
        DataHelper.getWordHelper().save(edited, true);
        // The food dictionary needs at least two words: the first is edited here and deleted
        // there, the second only deleted there.
        List<Word> foodWords = DataHelper.getWordHelper().getList(food.getServerId());
        Word editedButDeletedThere = foodWords.get(0);
        editedButDeletedThere.getNativeData().setName("яблоки");
        DataHelper.getWordHelper().save(editedButDeletedThere, true);
        call("DELETE", "/api/Word/" + editedButDeletedThere.getServerId(), null);
        Word deletedThere = foodWords.get(1);
        call("DELETE", "/api/Word/" + deletedThere.getServerId(), null);
        // Read after both server deletes and before the sync; the final check requires the version
        // to land on this value, not on the newer stamp the word uploaded in this same run
        // receives.
        long expected = maxStamp();
        sync();

        assertEquals("горы", find(remoteWords(mine.getServerId()), added.getServerId()).getJSONObject("Native").getString("Name"));
        assertEquals("горы", DataHelper.getWordHelper().get(added.getServerId()).getNativeData().getName());
        // A server deletion beats a local edit: the word renamed to "яблоки" here is removed from
        // the device.
        assertNull(DataHelper.getWordHelper().get(editedButDeletedThere.getServerId()));
        assertNull(DataHelper.getWordHelper().get(deletedThere.getServerId()));
        assertEquals(expected, PreferenceStore.getSyncVersion());
        assertFalse(DataHelper.isDataModified());
    }

    /**
     * Builds a server plan record with all three word counts set to count; callers pass Date as a
     * multiple of DAY.
     */
    private static JSONObject plan(UUID id, long date, int count) throws Exception
    {
        return new JSONObject().put("Id", id.toString()).put("Date", date)
                .put("LearnWords", count).put("AddWords", count).put("ReviseWords", count);
    }

    @Test
    public void plansMatchByDate() throws Exception
    {
        signedIn();
        UUID there1 = UUID.randomUUID(), there2 = UUID.randomUUID(), there3 = UUID.randomUUID();
        call("POST", "/api/Plan", plan(there1, 100 * DAY, 5));
        call("POST", "/api/Plan", plan(there2, 101 * DAY, 6));
        call("POST", "/api/Plan", plan(there3, 102 * DAY, 8));
        // Each local plan has a fresh id that the server has never seen, so plans can only be
        // matched to days 100 and 101 by Date; one is Added, the other Edited.
        Plan added1 = new Plan(0, UUID.randomUUID(), new Date(100 * DAY), 20, 10, 100, State.Added);
        Plan edited2 = new Plan(0, UUID.randomUUID(), new Date(101 * DAY), 30, 30, 30, State.Edited);
        for (Plan plan : new Plan[] {added1, edited2})
            DataHelper.getPlanHelper().save(plan, false);
        sync();

        // Traced: on day 100 the local Added plan keeps its own id but takes the server's 5, on
        // day 101 the local Edited 30 replaces the server's 6, and day 102's plan with 8 comes
        // down, so each side ends with three plans.
        JSONArray server = remote("/api/Plan");
        assertEquals(3, server.length());
        assertEquals(30, find(server, there2).getInt("LearnWords"));
        assertEquals(5, DataHelper.getPlanHelper().get(added1.getServerId()).getLearnWords());
        assertEquals(8, DataHelper.getPlanHelper().get(there3).getLearnWords());
        assertEquals(3, DataHelper.getPlanHelper().getList().size());
        assertFalse(DataHelper.isDataModified());
    }

    @Test
    public void replyCutShortFailsTheCall() throws Exception
    {
        // a 200 whose body stops midway: the line drops after "pass"
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = cut.accept())
            {
                // One 4-byte chunk "pass" follows the chunked header, and the zero-length chunk
                // that would end the body is never sent; shutdownOutput then closes the sending
                // side, so the client sees the body end early.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npass\r\n".getBytes());
                socket.shutdownOutput();
                // Keeps the socket open until the client closes its side; an IOException here only
                // means the client went first, so it is ignored.
                socket.getInputStream().readAllBytes();
            }
            catch (IOException e)
            {
            }
        }).start();
        // The client reads its base URL from this system property, so the request below goes to
        // the cut socket.
        System.setProperty("mobilingua.server", "http://127.0.0.1:" + cut.getLocalPort());
        PreferenceHelper.setSyncPassword(PASSWORD);
        try
        {
            new DataSyncRequest(RuntimeEnvironment.getApplication()).authenticateExternal("Google", "token");
            fail("a cut reply signed in");
        }
        catch (Exception expected)
        {
        }
        cut.close();
        // A failed external sign-in must leave the stored password exactly as it was.
        assertEquals(PASSWORD, PreferenceHelper.getSyncPassword());
    }

    @Test
    public void historiesPurchasesAndUserSettings() throws Exception
    {
        signedIn();
        UUID mine = DataHelper.getDictHelper().getActiveDictionary(false).getServerId();
        UUID historyThere = UUID.randomUUID();
        call("POST", "/api/TestHistory", new JSONObject().put("Id", historyThere.toString()).put("Date", DAY)
                .put("DictionaryId", mine.toString()).put("Correct", 3).put("Total", 4).put("Levels", 1));
        // The purchase is stored only on the device; the check after the sync finds it on the
        // server under the same id.
        Purchase purchase = new Purchase(0, UUID.randomUUID(), "{\"productId\":\"full_version\",\"purchaseState\":0}", "signature");
        DataHelper.getPurchaseHelper().save(purchase);
        PreferenceHelper.setVocabularyThreshold(4000);          // changed here: goes up
        // The threshold setter is not relied on to mark the settings for upload: the changed flag
        // is raised explicitly, and the sync must clear it.
        PreferenceStore.setUserSettingsChanged(true);
        sync();

        assertEquals(3, DataHelper.getHistoryHelper().get(historyThere).getCorrect());
        assertNotNull(find(remote("/api/Purchase"), purchase.getServerId()));
        JSONObject user = new JSONObject(call("GET", "/api/User", null));
        assertEquals(4000, user.getInt("VocabularyThreshold"));
        assertFalse(PreferenceStore.isUserSettingsChanged());
        // After this first sync the purchase is on the server but the full version is still off;
        // the check after the second sync requires it to be on by then.
        assertFalse(PreferenceHelper.isFullVersion());

        call("POST", "/api/User", user.put("LanguageLevel", LanguageLevel.Advanced.getValue()));  // changed there: comes down
        sync();
        assertEquals(LanguageLevel.Advanced, PreferenceHelper.getUserLevel());
        assertTrue(PreferenceHelper.isFullVersion());
    }
}
