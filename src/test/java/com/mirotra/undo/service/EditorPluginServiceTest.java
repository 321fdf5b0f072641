/*
 * Drives EditorPluginService by calling its accessibility callbacks with hand-built events, and by
 * sending local broadcasts to it. ShadowFocusService replaces the system's findFocus with a static
 * node, which setUp resets to an editable app.a field holding hello, so each test chooses which
 * field the service sees as focused. Results are read back from several places: SettingsManager
 * (current record, target package, search text), Robolectric's queues of started and stopped
 * FloatingBubbleService intents, actions performed on the shadowed nodes, and pop-up broadcasts
 * collected in local.
 */
package com.mirotra.undo.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mirotra.undo.Singletons;
import com.mirotra.undo.activity.TransparentEditorActivity;
import com.mirotra.undo.data.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording service, with the system's accessibility framework and the other app's field stood in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorPluginServiceTest.ShadowFocusService.class)
public class EditorPluginServiceTest {
    /** The system's side of findFocus: the input focus of the active window. */
    @Implements(AccessibilityService.class)
    public static class ShadowFocusService extends ShadowAccessibilityService {
        /**
         * Static because Robolectric creates the shadow instances itself; tests set and restore it
         * between steps, and null stands for a window with no focused field.
         */
        static AccessibilityNodeInfo focus;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int type) {
            // Returns the same node whatever focus type is asked for.
            return focus;
        }
    }

    private Application app;
    private EditorPluginService service;
    private SettingsManager settings;
    /**
     * Every pop-up broadcast received since setUp, in arrival order.
     */
    private final List<Intent> local = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets the app's singletons so that the SettingsManager fetched below starts fresh
        // rather than keeping state from an earlier test.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // A notification under id 1287 is posted before the service connects, so the first test
        // can see connecting cancel it.
        app.getSystemService(NotificationManager.class).notify(1287,
                new NotificationCompat.Builder(app, "c").setSmallIcon(1).build());
        service = Robolectric.setupService(EditorPluginService.class);
        // Robolectric only creates the service, so the connect callback is invoked by hand, and it
        // has to come after the notification above.
        service.onServiceConnected();
        settings = SettingsManager.getInstance(app);
        ShadowFocusService.focus = field("app.a", "hello");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        };
        // Local broadcasts reach this receiver only when the main looper runs, which send and the
        // idle calls in the tests take care of.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("broadcast_notification_pop_up"));
    }

    @Test
    public void connectingCancelsTheRemindersAndSchedulesTheCleanUp() {
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1287));
        // The pending job must point at the app's own JobScheduler service; its simple name
        // clashes with the framework class, hence the framework one's full name here.
        assertEquals(JobScheduler.class.getName(), app.getSystemService(android.app.job.JobScheduler.class)
                .getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void editableFieldsAreRecordedAndShowTheBubble() {
        // Focusing the setUp field starts the bubble and records its text and package.
        show();
        assertEquals("hello", settings.getCurrentRecord().getText());
        assertEquals("app.a", settings.getTargetPackage());

        AccessibilityNodeInfo changed = field("app.a", "hello world");
        // Selecting 6 to 11 in hello world covers world, since hello and the space fill indices 0
        // to 5; the service is expected to take that selection as the search text.
        changed.setTextSelection(6, 11);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, changed);
        assertEquals("hello world", settings.getCurrentRecord().getText());
        assertEquals("world", settings.getSearchText());
        // A fresh node with no selection set is expected to clear the search text.
        event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, field("app.a", "hello world"));
        assertEquals("", settings.getSearchText());
    }

    @Test
    public void filtersSkipTheEventAndHideTheBubble() {
        show();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_service", false).commit();
        // SettingsManager sees the committed preference only after reload.
        settings.reload();
        // Each filtered event must leave the record unchanged and stop the bubble; the show()
        // calls in between restart it, so each following stop can be read from the queue on its
        // own.
        assertFiltered(field("app.a", "off"), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_service", true)
                .putStringSet("pref_blacklist", java.util.Collections.singleton("app.black")).commit();
        settings.reload();
        show();

        // While the editor activity is resumed, events are filtered; pausing it lets them through
        // again.
        ActivityController<TransparentEditorActivity> editor = Robolectric.buildActivity(TransparentEditorActivity.class).setup();
        assertFiltered(field("app.a", "editor open"), true);
        editor.pause();
        show();

        // The app's own fields are not recorded, but the bubble is not hidden for them.
        assertFiltered(field(app.getPackageName(), "own"), false);
        assertFiltered(field("app.black", "black"), true);
        show();
        AccessibilityEvent password = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        password.setPassword(true);
        // The password flag is set on the event, not on the node.
        assertFiltered(password, field("app.a", "secret"), true);
        show();

        // The static focus is saved and put back, since later steps and show() need a focused
        // field.
        AccessibilityNodeInfo focus = ShadowFocusService.focus;
        ShadowFocusService.focus = null;
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field("app.a", "no focus"));
        assertStarted(false);
        ShadowFocusService.focus = focus;
        show();
        // Restricted input mode stands for a locked screen, where the bubble must be hidden as
        // well.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field("app.a", "locked"));
        assertStarted(false);
    }

    @Test
    public void aDoubleTapOnTheSameFieldAsksForThePopUp() {
        // Clicks land at 0, 500 and 800 ms on the looper clock: the 500 ms gap of the first pair
        // must not ask for the pop-up, while the 300 ms gap of the second pair must ask once.
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, ShadowFocusService.focus);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, ShadowFocusService.focus);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(local.isEmpty());
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, ShadowFocusService.focus);
        // Runs the broadcast sent on the third click.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, local.size());
    }

    @Test
    public void setTextWaitsForTheTargetFieldAndKeepsTheNewestText() {
        // Two requests for app.b arrive before any field appears; only the newer text is expected
        // to be kept.
        send(new Intent("set_text").putExtra("package_name", "app.b").putExtra("set_text", "first"));
        send(new Intent("set_text").putExtra("package_name", "app.b").putExtra("set_text", "second"));
        AccessibilityNodeInfo own = field(app.getPackageName(), "");
        ShadowFocusService.focus = own;
        // The event comes from app.b, but the focused node belongs to the app itself, so nothing
        // is written.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field("app.b", "x"));
        assertTrue(shadowOf(own).getPerformedActions().isEmpty());
        AccessibilityNodeInfo other = field("app.c", "");
        ShadowFocusService.focus = other;
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, other);
        assertTrue(shadowOf(other).getPerformedActions().isEmpty());

        AccessibilityNodeInfo target = field("app.b", "old");
        ShadowFocusService.focus = target;
        // Two focus events on the target lead to one write: the first uses up the pending text.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, target);
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, target);
        assertEquals(1, shadowOf(target).getPerformedActionsWithArgs().size());
        assertEquals("second", shadowOf(target).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
    }

    @Test
    public void clearTextSavesTheFieldPausesRecordingAndBlanksIt() {
        // The event's source holds draft, but the service is expected to save hello, the text of
        // the node findFocus returns.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field("app.a", "draft"));
        AccessibilityNodeInfo focus = ShadowFocusService.focus;
        send(new Intent("set_text").putExtra("clear_text", true));
        assertEquals("hello", settings.getCurrentRecord().getText());
        // Blanking is done with ACTION_SET_TEXT on the focused node.
        assertEquals((Integer) AccessibilityNodeInfo.ACTION_SET_TEXT, shadowOf(focus).getPerformedActions().get(0));
        // The blanked field's change event must not replace the saved record, so recording is
        // expected to pause after clearing.
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field("app.a", ""));
        assertEquals("hello", settings.getCurrentRecord().getText());
    }

    @Test
    public void pasteGoesToTheNextEditableFieldWithinSixSeconds() {
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, ShadowFocusService.focus);
        send(new Intent("broadcast_auto_paste"));
        // The paste is expected to run after a delay; 600 ms on the looper lets it reach the
        // focused field.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals((Integer) AccessibilityNodeInfo.ACTION_PASTE, shadowOf(ShadowFocusService.focus).getPerformedActions().get(0));

        send(new Intent("broadcast_auto_paste"));
        // Six seconds later the second request is expected to have lapsed, so a newly focused
        // field gets nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
        AccessibilityNodeInfo late = field("app.c", "late");
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, late);
        assertTrue(shadowOf(late).getPerformedActions().isEmpty());
    }

    @Test
    public void globalActionGoesHomeUntilUnbound() {
        send(new Intent("broadcast_receiver_action"));
        // The receiver action is expected to press Home.
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        // After unbind, neither broadcast may lead to another global action, so the count stays at
        // 1.
        service.onUnbind(new Intent());
        send(new Intent("broadcast_receiver_action"));
        send(new Intent("set_text").putExtra("clear_text", true));
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    private void assertStarted(boolean started) {
        // Pops the next intent from the started or stopped queue, so each call uses up one event
        // and a repeated check needs a new start or stop.
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        assertEquals(FloatingBubbleService.class.getName(), intent.getComponent().getClassName());
    }

    private void assertFiltered(AccessibilityNodeInfo source, boolean hides) {
        assertFiltered(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED), source, hides);
    }

    private void assertFiltered(AccessibilityEvent event, AccessibilityNodeInfo source, boolean hides) {
        String before = settings.getCurrentRecord().getText();
        // The text must not change, whether or not the filter hides the bubble.
        event(event, source);
        assertEquals(before, settings.getCurrentRecord().getText());
        // Hiding means a stop of FloatingBubbleService; otherwise no stop may be queued at all.
        if (hides) assertStarted(false);
        else assertNull(shadowOf(app).getNextStoppedService());
    }

    private void show() {
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, ShadowFocusService.focus);
        assertStarted(true);
    }

    private void event(int type, AccessibilityNodeInfo source) {
        event(AccessibilityEvent.obtain(type), source);
    }

    private void event(AccessibilityEvent event, AccessibilityNodeInfo source) {
        // Copies the node's package and text onto the event and attaches the node as its source
        // through the shadow, since the public setSource takes a View, not a node.
        event.setPackageName(source.getPackageName());
        event.getText().add(source.getText());
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        service.onAccessibilityEvent(event);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Local broadcasts are posted to the main looper, so idling runs the receivers before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    static AccessibilityNodeInfo field(String packageName, String text) {
        // Each call returns a new node, so actions performed on one never show up on another.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setEditable(true);
        node.setText(text);
        return node;
    }
}
