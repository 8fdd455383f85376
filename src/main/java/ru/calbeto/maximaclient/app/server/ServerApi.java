package ru.calbeto.maximaclient.app.server;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.data.ScheduleData;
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
    void sendPinCode(long requestId, String userId, String securityToken, String pinId,
                     RequestCallback callback);

    /**
     * Stores the user id and token. This call takes no request id and no callback.
     */
    void setCredentials(String userId, String securityToken);

    void disconnect();

    void authorize(long requestId, String userId, String securityToken, RequestCallback callback);

    void confirmAuthorization(long requestId, String userId, String securityToken, RequestCallback callback);

    /**
     * userId is an int here and in loadResource and registerToken, but a String in the other
     * requests.
     */
    void loadUser(long requestId, int userId, RequestCallback callback);

    /**
     * minAmount is a double while maxAmount is a String.
     */
    void sendOrderAmount(long requestId, String userId, long categoryId, OrderKey orderKey, double minAmount,
                         String maxAmount, RequestCallback callback);

    void loadHistory(long requestId, String userId, String date, String filterType,
                     RequestCallback callback);

    void loadTags(long requestId, String userId, RequestCallback callback);

    void loadResource(long requestId, int userId, String resourceName, RequestCallback callback);

    void sendCard(long requestId, String userId, CardRecord cardRecord, long orderId,
                  RequestCallback callback);

    /**
     * Takes no request id, so this request cannot be cancelled through cancelRequest.
     */
    void registerToken(int userId, String token, RequestCallback callback);

    void sendMessage(long requestId, String userId, String senderId, long orderId,
                     RequestCallback callback);

    void searchAddress(long requestId, String userId, String address, RequestCallback callback);

    void sendState(long requestId, String userId, int state, int errorCode,
                   RequestCallback callback);

    void sendReport(long requestId, String userId, String summary, String description,
                    RequestCallback callback);

    void loadOrderInfo(long requestId, String userId, OrderKey orderKey,
                       RequestCallback callback);

    /**
     * The only request that also takes a Context.
     */
    void loadSettings(Context context, long requestId, String userId, int g, RequestCallback callback);

    /**
     * Identifies the order by OrderKey and also takes a separate token beside userId.
     */
    void updateOrder(long requestId, OrderKey orderKey, String userId, String token,
                     boolean destinationOnly, int count, double amount, String comment,
                     RequestCallback callback);

    void loadBalance(long requestId, String userId, RequestCallback callback);

    void loadAccount(long requestId, String userId, RequestCallback callback);

    void loadStatus(long requestId, String userId, RequestCallback callback);

    void scheduleOrder(long requestId, String userId, String description, Order order, long time,
                       RequestCallback callback);

    void loadOrders(long requestId, String userId, RequestCallback callback);

    void loadOrder(long requestId, String userId, OrderKey orderKey, RequestCallback callback);

    void sendComment(long requestId, String userId, String phone, String comment,
                     RequestCallback callback);

    void loadOrderAddress(long requestId, String userId, OrderKey orderKey,
                          RequestCallback callback);

    /**
     * Takes raw latitude and longitude, as findNearestPoint does. resolveAddress and saveAddress
     * take a GeoPoint2 instead.
     */
    void findAddressByLocation(long requestId, String userId, double latitude, double longitude,
                               RequestCallback callback);

    void sendKeys(long requestId, String userId, HashMap<String, String> keys,
                  RequestCallback callback);

    void createOrder(long requestId, String userId, String description, Order order, long time,
                     RequestCallback callback);

    void resolveAddress(long requestId, String userId, String address, GeoPoint2 location,
                        RequestCallback callback);

    void findNearestPoint(long requestId, String userId, double latitude, double longitude,
                          RequestCallback callback);

    void loadNews(long requestId, String userID, RequestCallback callback);

    void loadHouses(long requestId, String userId, String houseNumber, RequestCallback callback);

    void loadFavorites(long requestId, String userId, RequestCallback callback);

    void loadCars(long requestId, String userId, RequestCallback callback);

    /**
     * Asks for the state of several orders at once, one OrderKey per entry.
     */
    void loadOrdersState(long requestId, String userId, Vector<OrderKey> orders,
                         RequestCallback callback);

    void calculateOrder(long requestId, String userId, Order order, Vector<ItemRecord> addresses,
                        RequestCallback callback);

    void searchOrders(long requestId, String userId, int module, ScheduleData query,
                      RequestCallback callback);

    /**
     * The hour is a long and the UTC offset a String.
     */
    void sendLocation(long requestId, String userId, int schedule, int mark, long hour,
                      GeoPoint2 point, String type, String utcOffsetServer, RequestCallback callback);

    /**
     * Takes both the source key and the key for the copy.
     */
    void copyOrder(long requestId, String userId, int origin, String reviewId,
                   OrderKey orderKey, OrderKey cloneKey, RequestCallback callback);

    void sendReason(long requestId, String userId, int reason, RequestCallback callback);

    void sendMarker(long requestId, String userId, OrderKey orderKey, MapMarker markerData,
                    RequestCallback callback);

    /**
     * Empty day or time vectors are passed on as they are. The date range is given as two Calendar
     * values.
     */
    void loadSchedule(long requestId, String userId, int callSign, Calendar dateFrom,
                      Calendar dateTo, Vector<Integer> selectedDays,
                      Vector<Integer> selectedTimeList, RequestCallback callback);

    void loadTaskStatus(long requestId, String userId, int taskStatus, RequestCallback callback);

    void changePassword(long requestId, String userId, String newPassword,
                        String confirmNewPassword, RequestCallback callback);

    /**
     * Takes no callback, so its outcome is not reported through RequestCallback.
     */
    void rateOrder(long requestId, String userId, OrderKey orderKey, int callSign,
                   int arrivalTime, int driverRating, List<Rating> ratings);

    void sendReceipt(long requestId, String userId, String phone, OrderKey orderKey,
                     boolean deleteAllOrders, boolean byEmailFlag, boolean bySMSFlag, String b6,
                     RequestCallback callback);

    /**
     * taskStatus is a long here but an int in loadTaskStatus.
     */
    void loadTask(long requestId, String userId, long taskStatus,
                  RequestCallback callback);

    void sendActivity(long requestId, String userId, String activity,
                      RequestCallback callback);

    /**
     * Takes no userId. The call sign is a String here but an int in loadSchedule and rateOrder.
     */
    void registerDevice(long requestId, String deviceToken, String callSign, String deviceType,
                        RequestCallback callback);

    void searchHouse(long requestId, String userId, String address, String houseNumber,
                     RequestCallback callback);

    void sendTag(long requestId, String userId, String tag,
                 RequestCallback callback);

    /**
     * Takes only the id that was given to the original request.
     */
    void cancelRequest(long requestId);

    void saveAddress(long requestId, String userId, String address, GeoPoint2 location,
                     RequestCallback callback);

    void sendUserData(long requestId, String userId, String userData, RequestCallback callback);

    void sendReasonText(long requestId, String userId, String reason, RequestCallback callback);

    void loadPromotions(long requestId, String userId, RequestCallback callback);

    /**
     * Identifies the order by filename and statusId rather than by OrderKey.
     */
    void cancelOrder(long requestId, String userId, String filename, int statusId,
                     CancelReason cancelReason, RequestCallback callback);

    void deleteOrder(long requestId, String userId, OrderKey orderKey,
                     RequestCallback callback);

    void setStatus(long requestId, String userId, int status, RequestCallback callback);
}
