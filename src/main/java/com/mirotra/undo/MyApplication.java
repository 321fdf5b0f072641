package com.mirotra.undo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.mirotra.undo.activity.SetPINActivity;
import com.github.orangegangsters.lollipin.lib.d.a_2;
import com.github.orangegangsters.lollipin.lib.d.d;

/**
 * Runs once per process before any activity starts, so lock setup precedes every screen.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Register the PIN lock with its setup activity and configure its logo
        d lockManager = d.a();
        // The application context outlives individual activities.
        lockManager.a(getApplicationContext(), SetPINActivity.class);
        a_2 config = lockManager.b();
        config.a(R.mipmap.ic_large);
        config.a(false);
        // The channel that the reminders and notices are posted on, from Android 8.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "notification_channel_misc", getString(R.string.notification_channel_misc),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
