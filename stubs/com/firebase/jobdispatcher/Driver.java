/*
 * Stand-in for Firebase JobDispatcher's driver (not served here).
 */
package com.firebase.jobdispatcher;

public interface Driver {

    /**
     * Only schedule, while the library's Driver also cancels jobs.
     */
    int schedule(Job job);
}
