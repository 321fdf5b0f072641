package com.mirotra.undo.data;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Date;

/**
 * One state of a text field: the app's package, the text, the cursor and when it was taken.
 */
public class EditRecord {
    private final String packageName;
    private final int selection;
    private final String text;
    private final Date time;

    EditRecord(String packageName, int selection, String text, Date time) {
        this.packageName = packageName;
        this.text = text == null ? "" : text;
        // Kept inside the text, so it can be handed to EditText.setSelection.
        this.selection = Math.max(0, Math.min(selection, this.text.length()));
        this.time = time;
    }

    public EditRecord(String packageName, int selection, String text) {
        this(packageName, selection, text, new Date());
    }

    /**
     * From a focus or text-changed event; after a text change the cursor stands behind the added
     * text, otherwise at the end.
     */
    public EditRecord(AccessibilityEvent event) {
        this(String.valueOf(event.getPackageName()),
                event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                        ? event.getFromIndex() + event.getAddedCount() : Integer.MAX_VALUE,
                event.getText().isEmpty() ? "" : String.valueOf(event.getText().get(0)));
    }

    public EditRecord(AccessibilityNodeInfo node) {
        this(String.valueOf(node.getPackageName()), node.getTextSelectionEnd(),
                node.getText() == null ? "" : String.valueOf(node.getText()));
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSelection() {
        return selection;
    }

    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }
}
