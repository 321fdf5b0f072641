package com.mirotra.undo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.mirotra.undo.activity.TransparentEditorActivity;

/** Keeps InputStateChecker true while TransparentEditorActivity is resumed and false otherwise. */
public class AppStarter {
    private static boolean started = false;

    public static synchronized void start(Context context) {
        if (started) return;
        started = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (activity instanceof TransparentEditorActivity) InputStateChecker.INSTANCE.setOpened(true);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (activity instanceof TransparentEditorActivity) InputStateChecker.INSTANCE.setOpened(false);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }
}
