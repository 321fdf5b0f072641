package com.mirotra.undo.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.mirotra.undo.R;

public class BaseActivity extends AppCompatActivity {
    protected Context context;
    private Handler mHandler;
    private HandlerThread mHThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Created on the thread running onCreate, so the delayed calls run on the UI thread.
        mHandler = new Handler();
        mHThread = new HandlerThread("BACKGROUND_THREAD");
        mHThread.start();
    }

    @Override
    protected void onDestroy() {
        mHThread.quitSafely();
        super.onDestroy();
    }

    public void callDelayed(Handler.Callback callback, long delay) {
        new Handler(mHandler.getLooper(), callback).sendEmptyMessageDelayed(0, delay);
    }

    public void runDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    /** Runs the task on the single background thread. */
    public void runInBackground(Handler.Callback backgroundTask) {
        new Handler(mHThread.getLooper(), backgroundTask).sendEmptyMessage(0);
    }

    /** Sets the overflow icon of the activity's toolbar. */
    public static void setOverflowButtonImage(Activity activity, int drawable) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(activity, drawable));
    }
}
