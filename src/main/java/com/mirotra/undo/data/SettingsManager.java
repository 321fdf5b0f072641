package com.mirotra.undo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Shared by the recording service and the editor in the app's process: the undo history of the
 * field being edited, what the service saw of that field, and the cached settings.
 */
public class SettingsManager {
    private static SettingsManager instance;
    private final Context context;

    private final List<EditRecord> records = new ArrayList<>();
    private int cursor = -1;
    private String targetPackage = "";
    private long pauseUntil = 0;
    private String searchText;
    private int maxLength = -1;

    private boolean serviceEnabled, timelineEnabled, floatingMode, passwordAllowed;
    private boolean undoRedoVisible, searchVisible, clipboardVisible;
    private Set<String> blacklist;

    private SettingsManager(Context context) {
        this.context = context;
        reload();
    }

    public static synchronized SettingsManager getInstance(Context context) {
        if (instance == null) instance = new SettingsManager(context.getApplicationContext());
        return instance;
    }

    /** Re-reads the settings from the default SharedPreferences. */
    public void reload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        serviceEnabled = prefs.getBoolean("pref_enable_service", true);
        timelineEnabled = prefs.getBoolean("pref_enable_timeline", true);
        floatingMode = prefs.getBoolean("pref_floating_mode", false);
        passwordAllowed = prefs.getBoolean("pref_allow_password", false);
        undoRedoVisible = prefs.getBoolean("pref_show_undo_redo", true);
        searchVisible = prefs.getBoolean("pref_show_search", true);
        clipboardVisible = prefs.getBoolean("pref_show_clipboard", true);
        blacklist = new HashSet<>(prefs.getStringSet("pref_blacklist", Collections.<String>emptySet()));
    }

    /**
     * Appends to the history, unless recording is paused or the text equals the current record's.
     * Another package starts a new history; records ahead of the cursor are dropped.
     */
    public synchronized void addRecord(EditRecord record) {
        if (SystemClock.uptimeMillis() < pauseUntil) return;
        if (!Objects.equals(record.getPackageName(), targetPackage)) {
            records.clear();
            cursor = -1;
            targetPackage = record.getPackageName();
        } else if (cursor >= 0 && Objects.equals(record.getText(), records.get(cursor).getText())) {
            return;
        }
        records.subList(cursor + 1, records.size()).clear();
        records.add(record);
        cursor = records.size() - 1;
        if (timelineEnabled) RecordDatabase.getInstance(context).addRecord(record);
    }

    /** Drops the records that arrive within that many milliseconds. */
    public void setRecordPause(long millis) {
        pauseUntil = SystemClock.uptimeMillis() + millis;
    }

    public synchronized EditRecord getCurrentRecord() {
        return cursor < 0 ? new EditRecord(targetPackage, 0, "") : records.get(cursor);
    }

    public synchronized EditRecord getLastRecord() {
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public synchronized boolean canUndo() {
        return cursor > 0;
    }

    public synchronized EditRecord undo() {
        return records.get(--cursor);
    }

    public synchronized boolean canRedo() {
        return cursor < records.size() - 1;
    }

    public synchronized EditRecord redo() {
        return records.get(++cursor);
    }

    public void setSelectedText(String text) {
        searchText = text;
    }

    public String getSearchText() {
        return searchText == null ? "" : searchText;
    }

    public void setMaxTextLength(int length) {
        maxLength = length;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public boolean isFloatingMode() {
        return floatingMode;
    }

    public boolean isPasswordAllowed() {
        return passwordAllowed;
    }

    public boolean isUndoRedoVisible() {
        return undoRedoVisible;
    }

    public boolean isSearchVisible() {
        return searchVisible;
    }

    public boolean isClipboardVisible() {
        return clipboardVisible;
    }

    /** The packages the user picked in SettingActivity. */
    public Set<String> getBlacklist() {
        return blacklist;
    }

    /** Packages never recorded. */
    public List<String> getSystemBlacklist() {
        return Collections.singletonList(context.getPackageName());
    }

    /** Drops the history and what the service saw of the field. */
    public synchronized void release() {
        records.clear();
        cursor = -1;
        searchText = null;
        maxLength = -1;
    }
}
