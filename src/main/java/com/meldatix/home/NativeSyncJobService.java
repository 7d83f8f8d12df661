/*
 * Runs one drain of NativeSyncQueue on its own thread when the system starts the recovery job,
 * then posts jobFinished to the main thread with a reschedule flag set when entries are still
 * pending.
 */
package com.meldatix.home;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

public final class NativeSyncJobService extends JobService {
    private Thread work;
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        work = new Thread(() -> {
            NativeSyncQueue queue = NativeSyncQueue.get(this);
            queue.drain();
            new Handler(getMainLooper()).post(() -> {
                // This is skipped after onStopJob, which has already returned true to ask the
                // system to reschedule the job.
                if (!stopped) jobFinished(parameters, queue.pending());
            });
        }, "mk-home-sync-job");
        work.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        Thread active = work;
        if (active != null) active.interrupt();
        return true;
    }
}
