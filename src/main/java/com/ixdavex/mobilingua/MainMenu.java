package com.ixdavex.mobilingua;

import android.app.Activity;
import android.content.Intent;

import com.ixdavex.mobilingua.activities.TutorActivity;

/**
 * Actions shared by the drawer and the main screen.
 */
public class MainMenu {

    private MainMenu() {
    }

    /**
     * Opens the training screen on its mode page.
     */
    public static void startTraining(Activity activity) {
        activity.startActivity(new Intent(activity, TutorActivity.class));
    }
}
