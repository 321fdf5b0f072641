package com.mirotra.undo.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.mirotra.undo.data.RecordDatabase;

import java.util.concurrent.TimeUnit;

/** The daily clean-up: deletes the records and actions older than the retention period. */
public class JobScheduler extends JobService {
    static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(30);

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            RecordDatabase.getInstance(this).deleteOlderThan(System.currentTimeMillis() - RETENTION_MILLIS);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
