/*
 * Waits a few seconds after being started, then posts a notification if the service preference is
 * on but the app's accessibility service is not enabled, and stops itself. onStartCommand reads
 * the delay and schedules the check, and the check calls postNotification, whose tap opens
 * SettingActivity.
 */
package com.mirotra.undo.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.SettingActivity;
import com.mirotra.undo.util.PackageUtils;

public class BootCheckService extends Service {
    /**
     * Intent extra holding the wait in seconds before the check; 20 is used when it is absent.
     */
    public final static String CHECK_ACCESSIBILITY_SERVICE_DELAY_SECOND = "check_accessibility_service_delay_second";
    private Context context;
    public final static int NOTIFICATION_ID_CHECK_ACCESSIBILITY_SERVICE = 233;


    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent; an empty one makes the delay fall back to 20.
        if (intent == null)
            intent = new Intent();

        int checkDelaySecond = intent.getIntExtra(CHECK_ACCESSIBILITY_SERVICE_DELAY_SECOND, 20);
        Handler handler = new Handler();
        Runnable checkRunnable = new Runnable() {
            public void run() {
                // A missing pref_enable_service counts as enabled.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_service", true)
                        && !PackageUtils.isAccessibilityEnabled(context, "com.mirotra.undo")) {
                    postNotification(context);
                }
                // The service stops after the single check whether or not a notification was
                // posted.
                BootCheckService.this.stopSelf();
            }
        };
        // Seconds become milliseconds, e.g. the default 20 waits 20000 ms. The Handler belongs to
        // the thread calling onStartCommand, so the check runs there.
        handler.postDelayed(checkRunnable, checkDelaySecond * 1000);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void postNotification(Context context) {

        // 获取可设置的PendingIntent
        PendingIntent openSettingsIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_misc")
                .setContentIntent(openSettingsIntent)
                .setContentTitle(context.getString(R.string.accessibility_notification_title))
                .setContentText(context.getString(R.string.accessibility_background_description))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(context.getResources().getColor(R.color.primary_dark))
                .setSmallIcon(R.drawable.icon_grey);

        // A fixed ID means a repeated check replaces the earlier notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(BootCheckService.NOTIFICATION_ID_CHECK_ACCESSIBILITY_SERVICE, builder.build());

    }

}
