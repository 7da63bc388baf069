/*
 * Gathers one plan's progress figures and turns them into a single percentage. load() asks the
 * plan helper for learnt, added and revised word counts and then fetches the words and history
 * entries dated within one day of the plan's date. The get… methods cap each count at the plan's
 * target, and getProgress averages those capped ratios. As a Parcelable it carries only the flags,
 * the counts and the plan's server id. On the receiving side it looks the plan up again and, if
 * the sender had loaded, re-queries the two lists instead of transporting them.
 */
package com.ixdavex.mobilingua.aux;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.History;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Plan;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class PlanData implements Parcelable
{
 	private Plan plan;
	/**
	 * loaded is true once load() has run, which the public constructor always does;
	 * currentLanguage decides whether the learnt counts are filtered by the learning language from
	 * preferences.
	 */
	private boolean loaded, currentLanguage;
	private int totalLearnt, totalLearntCurrentLevel, totalAdded, totalRevised;
	private List<Word> wordList;
	private List<History> historyList;

	public PlanData(Plan plan, boolean currentLanguage)
	{
		this.plan = plan;
		this.currentLanguage = currentLanguage;
		
		load();
	}

    public void load()
    {
    	// The total uses LanguageLevel.None while the next line uses the user's level from
    	// preferences, so the two counts share the same plan and language filter but differ in
    	// level.
    	totalLearnt = DataHelper.getPlanHelper().getLearntWordsCount(plan, LanguageLevel.None, currentLanguage ? PreferenceHelper.getLanguageLearn() : null);    
    	totalLearntCurrentLevel = DataHelper.getPlanHelper().getLearntWordsCount(plan, PreferenceHelper.getUserLevel(), currentLanguage ? PreferenceHelper.getLanguageLearn() : null);    	
    	totalAdded = DataHelper.getPlanHelper().getAddedWordsCount(plan);
    	totalRevised = DataHelper.getPlanHelper().getRevisedWordsCount(plan);
 
    	// The lists are fetched after the counts, and loaded is set last, so a failure in any
    	// query leaves the flag false.
    	loadLearning();
    	
    	loaded = true;
    }

	public Plan getPlan() { return plan; }

	public int getTotalAdded() { return totalAdded; }

	public int getTotalLearnt() { return totalLearnt; }

	public int getTotalRevised() { return totalRevised; }
	
	public List<History> getHistoryList() { return historyList; }

	public List<Word> getWordList() { return wordList; }

	/**
	 * Not parceled: a parceled copy rebuilds both lists by calling this again from the plan's
	 * date.
	 */
	private void loadLearning()
	{
    	// The window runs from the plan's exact date and time to the same moment one day later,
    	// e.g. 10:00 on one day to 10:00 the next; it does not snap to midnight.
    	Calendar endDate = GregorianCalendar.getInstance();
    	endDate.setTime(getPlan().getDate());
    	endDate.add(Calendar.DAY_OF_YEAR, 1);
  	
    	// Get learning words
    	wordList = DataHelper.getWordHelper().getUserList(getPlan().getDate(), endDate.getTime());
    	historyList = DataHelper.getHistoryHelper().getList(getPlan().getDate(), endDate.getTime());
	}

    /**
     * Capping keeps each ratio in getProgress at most 1, e.g. 12 learnt against a target of 10
     * reports 10.
     */
    public int getLearnt() { return Math.min(getTotalLearnt(), getPlan().getLearnWords()); }
    public int getAdded() { return Math.min(getTotalAdded(), getPlan().getAddWords()); }
    public int getRevised() { return Math.min(getTotalRevised(), getPlan().getReviseWords()); }
	
	/**
	 * Each target greater than zero adds one ratio, and the result is their average times 100. For
	 * example, learn 5 of 10 (0.5), an add target of 0 (skipped) and revise 4 of 4 (1.0) give 1.5
	 * / 2 × 100 = 75. With no positive targets it returns 0 rather than dividing by zero.
	 */
	public double getProgress()
	{
		double count = 0, percent = 0;
		if (getPlan().getLearnWords() > 0) { count++; percent += (getLearnt() / (double)getPlan().getLearnWords()); }
		if (getPlan().getAddWords() > 0) { count++; percent += (getAdded() / (double)getPlan().getAddWords()); }
		if (getPlan().getReviseWords() > 0) { count++; percent += (getRevised() / (double)getPlan().getReviseWords()); }
		
		return count != 0 ? 100 * percent / count : 0;
	}

	public int getTotalLearntCurrentLevel()
	{
		return totalLearntCurrentLevel;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in the Parcel constructor exactly, since
		// fields are read back by position.
		dest.writeInt(loaded ? 1 : 0);
		dest.writeInt(currentLanguage ? 1 : 0);
		
		dest.writeInt(totalLearnt);
		dest.writeInt(totalLearntCurrentLevel);
		dest.writeInt(totalAdded);
		dest.writeInt(totalRevised);
		// Only the plan's server id is written; the receiving side reloads the full Plan through
		// the plan helper.
		dest.writeString(plan.getServerId().toString());
	}
	
	// Used to regenerate your object, All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<PlanData> CREATOR = new Parcelable.Creator<PlanData>() 
    {
        public PlanData createFromParcel(Parcel in) { return new PlanData(in); }
        public PlanData[] newArray(int size) { return new PlanData[size]; }
    };

	/**
	 * Restores the counts from the parcel instead of calling load(), so they are the sender's
	 * values and are not re-queried.
	 */
	private PlanData(Parcel in)
	{
		loaded = in.readInt() == 1;
		currentLanguage = in.readInt() == 1;
		
		totalLearnt = in.readInt();
		totalLearntCurrentLevel = in.readInt();
		totalAdded = in.readInt();
		totalRevised = in.readInt();
		plan = DataHelper.getPlanHelper().get(UUID.fromString(in.readString()));
		
		// Only the word and history lists are refreshed here, using the freshly fetched plan's
		// date.
		if (loaded) loadLearning();
	}
}
