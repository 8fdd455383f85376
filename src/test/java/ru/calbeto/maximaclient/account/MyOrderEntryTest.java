package ru.calbeto.maximaclient.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.activeorder.ActiveOrderScreen;
import app.api.response.OrderResponse;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * The drawer's "My order" entry shows while an order is on and brings its screen back.
 */
public class MyOrderEntryTest extends AccountTestBase {

    @Test
    public void shownWhileAnOrderIsOn() throws Exception {
        logIn("9005556677");
        assertFalse(view(R.id.btnDrawerOrders).isShown());
        MaximaClientServiceProxy.getInstance().handleRequest(new GeoPoint2(55.7578, 37.6110)); // the pickup's region
        await(() -> ServiceState.getInstance().getBillingInfo() != null);
        Order trip = new Order();
        trip.addRoutePoint(new Address(1, "Тверская улица, 7", "Москва, Тверская улица, 7", 55.7578, 37.6110, "house", NameMode.Default));
        trip.addRoutePoint(new Address(6, "Курский вокзал", "Москва, Курский вокзал", 55.7580, 37.6613, "place", NameMode.Default));
        trip.tariffId = 1;
        String uid = UserSession.getInstance().getUid();
        Order created = OrderResponse.fromObject(GuaranteedMessagesTest.call(
                cb -> ServerApi2.getInstance().sendOrderCreate(1, address, uid, trip, 1L, cb))).order;
        MaximaClientServiceProxy.getInstance().registerListener(created); // kept and shown as the wizard does
        ScreenStack.getInstance().showOrderScreen(created);
        await(() -> currentFragment() != null && currentFragment().getView().findViewById(R.id.cmdMainNavigation) != null);

        openDrawer();
        assertTrue(view(R.id.btnDrawerOrders).isShown());
        click(R.id.btnDrawerOrders);
        await(() -> ScreenStack.getInstance().getTop() instanceof ActiveOrderScreen);
    }
}
