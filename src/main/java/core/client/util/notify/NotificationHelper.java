/*
 * Builds and posts one custom-layout notification: a PendingIntent for the tap, RemoteViews filled
 * with title and text, a NotificationCompat build on the channel named after the package, optional
 * default sound, then notify under id.
 */
package core.client.util.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Shows a notification drawn from a layout with a title and a text view; a tap opens intent.
 * It goes to the app's channel, whose id is the package name (the service creates it).
 */
public final class NotificationHelper {

    public static void show(Context context, NotificationManager manager, Intent intent, int id, int layoutId,
                            int titleViewId, int textViewId, String title, String text, boolean autoCancel, boolean sound) {
        // id is also the request code, so each notification id has its own PendingIntent;
        // FLAG_UPDATE_CURRENT puts the new intent's extras into an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(titleViewId, title);
        views.setTextViewText(textViewId, text);
        // An app without an icon gives 0, and a notification needs a small icon, so a system one
        // is used then.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContent(views)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        // Posting again with the same id replaces the notification already shown.
        manager.notify(id, notification);
    }
}
