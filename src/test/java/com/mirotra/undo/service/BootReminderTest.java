/*
 * Checks the boot-time reminder that the accessibility service is wanted but not enabled. It is
 * checked through two entry points: BootReceiver, called directly with a boot intent, and
 * BootCheckService, which checks after a delay passed as an extra. Both tests read posted
 * notifications through a shadow of the same NotificationManager the app code posts to. They also
 * expect the notification's channel to have been created.
 */
package com.mirotra.undo.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mirotra.undo.receiver.BootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BootReceiver and BootCheckService remind the user while the service is wanted but off. */
@RunWith(RobolectricTestRunner.class)
public class BootReminderTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void bootReceiverRemindsOnlyWhileWantedAndOff() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Before any setting is written, a reminder is expected under id 1287, and the channel it
        // names must have been registered as well.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notifications.getNotification(1287).getChannelId()));

        // Clears the first reminder so the final count covers only the two later receives.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The service is the second of two colon-separated entries, so the check has to find it
        // anywhere in the list, not just in the first place.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:com.mirotra.undo/com.mirotra.undo.service.EditorPluginService");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        // With the service switched off in the preferences and nothing enabled in the system, no
        // reminder may be posted either.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_service", false).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootCheckServiceRemindsAfterItsDelayAndStops() {
        ServiceController<BootCheckService> controller = Robolectric.buildService(BootCheckService.class,
                new Intent().putExtra(BootCheckService.CHECK_ACCESSIBILITY_SERVICE_DELAY_SECOND, 2)).create().startCommand(0, 1);
        // 1900 ms of the 2 s delay have passed, so nothing may be posted yet; the next 100 ms
        // bring the clock to exactly 2000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, notifications.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notifications.getNotification(
                BootCheckService.NOTIFICATION_ID_CHECK_ACCESSIBILITY_SERVICE).getChannelId()));
        // After posting, the service must stop itself rather than stay running.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
