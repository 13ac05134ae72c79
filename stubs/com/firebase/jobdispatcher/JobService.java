// Stands in for Firebase JobDispatcher's JobService: a started Service that runs each job it is
// started for with onStartJob, and stops once no job has work left (onStartJob returned false, or
// jobFinished was called for each job that returned true). Jobs are never stopped early here, so
// onStopJob is not called.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    private final Set<JobParameters> running = new HashSet<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * needsReschedule is ignored here; in the library, true has the job run again later.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (running.remove(job) && running.isEmpty())
            stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Job job = new Job(getClass(), intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                    intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS));
            running.add(job);
            if (!onStartJob(job))
                jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
