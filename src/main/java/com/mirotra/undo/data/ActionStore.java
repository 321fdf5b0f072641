package com.mirotra.undo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/** Stores edit actions in the actions table of the timeline database. */
public class ActionStore {
    private static ActionStore instance;
    private final RecordDatabase database;

    private ActionStore(Context context) {
        database = RecordDatabase.getInstance(context);
    }

    public static synchronized ActionStore getInstance(Context context) {
        if (instance == null) instance = new ActionStore(context);
        return instance;
    }

    public void addActions(List<EditAction> actions) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (EditAction action : actions) {
            ContentValues values = new ContentValues();
            values.put("type", action.type);
            values.put("text", action.timedText.text);
            values.put("time", action.timedText.date.getTime());
            db.insert(RecordDatabase.TABLE_ACTIONS, null, values);
        }
    }
}
