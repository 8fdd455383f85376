package ru.calbeto.maximaclient.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.api.response.AccountResponse;
import app.api.response.OrderResponse;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.ServiceDeskMessagesFragment;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.alert.PendingAlert;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * The server's guaranteed-delivery message about a finished trip comes with the account's next
 * refresh, is shown, and its receipt is confirmed, so the server sends it no more.
 */
public class GuaranteedMessagesTest extends AccountTestBase {

    @Test
    public void shownAndConfirmed() throws Exception {
        logIn("9005556677");
        int number = finishTripOrderedByPhone();

        MaximaClientServiceProxy.getInstance().requestClientInfo(); // the service's periodic refresh
        await(() -> currentFragment() instanceof ServiceDeskMessagesFragment && ((ListView) view(R.id.items)).getCount() == 1);
        assertEquals("Заказ №" + number + " выполнен", ((PendingAlert) ((ListView) view(R.id.items)).getItemAtPosition(0)).title);
        await(() -> !account().hasMessagesConfirm());

        click(R.id.btnClose);
        await(() -> currentFragment() instanceof AddressFromMapFragment);
    }

    /** A trip the dispatcher took for the client by phone, followed on the server until it ends. */
    int finishTripOrderedByPhone() throws Exception {
        Order trip = new Order();
        trip.addRoutePoint(new Address(1, "Тверская улица, 7", "Москва, Тверская улица, 7", 55.7578, 37.6110, "house", NameMode.Default));
        trip.addRoutePoint(new Address(6, "Курский вокзал", "Москва, Курский вокзал", 55.7580, 37.6613, "place", NameMode.Default));
        trip.tariffId = 1;
        String uid = UserSession.getInstance().getUid();
        int number = OrderResponse.fromObject(call(cb -> ServerApi2.getInstance().sendOrderCreate(1, address, uid, trip, 1L, cb))).order.getKey().number;
        for (int i = 0; i < 5; i++) {
            call(cb -> ServerApi2.getInstance().sendOrdersInfoRequest(1, address, uid, "" + number, cb));
        }
        return number;
    }

    AccountResponse account() {
        try {
            return AccountResponse.fromObject(call(cb -> ServerApi2.getInstance().sendAccountInfoRequest(1, address, 0, cb)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Consumer<RequestCallback> request) throws Exception {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        request.accept(new RequestCallback() {
            @Override
            public void onSuccess(long id, Object data) {
                reply.complete(data);
            }

            @Override
            public void onFailure(long id, String message, Object data) {
                reply.completeExceptionally(new AssertionError(message));
            }
        });
        return reply.get(20, TimeUnit.SECONDS);
    }
}
