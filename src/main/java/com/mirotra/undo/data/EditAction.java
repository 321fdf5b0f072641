package com.mirotra.undo.data;

/** An action on a field, such as "del", with the text it touched. */
public class EditAction {
    final String type;
    final TimedText timedText;

    public EditAction(String type, TimedText timedText) {
        this.type = type;
        this.timedText = timedText;
    }
}
