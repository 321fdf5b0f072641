/*
 * Covers the screens around the pro flag, which all read and write the default shared preferences.
 * A broadcast receiver opens the secret screen, and that screen sets pref_purchased_pro and
 * reloads the settings. The purchase screen sets the flag only once the billing Store reports
 * payment. The settings screen fills its blacklist from installed apps on a background thread.
 * Singletons are reset before each test, and Store's paid flag is set back to false after each
 * one.
 */
package com.mirotra.undo.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mirotra.undo.R;
import com.mirotra.undo.Singletons;
import com.mirotra.undo.data.SettingsManager;
import com.mirotra.undo.receiver.SecretCodeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import billing.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The secret code's screen, the purchase screen and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ProAndSettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        Store.setPaid(false);
    }

    @Test
    public void secretCodeOpensTheScreenThatSetsProAndReloadsTheSettings() {
        // The timeline is off when SettingsManager is first created here. The record later
        // reaching the database therefore shows that the secret screen reloaded the settings.
        prefs.edit().putBoolean("pref_enable_timeline", false).commit();
        SettingsManager.getInstance(app);
        new SecretCodeReceiver().onReceive(app, new Intent());
        // The receiver's start is recorded on the application, whose context it was handed.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(V2exPurchaseActivity.class.getName(), opened.getComponent().getClassName());

        // Building the screen from the started intent is enough to set pro, and once pro is set
        // the donate button is gone.
        V2exPurchaseActivity screen = Robolectric.buildActivity(V2exPurchaseActivity.class, opened).setup().get();
        assertTrue(prefs.getBoolean("pref_purchased_pro", false));
        assertEquals(View.GONE, screen.findViewById(R.id.v2ex_donate).getVisibility());
        // Lets the screen's posted work run before the record is added.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        SettingsManager.getInstance(app).addRecord(new com.mirotra.undo.data.EditRecord("app.a", 0, "on"));
        // A header, one card and the closing item, so the record was kept although the timeline
        // was off at start.
        assertEquals(3, com.mirotra.undo.data.RecordDatabase.getInstance(app).getItems().size());

        screen.onOkClick(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void donateCopiesTheAccountAndLeaves() {
        // Under the zh qualifier the donate button is visible. Donating puts the account text on
        // the clipboard and finishes the screen.
        V2exPurchaseActivity screen = Robolectric.buildActivity(V2exPurchaseActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.v2ex_donate).getVisibility());
        screen.onDonateClick(null);
        assertEquals("donor@payments.example",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smileLeavesProAlone() {
        // The smile extra replaces the message with a smiley and leaves pro unset.
        V2exPurchaseActivity screen = Robolectric.buildActivity(V2exPurchaseActivity.class,
                new Intent().putExtra("intent_smile", true)).setup().get();
        assertEquals(":)", ((TextView) screen.findViewById(R.id.v2ex_message)).getText().toString());
        assertFalse(prefs.getBoolean("pref_purchased_pro", false));
    }

    @Test
    public void purchaseScreenAnswersUnpaidUnlessTheStorePays() {
        PurchaseProActivity screen = Robolectric.buildActivity(PurchaseProActivity.class).setup().get();
        // With an unpaid Store the click only toasts, and the screen stays open without pro.
        screen.onPurchaseClick(null);
        assertEquals(app.getString(R.string.toast_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(prefs.getBoolean("pref_purchased_pro", false));

        // Once the Store reports payment, the same click sets pro and finishes the screen.
        Store.setPaid(true);
        screen.onPurchaseClick(null);
        assertTrue(prefs.getBoolean("pref_purchased_pro", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsListInstalledAppsByNameAndReachTheService() throws Exception {
        // pkg.z, labelled beta, is installed before pkg.y, labelled Alpha, so Alpha coming first
        // shows that entries are sorted by label and not by install order.
        for (String[] app : new String[][]{{"pkg.z", "beta"}, {"pkg.y", "Alpha"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.name = app[1];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = controller.get();
        MultiSelectListPreference blacklist = (MultiSelectListPreference) screen.findPreference("pref_blacklist");
        // Entries arrive from the background thread, so this polls up to about five seconds and
        // idles the looper so the posted result is applied.
        for (int i = 0; i < 250 && blacklist.getEntries() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(Arrays.asList(blacklist.getEntries()).indexOf("Alpha") < Arrays.asList(blacklist.getEntries()).indexOf("beta"));
        assertTrue(Arrays.asList(blacklist.getEntryValues()).contains("pkg.z"));

        assertTrue(screen.findPreference("pref_floating_button_size") != null);
        prefs.edit().putStringSet("pref_blacklist", Collections.singleton("pkg.z")).commit();
        // A blacklist written to preferences is read back through SettingsManager.
        assertArrayEquals(new Object[]{"pkg.z"}, SettingsManager.getInstance(app).getBlacklist().toArray());

        // Leaving the screen ends its background thread.
        HandlerThread background = ReflectionHelpers.getField(screen, "mHThread");
        // After destroy, join waits up to two seconds for the thread held in mHThread to end.
        controller.destroy();
        background.join(2000);
        assertFalse(background.isAlive());
    }
}
