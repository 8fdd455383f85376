/*
 * Stand-in for Firebase JobDispatcher (a Play-services job scheduler, not served here): hands the
 * job to its driver, which records it.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        // No availability check, unlike the library.
        return driver.schedule(job);
    }
}
