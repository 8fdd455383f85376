/*
 * Lets a started order run to completion, reads the notification posted under the order's number
 * as its id, and checks its title. It then goes back to the map address screen and delivers the
 * notification's saved content intent to the running activity through newIntent. The test expects
 * the completed screen of the same order to be on top of ScreenStack.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import app.activeorder.ActiveOrderScreen;
import app.nav.stack.ScreenStack;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.CompletedOrderFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 29: the order's status notified while the app runs; the notification, tapped once the
 * order's screen is closed, opens that order again.
 */
public class OrderNotificationTest extends ActiveOrderTestBase {

    @Test
    public void notificationTapOpensTheOrder() throws Exception {
        startOrder(false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = order.getKey().number;
        // The completed screen and the notification are awaited together, because either one may
        // appear first.
        await(() -> currentFragment() instanceof CompletedOrderFragment && shadowOf(notifications).getNotification(id) != null);
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals(activity.getString(R.string.notification_order_complited), shown.extras.getString(Notification.EXTRA_TITLE));

        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        // getSavedIntent returns the intent the PendingIntent wraps, and passing it to newIntent
        // acts like a tap while the activity is still alive.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        await(() -> currentFragment() instanceof CompletedOrderFragment);
        // The keys are compared with sameAs, so the top screen may hold a different Order object
        // for the same order.
        assertTrue(((ActiveOrderScreen) ScreenStack.getInstance().getTop()).getOrder().getKey().sameAs(order.getKey()));
    }
}
