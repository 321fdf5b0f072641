/*
 * Checks how the app starts under Robolectric. Robolectric creates the application before the test
 * body runs, so the app-lock settings asserted first were configured before any activity existed.
 * The launcher activity is then built from the manifest's launch intent and taken through its
 * lifecycle. Once the main looper is drained, the visible text of its window is gathered
 * depth-first, printed, and checked for the empty card and its message.
 */
package com.mirotra.undo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: MyApplication, then the launcher activity from the manifest; prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationSetsTheLockAndTheLauncherOpensWithItsList() throws Exception {
        // No setup comes before these checks, so the lock state and its logo and forgot option can
        // only come from application start-up.
        assertTrue(LockManager.getInstance().isAppLockEnabled());
        assertEquals(R.mipmap.ic_large, LockManager.getInstance().getAppLock().getLogoId());
        assertFalse(LockManager.getInstance().getAppLock().shouldShowForgot());

        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent and is not hard-coded, so the
        // test follows whichever activity is the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work the activity posted during setup, such as showing its list state, before the
        // screen is read.
        shadowOf(getMainLooper()).idle();

        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(activity.getClass().getSimpleName() + " shows:" + screen);
        // The empty card must be visible, and its text must also appear among the visible texts
        // that print collected.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_card).getVisibility());
        assertTrue(screen.toString().contains(activity.getString(R.string.list_empty)));
    }

    /**
     * Walks the tree depth-first and skips a hidden view together with its whole subtree. Each
     * non-empty TextView, including subclasses such as buttons, adds its text on its own indented
     * line, in layout order.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
