package com.mirotra.undo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The timeline: every recorded text, and the edit actions of ActionStore. */
public class RecordDatabase extends SQLiteOpenHelper {
    static final String TABLE_RECORDS = "records";
    static final String TABLE_ACTIONS = "actions";
    private static RecordDatabase instance;

    private RecordDatabase(Context context) {
        super(context, "timeline.db", null, 1);
    }

    public static synchronized RecordDatabase getInstance(Context context) {
        if (instance == null) instance = new RecordDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " package TEXT, text TEXT, selection INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ACTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type TEXT, text TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addRecord(EditRecord record) {
        ContentValues values = new ContentValues();
        values.put("package", record.getPackageName());
        values.put("text", record.getText());
        values.put("selection", record.getSelection());
        values.put("time", record.getTime().getTime());
        getWritableDatabase().insert(TABLE_RECORDS, null, values);
    }

    /**
     * Newest first: for each day a Date header followed by one ClipCard for each app with records
     * that day, newest app first; then one Date as the bottom spacer, the current time when no
     * record is left.
     */
    public List<Object> getItems() {
        Map<String, ClipCard> cards = new LinkedHashMap<>();
        List<Object> items = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        int lastDay = -1;
        Date time = null;
        try (Cursor cursor = getReadableDatabase().query(TABLE_RECORDS,
                new String[]{"package", "selection", "text", "time"}, null, null, null, null, "time DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                time = new Date(cursor.getLong(3));
                day.setTime(time);
                int dayKey = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
                if (dayKey != lastDay) {
                    items.addAll(cards.values());
                    cards.clear();
                    items.add(time);
                    lastDay = dayKey;
                }
                String packageName = cursor.getString(0);
                ClipCard card = cards.get(packageName);
                if (card == null) {
                    card = new ClipCard(packageName);
                    cards.put(packageName, card);
                }
                card.records.add(0, new EditRecord(packageName, cursor.getInt(1), cursor.getString(2), time));
            }
        }
        items.addAll(cards.values());
        items.add(time != null ? time : new Date());
        return items;
    }

    /** Deletes the card's records: its app's records between its oldest and newest one. */
    public void delete(ClipCard card) {
        List<EditRecord> records = card.getRecords();
        getWritableDatabase().delete(TABLE_RECORDS, "package = ? AND time >= ? AND time <= ?",
                new String[]{card.getPackageName(),
                        String.valueOf(records.get(0).getTime().getTime()),
                        String.valueOf(card.getDate().getTime())});
    }

    /** Deletes the records and actions taken before that time. */
    public void deleteOlderThan(long time) {
        String[] args = {String.valueOf(time)};
        getWritableDatabase().delete(TABLE_RECORDS, "time < ?", args);
        getWritableDatabase().delete(TABLE_ACTIONS, "time < ?", args);
    }
}
