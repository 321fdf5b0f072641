/*
 * Base preference screen that gives subclasses two task queues: a Handler on the thread running
 * onCreate, and a HandlerThread named "BACKGROUND_THREAD" started in onCreate and quit in
 * onDestroy. Tasks can only be queued between those two calls, since both fields are set in
 * onCreate.
 */
package com.mirotra.undo.activity.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {

    private Handler mHandler;
    private HandlerThread mHThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() with no looper binds to the looper of the thread calling onCreate, which is
        // the main thread for an activity.
        mHandler=new Handler();
        mHThread=new HandlerThread("BACKGROUND_THREAD");
        mHThread.start();
    }

    @Override
    protected void onDestroy() {
        // quitSafely still delivers messages that are already due, but delayed background tasks
        // not yet due are dropped.
        mHThread.quitSafely();
        super.onDestroy();
    }
    public void addUIThreadTask(Runnable runnable) {
        mHandler.post(runnable);
    }
    public void addUIThreadTask(Runnable runnable,long delay) {
        mHandler.postDelayed(runnable,delay);
    }
    public void addBackgroundThreadTask(Handler.Callback backgroundTask) {
        // Each call builds a new Handler on the background looper, so the callback's handleMessage
        // runs on the background thread with an empty message whose what is 0.
        new Handler(mHThread.getLooper(),backgroundTask).sendEmptyMessage(0);
    }
    public void addBackgroundThreadTask(Handler.Callback backgroundTask,long delay) {
        new Handler(mHThread.getLooper(),backgroundTask).sendEmptyMessageDelayed(0,delay);
    }
}
