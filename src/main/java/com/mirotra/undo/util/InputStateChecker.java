package com.mirotra.undo.util;

/** Whether this app's editor, TransparentEditorActivity, is open; AppStarter keeps it. */
public enum InputStateChecker {
    INSTANCE;

    private volatile boolean opened = false;

    public boolean isOpened() {
        return opened;
    }

    void setOpened(boolean opened) {
        this.opened = opened;
    }
}
