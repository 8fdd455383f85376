/*
 * Declares the client's calls to the server. Nearly every method takes a request id and a
 * RequestCallback whose methods carry that id back. Almost every method has a request id, which
 * cancelRequest takes to cancel it. The target server is passed as a string named serverKey,
 * server, token, url, serverAddress or apiUrl, and a few calls take none. Orders are identified
 * either by an OrderKey or by a uid plus an order number, depending on the call.
 */
package ru.calbeto.maximaclient.app.server;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.corporate.CorporateDetails;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.rating.Rating;

/**
 * Server requests; each request is identified by its request id.
 */
public interface ServerApi {
    /**
     * Card calls take both a server string and a token. The card is named by its String id.
     */
    void deleteCard(long requestId, String server, String token, String cardId,
                     RequestCallback callback);

    /**
     * Has no request id and no callback, so its outcome cannot be matched or cancelled through
     * cancelRequest.
     */
    void disconnect();

    void requestCardList(long requestId, String server, String token, RequestCallback callback);

    void requestAddCardMethod(long requestId, String server, String token, RequestCallback callback);

    /**
     * Takes no server: the client id goes to the default server.
     */
    void sendClientId(long requestId, int clientId, RequestCallback callback);

    /**
     * cost is a double; params, when not null, are added to the body as they are.
     */
    void requestCardPayment(long requestId, String token, long paymentId, OrderKey key, double cost,
                         String params, RequestCallback callback);

    /**
     * The order numbers go as one keys String, not as a Vector of OrderKey as in sendNewsRequest.
     */
    void sendOrderNumbers(long requestId, String serverKey, String uid, String keys,
                     RequestCallback callback);

    void sendInvite(long requestId, String phone, RequestCallback callback);

    /**
     * The thread is chosen by an int id, and the server is given by address.
     */
    void requestServiceDeskThread(long requestId, int threadId, String serverAddress, RequestCallback callback);

    /**
     * The account is passed as a whole CardRecord, unlike the corporate calls that take an int
     * accountId.
     */
    void sendCorporateTariffsRequest(long requestId, String serverKey, CardRecord account, long time,
                  RequestCallback callback);

    /**
     * Takes a callback but no request id, so cancelRequest cannot name this call.
     */
    void confirmOperation(int operationCode, String token, RequestCallback callback);

    /**
     * Same shape as sendCorporateTariffsRequest, with the uid in place of the account and a long
     * time.
     */
    void sendTariffListRequest(long requestId, String serverKey, String uid, long time,
                     RequestCallback callback);

    void sendPromoCode(long requestId, String server, String code, RequestCallback callback);

    /**
     * The name and the surname go as separate strings.
     */
    void sendUserName(long requestId, String serverKey, String name, String surname,
                    RequestCallback callback);

    /**
     * The order is named by an OrderKey, as in sendOrderDriver and sendDriverCall.
     */
    void sendOrderRoute(long requestId, String serverKey, OrderKey key,
                       RequestCallback callback);

    /**
     * Takes an Android Context ahead of the request id. The driver is named by an int id.
     */
    void loadPhoto(Context context, long requestId, String serverKey, int driverId, RequestCallback callback);

    /**
     * Identifies the order by OrderKey. The server comes last, as token, after the price and bonuses.
     */
    void updateOrderCost(long requestId, OrderKey key, String price, String currency,
                     boolean bonusesAllowed, int bonuses, double discount, String token,
                     RequestCallback callback);

    void requestPaymentStatus(long requestId, String token, RequestCallback callback);

    void sendBonusHistoryRequest(long requestId, String serverKey, RequestCallback callback);

    void sendCancelReasonsRequest(long requestId, String serverKey, RequestCallback callback);

    /**
     * Takes the same arguments as sendOrderCreate: the uid, the whole Order and a long stamp.
     */
    void sendOrderUpdate(long requestId, String serverKey, String uid, Order order, long stamp,
                       RequestCallback callback);

    void sendOrdersHistoryRequest(long requestId, String serverKey, RequestCallback callback);

    void sendOrderDriver(long requestId, String serverKey, OrderKey key, RequestCallback callback);

    void sendCallbackRequest(long requestId, String serverKey, String uid, String phone,
                     RequestCallback callback);

    void sendDriverCall(long requestId, String serverKey, OrderKey key,
                          RequestCallback callback);

    /**
     * Takes raw latitude and longitude, as sendDriverInfo does. requestRegion and sendLocationSearch
     * take a LatLon instead.
     */
    void sendLocationAddress(long requestId, String serverKey, double lat, double lon,
                               RequestCallback callback);

    /**
     * The parameters go as a map of string names to string values.
     */
    void sendPaymentParams(long requestId, String server, HashMap<String, String> params,
                  RequestCallback callback);

    void sendOrderCreate(long requestId, String serverKey, String uid, Order order, long stamp,
                     RequestCallback callback);

    /**
     * Takes both an API URL and a token, where most calls take a single server string.
     */
    void requestRegion(long requestId, String apiUrl, String token, LatLon point,
                        RequestCallback callback);

    void sendDriverInfo(long requestId, String serverKey, double lat, double lon,
                          RequestCallback callback);

    /**
     * Takes a full URL rather than a server key.
     */
    void sendServiceDeskRequest(long requestId, String url, RequestCallback callback);

    void sendEmail(long requestId, String serverKey, String email, RequestCallback callback);

    void sendReferralRequest(long requestId, String serverKey, RequestCallback callback);

    void sendConnectionInfoRequest(long requestId, String serverKey, RequestCallback callback);

    /**
     * Sends the keys of the messages already known, one OrderKey per entry.
     */
    void sendNewsRequest(long requestId, String serverKey, Vector<OrderKey> known,
                         RequestCallback callback);

    /**
     * The options go as a Vector of ItemRecord alongside the Order.
     */
    void sendOrderCost(long requestId, String serverKey, Order order, Vector<ItemRecord> options,
                        RequestCallback callback);

    void sendCorporateDetails(long requestId, String serverKey, int accountId, CorporateDetails details,
                      RequestCallback callback);

    /**
     * The route is the order's address list and the auction text a String.
     */
    void sendOrderTrack(long requestId, String serverKey, int number, int state, Vector<Address> route,
                      LatLon location, String uid, String auctionText, RequestCallback callback);

    /**
     * Takes the order key (null without an active order) and the key of the device's region.
     */
    void sendServiceDeskMessage(long requestId, String server, int theme, String comment,
                   OrderKey key, OrderKey deviceInfo, RequestCallback callback);

    /**
     * The tariff is chosen by an int id.
     */
    void sendTariffsRequest(long requestId, String serverKey, int tariffId, RequestCallback callback);

    /**
     * The driver is passed as a MapMarker, which carries the driver's position together with its
     * owner and source references.
     */
    void sendDriverSelection(long requestId, String token, OrderKey key, MapMarker driver,
                    RequestCallback callback);

    /**
     * Empty customer or passenger vectors are passed on as they are. The date range is given as two Calendar
     * values.
     */
    void sendCorporateTripsRequest(long requestId, String serverKey, int accountId, Calendar from,
                      Calendar to, Vector<Integer> customers,
                      Vector<Integer> passengers, RequestCallback callback);

    /**
     * Like sendCorporateBalanceRequest and sendCorporateDetails, it names the account by its int
     * accountId.
     */
    void sendCorporateOperationsRequest(long requestId, String serverKey, int accountId, RequestCallback callback);

    /**
     * The order numbers are given as one String.
     */
    void sendOrdersInfoRequest(long requestId, String serverKey, String uid,
                        String numbers, RequestCallback callback);

    /**
     * Takes no RequestCallback, unlike most requests. An overall score and the arrival and driver
     * ints come before the list of Rating entries.
     */
    void sendOrderRating(long requestId, String serverKey, OrderKey key, int score,
                   int arrival, int driver, List<Rating> ratings);

    /**
     * The outcome is given as three separate flags (success, cancelled and failed) plus an info
     * string.
     */
    void reportPayment(long requestId, String token, String provider, OrderKey key,
                     boolean success, boolean cancelled, boolean failed, String info,
                     RequestCallback callback);

    /**
     * The hash is the session's (UserSession.getHash), a long.
     */
    void sendAccountInfoRequest(long requestId, String serverKey, long hash,
                  RequestCallback callback);

    /**
     * The message ids go as one String.
     */
    void sendMessagesConfirm(long requestId, String serverKey, String ids,
                      RequestCallback callback);

    /**
     * Takes no server: like sendRegistration and sendInvite, it goes to the default server.
     */
    void sendAuth(long requestId, String guid, String code, String promo,
                        RequestCallback callback);

    void sendRegistration(long requestId, String phone, String info, String name,
                     RequestCallback callback);

    void requestVersion(long requestId, String endpoint, String apiUrl,
                 RequestCallback callback);

    /**
     * Takes only the request id given when the request was made.
     */
    void cancelRequest(long requestId);

    /**
     * Takes the uid and a LatLon, while sendLocationAddress takes raw coordinates.
     */
    void sendLocationSearch(long requestId, String serverKey, String uid, LatLon point,
                     RequestCallback callback);

    /**
     * The reply ids go as one String, as in sendMessagesConfirm.
     */
    void markServiceDeskRepliesRead(long requestId, String server, String ids, RequestCallback callback);

    void sendServerCheck(long requestId, String serverKey, RequestCallback callback);

    void sendConfigRequest(long requestId, String serverKey, RequestCallback callback);

    /**
     * Identifies the order by the user's uid and the order number rather than by OrderKey.
     */
    void sendOrderCancel(long requestId, String serverKey, String uid, int number,
                     CancelReason cancelReason, RequestCallback callback);

    /**
     * Takes only the key of the device's region, while sendServiceDeskMessage also takes the order
     * key.
     */
    void requestServiceDeskThemes(long requestId, String server, OrderKey deviceInfo,
                     RequestCallback callback);

    /**
     * The account is named by its int accountId.
     */
    void sendCorporateBalanceRequest(long requestId, String serverKey, int accountId, RequestCallback callback);
}
