package com.mirotra.undo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.mirotra.undo.activity.SetPINActivity;
import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

/**
 * Runs once per process before any activity starts, so lock setup precedes every screen.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Register the PIN lock with its setup activity and configure its logo
        LockManager lockManager = LockManager.getInstance();
        // The application context outlives individual activities.
        lockManager.enableAppLock(getApplicationContext(), SetPINActivity.class);
        AppLock config = lockManager.getAppLock();
        config.setLogoId(R.mipmap.ic_large);
        config.setShouldShowForgot(false);
        // The channel that the reminders and notices are posted on, from Android 8.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "notification_channel_misc", getString(R.string.notification_channel_misc),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
