/*
 * Stand-in for Firebase JobDispatcher's job service (not served here): a plain Android Service;
 * the scheduler that would call it is not there, so a test calls it in the host's place.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
