/*
 * Static helpers for orders: they map between integer status codes, OrderStatus values and
 * localized status text, classify orders as open, started, the same or related, and post order
 * notifications. Each notify method builds a title and body from string resources and passes them
 * to showNotification. showNotification uses the order number as the notification id and as the
 * request code of the PendingIntent that runs when the user taps it, so a new notification for an
 * order replaces the previous one. Status codes run 1 to 7; any other code maps to Unknown, and
 * Unknown maps back to 0.
 */
package ru.calbeto.maximaclient.app.order;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.order.ui.OrderStatus;
import app.util.StringUtils;
import common.log.Logger;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class OrderHelper
{
    /**
     * Inverse of stateCode for codes 1 through 7; any other code, including 0 or a negative, gives
     * Unknown, so stateCode(stateFromCode(9)) is 0 rather than 9.
     */
    public static final OrderStatus stateFromCode(final int n) {
        switch (n) {
            default: {
                return OrderStatus.Unknown;
            }
            case 1: {
                return OrderStatus.Created;
            }
            case 2: {
                return OrderStatus.Leave;
            }
            case 3: {
                return OrderStatus.Wait;
            }
            case 4: {
                return OrderStatus.Running;
            }
            case 5: {
                return OrderStatus.Stop;
            }
            case 6: {
                return OrderStatus.Complited;
            }
            case 7: {
                return OrderStatus.Canceled;
            }
        }
    }

    /**
     * Switching on a null status throws NullPointerException, so callers must pass a value;
     * Unknown and any other status without a case return 0.
     */
    public static final int stateCode(final OrderStatus orderStatus) {
        switch (orderStatus) {
            default: {
                return 0;
            }
            case Complited: {
                return 6;
            }
            case Leave: {
                return 2;
            }
            case Wait: {
                return 3;
            }
            case Stop: {
                return 5;
            }
            case Running: {
                return 4;
            }
            case Canceled: {
                return 7;
            }
            case Created: {
                return 1;
            }
        }
    }

    /**
     * preliminary only matters for Created, where it picks the preliminary-order text instead of
     * the created text. Unknown yields an empty string rather than a resource.
     */
    public static String stateText(Resources resources, OrderStatus status, boolean preliminary) {
        switch (status) {
            default: {
                return "";
            }
            case Complited: {
                return resources.getString(R.string.order_detail_info_orderstate_complited);
            }
            case Leave: {
                return resources.getString(R.string.order_detail_info_orderstate_leave);
            }
            case Wait: {
                return resources.getString(R.string.order_detail_info_orderstate_wait);
            }
            case Stop: {
                return resources.getString(R.string.order_detail_info_orderstate_stop);
            }
            case Running: {
                return resources.getString(R.string.order_detail_info_orderstate_running);
            }
            case Canceled: {
                return resources.getString(R.string.order_detail_info_orderstate_canceled);
            }
            case Created: {
               return resources.getString(preliminary ? R.string.order_detail_info_is_preliminary : R.string.order_detail_info_orderstate_created);
            }
        }
    }

    public static boolean isOpen(final OrderInfo orderInfo) {
        final OrderStatus status = orderInfo.getStatus();
        // a completed card-paid order stays open until it is paid out
        return status == OrderStatus.Created || status == OrderStatus.Leave || status == OrderStatus.Wait || status == OrderStatus.Running || status == OrderStatus.Stop || (status == OrderStatus.Complited && orderInfo.isCardPayment() && !orderInfo.isPaidOut());
    }

    /**
     * A status counts as started only once the ride is under way or done. Canceled never counts,
     * even if the order was cancelled after running, and neither do Created, Leave and Wait.
     */
    public static boolean isStarted(OrderStatus status) {
        return status == OrderStatus.Running || status == OrderStatus.Stop || status == OrderStatus.Complited;
    }

    public static boolean isSameOrder(final OrderInfo orderInfo, final OrderInfo orderInfo2) {
        return orderInfo.getKey().sameAs(orderInfo2.getKey());
    }

    /**
     * Two orders are related when they share a location but have different key numbers, so an
     * order is never related to itself; isSameOrder, by contrast, compares the whole key.
     */
    public static boolean isRelated(final OrderInfo orderInfo, final OrderInfo orderInfo2) {
        return orderInfo.getLocation().isSameAs(orderInfo2.getLocation()) && orderInfo.getKey().number != orderInfo2.getKey().number;
    }

    /**
     * Posts a custom-layout notification for the order, and tapping it opens the main activity.
     * Because the order number is both the notification id and the request code, each order has a
     * single notification slot.
     */
    public static void showNotification(final Context context, final NotificationManager notificationManager, final OrderKey orderKey, final String title, final String contentText) {
        if (AppSettings.isDebug(context)) {
            Logger.log("Cancel notification: " + orderKey.number);
        }
        // Cancelling first removes any earlier notification with this id, so the new one is posted
        // fresh with its sound and timestamp rather than updated in place.
        if (!OrderKey.isEmpty(orderKey)) {
            notificationManager.cancel(orderKey.number);
        }
        final Intent intent = new Intent(context, MainActivityOsmNew.class);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("android.intent.action.MAIN");
        // Only positive order numbers carry the extra that tells the activity which order to open;
        // other taps just bring the app forward.
        if (!OrderKey.isEmpty(orderKey) && orderKey.number > 0) {
            intent.putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", orderKey.toString());
        }
        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent for the same request code and an
        // equal intent is returned as is, and its extras are not updated.
        final PendingIntent activity = PendingIntent.getActivity(context, orderKey.number, intent, PendingIntent.FLAG_IMMUTABLE);
        final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_for_order);
        contentView.setTextViewText(R.id.tvTitle, title);
        // A blank body leaves tvComment with whatever the layout defines, so title-only
        // notifications such as the cancel one show no comment text.
        if (!StringUtils.isBlank(contentText)) {
            contentView.setTextViewText(R.id.tvComment, contentText);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContent(contentView);
        builder.setContentTitle(title);
        builder.setContentIntent(activity);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setColor(AppSettings.color);
        builder.setWhen(System.currentTimeMillis());
        // The package name is the channel id, so the channel registered under that id controls how
        // the notification appears on platforms with channels.
        builder.setChannelId(context.getPackageName());
        Notification notification = builder.build();
        // Sound is added to the built notification's defaults, so it plays on every post made
        // through this method.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(orderKey.number, notification);
        if (AppSettings.isDebug(context)) {
            Logger.log("Notify notification: " + orderKey.number);
        }
    }

    public static void showCanceledNotification(final Context context, final NotificationManager notificationManager, final OrderKey orderKey) {
        showNotification(context, notificationManager, orderKey, context.getResources().getString(R.string.notification_order_canceled), "");
    }

    /**
     * Shows the card-payment completion message only for card-paid orders whose status is not yet
     * Complited; cash orders get nothing here, unlike in showOrderNotification.
     */
    public static void notifyCompleted(final Context context, final NotificationManager notificationManager, final Order order) {
        if (order.isCardPayment() && order.status != OrderStatus.Complited) {
            showNotification(context, notificationManager, order.getKey(), context.getResources().getString(R.string.notification_order_complited), context.getResources().getString(R.string.notification_order_complited_info_with_card_payment));
        }
    }

    public static void showOrderNotification(final Context context, final NotificationManager notificationManager, final Order order) {
        if (order.isCardPayment()) {
            if (order.status != OrderStatus.Complited) {
                showNotification(context, notificationManager, order.getKey(), context.getResources().getString(R.string.notification_order_complited), context.getResources().getString(R.string.notification_order_complited_info_with_card_payment));
            }
        }
        else {
            // For cash orders the fact string is the final cost. When it is blank the text without
            // a cost is used; otherwise it fills the with-cost format, e.g. a fact of 350 goes
            // into that template's placeholder.
            String complitedString = order.getFact();
            showNotification(context, notificationManager, order.getKey(), context.getResources().getString(R.string.notification_order_complited), (StringUtils.isBlank(complitedString) ? context.getResources().getString(R.string.notification_order_complited_info_without_final_cost) : String.format(context.getResources().getString(R.string.notification_order_complited_info_with_final_cost), complitedString)));
        }
    }

    public static void notifyCrewLeft(final Context context, final NotificationManager notificationManager, final OrderKey orderKey, final CrewInfo crewInfo) {
        // Crew details fill the format in the order car model, driver name, car number; with no
        // crew info the body is empty and only the title shows.
        showNotification(context, notificationManager, orderKey, context.getResources().getString(R.string.notification_crew_has_left), (crewInfo != null) ? String.format(context.getResources().getString(R.string.notification_crew_info), crewInfo.carModel, crewInfo.driverName, crewInfo.carNumber) : "");
    }

    public static void notifyCrewWaiting(final Context context, final NotificationManager notificationManager, final OrderKey orderKey, final CrewInfo crewInfo) {
        showNotification(context, notificationManager, orderKey, context.getResources().getString(R.string.notification_crew_wating), (crewInfo != null) ? String.format(context.getResources().getString(R.string.notification_crew_info), crewInfo.carModel, crewInfo.driverName, crewInfo.carNumber) : "");
    }
}
