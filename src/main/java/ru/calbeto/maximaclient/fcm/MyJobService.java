package ru.calbeto.maximaclient.fcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job target scheduled under "my-job-tag". Both overrides return false.
 */
public class MyJobService extends JobService {
	@Override
	public boolean b(JobParameters jobParameters) {
		return false;
	}

	@Override
	public boolean c(JobParameters jobParameters) {
		return false;
	}
}
