/*
 * Job endpoint for MyFirebaseMessagingService; both callbacks return false, so no work runs or is
 * rescheduled.
 */
package ru.calbeto.maximaclient.fcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		return false;
	}
}
