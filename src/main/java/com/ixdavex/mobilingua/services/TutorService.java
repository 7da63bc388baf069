package com.ixdavex.mobilingua.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Word;
import com.ixdavex.mobilingua.db.data.WordData;
import com.ixdavex.mobilingua.services.Speech.SpeechData;
import com.ixdavex.mobilingua.services.Speech.SpeechType;
import com.ixdavex.mobilingua.utils.AppLanguage;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Runs a training over the words of TestContainer for TutorActivity, which starts it, binds to it
 * and hears of each stage through a TutorServiceListener.
 *
 * Cards: correct() and incorrect() score the current word and move on. Recognition (hands-free):
 * each word is spoken, the answer is heard through SpeechRecognizer (the answer language's
 * positive or negative words; none within the listening time counts as not sure, i.e. wrong), the
 * translation is revealed and spoken, the word is scored and the next one follows. A tap pauses
 * and resumes.
 *
 * Every listener call happens on the main thread: the public methods are called there, the
 * recognizer reports there, and the speech engine's callbacks are posted there.
 */
public class TutorService extends Service {

    private static final String ANSWER_LANGUAGE_DEFAULT = "en";
    /**
     * Wait before the recognizer is started again after it heard nothing usable.
     */
    private static final int RELISTEN_DELAY = 500;

    public class LocalBinder extends Binder {
        public TutorService getService() {
            return TutorService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TutorServiceListener listener;
    private TutorMode tutorMode;

    private boolean started;
    private boolean finished;
    private boolean paused;
    /**
     * Recognition only: the current word has been scored and its translation is being spoken; the
     * next word follows when the speech ends.
     */
    private boolean answered;
    private boolean lastKnown;

    private TextToSpeech tts;
    private boolean ttsReady;
    private final LinkedList<SpeechData> speechQueue = new LinkedList<>();
    private SpeechData currentSpeech;
    private String utteranceId;
    private int utteranceCount;
    private boolean speaking;
    private Runnable afterSpeech;

    private SpeechRecognizer recognizer;
    private boolean listening;
    private String answerLanguage;

    private final Runnable speakNextRunnable = new Runnable() {
        @Override
        public void run() {
            speakNext();
        }
    };

    private final Runnable listenRunnable = new Runnable() {
        @Override
        public void run() {
            startListening();
            handler.postDelayed(listenTimeoutRunnable, PreferenceHelper.getTutorListenDelay());
        }
    };

    private final Runnable listenTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            answer(SpeechType.TranslateNotSure);
        }
    };

    private final Runnable relistenRunnable = new Runnable() {
        @Override
        public void run() {
            if (listening && recognizer != null) {
                recognizer.startListening(getRecognizerIntent());
            }
        }
    };

    private final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            advance(lastKnown);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only a new training starts the service, so a run left over from an earlier one ends here
     * quietly and the next startTutor begins afresh; a rebind after a configuration change comes
     * without this call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        release();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void setListener(TutorServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the training at TestContainer's position. Called again on every rebind: a running
     * training then only repeats the state the new screen has to show.
     */
    public void startTutor(TutorMode tutorMode) {
        if (started) {
            changeMode(tutorMode);
            if (finished) {
                listener.onFinished();
            } else if (paused) {
                listener.onPaused();
            } else if (listening) {
                listener.onListenStarted(getListenInstruction());
            }
            return;
        }

        started = true;
        finished = false;
        paused = false;
        answered = false;
        this.tutorMode = tutorMode;

        AppLanguage appLanguage = LanguageHelper.getAppLanguage(PreferenceHelper.getLanguageNative());
        answerLanguage = appLanguage != null ? PreferenceHelper.getLanguageNative() : ANSWER_LANGUAGE_DEFAULT;

        listener.onInit();
        ttsReady = false;
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeechInit(status);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(final String id) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUtteranceDone(id);
                    }
                });
            }

            @Override
            public void onError(final String id) {
                onDone(id);
            }
        });

        startWord();
    }

    /**
     * Switches between Cards and Recognition on the same words; the current word starts again in
     * the new mode, or the next one follows if this one was already scored.
     */
    public void changeMode(TutorMode tutorMode) {
        if (this.tutorMode == tutorMode) {
            return;
        }
        stopSpeech();
        stopListening();
        this.tutorMode = tutorMode;
        if (paused) {
            paused = false;
            listener.onResumed();
        }
        if (!finished) {
            if (answered) {
                advance(lastKnown);
            } else {
                startWord();
            }
        }
    }

    public void correct() {
        score(true);
    }

    public void incorrect() {
        score(false);
    }

    /**
     * Says the current word (and, as the preferences ask, its spelling and example). requested is
     * true when the user asked for it, which speaks even when the tutor is muted. Recognition mode
     * does its own speaking.
     */
    public void sayWord(boolean requested) {
        if (tutorMode != TutorMode.Recognition) {
            speak(getWordSpeech(requested), null);
        }
    }

    /**
     * Says the current translation (and its example's translation when the preferences ask).
     */
    public void sayTranslation(boolean requested) {
        if (tutorMode != TutorMode.Recognition) {
            speak(getTranslationSpeech(SpeechType.Translate, requested), null);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseRecognitionTutor() {
        if (paused || finished) {
            return;
        }
        paused = true;
        stopSpeech();
        stopListening();
        listener.onPaused();
    }

    /**
     * An answered word moves on to the next; an unanswered one is asked again from its start.
     */
    public void resumeRecognitionTutor() {
        if (!paused) {
            return;
        }
        paused = false;
        listener.onResumed();
        if (answered) {
            advance(lastKnown);
        } else {
            startWord();
        }
    }

    /**
     * The words answered wrongly become a new run, which records no history. With none there is
     * nothing to revise and the training stops.
     */
    public void startRevisionTutor() {
        if (TestContainer.getInstance().getIncorrectWordsList().isEmpty()) {
            stopTutor();
            return;
        }
        stopSpeech();
        stopListening();
        TestContainer.getInstance().startRevision();
        finished = false;
        paused = false;
        answered = false;
        listener.onRevisionStarted();
        startWord();
    }

    /**
     * Ends speech and listening, tells the listener and stops the service.
     */
    public void stopTutor() {
        release();
        listener.onStop();
        stopSelf();
    }

    private void release() {
        stopSpeech();
        stopListening();
        handler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ttsReady = false;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        started = false;
    }

    /**
     * Presents the word at the current position: in Recognition it is spoken and then listened
     * for, in Cards it is spoken when the auto speech preference is on.
     */
    private void startWord() {
        answered = false;
        if (paused || finished) {
            return;
        }
        if (tutorMode == TutorMode.Recognition) {
            speak(getWordSpeech(false), listenRunnable);
        } else if (PreferenceHelper.isTutorReadAuto()) {
            speak(getWordSpeech(false), null);
        }
    }

    /**
     * Cards answer: scores the current word and moves on.
     */
    private void score(boolean known) {
        if (!started || finished || answered) {
            return;
        }
        stopSpeech();
        stopListening();
        mark(known);
        advance(known);
    }

    /**
     * Recognition answer: the word is scored at once (so a pause cannot lose it), the translation
     * is revealed and spoken, and the next word follows when the speech ends.
     */
    private void answer(SpeechType type) {
        if (answered || finished) {
            return;
        }
        stopListening();
        stopSpeech();
        answered = true;
        lastKnown = type == SpeechType.TranslateYes;
        mark(lastKnown);
        listener.onTranslation();
        speak(getTranslationSpeech(type, false), advanceRunnable);
    }

    /**
     * Scores the current word as CrossView does: outside a revision its tested side gets the test
     * date and a mark up or down, the word its learn date, and both are saved; the correct count or
     * the incorrect list grows either way.
     */
    private void mark(boolean known) {
        TestContainer container = TestContainer.getInstance();
        Word word = TestContainer.getWord();
        if (word != null && !container.isRevision()) {
            word.getTestWordData().setTestDate(new Date());
            if (known) {
                word.getTestWordData().incMarked();
            } else {
                word.getTestWordData().decMarked();
            }
            word.setLearnDate(new Date());
            DataHelper.getWordHelper().save(word, true);
        }
        if (known) {
            container.setCorrect(container.getCorrect() + 1);
        } else {
            container.getIncorrectWordsList().add(container.getWordsList().get(container.getPosition()));
        }
    }

    /**
     * Moves to the next word and reports the answer; after the last word the training is
     * finished: a regular run records its history once, the hands-free mode speaks the results,
     * and the listener hears onFinished.
     */
    private void advance(boolean known) {
        answered = false;
        TestContainer container = TestContainer.getInstance();
        boolean last = container.getPosition() + 1 >= container.getWordsList().size();
        if (!last) {
            container.setPosition(container.getPosition() + 1);
        }

        if (known) {
            listener.onCorrect();
        } else {
            listener.onIncorrect();
        }

        if (!last) {
            startWord();
        } else {
            finished = true;
            if (!container.isRevision()) {
                DataHelper.getHistoryHelper().add();
            }
            if (tutorMode == TutorMode.Recognition) {
                speak(getResultsSpeech(), null);
            }
            listener.onFinished();
        }
    }

    // Speech

    private void onSpeechInit(int status) {
        if (tts == null) {
            return;
        }
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        } else {
            // Without an engine nothing is spoken and the training goes on silently.
            tts.shutdown();
            tts = null;
        }
        // Clears the init notice when there is nothing to say (and no instruction to keep).
        if (speechQueue.isEmpty() && !listening) {
            listener.onSpeechDone();
        }
        speakNext();
    }

    /**
     * Replaces whatever is being spoken with items; after is run once they have all been spoken
     * (at once when there is nothing to say).
     */
    private void speak(List<SpeechData> items, Runnable after) {
        stopSpeech();
        speechQueue.addAll(items);
        afterSpeech = after;
        speakNext();
    }

    private void speakNext() {
        // Until the engine has started, anything to say waits for onSpeechInit.
        if (!speechQueue.isEmpty() && tts != null && !ttsReady) {
            return;
        }
        SpeechData data = tts == null ? null : speechQueue.poll();
        if (data == null) {
            speechQueue.clear();
            if (speaking) {
                speaking = false;
                // While listening, the instruction that onListenStarted showed stays.
                if (!listening) {
                    listener.onSpeechDone();
                }
            }
            Runnable after = afterSpeech;
            afterSpeech = null;
            if (after != null) {
                after.run();
            }
            return;
        }

        if (!speaking) {
            speaking = true;
            listener.onSpeechStarted();
        }
        currentSpeech = data;
        utteranceId = String.valueOf(++utteranceCount);
        tts.setLanguage(getLocale(data.getLanguage()));
        tts.speak(data.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    private void onUtteranceDone(String id) {
        if (currentSpeech == null || !id.equals(utteranceId)) {
            return;
        }
        SpeechData data = currentSpeech;
        currentSpeech = null;
        // Unless the microphone is blocked while the tutor speaks, an answer is heard as soon as
        // the word itself has been said, and it cuts the rest (spelling, example) short.
        if (data.getSpeechId() == SpeechType.Native && afterSpeech == listenRunnable && !PreferenceHelper.isTutorBlockMic()) {
            startListening();
        }
        handler.postDelayed(speakNextRunnable, data.getPause());
    }

    private void stopSpeech() {
        handler.removeCallbacks(speakNextRunnable);
        speechQueue.clear();
        afterSpeech = null;
        currentSpeech = null;
        utteranceId = null;
        if (tts != null && ttsReady) {
            tts.stop();
        }
        if (speaking) {
            speaking = false;
            listener.onSpeechDone();
        }
    }

    /**
     * The word's tested side, then its letters one by one (spell preference, each followed by the
     * spell delay), then its example (say example preference). Nothing when muted, unless the user
     * asked.
     */
    private List<SpeechData> getWordSpeech(boolean requested) {
        List<SpeechData> items = new ArrayList<>();
        Word word = TestContainer.getWord();
        if (word == null || (!requested && PreferenceHelper.isTutorMute())) {
            return items;
        }
        boolean useNative = TestContainer.getInstance().isUseNative();
        String language = getLanguage(useNative);
        WordData wordData = word.getWordData(useNative);
        boolean spell = PreferenceHelper.isTutorSpell();
        int spellDelay = PreferenceHelper.getTutorSpellDelay();

        items.add(new SpeechData(wordData.getName(), language, SpeechType.Native, spell ? spellDelay : 0));
        if (spell && wordData.getName() != null) {
            AppLanguage appLanguage = LanguageHelper.getAppLanguage(language);
            for (char letter : wordData.getName().toLowerCase().toCharArray()) {
                if (Character.isLetterOrDigit(letter)) {
                    String name = appLanguage != null ? appLanguage.getSpell().get(String.valueOf(letter)) : null;
                    items.add(new SpeechData(name != null ? name : String.valueOf(letter), language, SpeechType.Other, spellDelay));
                }
            }
        }
        String example = useNative ? word.getExample() : word.getTranslateExample();
        if (PreferenceHelper.isTutorSayExample() && !TextUtils.isEmpty(example)) {
            items.add(new SpeechData(example, language, SpeechType.Other, 0));
        }
        return items;
    }

    /**
     * The translation, then the example's translation (say example and its translation
     * preferences). Nothing when muted, unless the user asked.
     */
    private List<SpeechData> getTranslationSpeech(SpeechType type, boolean requested) {
        List<SpeechData> items = new ArrayList<>();
        Word word = TestContainer.getWord();
        if (word == null || (!requested && PreferenceHelper.isTutorMute())) {
            return items;
        }
        boolean useNative = TestContainer.getInstance().isUseNative();
        String language = getLanguage(!useNative);
        items.add(new SpeechData(word.getWordData(useNative).getTranslation(), language, type, 0));
        String exampleTranslation = useNative ? word.getTranslateExample() : word.getExample();
        if (PreferenceHelper.isTutorSayExample() && PreferenceHelper.isTutorSayExampleTranslation()
                && !TextUtils.isEmpty(exampleTranslation)) {
            items.add(new SpeechData(exampleTranslation, language, SpeechType.Other, 0));
        }
        return items;
    }

    /**
     * The answer language's results phrase and, when some answers were wrong, its revise question,
     * both formatted with the correct count, the number of words and the wrong count.
     */
    private List<SpeechData> getResultsSpeech() {
        List<SpeechData> items = new ArrayList<>();
        AppLanguage appLanguage = LanguageHelper.getAppLanguage(answerLanguage);
        if (appLanguage == null || PreferenceHelper.isTutorMute()) {
            return items;
        }
        TestContainer container = TestContainer.getInstance();
        int correct = container.getCorrect();
        int total = container.getWordsList().size();
        int incorrect = container.getIncorrectWordsList().size();
        items.add(new SpeechData(String.format(appLanguage.getResults(), correct, total, incorrect), answerLanguage, SpeechType.Results, 0));
        if (incorrect > 0) {
            items.add(new SpeechData(String.format(appLanguage.getRevise(), correct, total, incorrect), answerLanguage, SpeechType.Revise, 0));
        }
        return items;
    }

    /**
     * The dictionary's native language for the native side, else its translate language.
     */
    private String getLanguage(boolean nativeSide) {
        Dictionary dictionary = TestContainer.getInstance().getDictionary();
        return nativeSide ? dictionary.getNativeLanguage() : dictionary.getTranslateLanguage();
    }

    private Locale getLocale(String language) {
        String tag = LanguageHelper.getDefaultLanguageLocale(language);
        return tag != null ? Locale.forLanguageTag(tag) : new Locale(language);
    }

    // Listening

    private void startListening() {
        if (listening || answered || paused || finished) {
            return;
        }
        listening = true;
        listener.onListenStarted(getListenInstruction());
        if (recognizer == null && SpeechRecognizer.isRecognitionAvailable(this)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(recognitionListener);
        }
        if (recognizer != null) {
            recognizer.startListening(getRecognizerIntent());
        }
    }

    private void stopListening() {
        handler.removeCallbacks(listenTimeoutRunnable);
        handler.removeCallbacks(relistenRunnable);
        if (listening) {
            listening = false;
            if (recognizer != null) {
                recognizer.cancel();
            }
            listener.onListenDone();
        }
    }

    private Intent getRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        String tag = LanguageHelper.getDefaultLanguageLocale(answerLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag != null ? tag : answerLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, PreferenceHelper.isTutorOffline());
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        return intent;
    }

    /**
     * "Say “yes” or “no”" with the first positive and negative word of the answer language.
     */
    private String getListenInstruction() {
        AppLanguage appLanguage = LanguageHelper.getAppLanguage(answerLanguage);
        if (appLanguage == null) {
            return "";
        }
        return getString(R.string.tutor_service_listen,
                appLanguage.getPositive().split(",")[0].trim(), appLanguage.getNegative().split(",")[0].trim());
    }

    /**
     * TranslateYes when a heard phrase is or holds one of the positive words, TranslateNo for a
     * negative one, in the recognizer's order of confidence; null when none does.
     */
    private SpeechType getAnswer(List<String> phrases) {
        AppLanguage appLanguage = LanguageHelper.getAppLanguage(answerLanguage);
        if (appLanguage == null || phrases == null) {
            return null;
        }
        Locale locale = getLocale(answerLanguage);
        for (String phrase : phrases) {
            String text = phrase.toLowerCase(locale).trim();
            if (matches(text, appLanguage.getPositive(), locale)) {
                return SpeechType.TranslateYes;
            }
            if (matches(text, appLanguage.getNegative(), locale)) {
                return SpeechType.TranslateNo;
            }
        }
        return null;
    }

    private boolean matches(String text, String words, Locale locale) {
        String padded = " " + text.replaceAll("[\\p{Punct}\\s]+", " ") + " ";
        for (String word : words.split(",")) {
            String w = word.toLowerCase(locale).trim();
            if (!w.isEmpty() && padded.contains(" " + w + " ")) {
                return true;
            }
        }
        return false;
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            if (!listening) {
                return;
            }
            SpeechType type = getAnswer(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            if (type != null) {
                answer(type);
            } else {
                handler.postDelayed(relistenRunnable, RELISTEN_DELAY);
            }
        }

        /**
         * Nothing usable was heard: listen again until the listening time is over.
         */
        @Override
        public void onError(int error) {
            if (listening) {
                handler.postDelayed(relistenRunnable, RELISTEN_DELAY);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
