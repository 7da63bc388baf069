/*
 * Robolectric tests of the rules behind the main screen's daily plans, built on MainScreenTest's
 * static helpers. They cover adding today's plan once with default targets, marking a synced plan
 * edited after a target change, when the test is offered, and reloading the plan list on resume.
 * Several tests pause and resume the same ActivityController to rerun the screen's resume work,
 * then read today's row.
 */
package com.ixdavex.mobilingua;

import static com.ixdavex.mobilingua.MainScreenTest.dayStart;
import static com.ixdavex.mobilingua.MainScreenTest.editTarget;
import static com.ixdavex.mobilingua.MainScreenTest.newWord;
import static com.ixdavex.mobilingua.MainScreenTest.plans;
import static com.ixdavex.mobilingua.MainScreenTest.row;
import static com.ixdavex.mobilingua.MainScreenTest.savePlan;
import static com.ixdavex.mobilingua.MainScreenTest.saveUserDictionary;
import static com.ixdavex.mobilingua.MainScreenTest.shown;
import static com.ixdavex.mobilingua.MainScreenTest.start;
import static com.ixdavex.mobilingua.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.State;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.List;

public class PlanRulesTest extends AppTest
{
    /**
     * One hour in milliseconds (3,600,000); used as the margin on each side of the test interval.
     */
    private static final long HOUR = 3600 * 1000L;

    @Before
    public void serialTasks()
    {
        // AsyncTasks run inline, as in MainScreenTest.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void todaysPlanIsAddedOnceWithDefaultTargets()
    {
        start();
        // A second start must not add a second plan for today.
        start();

        List<Plan> list = DataHelper.getPlanHelper().getList();
        assertEquals(1, list.size());
        Plan plan = list.get(0);
        assertEquals(dayStart(0), plan.getDate());
        // Targets 20, 10 and 100 when no earlier plan exists to copy them from.
        assertEquals(20, plan.getLearnWords());
        assertEquals(10, plan.getAddWords());
        assertEquals(100, plan.getReviseWords());
        // The new plan stays Added until it is synced.
        assertEquals(State.Added, plan.getState());
    }

    @Test
    public void targetEditMarksASyncedPlanEditedAndOffersSync()
    {
        // A Normal plan counts as synced, so the sync button is hidden at first.
        savePlan(0, 20, 10, 100, State.Normal);
        MainActivity main = start().get();
        assertFalse(shown(row(main, 0), R.id.syncLayout));

        editTarget(main, R.id.addWordsLayout, 15);

        Plan plan = DataHelper.getPlanHelper().getList().get(0);
        assertEquals(15, plan.getAddWords());
        // Changing the add target from 10 to 15 marks the plan Edited, and the sync button comes
        // back.
        assertEquals(State.Edited, plan.getState());
        assertEquals("0/15", text(row(main, 0), R.id.addWordsTextView));
        assertTrue(shown(row(main, 0), R.id.syncLayout));
    }

    @Test
    public void testIsOfferedToEnglishLearnersWhenTheLastTestIsOlderThanTheInterval()
    {
        ActivityController<MainActivity> controller = start();
        // With no test date stored yet, the test is offered.
        assertTrue(testOffered(controller));

        // The interval is stored in days and turned into milliseconds here.
        long interval = PreferenceHelper.getTestInterval() * 24 * HOUR;
        // A last test one hour short of the interval hides the test; one hour past it, below,
        // shows it again.
        PreferenceStore.setTestDate(new Date(System.currentTimeMillis() - interval + HOUR));
        assertFalse(testOffered(controller));

        PreferenceStore.setTestDate(new Date(System.currentTimeMillis() - interval - HOUR));
        assertTrue(testOffered(controller));

        // A German learner is not offered the test, even when it is due.
        PreferenceHelper.setLanguageLearn("de");
        assertFalse(testOffered(controller));
    }

    /** Leaves the main screen and comes back, then reads today's row. */
    private static boolean testOffered(ActivityController<MainActivity> controller)
    {
        // Resuming reruns the screen's resume work before the row is read.
        controller.pause().resume();
        idle(100);
        return shown(row(controller.get(), 0), R.id.startTestLayout);
    }

    @Test
    public void aNewWordOrATrainingReloadsTheListOnResume()
    {
        Dictionary dictionary = saveUserDictionary("My words");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();

        // EditActivity saves a new word this way.
        DataHelper.getWordHelper().save(newWord(dictionary, "cat", "кошка"), true);
        ListAdapter before = plans(main).getAdapter();
        controller.pause().resume();
        idle(100);
        // A new adapter instance shows that resume rebuilt the list rather than reusing the old
        // one.
        assertNotSame(before, plans(main).getAdapter());
        assertEquals("cat", text(row(main, 0).findViewById(R.id.dictionaryLayout), R.id.wordNameTextView));

        // A training records its history this way.
        TestContainer.createInstance();
        // The history added next is taken from this container, so it is set up first: a started
        // test with one correct answer.
        TestContainer.getInstance().startTest(10, dictionary.getServerId(), 15, true);
        TestContainer.getInstance().setCorrect(1);
        DataHelper.getHistoryHelper().add();
        before = plans(main).getAdapter();
        controller.pause().resume();
        idle(100);
        assertNotSame(before, plans(main).getAdapter());
        assertEquals("My words", text(row(main, 0).findViewById(R.id.learningLayout), R.id.historyDictTextView));
    }
}
