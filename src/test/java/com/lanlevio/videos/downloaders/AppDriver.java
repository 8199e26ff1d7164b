/*
 * Test helpers shared by the Robolectric tests. launch builds MainActivity from the package's
 * launcher intent. follow checks and builds whichever activity the previous one last started.
 * waitUntil pumps the main looper until a condition holds, so tests can read what background work
 * set once its result is posted.
 */
package com.lanlevio.videos.downloaders;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: from its launcher intent, through the screens it starts. */
public final class AppDriver {

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create through resume and visible attaches the window, so views can be
        // clicked and measured at once.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
    }

    /** Builds the screen that the given one started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity also removes the intent, so each started screen can be followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(expected, next).setup().visible().get();
    }

    /** Runs the main looper until background work has shown its result, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so one already true returns without idling;
        // the deadline is checked only between attempts.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
