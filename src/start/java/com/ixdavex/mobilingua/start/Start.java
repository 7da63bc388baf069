/*
 * Runs as a plain Java program that executes its one JUnit test under Robolectric and exits with 0
 * on success and 1 on failure. The test starts a BackendServer and gives the app its address
 * through a system property. It then launches the package's launcher activity, and after that each
 * activity the previous one started, until one starts nothing. Finally it prints the last
 * activity's class, title and visible texts and draws its window into a PNG file.
 */
package com.ixdavex.mobilingua.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start: Robolectric is the host (it stands for the phone). It runs the backend stand-in on
 * loopback, creates the Application, launches the launcher activity through its intent, follows
 * the activities it starts, prints what the screen shows and writes a screenshot (target/start.png).
 * With -Dstart.loggedIn=true the app finds itself logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Start.class);
        // Only failure traces are printed; the exit code lets a calling script tell the outcome.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        // The app is given the base URL the server reports, not a fixed address, through
        // mobilingua.server.
        BackendServer server = BackendServer.start(0);
        System.setProperty("mobilingua.server", server.getBaseUrl());
        if (Boolean.getBoolean("start.loggedIn")) {
            // Written with commit before any activity exists, so the first screen already sees the
            // logged-in flag.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("pref_logged_in_key", true).commit();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher activity of the app's own package. The intent is then made
        // explicit so that launch can load the class by name.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = launch(intent);
        // Follows each launched activity's first queued start. The loop ends at the first activity
        // that starts nothing, and that activity is the one reported.
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = launch(next);
        }

        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path can be changed with -Dstart.screenshot.
        File png = new File(System.getProperty("start.screenshot", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException
    {
        // Needs an explicit intent, because the component's class name is loaded directly.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume. The main looper is then run
        // two seconds ahead so that posts delayed by up to that long fire before the next started
        // activity is looked for.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static void printTexts(View view)
    {
        // A view that is invisible or gone skips its whole subtree. Texts print in depth-first
        // order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
