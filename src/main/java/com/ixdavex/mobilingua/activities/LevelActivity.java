/*
 * Shows the four user levels as panels and highlights the one stored as the user's level with a
 * yellow rounded background. It then reveals the panels one at a time with zoom-in animations.
 * Each reveal is posted with a delay that grows by one animation length, so the panels appear in
 * order from beginner to proficient.
 */
package com.ixdavex.mobilingua.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

public class LevelActivity extends AppCompatActivity {

    /**
     * Serves as both the animation duration and the delay step, so each panel starts as the one
     * before it finishes: delays of 0, 500, 1000 and 1500 ms, with the last ending at 2000 ms.
     */
    private static final int ANIMATION_LENGTH = 500;

    private View beginnerLayout;
    private View intermediateLayout;
    private View advancedLayout;
    private View proficientLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        beginnerLayout = findViewById(R.id.beginnerLayout);
        intermediateLayout = findViewById(R.id.intermediateLayout);
        advancedLayout = findViewById(R.id.advancedLayout);
        proficientLayout = findViewById(R.id.proficientLayout);
        // INVISIBLE rather than GONE keeps each panel's space in the layout, so the other panels
        // don't shift as they appear.
        beginnerLayout.setVisibility(View.INVISIBLE);
        intermediateLayout.setVisibility(View.INVISIBLE);
        advancedLayout.setVisibility(View.INVISIBLE);
        proficientLayout.setVisibility(View.INVISIBLE);

        // Only the panel for the stored level is highlighted; the others keep their layout
        // background.
        switch (PreferenceHelper.getUserLevel()) {
            case Beginner:
                beginnerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_yellow));
                break;
            case Intermediate:
                intermediateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_yellow));
                break;
            case Advanced:
                advancedLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_yellow));
                break;
            case Proficient:
                proficientLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_yellow));
                break;
        }

        // Show the level panels one after another

        Techniques firstTechnique = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Techniques.ZoomInUp : Techniques.ZoomInLeft;
        Techniques secondTechnique = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Techniques.ZoomInUp : Techniques.ZoomInRight;

        // Even a zero delay posts to the main thread's queue, so the first panel appears only
        // after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                beginnerLayout.setVisibility(View.VISIBLE);
                YoYo.with(firstTechnique).duration(ANIMATION_LENGTH).playOn(beginnerLayout);
            }
        }, 0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                intermediateLayout.setVisibility(View.VISIBLE);
                YoYo.with(firstTechnique).duration(ANIMATION_LENGTH).playOn(intermediateLayout);
            }
        }, ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                advancedLayout.setVisibility(View.VISIBLE);
                YoYo.with(secondTechnique).duration(ANIMATION_LENGTH).playOn(advancedLayout);
            }
        }, 2 * ANIMATION_LENGTH);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                proficientLayout.setVisibility(View.VISIBLE);
                YoYo.with(secondTechnique).duration(ANIMATION_LENGTH).playOn(proficientLayout);
            }
        }, 3 * ANIMATION_LENGTH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
