package com.mirotra.undo.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.SettingActivity;
import com.mirotra.undo.util.PackageUtils;

/**
 * Reminds the user to turn on the accessibility service after boot, unless the service preference
 * is off or the service is already enabled.
 */
public class BootReceiver extends BroadcastReceiver {

    private static void showNotification(Context context) {

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
        // activity context.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_misc").setContentIntent(contentIntent)
                .setContentTitle(context.getString(R.string.accessibility_notification_title))
                .setContentText(context.getString(R.string.accessibility_background_description))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(context.getResources().getColor(R.color.primary_dark))
                .setSmallIcon(R.mipmap.ic_notification);
        // Id 1287 must match the id passed in EditorPluginService.onServiceConnected.
        NotificationManagerCompat.from(context).notify(1287, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a missing preference counts as enabled.
        if (!preferences.getBoolean("pref_enable_service", true)) return;

        if (PackageUtils.isAccessibilityEnabled(context, "com.mirotra.undo")) return;

        showNotification(context);
    }
}
