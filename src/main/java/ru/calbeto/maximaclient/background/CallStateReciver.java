/*
 * Listens for call broadcasts and takes the phone number, from EXTRA_PHONE_NUMBER for outgoing
 * calls or from "incoming_number" when the phone is ringing, idle or off the hook. Unless the app
 * is paused or no number was found, it cancels the order notifications whose stored entry contains
 * that number.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.util.StringUtils;

import ru.calbeto.maximaclient.app.AppSettings;

public class CallStateReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (AppSettings.debug)
			System.out.println("CALL: ACTION:" + intent.getAction());

		String state = "";
		String inCommingNumber = "";

		// state
		String stringExtra = intent
				.getStringExtra(TelephonyManager.EXTRA_STATE);
		state = stringExtra;
		if (AppSettings.debug)
			System.out.println("CALL: stringExtra:" + stringExtra);


		// outgoing
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			inCommingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (AppSettings.debug)
				System.out.println("CALL: outgoing,ringing:" + inCommingNumber);

		}
		// incoming
		else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			inCommingNumber = intent.getStringExtra("incoming_number");
			if (AppSettings.debug)
				System.out.println("CALL: incoming,ringing:" + inCommingNumber);

		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			inCommingNumber = intent.getStringExtra("incoming_number");
			if (AppSettings.debug)
				System.out.println("CALL: hanged:" + inCommingNumber);

		} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			inCommingNumber = intent.getStringExtra("incoming_number");
			if (AppSettings.debug)
				System.out.println("CALL: answered:" + inCommingNumber);

		}

		// The pause check comes after extraction, so the debug logging above still happens while
		// paused.
		if (AppSettings.paused)
			return;
		if (StringUtils.isEmpty(inCommingNumber))
			return;

		BackgroundScheduledService.cancelNotificationsByNumber(context, inCommingNumber);

	}


}
