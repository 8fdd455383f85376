/*
 * Stand-in for Firebase JobDispatcher's Google Play services driver (not served here): it records
 * each scheduled job and runs none; a test calls the job service in the host's place.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GooglePlayDriver implements Driver {

    private static final List<Job> scheduled = new ArrayList<>();

    /**
     * Ignores the context, which the library's driver uses to reach Google Play services.
     */
    public GooglePlayDriver(Context context) {
    }

    @Override
    public int schedule(Job job) {
        synchronized (scheduled) {
            scheduled.add(job);
        }
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    /** For tests: the jobs scheduled so far. */
    public static List<Job> getScheduledJobs() {
        synchronized (scheduled) {
            return new ArrayList<>(scheduled);
        }
    }
}
