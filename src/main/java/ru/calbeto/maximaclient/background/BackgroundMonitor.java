/*
 * Drives the fallback polling through AlarmManager. Both methods build an equal PendingIntent, so
 * start can cancel the alarm that schedule armed.
 */
package ru.calbeto.maximaclient.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Hands the polling of orders and messages over to BackgroundScheduledService while the client
 * service is gone: schedule arms a repeating alarm that starts it every given number of seconds,
 * and start disarms it once the client service runs again.
 */
public class BackgroundMonitor {
    public static final int defaultIntervalSec = 60;

    public void start(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getServiceIntent(context));
    }

    public void schedule(Context context, int intervalSec) {
        // Intervals below one second are raised to one second; for example, 0 or -5 gives 1000 ms
        // and 60 gives 60000 ms.
        long intervalMs = Math.max(intervalSec, 1) * 1000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm runs on elapsed realtime and fires first one interval from now, then
        // every interval. Scheduling again replaces the earlier alarm because the PendingIntent
        // matches.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs,
                intervalMs, getServiceIntent(context));
    }

    static PendingIntent getServiceIntent(Context context) {
        Intent intent = new Intent(context, BackgroundScheduledService.class);
        // The same target and request code 0 always yield a matching PendingIntent, which is what
        // lets cancel find the repeating alarm. FLAG_UPDATE_CURRENT reuses the existing one.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
