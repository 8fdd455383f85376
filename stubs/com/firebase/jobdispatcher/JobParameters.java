/*
 * Stand-in for Firebase JobDispatcher's job parameters (not served here).
 */
package com.firebase.jobdispatcher;

public interface JobParameters {

    /**
     * Only the tag, while the library's interface also gives the service and extras.
     */
    String getTag();
}
