package com.mirotra.undo.service;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mirotra.undo.R;
import com.mirotra.undo.data.EditAction;
import com.mirotra.undo.data.ActionStore;
import com.mirotra.undo.data.TimedText;
import com.mirotra.undo.data.SettingsManager;
import com.mirotra.undo.data.EditRecord;
import com.mirotra.undo.util.AppStarter;
import com.mirotra.undo.util.ErrorLogger;
import com.mirotra.undo.util.InputStateChecker;
import com.mirotra.undo.util.PackageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class EditorPluginService extends AccessibilityService {
    // hold context
    private Context context;
    private SettingsManager settings;
    private SharedPreferences preferences;
    Handler handler;
    private ActionStore actionStore;

    // flag
    private String currentPackage = "";
    private volatile boolean floatingShown = false;
    private int eventCount = 0;
    // last focused editable node
    volatile AccessibilityNodeInfo focusedNode;
    // hint to service to finish a paste action
    boolean pasteRequested = false;
    private String lastClickKey = "";

    // receiver
    private BroadcastReceiver setTextReceiver;
    private BroadcastReceiver pasteReceiver;
    private BroadcastReceiver globalActionReceiver;
    // system service
    private ClipboardManager clipboard;
    private KeyguardManager keyguardManager;

    // data
    private ArrayList<EditRecord> pendingTexts;

    /**
     * floatingShown pairs each start with one stop, so repeated events do not restart the window
     * service.
     */
    private void showFloatingWindow() {
        if (!preferences.getBoolean("pref_floating_button_switch", true)) return;
        if (floatingShown) return;
        floatingShown = true;
        Intent intent = new Intent(context, FloatingBubbleService.class);
        startService(intent);
    }

    private void notifyFacebookChatHeads(AccessibilityEvent event) {
        if (!String.valueOf(event.getPackageName()).equals("com.facebook.orca")) return;
        if (!settings.isFloatingMode()) return;
        // The flag is set before the notice is built, so the notice appears at most once per
        // preference store.
        if (preferences.getBoolean("has_notified_facebook_chat_heads_not_support", false)) return;
        preferences.edit().putBoolean("has_notified_facebook_chat_heads_not_support", true).apply();

        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 1991,
                new Intent("hello_world"), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_misc")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_message_not_support_facebook_chat_head))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(context.getResources().getColor(R.color.primary_dark))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_notification);
        NotificationManagerCompat.from(context).notify(167, builder.build());
        // Id 167 must match the id used just above; this call runs 60 seconds later.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                NotificationManagerCompat.from(context).cancel(167);
            }
        }, DateUtils.MINUTE_IN_MILLIS);
    }

    private void updateSelection(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo == null) {
            settings.setSelectedText(null);
            return;
        }
        String text = String.valueOf(nodeInfo.getText());
        int start = nodeInfo.getTextSelectionStart();
        int end = nodeInfo.getTextSelectionEnd();
        // Covers an empty selection (start equals end), unset positions, and an end past the text.
        if (start >= end || end > text.length()) {
            // special situation where end > text.length
            settings.setSelectedText(null);
            return;
        }
        String selectedText = text.substring(start, end);
        settings.setSelectedText(selectedText);
    }

    private void recordDeletion(String text) {
        List<EditAction> actionArrayList = new ArrayList<>();
        actionArrayList.add(new EditAction("del", new TimedText(text, new Date())));
        actionStore.addActions(actionArrayList);
    }

    /**
     * Returns true once the node has been taken as the target, even when its text already matches
     * and no action is sent.
     */
    private synchronized boolean trySetText(final AccessibilityNodeInfo focusedNode, EditRecord edit) {
        final String text = edit.getText();

        if (!focusedNode.isEditable()) return false;
        if (Objects.equals(focusedNode.getPackageName(), getPackageName())) return false;

        Log.i("com.mirotra.undo", "EditorPluginService: setText: " + text);

        // Scheduled before the equality check, so the deletion is recorded 10 seconds later on
        // both return-true paths.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordDeletion(text);
            }
        }, 10000);

        if (Objects.equals(focusedNode.getText(), text)) return true;

        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                text);
        focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        return true;
    }

    private void hideFloatingWindow() {
        // In systemui the window stays up unless floating mode is on.
        if (Objects.equals(currentPackage, "com.android.systemui")
                && !settings.isFloatingMode()) {
            Log.d("notify not destroy:", currentPackage);
            return;
        }
        if (!floatingShown) return;
        floatingShown = false;
        Intent intent = new Intent(context, FloatingBubbleService.class);
        stopService(intent);
    }

    /**
     * Only clears pasteRequested after a paste is sent, so any later editable node may take the
     * paste until the 6-second reset.
     */
    final void performPendingPaste(final AccessibilityNodeInfo nodeInfo) {
        if (!pasteRequested) return;
        if (nodeInfo == null) return;
        if (!nodeInfo.isEditable()) return;
        // Keeps the paste out of this app's own fields.
        if (String.valueOf(nodeInfo.getPackageName()).contains("mirotra")) return;

        nodeInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        pasteRequested = false;
    }

    private void scheduleCleanupJob() {
        // JobScheduler.class here is the service-package class; the platform type below is fully
        // qualified to avoid the name clash.
        JobInfo jobInfo = new JobInfo.Builder(0,
                new ComponentName(context, JobScheduler.class))
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(true)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .setPersisted(true)
                .build();

        android.app.job.JobScheduler jobScheduler
                = (android.app.job.JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Drops every job of this app before scheduling id 0, so reconnecting never stacks
        // duplicates.
        jobScheduler.cancelAll();
        jobScheduler.schedule(jobInfo);
    }

    private void checkDoubleClick(final AccessibilityNodeInfo nodeInfo) {
        Log.d("checkDoubleClick", "click");
        String key = "";
        if (nodeInfo != null && nodeInfo.isEditable())
            key = "" + nodeInfo.getText() + nodeInfo.getPackageName();

        // A null or non-editable node gives an empty key, which never matches. Example: same field
        // and text clicked at 0 and 300 ms match; at 0 and 500 ms the key was already reset.
        if (lastClickKey.equals(key) && !lastClickKey.isEmpty()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_notification_pop_up"));
        } else {
            lastClickKey = key;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastClickKey = "";
            }
        }, 400);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Updated before any filter, so hideFloatingWindow sees the package of the current event.
        currentPackage = String.valueOf(event.getPackageName());

        if (!Objects.equals(PackageUtils.getPackageName(context), currentPackage)) {
            eventCount++;
        }

        AccessibilityNodeInfo source;
        try {
            source = event.getSource();
        } catch (Exception e) {
            Log.e("onAccessibilityEvent", "source", e);
            return;
        }
        // Runs ahead of the enabled, blacklist and password checks, so a requested paste still
        // completes in filtered apps.
        performPendingPaste(source);

        if (!settings.isServiceEnabled()) {
            Log.d("stopWindow", "allow service");
            hideFloatingWindow();
            return;
        }
        if (InputStateChecker.INSTANCE.isOpened()) {
            Log.d("stopWindow", "Inputting+ opened");
            hideFloatingWindow();
            return;
        }
        // The system blacklist returns without hiding the window, unlike the user blacklist below.
        for (String pkg : settings.getSystemBlacklist()) {
            if (Objects.equals(pkg, currentPackage)) {
                Log.d("nothing", "system black list");
                return;
            }
        }
        for (String pkg : settings.getBlacklist()) {
            if (Objects.equals(pkg, currentPackage)){
                Log.d("stopWindow", "black list");
                hideFloatingWindow();
                return;
            }
        }
        if (!settings.isPasswordAllowed() && event.isPassword()) {
            Log.d("stopWindow", "password");
            hideFloatingWindow();
            return;
        }

        switch (event.getEventType()) {
            default:
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                updateSelection(source);
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                if (source != null && source.isEditable()) settings.addRecord(new EditRecord(event));
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                settings.addRecord(new EditRecord(event));
                updateSelection(source);
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                checkDoubleClick(source);
                break;
        }

        AccessibilityNodeInfo focusedNode = null;
        try {
            focusedNode = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (focusedNode == null || !focusedNode.isEditable()) {
            Log.d("stopWindow", "findFocus not editable");
            hideFloatingWindow();
            return;
        }

        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Log.d("stopWindow", "keyguardManager");
            hideFloatingWindow();
            return;
        }

        showFloatingWindow();
        notifyFacebookChatHeads(event);

        // The field changes only after every filter passed and the focus is editable, so receivers
        // act on the last accepted field.
        this.focusedNode = focusedNode;

        for (EditRecord edit : pendingTexts) {
            // Only the app that the text came from takes it. Removing then breaking at once keeps
            // the list from being modified while iteration continues.
            if (Objects.equals(String.valueOf(focusedNode.getPackageName()), edit.getPackageName())
                    && trySetText(focusedNode, edit)) {
                pendingTexts.remove(edit);
                break;
            }
        }
    }

    @Override
    public void onInterrupt() {
        Log.i("ACCESSIBILITY", "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        Log.d("com.mirotra.undo", "onServiceConnected");

        context = getApplicationContext();
        settings = SettingsManager.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Created on the thread running onServiceConnected, so every delayed runnable below runs
        // on that thread.
        handler = new Handler();
        keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        actionStore = ActionStore.getInstance(context);
        pendingTexts = new ArrayList<>();

        super.onServiceConnected();

        setTextReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                // Saves the current content as a record and pauses recording before blanking the
                // field, so the cleared text can be restored.
                if (intent.getBooleanExtra("clear_text", false)) {
                    if (focusedNode == null) return;
                    settings.setMaxTextLength(focusedNode.getMaxTextLength());
                    settings.addRecord(new EditRecord(focusedNode));
                    settings.setRecordPause(1800L);
                    trySetText(focusedNode, new EditRecord(null, 0,""));
                    return;
                }
                String target = intent.getStringExtra("package_name");
                String text = intent.getStringExtra("set_text");
                int cursor = intent.getIntExtra("set_text_cursor", -1);
                // An absent cursor means end of text: "hello" gives 5.
                if (cursor == -1) cursor = text.length();
                EditRecord editRecord = new EditRecord(target, cursor, text);
                // Keeps at most one pending text per target package; a newer request replaces the
                // older one.
                List<EditRecord> removing = new ArrayList<>();
                for (EditRecord record : pendingTexts) {
                    if (Objects.equals(record.getPackageName(), target)) removing.add(record);
                }
                pendingTexts.removeAll(removing);
                pendingTexts.add(editRecord);
            }
        };
        pasteReceiver = new BroadcastReceiver() {
            private void clearPasteRequested() {
                pasteRequested = false;
            }

            private final Runnable resetPasteRequested = this::clearPasteRequested;

            @Override
            public void onReceive(Context context, Intent intent) {
                pasteRequested = true;
                // After 600 ms the paste is tried on the last accepted field.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performPendingPaste(focusedNode);
                    }
                }, 600);
                // The flag expires 6 seconds after the latest request, so a paste request cannot
                // linger.
                handler.removeCallbacks(resetPasteRequested);
                handler.postDelayed(resetPasteRequested, 6000);
            }
        };
        globalActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                performGlobalAction(GLOBAL_ACTION_HOME);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(setTextReceiver, new IntentFilter("set_text"));
        LocalBroadcastManager.getInstance(context).registerReceiver(globalActionReceiver, new IntentFilter("broadcast_receiver_action"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pasteReceiver, new IntentFilter("broadcast_auto_paste"));
        // Id 1287 must match BootReceiver.showNotification.
        NotificationManagerCompat.from(context).cancel(1287);
        AppStarter.start(getApplicationContext());
        scheduleCleanupJob();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Must unregister exactly the three receivers registered in onServiceConnected.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(setTextReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(globalActionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pasteReceiver);
        settings.release();
        return super.onUnbind(intent);
    }
}
