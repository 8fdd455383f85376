/*
 * Turns Firebase data messages into local notifications and stores refreshed push tokens in
 * AppSettings. A data payload builds an OrderKey from m_id, then shows a notification through
 * OrderHelper.showNotification. In user-messages-only mode a notification appears only for
 * messages tagged user_message; otherwise it appears for any payload that carries a message. Each
 * data payload then schedules MyJobService through FirebaseJobDispatcher.
 */
package ru.calbeto.maximaclient.fcm;

import android.app.NotificationManager;
import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.util.StringUtils;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Each call schedules a job with the same tag, "my-job-tag", using the Google Play driver.
	 */
	private void scheduleJob () {
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
		Job.Builder builder = dispatcher.newJobBuilder();

		builder
			.setService(MyJobService.class)
				// uniquely identifies the job
				.setTag("my-job-tag")
		;

		dispatcher.schedule(builder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = "From: " + remoteMessage.getFrom();

		// Check if message contains a data payload.
		java.util.Map<java.lang.String,java.lang.String> data;

		if (remoteMessage.getData().size() > 0) {
			String payload = "Message data payload: " + remoteMessage.getData();
			data = remoteMessage.getData();
			// Unless m_id is negative, the key stays OrderKey.EMPTY.
			OrderKey key = OrderKey.EMPTY;

			if (data.containsKey("m_id")) {
				// A non-numeric m_id makes parseInt throw NumberFormatException, and the handler
				// ends before any notification or job. For example, "-12" gives new OrderKey(0, 0,
				// -12), while "7" keeps the EMPTY key.
				int m_id = Integer.parseInt(data.get("m_id"));
				if (m_id < 0) {
					key = new OrderKey(0, 0, m_id);
				}
			}

			if (AppSettings.isUserMessagesOnly()) {
				// The tag is compared ignoring case, so "USER_MESSAGE" also qualifies. The message
				// key is not checked here, so the body passed on may be null.
				if (data.containsKey("m_tag") && data.get("m_tag") instanceof java.lang.String && data.get("m_tag").equalsIgnoreCase("user_message")) {
					NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					String title = data.containsKey("title") ? data.get("title") : AppApplication.getContext().getString(R.string.app_name_mx);
					// A title key that is present but empty falls back to the app name as well,
					// not only a missing one.
					if (StringUtils.isEmpty(title))
						title = AppApplication.getContext().getString(R.string.app_name_mx);
					OrderHelper.showNotification(AppApplication.getContext(), mNotificationManager, key, title, data.get("message"));
				}
			}
			else {
				// Outside user-messages-only mode, the tag is ignored and only the presence of
				// message decides.
				if (data.containsKey("message")) {
					String title = "";
					NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					title = data.containsKey("title") ? data.get("title") : AppApplication.getContext().getString(R.string.app_name_mx);
					if (StringUtils.isEmpty(title))
						title = AppApplication.getContext().getString(R.string.app_name_mx);
					OrderHelper.showNotification(AppApplication.getContext(), mNotificationManager, key, title, data.get("message"));
				}
			}

			// The job is scheduled for every non-empty data payload, whether or not a notification
			// was shown.
			scheduleJob ();
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			String body = "Message Notification Body: " + remoteMessage.getNotification().getBody();
		}
	}

	@Override
	public void onNewToken(String s) {
		// The saved token comes from FirebaseInstanceId.getToken(), not from the parameter s.
		super.onNewToken(s);

		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		String message = "Refreshed token: " + refreshedToken;

		AppSettings.savePushToken(AppApplication.getContext(), refreshedToken);
	}
}
