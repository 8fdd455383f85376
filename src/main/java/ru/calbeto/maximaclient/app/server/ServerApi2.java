/*
 * Builds and sends every request of the dispatch protocol. Each public method picks the server and
 * path and turns its arguments into "key=value" lines through line(). It then calls post, which
 * adds the session lines, encrypts the whole text and queues it through send; plain GET requests
 * go to send directly. Every answer comes back through Reply, which adds the caller's request id.
 * The error tests compare HttpClient's failure texts and the app's own string resources; the
 * resource texts are only available once isNetworkAvailable has stored a context. The class keeps
 * no per-request state, and one shared instance is used.
 */
package ru.calbeto.maximaclient.app.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.api.ApiUrls;
import app.api.response.BitmapHolder;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.IdGenerator;
import app.util.StringUtils;
import common.CryptoHelper;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.corporate.CorporateDetails;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.rating.Rating;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The app's client of its dispatch server. Each request is queued on HttpClient; the callback gets
 * the finished HttpRequest (getResponse() is the decrypted reply) in onSuccess, or HttpClient's error
 * text in onFailure, together with the caller's request id.
 *
 * Protocol. URL: http://{server}/clientapi_2/{path} (ApiUrls), where server is the request's server
 * argument (a host:port: AppSettings.defaultServerKey, a BillingInfo's server, AppSettings.apiUrl).
 * A POST body is getRequestPrefix() and "key=value" lines, each ending with "\n" (a newline inside a
 * value is written "#\#"), encrypted with CryptoHelper (cryptoKey, cryptoIv); the reply is encrypted
 * too. Replies are JSON ({"result":"OK","data":{...}} or {"result":"ERROR","answer_code":n,
 * "message":"..."}), except the service desk's (sd_*), which are "key=value" text with an
 * "ERROR=..." line on refusal. GET requests and their replies are plain. The only signed body is
 * CreateOrderPresenter's card list: getBaseUrl() + "phone=...", CryptoHelper.sign.
 *
 *   path              lines                                                  reply read by
 *   ping (GET)        -                                                      any text
 *   find_address(GET) getRequestParams() as query, addr                      Geocoder (encrypted JSON)
 *   driver_photo(GET) getRequestParams() as query, id_driver                 Base64 image
 *   server_address    (GET of a server-list URL)                             ResponseParser
 *   version           api                                                    ServerVersionResponse
 *   region            token, lat, lon                                        OrganizationResponse
 *   org               uid, lat, lon | id_o, id_d                             OrganizationResponse
 *   city              -                                                      CityConfigResponse
 *   config            -                                                      ConfigResponse
 *   client            client_id                                              UserResponse
 *   account           hash                                                   AccountResponse
 *   place             lat, lon                                               PlaceSearchResponse
 *   invite            phone (a contact invited by the client)                ServerResponse
 *   register          phone, info, name                                      ActivationResponse
 *   activate          guid, code, promo                                      UserProfileResponse
 *   promo             code                                                   MessageResponse
 *   profile           name, surname | email                                  ProfileInfoResponse
 *   messages_confirm  ids                                                    ServerResponse
 *   news              msg_idents (OrderKeys joined by ";")                   MessageListResponse
 *   referral          -                                                      ReferralResponse
 *   history           -                                                      OrderHistoryResponse
 *   bonus_history     -                                                      ItemListResponse
 *   tariffs           id_tariff                                              OptionListResponse, TariffListResponse
 *   order_cost        Order.toRequestBody(), options (ids joined by ",")     TariffResponse
 *   order_create      uid, stamp, Order.toRequestBody()                      OrderResponse
 *   order_update      uid, stamp, order, Order.toRequestBody()               OrderResponse
 *   orders            uid, orders (OrderKeys joined by ",")                  OrdersResponse
 *   orders_info       uid, order_id (numbers joined by ",")                  OrdersInfoResponse
 *   track             uid, order_id, state, route, lat, lon, auction lines   CrewsAuctionResponse
 *   crews             lat, lon                                               CrewsOnlineResponse
 *   cancel_reasons    -                                                      CancelReasonsResponse
 *   order_cancel      uid, order_id, reason_id, reason                       StatusResponse
 *   order_route       order                                                  OrderResponse
 *   order_driver      order                                                  OrderResponse
 *   driver_call       order                                                  DriverCallResponse
 *   callback          uid, phone                                             DirectCallResponse
 *   tariff_list       uid, time (of the order, ms)                           TariffListResponse
 *   order_rate        order, score, arrival, driver, ratings                 -
 *   order_price       order, price, currency, use_bonuses, bonuses_used, bonuses_discount   ServerResponse
 *   operation_confirm id_operation                                           ServerResponse
 *   auction_choose    order, id_driver, id_crew                              ServerResponse
 *   pay               order, request_id, cost, phone, card_id | use_gpay     PaymentResultResponse
 *   pay_status        -                                                      ServerResponse
 *   pay_report        order, provider, success, cancelled, failed, info      ServerResponse
 *   cards             token | phone (signed)                                 CardListResponse
 *   card_add          token                                                  PaymentMethodResponse
 *   card_delete       token, card_id                                         ServerResponse
 *   card_select       PAYMENT_PARAMS                                         ServerResponse
 *   corp_tariffs      account, time (of the order, ms)                       TariffListResponse
 *   corp_customers    account, details                                       CustomersResponse
 *   corp_trips        account, from, to (dd.MM.yyyy), customers, passengers  TripListResponse
 *   corp_operations   account                                                OperationsResponse
 *   corp_balance      account                                                BalanceResponse
 *   sd_themes         device (the region's OrderKey)                         ParamListResponse
 *   sd_send           theme, comment, order, device                          BaseResponse
 *   sd_read           ids                                                    BaseResponse
 *   sd_thread         thread_id                                              -
 *   sd_replies (GET, the config's service_desk_url)                          SupportRepliesResponse
 */
public class ServerApi2 implements ServerApi {
    /**
     * Failure texts that the is*Error helpers compare with onFailure messages; SESSION_ERROR is
     * compared ignoring case, the others exactly.
     */
    static final String TIMEOUT_ERROR = "SocketTimeout";
    static final String NO_SERVICE_ERROR = "Сервис недоступен";
    static final String CONNECTION_ERROR = "Ошибка передачи данных. Проверьте подключение к сети.";
    static final String SESSION_ERROR = "Информация по клиенту не найдена";

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still get one instance.
     */
    private static ServerApi2 instance;
    /**
     * Set by isNetworkAvailable and read by getText; until that first call, the resource-based
     * error tests return false.
     */
    private static Context appContext;

    public static synchronized ServerApi2 getInstance() {
        if (instance == null) {
            instance = new ServerApi2();
        }
        return instance;
    }

    /**
     * Hands HttpClient's result to the id-based callback; a null callback drops it.
     */
    static class Reply implements app.net.RequestCallback {
        /**
         * The id the caller chose, passed back unchanged so one callback can tell its requests
         * apart.
         */
        final long requestId;
        final RequestCallback callback;

        Reply(long requestId, RequestCallback callback) {
            this.requestId = requestId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(HttpRequest request) {
            if (callback != null) {
                callback.onSuccess(requestId, request);
            }
        }

        @Override
        public void onError(HttpRequest request, String errorMessage) {
            if (callback != null) {
                callback.onFailure(requestId, errorMessage, request);
            }
        }

        @Override
        public boolean deliverDirectly() {
            return false;
        }
    }

    static String line(String key, Object value) {
        // A null value becomes an empty one, so the key is still sent as "key=". "\r" is dropped
        // and "\n" becomes "#\#", so a value cannot start a new line: line("name", "Ann\r\nLee")
        // gives "name=Ann#\#Lee\n".
        String text = value == null ? "" : String.valueOf(value);
        return key + "=" + text.replace("\r", "").replace("\n", "#\\#") + "\n";
    }

    void send(long requestId, String url, String body, app.net.RequestCallback reply) {
        // A null body sends the request without a body and unencrypted. Any non-null body, even
        // "", is sent and flagged as encrypted, and post always passes a non-null one.
        HttpRequest request = new HttpRequest(0, requestId, url, reply, body == null ? 0 : 1, body);
        request.encrypted = body != null;
        HttpClient.enqueue(request);
    }

    /**
     * A POST: the session prefix and the lines, encrypted; the reply is decrypted before delivery.
     */
    void post(long requestId, String server, String path, String lines, RequestCallback callback) {
        String body;
        try {
            // The prefix is built at send time, so the uid and phone are the ones in the session
            // at that moment. If encryption throws, the callback gets the exception's message with
            // a null request and nothing is queued.
            body = CryptoHelper.getInstance().encrypt(getRequestPrefix() + lines, AppSettings.cryptoKey, AppSettings.cryptoIv);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(requestId, e.getMessage(), null);
            }
            return;
        }
        send(requestId, ApiUrls.url(server, path), body, new Reply(requestId, callback));
    }

    static String query(String url, String lines) {
        // Each line end becomes '&', so the query ends with '&': "uid=5\nid_driver=7\n" turns into
        // "?uid=5&id_driver=7&".
        return url + "?" + lines.replace('\n', '&');
    }

    /**
     * A null or empty vector gives "". Items are written with their own text form, so OrderKeys
     * joined by ";" read "3_7_101;3_7_102" and ints joined by "," read "1,2,3".
     */
    static String join(Vector<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    static String formatDate(Calendar date) {
        // Two-digit day and month and a four-digit year, all taken from the same Calendar through
        // "%<"; a null date gives "", so the line goes out with an empty value.
        return date == null ? "" : String.format("%td.%<tm.%<tY", date);
    }

    // ---- the session and the address helpers

    /**
     * Query-safe session lines, each ending with "\n" (Geocoder turns them into "&" parameters).
     */
    public static String getRequestParams() {
        // Read from UserSession on each call, so a changed uid applies to the next request.
        return line("uid", UserSession.getInstance().getUid());
    }

    /**
     * The lines that open every region server request.
     */
    public static String getRequestPrefix() {
        // The uid line comes first, then the phone line; post puts this text in front of every
        // encrypted body.
        return getRequestParams() + line("phone", UserSession.getInstance().getPhone());
    }

    /**
     * The lines that open a signed body (CryptoHelper.sign adds the key and the signature).
     */
    public static String getBaseUrl() {
        return getRequestParams();
    }

    /**
     * "http://host:port/" and " host:port " both give "host:port".
     */
    public static String normalizeAddress(String address) {
        // A null address gives "" rather than throwing.
        if (address == null) {
            return "";
        }
        String result = address.trim();
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            result = result.substring(scheme + 3);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The address is the last word of a server-list feed title.
     */
    public static String extractAddress(String title) {
        String text = title == null ? "" : title.trim();
        // With no space, lastIndexOf gives -1 and the whole title is used. "Main host:8080" gives
        // "host:8080", and a null or blank title gives "".
        return normalizeAddress(text.substring(text.lastIndexOf(' ') + 1));
    }

    public static boolean isNetworkAvailable(Context context) {
        // Stores the application context as a side effect; getText and the resource-based error
        // tests depend on it.
        appContext = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTimeoutError(String message) {
        return TIMEOUT_ERROR.equals(message);
    }

    public static boolean isNoAnswerError(String message) {
        // The tests widen step by step: a timeout is also a no-answer error, a no-answer error is
        // also a connection error, and retryable means exactly a connection error.
        return isTimeoutError(message) || NO_SERVICE_ERROR.equals(message);
    }

    public static boolean isConnectionError(String message) {
        return isNoAnswerError(message) || CONNECTION_ERROR.equals(message);
    }

    public static boolean isRetryableError(String message) {
        return isConnectionError(message);
    }

    public static boolean isSessionError(String message) {
        return SESSION_ERROR.equalsIgnoreCase(message);
    }

    public static boolean isServerNotSet(String message) {
        // False for a null message, and also false before a context is stored, because getText
        // then returns null.
        return message != null && message.equals(getText(R.string.active_order__cancel__error__server_not_set));
    }

    public static boolean isRegionError(String message) {
        // Uses contains, so a longer server message that includes the resource text still matches.
        String text = getText(R.string.create_order__error__region_not_supported);
        return message != null && text != null && message.contains(text);
    }

    /**
     * The app's own message texts, through the context last given to isNetworkAvailable
     * (ConnectionInitializer gives it before the first request).
     */
    private static String getText(int resId) {
        return appContext == null ? null : appContext.getString(resId);
    }

    // ---- requests

    @Override
    public void cancelRequest(long requestId) {
        // Cancels by the same id that was given to send.
        HttpClient.cancelRequest(requestId);
    }

    @Override
    public void disconnect() {
        HttpClient.clearQueue();
    }

    @Override
    public void sendServerCheck(long requestId, String serverKey, RequestCallback callback) {
        // A plain GET with no session lines and no encryption; any reply counts.
        send(requestId, ApiUrls.url(serverKey, ApiUrls.PING), null, new Reply(requestId, callback));
    }

    @Override
    public void requestVersion(long requestId, String endpoint, String apiUrl, RequestCallback callback) {
        // A non-empty AppSettings.localServerAddress replaces the endpoint passed in.
        String server = StringUtils.isEmpty(AppSettings.localServerAddress) ? endpoint : AppSettings.localServerAddress;
        post(requestId, server, "version", line("api", apiUrl), callback);
    }

    @Override
    public void sendClientId(long requestId, int clientId, RequestCallback callback) {
        // Registration and client requests go to AppSettings.defaultServerKey, not to a region
        // server.
        post(requestId, AppSettings.defaultServerKey, "client", line("client_id", clientId), callback);
    }

    @Override
    public void sendAccountInfoRequest(long requestId, String serverKey, long hash, RequestCallback callback) {
        post(requestId, serverKey, "account", line("hash", hash), callback);
    }

    @Override
    public void sendConfigRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "config", "", callback);
    }

    @Override
    public void sendConnectionInfoRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "city", "", callback);
    }

    @Override
    public void sendLocationSearch(long requestId, String serverKey, String uid, LatLon point, RequestCallback callback) {
        // point must not be null; the coordinates are written as String.valueOf of the doubles.
        post(requestId, serverKey, ApiUrls.ORG, line("uid", uid) + line("lat", point.latitude) + line("lon", point.longitude), callback);
    }

    @Override
    public void requestRegion(long requestId, String apiUrl, String token, LatLon point, RequestCallback callback) {
        post(requestId, apiUrl, "region", line("token", token) + line("lat", point.latitude) + line("lon", point.longitude), callback);
    }

    @Override
    public void sendLocationAddress(long requestId, String serverKey, double lat, double lon, RequestCallback callback) {
        post(requestId, serverKey, "place", line("lat", lat) + line("lon", lon), callback);
    }

    @Override
    public void sendInvite(long requestId, String phone, RequestCallback callback) {
        post(requestId, AppSettings.defaultServerKey, "invite", line("phone", phone), callback);
    }

    @Override
    public void sendRegistration(long requestId, String phone, String info, String name, RequestCallback callback) {
        post(requestId, AppSettings.defaultServerKey, "register", line("phone", phone) + line("info", info) + line("name", name), callback);
    }

    @Override
    public void sendAuth(long requestId, String guid, String code, String promo, RequestCallback callback) {
        post(requestId, AppSettings.defaultServerKey, "activate", line("guid", guid) + line("code", code) + line("promo", promo), callback);
    }

    @Override
    public void sendPromoCode(long requestId, String server, String code, RequestCallback callback) {
        post(requestId, server, "promo", line("code", code), callback);
    }

    @Override
    public void sendUserName(long requestId, String serverKey, String name, String surname, RequestCallback callback) {
        post(requestId, serverKey, "profile", line("name", name) + line("surname", surname), callback);
    }

    @Override
    public void sendEmail(long requestId, String serverKey, String email, RequestCallback callback) {
        post(requestId, serverKey, "profile", line("email", email), callback);
    }

    @Override
    public void sendMessagesConfirm(long requestId, String serverKey, String ids, RequestCallback callback) {
        post(requestId, serverKey, "messages_confirm", line("ids", ids), callback);
    }

    @Override
    public void sendNewsRequest(long requestId, String serverKey, Vector<OrderKey> known, RequestCallback callback) {
        // Known message keys go as one line, for example "3_7_101;3_7_102"; a null vector sends an
        // empty msg_idents.
        post(requestId, serverKey, ApiUrls.NEWS, line("msg_idents", join(known, ";")), callback);
    }

    @Override
    public void sendReferralRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "referral", "", callback);
    }

    @Override
    public void sendOrdersHistoryRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "history", "", callback);
    }

    @Override
    public void sendBonusHistoryRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "bonus_history", "", callback);
    }

    @Override
    public void sendTariffsRequest(long requestId, String serverKey, int tariffId, RequestCallback callback) {
        post(requestId, serverKey, "tariffs", line("id_tariff", tariffId), callback);
    }

    @Override
    public void sendOrderCost(long requestId, String serverKey, Order order, Vector<ItemRecord> options, RequestCallback callback) {
        // Only the option ids are sent. Null options give "options=" with an empty value.
        Vector<Integer> ids = new Vector<>();
        if (options != null) {
            for (ItemRecord option : options) {
                ids.add(option.getId());
            }
        }
        post(requestId, serverKey, "order_cost", order.toRequestBody() + line("options", join(ids, ",")), callback);
    }

    @Override
    public void sendOrderCreate(long requestId, String serverKey, String uid, Order order, long stamp, RequestCallback callback) {
        post(requestId, serverKey, "order_create", line("uid", uid) + line("stamp", stamp) + order.toRequestBody(), callback);
    }

    @Override
    public void sendOrderUpdate(long requestId, String serverKey, String uid, Order order, long stamp, RequestCallback callback) {
        // The order's key goes as its "originId_destinationId_number" text, ahead of the order's
        // own lines.
        post(requestId, serverKey, "order_update", line("uid", uid) + line("stamp", stamp) + line("order", order.getKey())
                + order.toRequestBody(), callback);
    }

    @Override
    public void sendOrderNumbers(long requestId, String serverKey, String uid, String keys, RequestCallback callback) {
        post(requestId, serverKey, ApiUrls.ORDERS, line("uid", uid) + line("orders", keys), callback);
    }

    @Override
    public void sendOrdersInfoRequest(long requestId, String serverKey, String uid, String numbers, RequestCallback callback) {
        post(requestId, serverKey, ApiUrls.ORDERS_INFO, line("uid", uid) + line("order_id", numbers), callback);
    }

    @Override
    public void sendOrderTrack(long requestId, String serverKey, int number, int state, Vector<Address> route, LatLon location,
                               String uid, String auctionText, RequestCallback callback) {
        StringBuilder points = new StringBuilder();
        if (route != null) {
            for (Address address : route) {
                if (address != null) {
                    // Null addresses are skipped, and each point is written as "lat,lon" with ";"
                    // between points; two points give "55.7,37.6;55.8,37.5".
                    points.append(points.length() > 0 ? ";" : "").append(address.lat).append(',').append(address.lon);
                }
            }
        }
        // location must not be null. auctionText is appended unescaped, so it must already be in
        // line form with each line ending in "\n".
        post(requestId, serverKey, "track", line("uid", uid) + line("order_id", number) + line("state", state)
                + line("route", points) + line("lat", location.latitude) + line("lon", location.longitude)
                + (auctionText == null ? "" : auctionText), callback);
    }

    @Override
    public void sendDriverInfo(long requestId, String serverKey, double lat, double lon, RequestCallback callback) {
        post(requestId, serverKey, "crews", line("lat", lat) + line("lon", lon), callback);
    }

    @Override
    public void sendCancelReasonsRequest(long requestId, String serverKey, RequestCallback callback) {
        post(requestId, serverKey, "cancel_reasons", "", callback);
    }

    @Override
    public void sendOrderCancel(long requestId, String serverKey, String uid, int number, CancelReason reason, RequestCallback callback) {
        // A null reason sends reason_id 0 and an empty reason.
        post(requestId, serverKey, "order_cancel", line("uid", uid) + line("order_id", number)
                + line("reason_id", reason == null ? 0 : reason.getId()) + line("reason", reason == null ? "" : reason.getText()), callback);
    }

    @Override
    public void sendOrderRoute(long requestId, String serverKey, OrderKey key, RequestCallback callback) {
        // The OrderKey is written through toString as "originId_destinationId_number".
        post(requestId, serverKey, "order_route", line("order", key), callback);
    }

    @Override
    public void sendOrderDriver(long requestId, String serverKey, OrderKey key, RequestCallback callback) {
        post(requestId, serverKey, "order_driver", line("order", key), callback);
    }

    @Override
    public void sendDriverCall(long requestId, String serverKey, OrderKey key, RequestCallback callback) {
        post(requestId, serverKey, "driver_call", line("order", key), callback);
    }

    @Override
    public void sendCallbackRequest(long requestId, String serverKey, String uid, String phone, RequestCallback callback) {
        post(requestId, serverKey, "callback", line("uid", uid) + line("phone", phone), callback);
    }

    @Override
    public void sendTariffListRequest(long requestId, String serverKey, String uid, long time, RequestCallback callback) {
        post(requestId, serverKey, "tariff_list", line("uid", uid) + line("time", time), callback);
    }

    @Override
    public void sendOrderRating(long requestId, String serverKey, OrderKey key, int score, int arrival, int driver, List<Rating> ratings) {
        StringBuilder ids = new StringBuilder();
        if (ratings != null) {
            for (Rating rating : ratings) {
                ids.append(ids.length() > 0 ? "," : "").append(rating.getId());
            }
        }
        // The callback is null, so Reply drops the answer and an encryption failure is not
        // reported. Rating ids are joined by ",".
        post(requestId, serverKey, "order_rate", line("order", key) + line("score", score) + line("arrival", arrival)
                + line("driver", driver) + line("ratings", ids), null);
    }

    @Override
    public void updateOrderCost(long requestId, OrderKey key, String price, String currency, boolean bonusesAllowed, int bonuses,
                                double discount, String token, RequestCallback callback) {
        // The token argument is the server the request is posted to.
        post(requestId, token, "order_price", line("order", key) + line("price", price) + line("currency", currency)
                + line("use_bonuses", bonusesAllowed ? 1 : 0) + line("bonuses_used", bonuses) + line("bonuses_discount", discount), callback);
    }

    @Override
    public void confirmOperation(int operationCode, String token, RequestCallback callback) {
        // The request id comes from IdGenerator and is not returned, so the caller holds no id it
        // could pass to cancelRequest.
        post(IdGenerator.nextLongId(), token, "operation_confirm", line("id_operation", operationCode), callback);
    }

    @Override
    public void sendDriverSelection(long requestId, String token, OrderKey key, MapMarker driver, RequestCallback callback) {
        // The marker's type is sent as id_driver and its index as id_crew.
        post(requestId, token, "auction_choose", line("order", key) + line("id_driver", driver.getType())
                + line("id_crew", driver.getIndex()), callback);
    }

    @Override
    public void requestCardPayment(long requestId, String token, long paymentId, OrderKey key, double cost, String params,
                                   RequestCallback callback) {
        // params goes in unescaped, followed by one "\n", so it must already be "key=value" text.
        post(requestId, token, "pay", line("order", key) + line("request_id", paymentId) + line("cost", cost)
                + (params == null ? "" : params + "\n"), callback);
    }

    @Override
    public void requestPaymentStatus(long requestId, String token, RequestCallback callback) {
        post(requestId, token, "pay_status", "", callback);
    }

    @Override
    public void reportPayment(long requestId, String token, String provider, OrderKey key, boolean success, boolean cancelled,
                              boolean failed, String info, RequestCallback callback) {
        post(requestId, token, "pay_report", line("order", key) + line("provider", provider) + line("success", success ? 1 : 0)
                + line("cancelled", cancelled ? 1 : 0) + line("failed", failed ? 1 : 0) + line("info", info), callback);
    }

    @Override
    public void requestCardList(long requestId, String server, String token, RequestCallback callback) {
        post(requestId, server, ApiUrls.CARDS, line("token", token), callback);
    }

    @Override
    public void requestAddCardMethod(long requestId, String server, String token, RequestCallback callback) {
        post(requestId, server, "card_add", line("token", token), callback);
    }

    @Override
    public void deleteCard(long requestId, String server, String token, String cardId, RequestCallback callback) {
        post(requestId, server, "card_delete", line("token", token) + line("card_id", cardId), callback);
    }

    @Override
    public void sendPaymentParams(long requestId, String server, HashMap<String, String> params, RequestCallback callback) {
        StringBuilder lines = new StringBuilder();
        // HashMap gives no fixed order, so the order of these lines can differ between calls; each
        // value is escaped by line().
        for (Map.Entry<String, String> entry : params.entrySet()) {
            lines.append(line(entry.getKey(), entry.getValue()));
        }
        post(requestId, server, "card_select", lines.toString(), callback);
    }

    @Override
    public void requestServiceDeskThemes(long requestId, String server, OrderKey deviceInfo, RequestCallback callback) {
        // The device OrderKey is sent as its underscore-joined text.
        post(requestId, server, "sd_themes", line("device", deviceInfo), callback);
    }

    @Override
    public void sendServiceDeskMessage(long requestId, String server, int theme, String comment, OrderKey key, OrderKey deviceInfo,
                                       RequestCallback callback) {
        post(requestId, server, "sd_send", line("theme", theme)
                + line("comment", comment) + line("order", key) + line("device", deviceInfo), callback);
    }

    @Override
    public void markServiceDeskRepliesRead(long requestId, String server, String ids, RequestCallback callback) {
        post(requestId, server, "sd_read", line("ids", ids), callback);
    }

    @Override
    public void requestServiceDeskThread(long requestId, int threadId, String serverAddress, RequestCallback callback) {
        post(requestId, serverAddress, "sd_thread", line("thread_id", threadId), callback);
    }

    @Override
    public void sendServiceDeskRequest(long requestId, String url, RequestCallback callback) {
        // The URL is used exactly as given: a plain GET with no session lines and no encryption.
        send(requestId, url, null, new Reply(requestId, callback));
    }

    @Override
    public void sendCorporateTariffsRequest(long requestId, String serverKey, CardRecord account, long time, RequestCallback callback) {
        post(requestId, serverKey, "corp_tariffs", line("account", account.id) + line("time", time), callback);
    }

    @Override
    public void sendCorporateDetails(long requestId, String serverKey, int accountId, CorporateDetails details, RequestCallback callback) {
        // details is written through String.valueOf, so its toString text is what the server gets,
        // and null becomes an empty value.
        post(requestId, serverKey, "corp_customers", line("account", accountId) + line("details", details), callback);
    }

    @Override
    public void sendCorporateTripsRequest(long requestId, String serverKey, int accountId, Calendar from, Calendar to, Vector<Integer> customers,
                                   Vector<Integer> passengers, RequestCallback callback) {
        // Dates go as dd.MM.yyyy; customer and passenger ids are joined by ",".
        post(requestId, serverKey, "corp_trips", line("account", accountId) + line("from", formatDate(from)) + line("to", formatDate(to))
                + line("customers", join(customers, ",")) + line("passengers", join(passengers, ",")), callback);
    }

    @Override
    public void sendCorporateOperationsRequest(long requestId, String serverKey, int accountId, RequestCallback callback) {
        post(requestId, serverKey, "corp_operations", line("account", accountId), callback);
    }

    @Override
    public void sendCorporateBalanceRequest(long requestId, String serverKey, int accountId, RequestCallback callback) {
        post(requestId, serverKey, "corp_balance", line("account", accountId), callback);
    }

    /**
     * The photo comes as Base64 text; the callback gets a BitmapHolder.
     */
    @Override
    public void loadPhoto(Context context, final long requestId, String serverKey, int driverId, final RequestCallback callback) {
        // A plain GET whose query carries the uid and id_driver, built by turning the lines into
        // '&'-separated parameters.
        String url = query(ApiUrls.url(serverKey, "driver_photo"), getRequestParams() + line("id_driver", driverId));
        // Only onSuccess is overridden; transport errors still go through Reply.onError to the
        // callback's onFailure.
        send(requestId, url, null, new Reply(requestId, callback) {
            @Override
            public void onSuccess(HttpRequest request) {
                try {
                    // Invalid Base64, a null response or bytes that are not an image
                    // (decodeByteArray gives null) all raise an exception; it is caught below and
                    // reported as onFailure with its message.
                    byte[] bytes = Base64.decode(request.getResponse(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Нет фото водителя " + requestId);
                    }
                    if (callback != null) {
                        // The callback gets the decoded BitmapHolder in place of the HttpRequest.
                        callback.onSuccess(requestId, new BitmapHolder(bitmap));
                    }
                } catch (Exception e) {
                    // Calls the inherited Reply.onError, so a bad photo reaches the callback's
                    // onFailure like a network error.
                    onError(request, e.getMessage());
                }
            }
        });
    }
}
