package com.mirotra.undo.data;

import java.util.Date;

/** A text and when it was taken. */
public class TimedText {
    final String text;
    final Date date;

    public TimedText(String text, Date date) {
        this.text = text;
        this.date = date;
    }
}
