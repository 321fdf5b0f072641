/*
 * Tests the data layer. It covers SettingsManager's undo history for one package at a time, the
 * pause that drops records, and writing records to RecordDatabase only while the timeline
 * preference is on. It also covers how RecordDatabase turns records into list items: a Date header
 * per day followed by one card per app, newest first, and a closing Date item. Each test resets
 * the singletons and takes a fresh SettingsManager. The static helper at, also used by the
 * activity tests, gives a local time on a day offset from today at a whole hour.
 */
package com.mirotra.undo.data;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.mirotra.undo.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private Context context;
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        settings = SettingsManager.getInstance(context);
    }

    @Test
    public void historyUndoesAndRedoesWithinOnePackage() {
        // With no records, the current record has empty text and there is no last record.
        assertEquals("", settings.getCurrentRecord().getText());
        assertNull(settings.getLastRecord());
        settings.addRecord(new EditRecord("app.a", 1, "a"));
        settings.addRecord(new EditRecord("app.a", 2, "ab"));
        // A duplicate of the previous record adds no step. From abc, two undos reach a and a third
        // is not possible; with a kept duplicate the second undo would give ab.
        settings.addRecord(new EditRecord("app.a", 2, "ab"));
        settings.addRecord(new EditRecord("app.a", 3, "abc"));
        assertEquals("app.a", settings.getTargetPackage());
        assertFalse(settings.canRedo());

        assertEquals("ab", settings.undo().getText());
        assertEquals("a", settings.undo().getText());
        assertFalse(settings.canUndo());
        assertEquals("ab", settings.redo().getText());
        assertEquals("ab", settings.getCurrentRecord().getText());
        assertEquals("abc", settings.getLastRecord().getText());

        // A new record after an undo drops the records ahead of the cursor.
        settings.addRecord(new EditRecord("app.a", 2, "ax"));
        assertFalse(settings.canRedo());
        assertEquals("ax", settings.getLastRecord().getText());
        // Undoing from ax gives ab, so the history is now a, ab, ax.
        assertEquals("ab", settings.undo().getText());
    }

    @Test
    public void pauseDropsRecordsAndAnotherPackageStartsItsHistory() {
        settings.addRecord(new EditRecord("app.a", 1, "a"));
        // A record added within the 1000 ms pause is dropped, so the current text stays 'a'.
        settings.setRecordPause(1000);
        settings.addRecord(new EditRecord("app.a", 0, ""));
        assertEquals("a", settings.getCurrentRecord().getText());
        // After the pause has passed, a record from app.b replaces the history, with nothing left
        // to undo.
        SystemClock.sleep(1001);

        settings.addRecord(new EditRecord("app.b", 1, "b"));
        assertEquals("app.b", settings.getTargetPackage());
        assertFalse(settings.canUndo());
        assertEquals("b", settings.getCurrentRecord().getText());

        // After release there is no last record.
        settings.release();
        assertNull(settings.getLastRecord());
    }

    @Test
    public void recordsReachTheTimelineOnlyWhileItIsOn() {
        settings.addRecord(new EditRecord("app.a", 1, "kept"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_enable_timeline", false).commit();
        // The preference is read on reload; after that, records stop reaching the database.
        settings.reload();
        settings.addRecord(new EditRecord("app.a", 1, "not kept"));

        List<Object> items = RecordDatabase.getInstance(context).getItems();
        // A header, one card holding only the kept record, and the closing item.
        assertEquals(3, items.size());
        List<EditRecord> records = ((ClipCard) items.get(1)).getRecords();
        assertEquals(1, records.size());
        assertEquals("kept", records.get(0).getText());
    }

    @Test
    public void itemsAreDaysOfAppCardsNewestFirstAndCardsDelete() {
        RecordDatabase db = RecordDatabase.getInstance(context);
        // app.a at 10:00 and app.b at 11:00 yesterday, and app.a at 9:00 and 10:00 today.
        Date yesterday = at(-1, 10), today = at(0, 10);
        db.addRecord(new EditRecord("app.a", 0, "a1", yesterday));
        db.addRecord(new EditRecord("app.b", 0, "b1", at(-1, 11)));
        db.addRecord(new EditRecord("app.a", 0, "a2", at(0, 9)));
        db.addRecord(new EditRecord("app.a", 0, "a3", today));

        List<Object> items = db.getItems();
        // Today's header and app.a card, yesterday's header with app.b (11:00) before app.a
        // (10:00), and a final Date item. Within a card the records run oldest first, a2 then a3.
        assertEquals(6, items.size());
        assertEquals(today, items.get(0));
        ClipCard todayCard = (ClipCard) items.get(1);
        assertEquals("app.a", todayCard.getPackageName());
        assertEquals("a2", todayCard.getRecords().get(0).getText());
        assertEquals("a3", todayCard.getRecords().get(1).getText());
        // The card's date is the time of its newest record, a3 at 10:00.
        assertEquals(today, todayCard.getDate());
        assertTrue(items.get(2) instanceof Date);
        assertEquals("app.b", ((ClipCard) items.get(3)).getPackageName());
        assertEquals("app.a", ((ClipCard) items.get(4)).getPackageName());
        assertTrue(items.get(5) instanceof Date);

        // Deleting today's only card also drops today's header, leaving 4 items with yesterday's
        // app.a card at index 2.
        db.delete(todayCard);
        items = db.getItems();
        assertEquals(4, items.size());
        assertEquals("a1", ((ClipCard) items.get(2)).getRecords().get(0).getText());
    }

    public static Date at(int dayOffset, int hour) {
        // Local time dayOffset days from now, set to hour:00:00.000; for example at(0, 10) is
        // today at 10:00 whatever the current hour.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
