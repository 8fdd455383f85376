/*
 * Exercises ServerApi2 request methods against the dispatch server that the base class runs at
 * address. Each reply obtained through ok() is parsed by a response class, while call() returns a
 * Reply carrying the error; id() supplies the request ids. The tests cover registration and SMS
 * activation, order cost, creation, polled status and cancellation, forward and reverse geocoding,
 * card linking and payment, and refused, timed-out and closed-server requests. The server's
 * behaviour is switched between calls through server: its SMS code, whether it accepts payments,
 * its reply delay, and stopping it.
 */
package ru.calbeto.maximaclient.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Vector;

import app.api.response.AccountResponse;
import app.api.response.ActivationResponse;
import app.api.response.BaseResponse;
import app.api.response.CancelReasonsResponse;
import app.api.response.CardListResponse;
import app.api.response.OrderResponse;
import app.api.response.OrdersInfoResponse;
import app.api.response.PaymentMethodResponse;
import app.api.response.PaymentResultResponse;
import app.api.response.PlaceSearchResponse;
import app.api.response.ServerResponse;
import app.api.response.StatusResponse;
import app.api.response.TariffResponse;
import app.api.response.UserProfileResponse;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.order.ui.OrderStatus;
import app.payment.card.CardItem;
import common.CryptoHelper;
import geocoder.Geocoder;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;

/**
 * The requests of each job through ServerApi2 against the stand-in dispatch server.
 */
public class ServerApi2Test extends ServerApi2TestBase {

    /**
     * Route points are added in the order given, and the tariff and phone are fixed for every
     * order this helper builds.
     */
    Order order(Address... points) {
        Order order = new Order();
        for (Address point : points) {
            order.addRoutePoint(point);
        }
        order.tariffId = 1;
        order.phone = PHONE;
        return order;
    }

    static Address point(String name, double lat, double lon) {
        // Both name arguments get the same text, and the id is 0.
        return new Address(0, name, name, lat, lon, "house", NameMode.Default);
    }

    @Test
    public void registrationAndActivation() throws Exception {
        // The guid from this reply is used by both auth calls below.
        ActivationResponse activation = ActivationResponse.parse(ok(cb -> api.sendRegistration(id(), PHONE, "", "Анна", cb)));
        assertEquals("OK", activation.result);
        assertEquals(PHONE, activation.clientPhone);

        // A wrong code must fail; the right code is read from server.smsCode so the test does not
        // depend on how the server makes codes.
        UserProfileResponse wrong = UserProfileResponse.fromObject(ok(cb -> api.sendAuth(id(), activation.guid, "12345", "", cb)));
        assertTrue(wrong.isFailed());

        UserProfileResponse profile = UserProfileResponse.fromObject(
                ok(cb -> api.sendAuth(id(), activation.guid, server.smsCode(PHONE), "START", cb)));
        assertFalse(profile.isFailed());
        assertEquals(PHONE, profile.getPhone());
        assertEquals("Анна", profile.name);

        // The account request identifies the user through the session uid, so the uid is set
        // before the call.
        UserSession.getInstance().setUid(profile.getUid());
        AccountResponse account = AccountResponse.fromObject(ok(cb -> api.sendAccountInfoRequest(id(), address, profile.hash, cb)));
        assertEquals(PHONE, account.phone);
        assertEquals(100, account.bonusesAvailable);

        UserSession.getInstance().setUid("unknown");
        // An unknown uid with a hash of 0 fails, and its message is one that isSessionError
        // recognises.
        AccountResponse lost = AccountResponse.fromObject(ok(cb -> api.sendAccountInfoRequest(id(), address, 0, cb)));
        assertTrue(lost.isFailed());
        assertTrue(ServerApi2.isSessionError(lost.getMessageText()));
    }

    @Test
    public void orderCostCreateStatusCancel() throws Exception {
        String uid = login("");
        Address from = point("Тверская улица, 7", 55.7578, 37.6110);
        Order near = order(from, point("Красная площадь", 55.7539, 37.6208));
        Order far = order(from, point("аэропорт Шереметьево", 55.9726, 37.4146));
        TariffResponse nearCost = TariffResponse.wrap(ok(cb -> api.sendOrderCost(id(), address, near, null, cb)));
        TariffResponse farCost = TariffResponse.wrap(ok(cb -> api.sendOrderCost(id(), address, far, null, cb)));
        // The farther destination must cost more; defaultPrice is a string, so both values are
        // parsed before comparing.
        assertTrue(Double.parseDouble(farCost.defaultPrice) > Double.parseDouble(nearCost.defaultPrice));

        OrderResponse created = OrderResponse.fromObject(ok(cb -> api.sendOrderCreate(id(), address, uid, near, 1L, cb)));
        assertFalse(created.isFailed());
        OrderKey key = created.order.getKey();
        assertEquals(OrderStatus.Created, created.order.status);
        // Each poll is expected to move the order exactly one status forward from Created, so the
        // loop runs four polls for four steps.
        for (OrderStatus next : new OrderStatus[]{OrderStatus.Leave, OrderStatus.Wait, OrderStatus.Running, OrderStatus.Complited}) {
            OrdersInfoResponse polled = OrdersInfoResponse.wrap(ok(cb -> api.sendOrdersInfoRequest(id(), address, uid, "" + key.number, cb)));
            assertEquals(next, polled.getOrders().get(0).status);
        }
        // Cancelling a completed order is refused.
        StatusResponse late = StatusResponse.fromObject(ok(cb -> api.sendOrderCancel(id(), address, uid, key.number, null, cb)));
        assertTrue(late.isFailed());

        OrderResponse second = OrderResponse.fromObject(ok(cb -> api.sendOrderCreate(id(), address, uid, far, 2L, cb)));
        CancelReasonsResponse reasons = CancelReasonsResponse.fromObject(ok(cb -> api.sendCancelReasonsRequest(id(), address, cb)));
        StatusResponse cancelled = StatusResponse.fromObject(ok(cb -> api.sendOrderCancel(id(), address, uid,
                second.order.getKey().number, reasons.reasons.get(0), cb)));
        assertFalse(cancelled.isFailed());
        // A successful cancel repeats the chosen reason's text in its message.
        assertTrue(cancelled.getMessageText().contains(reasons.reasons.get(0).getText()));
        OrdersInfoResponse after = OrdersInfoResponse.wrap(ok(cb -> api.sendOrdersInfoRequest(id(), address, uid, "" + second.order.getKey().number, cb)));
        assertEquals(OrderStatus.Canceled, after.getOrders().get(0).status);
    }

    @Test
    public void addressSearch() throws Exception {
        // The geocoder is built with BillingInfo that carries the server address, so its search
        // URL points at this server.
        Geocoder geocoder = Geocoder.getForType(3, new BillingInfo(1, 2, address, null, 50, 0L, 1.0));
        // The raw body is fetched over HTTP first, and searchAt then parses it into found and
        // reports success.
        String body = HttpClient.execute(new HttpRequest(0L, geocoder.buildUrlAt(0, "тверская 22", "", null, ""), null));
        Vector<app.ui.adapter.Address> found = new Vector<>();
        assertTrue(geocoder.searchAt(0, body, found));
        assertEquals(1, found.size());
        assertEquals(55.7665, found.get(0).getLat(), 1e-6);

        PlaceSearchResponse place = new PlaceSearchResponse(ok(cb -> api.sendLocationAddress(id(), address, 55.7540, 37.6210, cb)).getResponse());
        assertEquals("Москва, Красная площадь", place.getPlaces().get(0).getFullName());
    }

    @Test
    public void cardsAndPayment() throws Exception {
        String uid = login("");
        PaymentMethodResponse method = PaymentMethodResponse.fromObject(ok(cb -> api.requestAddCardMethod(id(), address, uid, cb)));
        // The method is "web", so the card is linked by opening its URL with a confirmed status
        // and a card number.
        assertEquals("web", method.getMethod());
        HttpClient.get(method.getUrl() + "&status=confirmed&pan=4300000000001234&end=1");
        CardItem card = CardListResponse.fromObject(ok(cb -> api.requestCardList(id(), address, uid, cb))).getCards().get(0);
        // The listed card shows the first six and last four digits of the number with the middle
        // masked.
        assertEquals("430000******1234", card.getPan());

        HashMap<String, String> params = new HashMap<>();
        // The card's request body is encrypted with the configured key and IV before it is sent as
        // PAYMENT_PARAMS.
        params.put("PAYMENT_PARAMS", CryptoHelper.getInstance().encrypt(card.getRequestBody(), AppSettings.cryptoKey, AppSettings.cryptoIv));
        assertFalse(ServerResponse.fromConnection(ok(cb -> api.sendPaymentParams(id(), address, params, cb))).isFailed());

        Order trip = order(point("Арбат, 10", 55.7515, 37.5960), point("Курский вокзал", 55.7580, 37.6613));
        OrderKey key = OrderResponse.fromObject(ok(cb -> api.sendOrderCreate(id(), address, uid, trip, 3L, cb))).order.getKey();
        // Each payment parameter starts on its own line.
        String payWith = "\nphone=" + PHONE + "\ncard_id=" + card.getCardId();
        PaymentResultResponse declined = PaymentResultResponse.fromObject(ok(cb -> api.requestCardPayment(id(), address, 7L, key, 500, payWith, cb)));
        assertFalse(declined.isSuccess());
        // The same charge is declined until the server is told to accept payments, and then it
        // succeeds with a receipt URL on the server.
        server.acceptPayments(true);
        PaymentResultResponse paid = PaymentResultResponse.fromObject(ok(cb -> api.requestCardPayment(id(), address, 7L, key, 500, payWith, cb)));
        assertTrue(paid.isSuccess());
        assertTrue(paid.getCheckUrl().startsWith("http://" + address));

        assertFalse(ServerResponse.fromConnection(ok(cb -> api.deleteCard(id(), address, uid, card.getCardId(), cb))).isFailed());
        // Deleting the only card leaves the list empty.
        assertEquals(0, CardListResponse.fromObject(ok(cb -> api.requestCardList(id(), address, uid, cb))).getCards().size());
    }

    @Test
    public void refusedRequest() throws Exception {
        login("");
        // An empty message text is refused with the server's error message.
        BaseResponse refused = BaseResponse.fromResponse(ok(cb -> api.sendServiceDeskMessage(id(), address, 1, "", null, new OrderKey(1, 2, 0), cb)));
        assertTrue(refused.isFailed());
        assertEquals("Напишите текст обращения", refused.getErrorMessage());

        // The read timeout is saved and restored in finally, and the clients are recreated after
        // each change because the new value takes effect through recreateClients.
        int readTimeout = HttpClient.readTimeout;
        try {
            HttpClient.readTimeout = 1000;
            HttpClient.recreateClients();
            // A 3000 ms reply delay against a 1000 ms read timeout produces a timeout that counts
            // as retryable.
            server.delayReplies(3000);
            Reply late = call(cb -> api.sendConfigRequest(id(), address, cb));
            assertTrue(ServerApi2.isTimeoutError(late.error));
            assertTrue(ServerApi2.isRetryableError(late.error));
        } finally {
            HttpClient.readTimeout = readTimeout;
            HttpClient.recreateClients();
        }

        // With the server stopped the call fails with an error that is not a timeout but is still
        // retryable.
        server.stop();
        Reply closed = call(cb -> api.sendConfigRequest(id(), address, cb));
        assertNotEquals(null, closed.error);
        assertFalse(ServerApi2.isTimeoutError(closed.error));
        assertTrue(ServerApi2.isRetryableError(closed.error));
    }
}
