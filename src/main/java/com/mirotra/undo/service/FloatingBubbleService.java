/*
 * Keeps a small draggable button floating over other apps while the service runs. onCreate reads
 * the preferences, inflates the fab or menu layout and calls animateShow to add it at its saved
 * position with a grow-in animation; onDestroy calls animateHide to shrink and remove it. A short
 * tap broadcasts SET_TEXT with CLEAR_TEXT and opens TransparentEditorActivity, a long press
 * without dragging opens MainActivity, and a drag moves the window and saves the new position. The
 * touch and long-click listeners coordinate through the longClickAble and openedTimeline flags and
 * the shared params.
 */
package com.mirotra.undo.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.MainActivity;
import com.mirotra.undo.activity.TransparentEditorActivity;
import com.mirotra.undo.util.PackageUtils;

import java.util.Objects;

public class FloatingBubbleService extends Service {
    public final static String CLEAR_TEXT = "clear_text";
    public final static String SET_TEXT = "set_text";
    public final static String PACKAGE_NAME = "package_name";
    public final static String FLOATING_WINDOW_X = "floating_window_x";
    public final static String FLOATING_WINDOW_Y = "floating_window_y";
    /**
     * Milliseconds for the show and hide scale animations and for the delays around them.
     */
    private static final int DURATION_TIME = 400;
    private boolean isFabStyle;
    /**
     * Set by a long press so the ACTION_UP ending the same gesture does not also open the editor.
     */
    private boolean openedTimeline = false;
    /**
     * Cleared once a drag passes the move threshold, so a press that turned into a drag opens
     * nothing.
     */
    private boolean longClickAble = true;
    private WindowManager windowManager;
    private Handler handler;
    /**
     * Params of the added window; the touch listener changes x and y in place and pushes them back
     * with updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private View floatingView;
    private SharedPreferences preference;
    private View mFab;


    private boolean checkPermission() {
        return true;
    }


    private void animateHide() {
        floatingView.animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(DURATION_TIME);

        // Removal waits the animation's length so the shrink is seen before the view leaves the
        // window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(floatingView);
            }
        }, DURATION_TIME);
    }

    private void animateShow() {
        // Sizes are stored as strings and parsed here; a non-numeric value makes parseInt throw.
        int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_floating_button_size", "48"));
        float alpha = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_floating_button_transparency", "1.0"));
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, while TYPE_PHONE lets
        // the view sit above other apps.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Starts where the last drag ended, or at 300, 0 before any position has been saved.
        params.x = preference.getInt(FLOATING_WINDOW_X, 300);
        params.y = preference.getInt(FLOATING_WINDOW_Y, 0);
        params.alpha = alpha;


        // From Lollipop on the window is made larger than the button, e.g. size 48 gives 56 by 58
        // dp; below Lollipop it is 48 by 48 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.width = PackageUtils.dpToPx(this, size + 8);
            params.height = PackageUtils.dpToPx(this, size + 10);
        } else {
            params.width = PackageUtils.dpToPx(this, size);
            params.height = PackageUtils.dpToPx(this, size);
        }

        // Scale starts at 0 so the view is invisible when added and grows in after the delay.
        floatingView.setScaleX(0);
        floatingView.setScaleY(0);

        windowManager.addView(floatingView, params);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingView.animate()
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(DURATION_TIME);
            }
        }, DURATION_TIME);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        preference = PackageUtils.getLocalSharedPreferences(this);
        isFabStyle = Objects.equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_floating_button_style", "fab"), "fab");
        handler = new Handler();


        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final Intent openMainActivityIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        floatingView = layoutInflater.inflate(isFabStyle ? R.layout.floating_bubble_fab : R.layout.floating_bubble_menu, null);

        // Both layouts need a main_fab view, or mFab is null and the tap and long-press animations
        // throw.
        mFab = floatingView.findViewById(R.id.main_fab);


        animateShow();

        try {
            floatingView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // False when the finger has already dragged past the threshold, so the press
                    // does nothing here.
                    if (longClickAble) {
                        startActivity(openMainActivityIntent);
                        floatingView.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button swells to 1.1 with 0.8 alpha over 200 ms, then shrinks to 0
                        // over 400 ms. The listener is cleared in the second step because the
                        // animator keeps it, and it would otherwise restart the shrink at each
                        // end.
                        mFab.animate()
                                .scaleX(1.1F)
                                .scaleY(1.1F)
                                .alpha(0.8F)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mFab.animate()
                                                .scaleX(0)
                                                .scaleY(0)
                                                .setDuration(400)
                                                .setListener(null);
                                    }
                                });

                        openedTimeline = true;
                        // Consumes the long press, and openedTimeline stops the release from
                        // opening the editor too.
                        return true;
                    }

                    return false;
                }
            });

            floatingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                private int diffX, diffY;
                private int moveThreshold;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            //remember the initial position.
                            initialX = params.x;
                            initialY = params.y;

                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            // A 5 dp threshold in pixels, e.g. 10 px at a density of 2, separates
                            // taps from drags.
                            moveThreshold = PackageUtils.dpToPx(FloatingBubbleService.this, 5.0F);

                            longClickAble = true;

                            // Returning false leaves the event to the view, which lets the
                            // long-click listener still fire.
                            return false;
                        case MotionEvent.ACTION_UP:
                            // Distance is measured from the window's position, not the finger.
                            // Both axes must stay under the threshold for a tap, e.g. a 12 px
                            // shift against a 10 px threshold counts as a drag.
                            diffX = Math.abs(params.x - initialX);
                            diffY = Math.abs(params.y - initialY);

                            if (diffX < moveThreshold && diffY < moveThreshold) {
                                if (!openedTimeline) {

                                    LocalBroadcastManager.getInstance(FloatingBubbleService.this).
                                            sendBroadcast(new Intent(SET_TEXT).putExtra(CLEAR_TEXT, true));

                                    Intent intent = new Intent(FloatingBubbleService.this, TransparentEditorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    floatingView.playSoundEffect(SoundEffectConstants.CLICK);

                                    mFab.animate()
                                            .scaleX(1.1F)
                                            .scaleY(1.1F)
                                            .alpha(0.8F)
                                            .setDuration(200)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mFab.animate()
                                                            .scaleX(0)
                                                            .scaleY(0)
                                                            .setDuration(400)
                                                            .setListener(null);
                                                }
                                            });

                                }
                                // Reset in both branches so each gesture starts with the flag off.
                                openedTimeline = false;
                                break;
                            } else {
                                openedTimeline = false;
                                // Only a drag saves the position; apply writes it in the
                                // background so the next animateShow starts there.
                                preference.edit()
                                        .putInt(FLOATING_WINDOW_X, params.x)
                                        .putInt(FLOATING_WINDOW_Y, params.y)
                                        .apply();
                            }

                            return false;
                        case MotionEvent.ACTION_MOVE:
                            //Calculate the X and Y coordinates of the view.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);

                            //Update the layout with new X and Y coordinate
                            windowManager.updateViewLayout(floatingView, params);

                            // Distance moved since the touch began
                            diffX = Math.abs(params.x - initialX);
                            diffY = Math.abs(params.y - initialY);

                            // This uses > while ACTION_UP uses <, so a move of exactly the
                            // threshold still allows the long press but counts as a drag on
                            // release.
                            if (diffX > moveThreshold || diffY > moveThreshold) {
                                longClickAble = false;
                            }

                            return false;
                        default:
                            break;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            // Errors while attaching listeners are only logged; the bubble, already added by
            // animateShow, stays on screen without them.
            Log.e("com.mirotra.undo", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        Log.i("com.mirotra.undo", "onDestroy");

        // The removal is posted to the handler, so it happens 400 ms after the service is
        // destroyed.
        animateHide();
        super.onDestroy();
    }

}
