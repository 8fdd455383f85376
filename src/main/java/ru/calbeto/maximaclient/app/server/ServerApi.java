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
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.rating.Rating;

/**
 * Server requests; each request is identified by its request id.
 */
public interface ServerApi {
    /**
     * Server requests. Each request carries a caller-chosen id that comes back in the callback and
     * can be passed to cancelRequest.
     */
    void bindCard(long requestId, String userId, String securityToken, String pinId,
                     RequestCallback callback);

    void disconnect();

    void requestCardList(long requestId, String userId, String securityToken, RequestCallback callback);

    void requestAddCardMethod(long requestId, String userId, String securityToken, RequestCallback callback);

    /**
     * userId is an int here and in requestAlertsUpdate and confirmOperation, but a String in the other
     * requests.
     */
    void sendClientId(long requestId, int userId, RequestCallback callback);

    /**
     * minAmount is a double while maxAmount is a String.
     */
    void requestCardPayment(long requestId, String userId, long categoryId, OrderKey orderKey, double minAmount,
                         String maxAmount, RequestCallback callback);

    void sendOrderNumbers(long requestId, String userId, String date, String filterType,
                     RequestCallback callback);

    void sendPhone(long requestId, String userId, RequestCallback callback);

    void requestAlertsUpdate(long requestId, int userId, String resourceName, RequestCallback callback);

    void sendCorporateRequest(long requestId, String userId, CardRecord cardRecord, long orderId,
                  RequestCallback callback);

    /**
     * Takes no request id, so this request cannot be cancelled through cancelRequest.
     */
    void confirmOperation(int userId, String token, RequestCallback callback);

    void sendRating(long requestId, String userId, String senderId, long orderId,
                     RequestCallback callback);

    void sendPromoCode(long requestId, String userId, String address, RequestCallback callback);

    void sendUserName(long requestId, String userId, String summary, String description,
                    RequestCallback callback);

    void sendOrderRoute(long requestId, String userId, OrderKey orderKey,
                       RequestCallback callback);

    /**
     * The only request that also takes a Context.
     */
    void loadPhoto(Context context, long requestId, String userId, int g, RequestCallback callback);

    /**
     * Identifies the order by OrderKey and also takes a separate token beside userId.
     */
    void updateOrderCost(long requestId, OrderKey orderKey, String userId, String token,
                     boolean destinationOnly, int count, double amount, String comment,
                     RequestCallback callback);

    void requestPaymentStatus(long requestId, String userId, RequestCallback callback);

    void sendAccountRequest(long requestId, String userId, RequestCallback callback);

    void sendOrderStatus(long requestId, String userId, RequestCallback callback);

    void sendOrderUpdate(long requestId, String userId, String description, Order order, long time,
                       RequestCallback callback);

    void sendOrderInfo(long requestId, String userId, RequestCallback callback);

    void sendOrderDriver(long requestId, String userId, OrderKey orderKey, RequestCallback callback);

    void sendCallbackRequest(long requestId, String userId, String phone, String comment,
                     RequestCallback callback);

    void sendDriverCall(long requestId, String userId, OrderKey orderKey,
                          RequestCallback callback);

    /**
     * Takes raw latitude and longitude, as sendDriverInfo does. requestRegion and sendLocationSearch
     * take a GeoPoint2 instead.
     */
    void sendLocationAddress(long requestId, String userId, double latitude, double longitude,
                               RequestCallback callback);

    void sendPaymentParams(long requestId, String userId, HashMap<String, String> keys,
                  RequestCallback callback);

    void sendOrderCreate(long requestId, String userId, String description, Order order, long time,
                     RequestCallback callback);

    void requestRegion(long requestId, String userId, String address, GeoPoint2 location,
                        RequestCallback callback);

    void sendDriverInfo(long requestId, String userId, double latitude, double longitude,
                          RequestCallback callback);

    void sendServiceDeskRequest(long requestId, String userID, RequestCallback callback);

    void sendEmail(long requestId, String userId, String houseNumber, RequestCallback callback);

    void sendOrderPreview(long requestId, String userId, RequestCallback callback);

    void sendConnectionInfoRequest(long requestId, String userId, RequestCallback callback);

    /**
     * Sends the keys of the messages already known, one OrderKey per entry.
     */
    void sendNewsRequest(long requestId, String userId, Vector<OrderKey> orders,
                         RequestCallback callback);

    void sendOrderCost(long requestId, String userId, Order order, Vector<ItemRecord> addresses,
                        RequestCallback callback);

    void sendCorporateDetails(long requestId, String userId, int module, CorporateDetails query,
                      RequestCallback callback);

    /**
     * The route is the order's address list and the auction text a String.
     */
    void sendOrderTrack(long requestId, String userId, int schedule, int mark, Vector<Address> hour,
                      GeoPoint2 point, String type, String utcOffsetServer, RequestCallback callback);

    /**
     * Takes the order key (null without an active order) and the key of the device's region.
     */
    void sendServiceDeskMessage(long requestId, String userId, int origin, String reviewId,
                   OrderKey orderKey, OrderKey cloneKey, RequestCallback callback);

    void sendTariffsRequest(long requestId, String userId, int reason, RequestCallback callback);

    void sendDriverSelection(long requestId, String userId, OrderKey orderKey, MapMarker markerData,
                    RequestCallback callback);

    /**
     * Empty day or time vectors are passed on as they are. The date range is given as two Calendar
     * values.
     */
    void sendHistoryRequest(long requestId, String userId, int callSign, Calendar dateFrom,
                      Calendar dateTo, Vector<Integer> selectedDays,
                      Vector<Integer> selectedTimeList, RequestCallback callback);

    void sendDriverRequest(long requestId, String userId, int taskStatus, RequestCallback callback);

    void sendOrderGroup(long requestId, String userId, String newPassword,
                        String confirmNewPassword, RequestCallback callback);

    /**
     * Takes no callback, so its outcome is not reported through RequestCallback.
     */
    void sendOrderRating(long requestId, String userId, OrderKey orderKey, int callSign,
                   int arrivalTime, int driverRating, List<Rating> ratings);

    void reportPayment(long requestId, String userId, String phone, OrderKey orderKey,
                     boolean deleteAllOrders, boolean byEmailFlag, boolean bySMSFlag, String b6,
                     RequestCallback callback);

    /**
     * taskStatus is a long here but an int in sendDriverRequest.
     */
    void sendClientInfo(long requestId, String userId, long taskStatus,
                  RequestCallback callback);

    void sendComment(long requestId, String userId, String activity,
                      RequestCallback callback);

    /**
     * Takes no userId. The call sign is a String here but an int in sendHistoryRequest and sendOrderRating.
     */
    void sendAuth(long requestId, String deviceToken, String callSign, String deviceType,
                        RequestCallback callback);

    void sendRegistration(long requestId, String userId, String address, String houseNumber,
                     RequestCallback callback);

    void requestVersion(long requestId, String userId, String tag,
                 RequestCallback callback);

    /**
     * Takes only the id that was given to the original request.
     */
    void cancelRequest(long requestId);

    void sendLocationSearch(long requestId, String userId, String address, GeoPoint2 location,
                     RequestCallback callback);

    void markAlertsRead(long requestId, String userId, String userData, RequestCallback callback);

    void sendServerCheck(long requestId, String userId, RequestCallback callback);

    void sendConfigRequest(long requestId, String userId, RequestCallback callback);

    /**
     * Identifies the order by filename and statusId rather than by OrderKey.
     */
    void sendOrderCancel(long requestId, String userId, String filename, int statusId,
                     CancelReason cancelReason, RequestCallback callback);

    void requestParams(long requestId, String userId, OrderKey orderKey,
                     RequestCallback callback);

    void sendDriverDetailsRequest(long requestId, String userId, int status, RequestCallback callback);
}
