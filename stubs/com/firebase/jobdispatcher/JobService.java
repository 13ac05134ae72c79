// Stands in for Firebase JobDispatcher's JobService: a started Service that runs each job it is
// started for with onStartJob, and stops once a job reports it has no work left (false). Jobs are
// never stopped early here, so onStopJob is not called.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Job job = new Job(getClass(), intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                    intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS));
            if (!onStartJob(job))
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
