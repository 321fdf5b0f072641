/*
 * Fills the records table and the action store with two entries each, one older than the retention
 * window and one current. It then starts the JobScheduler service's job by hand and waits for the
 * clean-up to leave only the current entries.
 */
package com.mirotra.undo.service;

import android.app.job.JobParameters;
import android.content.Context;

import com.mirotra.undo.Singletons;
import com.mirotra.undo.data.ActionStore;
import com.mirotra.undo.data.EditAction;
import com.mirotra.undo.data.RecordDatabase;
import com.mirotra.undo.data.TimedText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerTest {

    @Test
    public void cleanUpDeletesOldRecordsAndActionsAndKeepsRecentOnes() throws Exception {
        Singletons.reset();
        Context app = RuntimeEnvironment.getApplication();
        RecordDatabase db = RecordDatabase.getInstance(app);
        // 1000 ms beyond the retention limit, so the old entries are clearly past it.
        long old = System.currentTimeMillis() - JobScheduler.RETENTION_MILLIS - 1000;
        db.getWritableDatabase().execSQL("INSERT INTO records (package, text, selection, time) VALUES"
                + " ('app.a', 'old', 0, ?), ('app.a', 'new', 0, ?)", new Object[]{old, System.currentTimeMillis()});
        ActionStore.getInstance(app).addActions(Arrays.asList(new EditAction("del", new TimedText("old", new Date(old))),
                new EditAction("del", new TimedText("new", new Date()))));

        Robolectric.setupService(JobScheduler.class).onStartJob(null);
        // Polls up to 250 times at 20 ms, 5 s in all, since the deletion is expected to finish
        // after onStartJob returns; the extra 100 ms after it gives the actions table time too, as
        // the loop watches only records.
        for (int i = 0; i < 250 && count(db, "records") != 1; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(1, count(db, "records"));
        assertEquals(1, count(db, "actions"));
        // The surviving record is read back through the card at index 1 of getItems.
        assertEquals("new", ((com.mirotra.undo.data.ClipCard) db.getItems().get(1)).getRecords().get(0).getText());
    }

    private static long count(RecordDatabase db, String table) {
        return android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
    }
}
