/*
 * Listens for incoming SMS broadcasts and, for each decoded message, passes the sender's display
 * address to BackgroundScheduledService.cancelNotificationsByNumber. The
 * AppSettings.smsHandlingDisabled flag turns the whole handler off. Newer platforms decode through
 * the Telephony helper, and older ones parse the raw "pdus" extra.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import ru.calbeto.maximaclient.app.AppSettings;

public class SmsReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("SMS: ACTION:" + intent.getAction());
        // The action is logged before this check, so broadcasts are still logged while handling is
        // disabled.
        if(AppSettings.smsHandlingDisabled) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        // API 19 and later use Telephony.Sms.Intents to decode the messages. Older releases only
        // offer the deprecated gsm SmsMessage, built from each PDU byte array.
        if (Build.VERSION.SDK_INT >= 19) {
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            for (SmsMessage msg : msgs) {
                // A null message stops the whole loop, so any later messages in the same broadcast
                // are not processed.
                if (msg == null) {
                    return;
                }
                BackgroundScheduledService.cancelNotificationsByNumber(context, msg.getDisplayOriginatingAddress());
            }
        } else {
            Object[] pdus = (Object[]) (bundle.get("pdus"));
            for (Object pdu : pdus) {
                android.telephony.gsm.SmsMessage msg = android.telephony.gsm.SmsMessage.createFromPdu((byte[]) pdu);
                if (msg == null) {
                    return;
                }
                BackgroundScheduledService.cancelNotificationsByNumber(context, msg.getDisplayOriginatingAddress());
            }
        }
    }
}
