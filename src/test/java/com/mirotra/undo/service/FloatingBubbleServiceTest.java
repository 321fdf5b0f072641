/*
 * Starts FloatingBubbleService with fixed preferences and a saved position, takes the first view
 * it adds to the window manager as the bubble, and drives that view with synthetic touch events.
 * Taps, long presses and drags are checked in three ways: the set_text broadcasts collected in
 * setText, the activities started on the application, and the position written back to local
 * preferences.
 */
package com.mirotra.undo.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.MainActivity;
import com.mirotra.undo.activity.TransparentEditorActivity;
import com.mirotra.undo.util.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleServiceTest {
    private Application app;
    private View bubble;
    private final List<Intent> setText = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_floating_button_size", "40")
                .putString("pref_floating_button_transparency", "0.5").putString("pref_floating_button_style", "menu").commit();
        // Saved position 10, 20, which the window's x and y must pick up.
        PackageUtils.getLocalSharedPreferences(app).edit().putInt("floating_window_x", 10).putInt("floating_window_y", 20).commit();
        Robolectric.setupService(FloatingBubbleService.class);
        // The bubble is the first view the service adds to the window manager.
        bubble = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setText.add(intent);
            }
        }, new IntentFilter("set_text"));
    }

    @Test
    public void bubbleShowsWithThePreferencesAtTheSavedPosition() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(0.5f, params.alpha, 0);
        // A size preference of 40 is expected to give a window 48 dp wide.
        assertEquals(PackageUtils.dpToPx(app, 48), params.width);
        // The menu style is expected to draw the button on a plain colour background.
        assertTrue(bubble.findViewById(R.id.main_fab).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void tapClearsTheFieldAndOpensTheEditor() {
        // Down and up at the same x count as a tap; one second on the looper lets the clear
        // request and the editor start go through.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(setText.get(0).getBooleanExtra("clear_text", false));
        assertEquals(TransparentEditorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOpensTheTimelineWithoutTheEditor() {
        touch(MotionEvent.ACTION_DOWN, 0);
        // A long click between down and up must open the timeline only: no clear request, and
        // exactly one activity, hence the null on the second read.
        bubble.performLongClick();
        touch(MotionEvent.ACTION_UP, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(setText.isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dragSavesTheNewPosition() {
        touch(MotionEvent.ACTION_DOWN, 0);
        // A 100 px move from a saved x of 10 is expected to save 110, and a drag must not open any
        // activity.
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(110, PackageUtils.getLocalSharedPreferences(app).getInt("floating_window_x", 0));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Each event takes the current uptime as both its down and event time, at y 0 with no meta
        // state.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 0, 0));
    }
}
