/*
 * Shows the learner's progress in the current language as four cards: level, learnt words overall,
 * learnt words at the user's level, and words still needed to reach the next level. onCreate reads
 * the counts from DataHelper and the user's settings from PreferenceHelper, fills the text views
 * and hides the cards. It then posts timed runnables that reveal the cards one by one with a zoom
 * animation. Tapping a card passes its navigation to the AnimationUtils click helper, which opens
 * HistoryActivity or LevelActivity, and the publish button hands a share link to whatever app can
 * view it.
 */
package com.ixdavex.mobilingua.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

public class ProgressActivity extends AppCompatActivity {
    /**
     * Format string with three placeholders, filled in order with the user's level value, a word
     * count and the language being learnt.
     */
    private static final String SHARE_URL = "https://vocab-share.example/ru/Share/Progress/?levelCode=%s&wordCount=%s&langCode=%s";

    /**
     * Length in milliseconds of each card's entrance animation; it also sets the gap between the
     * reveal delays, so changing it keeps the cards appearing back to back.
     */
    private static final int ANIMATION_LENGTH = 500;

    /**
     * Numbers and level name shown on the cards; the views named with Current hold figures limited
     * to the user's present level.
     */
    private TextView learnWordsTextView;
    private TextView learnWordsCurrentTextView;
    private TextView levelTextView;
    private TextView nextLevelTextView;
    private TextView totalWordsTextView;
    private TextView totalWordsCurrentTextView;

    /**
     * Card containers that start invisible and are shown by the delayed runnables in onCreate.
     */
    private View learnWordsLayout;
    private View learnWordsCurrentLayout;
    private View levelLayout;
    private View nextLevelLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        // The up arrow this enables is handled in onOptionsItemSelected, where it acts like the
        // back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        learnWordsLayout = findViewById(R.id.learnWordsLayout);
        learnWordsCurrentLayout = findViewById(R.id.learnWordsCurrentLayout);
        levelLayout = findViewById(R.id.levelLayout);
        nextLevelLayout = findViewById(R.id.nextLevelLayout);
        learnWordsTextView = (TextView) findViewById(R.id.learnWordsTextView);
        learnWordsCurrentTextView = (TextView) findViewById(R.id.learnWordsCurrentTextView);
        levelTextView = (TextView) findViewById(R.id.levelTextView);
        nextLevelTextView = (TextView) findViewById(R.id.nextLevelTextView);
        totalWordsTextView = (TextView) findViewById(R.id.totalWordsTextView);
        totalWordsCurrentTextView = (TextView) findViewById(R.id.totalWordsCurrentTextView);

        // The cards are hidden so none shows before its zoom-in plays; INVISIBLE rather than GONE
        // keeps their space in the layout, so the other cards do not shift as each one appears.
        learnWordsLayout.setVisibility(View.INVISIBLE);
        learnWordsCurrentLayout.setVisibility(View.INVISIBLE);
        levelLayout.setVisibility(View.INVISIBLE);
        nextLevelLayout.setVisibility(View.INVISIBLE);

        // Both totals add up only the dictionaries flagged as the current language. With no such
        // dictionary both stay 0. Example: two current-language dictionaries with 120 and 80
        // actual words give a total of 200.
        int totalWords = 0;
        int totalWordsCurrentLevel = 0;
        for (Dictionary dict: DataHelper.getDictHelper().getList()) {
            if (dict.isCurrentLanguage()) {
                totalWords += DataHelper.getWordHelper().getActualWordsCount(dict);
                totalWordsCurrentLevel += DataHelper.getWordHelper().getActualWordsCount(dict, PreferenceHelper.getUserLevel());
            }
        }

        int learntWordsCount = DataHelper.getDictHelper().getLearntWordsCount();
        learnWordsTextView.setText(String.valueOf(learntWordsCount));
        totalWordsTextView.setText(String.valueOf(totalWords));
        // The learnt count limited to the user's level, shown next to the total of words at that
        // level.
        learnWordsCurrentTextView.setText(String.valueOf(DataHelper.getDictHelper().getLearntWordsCount(PreferenceHelper.getUserLevel())));
        totalWordsCurrentTextView.setText(String.valueOf(totalWordsCurrentLevel));

        // The stored level's value is turned into a readable name for this context.
        levelTextView.setText(LanguageLevel.getDisplayName(this, PreferenceHelper.getUserLevel().getValue()));

        int nextLevelThreshold = LanguageHelper.getNextLanguageLevelThreshold(PreferenceHelper.getUserLevel());
        int vocabularyTestResult = PreferenceHelper.getVocabularyTestResult();
        // Words still needed are the next threshold minus the vocabulary test result, clamped at 0
        // so that a result past the threshold shows 0 rather than a negative number. For example,
        // a threshold of 3000 and a result of 2400 show 600, while a result of 3200 shows 0.
        int wordsToNextLevel = Math.max(nextLevelThreshold - vocabularyTestResult, 0);
        nextLevelTextView.setText(String.valueOf(wordsToNextLevel));

        // In portrait every card zooms up; in landscape the first two cards come in from the left
        // and the last two from the right.
        Techniques inStartAnimation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? Techniques.ZoomInUp
                : Techniques.ZoomInLeft;
        Techniques inFinishAnimation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? Techniques.ZoomInUp
                : Techniques.ZoomInRight;

        // Reveal the cards one after another, each after the previous animation has finished
        // Delays of 0, 500, 1000 and 1500 ms match the 500 ms animation length, so each card
        // starts as the previous one ends. The order is level, learnt words, learnt at current
        // level, then next level.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                levelLayout.setVisibility(View.VISIBLE);
                YoYo.with(inStartAnimation)
                        .duration(ANIMATION_LENGTH)
                        .playOn(levelLayout);
            }
        }, 0 * ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                learnWordsLayout.setVisibility(View.VISIBLE);
                YoYo.with(inStartAnimation)
                        .duration(ANIMATION_LENGTH)
                        .playOn(learnWordsLayout);
            }
        }, 1 * ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                learnWordsCurrentLayout.setVisibility(View.VISIBLE);
                YoYo.with(inFinishAnimation)
                        .duration(ANIMATION_LENGTH)
                        .playOn(learnWordsCurrentLayout);
            }
        }, 2 * ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextLevelLayout.setVisibility(View.VISIBLE);
                YoYo.with(inFinishAnimation)
                        .duration(ANIMATION_LENGTH)
                        .playOn(nextLevelLayout);
            }
        }, 3 * ANIMATION_LENGTH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar's home item goes back like the back key; any other item gets the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Opens the history screen with no extras, unlike learntCurrent_onClick, which adds a flag for
     * the current level.
     */
    public void learntWords_onClick(View view) {
        // The navigation is passed as a ClickListener to the AnimationUtils click helper for the
        // tapped view instead of running directly.
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ProgressActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    public void learntCurrent_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ProgressActivity.this, HistoryActivity.class);
                // Sets HistoryActivity.KEY_CURRENT_LEVEL_ONLY to true, in line with this card's
                // count of words at the user's level.
                intent.putExtra(HistoryActivity.KEY_CURRENT_LEVEL_ONLY, true);
                startActivity(intent);
            }
        });
    }

    /**
     * The level card and the next-level card both open LevelActivity.
     */
    public void level_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ProgressActivity.this, LevelActivity.class);
                startActivity(intent);
            }
        });
    }

    public void nextLevel_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ProgressActivity.this, LevelActivity.class);
                startActivity(intent);
            }
        });
    }

    public void publish_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // The learnt count is read again at tap time rather than taken from the text view,
                // then formatted into SHARE_URL with the level value and the language being
                // learnt. ACTION_VIEW lets the system pick the app that opens the link.
                int learntWordsCount = DataHelper.getDictHelper().getLearntWordsCount();
                Uri uri = Uri.parse(String.format(SHARE_URL,
                        PreferenceHelper.getUserLevel().getValue(),
                        learntWordsCount,
                        PreferenceHelper.getLanguageLearn()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
