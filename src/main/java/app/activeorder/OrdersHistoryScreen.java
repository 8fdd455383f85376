/*
 * A light-mode screen that holds a list of past orders handed in by its creator and exposes it
 * through getOrders. Its menu type is a fixed number, and its action posts a show-screen event
 * through the service proxy rather than touching the screen stack itself.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.event.ShowScreenEvent;

import java.util.Vector;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public final class OrdersHistoryScreen extends BaseScreen {
    /**
     * Plain data holder for one row. Fields are public and may be null.
     */
    public static final class OrderHistoryItem {
        public int id;
        public String title;
        public String subtitle;
        public String status;
        public app.ui.adapter.Address payload;
        public Vector<app.ui.adapter.Address> history;
    }

    /**
     * Package-private and shared with the creator, so rows added to or removed from that vector
     * are seen by getOrders.
     */
    Vector<OrderHistoryItem> orders;

    public OrdersHistoryScreen(ScreenStack stack, BaseScreen parent, Vector<OrderHistoryItem> values) {
        super(stack, parent);
        screenMode = ScreenState.Light;
        // The vector is kept as given, not copied. getOrders returns this same instance.
        orders = values;
    }

    @Override
    public int getMenuType() {
        return 9;
    }

    public Vector<OrderHistoryItem> getOrders(){ return orders; }

    @Override
    public void onAction() {
        // Goes through the service's submitPacket, the same path EventBus.post uses, so the screen
        // change is left to whichever listener handles the event.
        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(50));
    }

}
