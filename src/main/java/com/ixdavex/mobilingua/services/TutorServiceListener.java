/*
 * Callbacks for tutor session events: setup, translation, listening, speech, revision, correct or
 * incorrect answers, pause, resume, stop and finish.
 */
package com.ixdavex.mobilingua.services;

public interface TutorServiceListener
{
	void onInit();
	void onTranslation();
	void onListenStarted(String phraseOrWord);
	void onListenDone();
	void onSpeechStarted();
	void onSpeechDone();
	void onRevisionStarted();
	void onCorrect();
	void onIncorrect();
	void onPaused();
	void onResumed();
	void onStop();
	void onFinished();
}
