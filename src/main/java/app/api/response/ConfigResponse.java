/*
 * Turns the server's client configuration answer into public fields the app reads: refresh
 * intervals and timeouts, map and geocoder keys, support, payment, update, rating, menu, corporate
 * card and order-creation settings. The inherited constructor calls parseResult once with the
 * payload; parseResult first resets a set of defaults, then overwrites each field only when its
 * key is present, and reads nested objects such as payment_cards, create_order_params and scores
 * into their own fields. Flags come in two forms: JSON booleans read with getBoolean, and integers
 * that count as true only when equal to 1.
 */
package app.api.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.model.TextPair;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.rating.Rating;
import util.JsonUtils;
import app.util.StringUtils;

public class ConfigResponse extends ServerResponse {

    public ConfigResponse(String data) {
        super(data);
    }

    /**
     * Passes an existing ConfigResponse through unchanged, parses a new one from an HttpRequest's
     * response text, and throws IllegalArgumentException for any other argument, null included.
     */
    public static ConfigResponse wrap(Object data) {

        if (data instanceof ConfigResponse) {
            return (ConfigResponse) data;
        } else if (data instanceof HttpRequest) {
            return new ConfigResponse(((HttpRequest) data).getResponse());
        }

        throw new IllegalArgumentException();
    }

    public int activeOrderRefresh;
    public int currentOrdersRefresh;
    public int backgroundMonitorSec;
    public int readTimeout;
    public int writeTimeout;
    public String yandexKey;
    public String yandexGeocoderKey;
    public String phoneMask;
    public String dispName;
    public int tariffPlanId;
    public LatLon cityCoords;

    public int orderFromId;
    public int orderToId;

    public boolean useTripRating;

    /***
     * Доступно включение быстрых адресов в мобильном приложении
     */
    public boolean allowFastAddrSearch;
    /***
     * Режим поиска адресов в мобильном приложении
     */
    public int addrSearchModeOnline;

    /***
     * Настройки поддержки и связи
     */
    // Показывать вкладку поддержки
    public boolean allowServiceDesk;
    // Ссылка на чат с поддержкой
    public String serviceDeskUrl;

    public boolean allowCallToDriver;
    public int callToDriverMode;

    public String callback;

    public boolean v510Enabled;

    public boolean updateAvailable;
    public String updateUrl;
    public String updateMsg;
    public boolean needUpdate;

    public boolean paymentCardsAllowed;
    public int paymentType;
    public String terminalId;
    public String terminalPass;
    public String terminalPublicKey;

    public boolean askRating;
    public String ratingUrl;

    /**
     * Assigned in both branches at the end of parseResult, so it is null only when the response
     * failed and parsing never ran.
     */
    public Boolean useLocalGeocoder;

    public int addrSearchRadiusKm;
    public String addrMain;

    /**
     * Null until a menus array arrives; each entry's id is its position in that array.
     */
    Vector<TextPair> menus;

    /**
     * False both when the menus key was absent and when its array was empty.
     */
    public boolean hasMenus() {
        return menus != null
                && menus.size() > 0;
    }

    public Vector<TextPair> getMenus() {

        return menus;
    }

    /**
     * Null when the corporate key is absent; an empty vector when it is present but not allowed or
     * has no items.
     */
    Vector<CardRecord> corporate;

    public Vector<CardRecord> getCorporate() {
        return corporate;
    }

    /**
     * These boxed flags are set to false at the start of parseResult, but a failed response never
     * reaches parseResult, so they stay null and unboxing them would throw.
     */
    public Boolean promoCodeMode;
    public Boolean allowAuction;

    public boolean allowGpay;
    public String gpayMerchantId;

    public boolean allowHistory;

    public boolean allowExtraBonuses;

    public int addrSearchMode;

    public boolean hasCreateOrderParams;

    public boolean anyAddrFrom;
    public boolean anyAddrTo;
    public boolean entranceStep;
    public boolean requiredAddrTo;
    public boolean addrToStep;
    public boolean tariffsStep;

    boolean apushEnabled;

    public String apushSb;
    public String apushPnum;
    public String apushUrl;
    public String apushApp;
    public String apushKey;

    /**
     * Rating options grouped by their score value; each vector keeps the order its entries had in
     * the scores array.
     */
    public Dictionary<Integer, Vector<Rating>> scores;
    public long scoresCrc;

    @Override
    protected void parseResult(JSONObject j) throws Exception {
        super.parseResult(j);

        // Defaults are assigned here, not in field initializers: parseResult runs inside the
        // superclass constructor, before this class's field initializers would execute, so an
        // initializer would overwrite the parsed values afterwards. Fields not listed, such as
        // phoneMask or yandexKey, keep Java defaults (null, 0, false) when their key is absent.
        activeOrderRefresh = 15;
        currentOrdersRefresh = 45;
        readTimeout = 60;
        writeTimeout = 60;
        backgroundMonitorSec =  10 * 60;
        dispName = "";
        useTripRating = false;
        tariffPlanId = 0;
        allowAuction = promoCodeMode = false;
        // Stays in place unless create_order_params arrives; inside that block a missing
        // addr_search_mode yields 0 instead, so -1000 tells the two cases apart.
        addrSearchMode = -1000;
        tariffsStep = addrToStep = entranceStep = requiredAddrTo = anyAddrTo = anyAddrFrom = hasCreateOrderParams = false;
        apushEnabled = false;
        apushSb = apushPnum = apushUrl = apushApp = apushKey = "";
        ratingUrl = "";
        askRating = false;
        allowHistory = false;

        if (j.has("current_orders_refresh"))
            currentOrdersRefresh = j.getInt("current_orders_refresh");

        if (j.has("active_order_refresh"))
            activeOrderRefresh = j.getInt("active_order_refresh");

        if (j.has("background_monitor_sec"))
            backgroundMonitorSec = j.getInt("background_monitor_sec");

        if (j.has("read"))
            readTimeout = j.getInt("read");

        if (j.has("allow_fast_addr_search"))
            allowFastAddrSearch = j.getBoolean("allow_fast_addr_search");

        if (j.has("addr_search_mode_online"))
            addrSearchModeOnline = j.getInt("addr_search_mode_online");

        if (j.has("write"))
            writeTimeout = j.getInt("write");

        if (j.has("phone_mask"))
            phoneMask = j.getString("phone_mask");

        if (j.has("disp_name"))
            dispName = j.getString("disp_name");

        if (j.has("tariff_plan_id"))
            tariffPlanId = j.getInt("tariff_plan_id");

        if (j.has("ykey"))
            yandexKey = j.getString("ykey");

        if (j.has("y_apikey_geocoder"))
            yandexGeocoderKey = j.getString("y_apikey_geocoder");

        // Unlike most string fields, this one is assigned in both branches, so serviceDeskUrl is
        // never null after parsing.
        if (j.has("service_desk_url")) {
            serviceDeskUrl = j.getString("service_desk_url");
        } else {
            serviceDeskUrl = "";
        }

        if (j.has("allow_service_desk")) {
            allowServiceDesk = j.getBoolean("allow_service_desk");
        } else {
            allowServiceDesk = false;
        }

        if (j.has("id_o")) {
            orderFromId = j.getInt("id_o");
        } else {
            orderFromId = 0;
        }

        if (j.has("id_d")) {
            orderToId = j.getInt("id_d");
        } else {
            orderToId = 0;
        }

        if (j.has("use_trip_rating")) {
            useTripRating = j.getBoolean("use_trip_rating");
        }

        // An empty string leaves cityCoords null, as does a missing key; the LatLon constructor
        // parses the text.
        if (j.has("city_coords")) {
            String t = j.getString("city_coords");
            if (!StringUtils.isEmpty(t)) {
                this.cityCoords = new LatLon(t);
            }
        }

        if (j.has("callback")) {
            callback = j.getString("callback");
        }

        if (j.has("allow_call_to_driver"))
            allowCallToDriver = j.getBoolean("allow_call_to_driver");

        if (j.has("call_to_driver_mode"))
            callToDriverMode = j.getInt("call_to_driver_mode");

        if (j.has("addr_search_radius_km")) {
            addrSearchRadiusKm = j.getInt("addr_search_radius_km");
        }

        if (j.has("addr_main")) {
            addrMain = j.getString("addr_main");
        }

        if (j.has("scores_crc")) {
            scoresCrc = j.getLong("scores_crc");
        }

        // The presence of the apush object alone enables it; each missing key inside becomes an
        // empty string, and without the object all five stay as the empty strings set above.
        if (j.has("apush")) {
            JSONObject jo = j.getJSONObject("apush");

            apushEnabled = true;
            apushKey = JsonUtils.getString(jo, "key", "");
            apushApp = JsonUtils.getString(jo, "app", "");
            apushUrl = JsonUtils.getString(jo, "url", "");
            apushPnum = JsonUtils.getString(jo, "pnum", "");
            apushSb = JsonUtils.getString(jo, "sb", "");
        }

        // Example: entries {id 7, score 5}, {id 8, score 5}, {id 9, score 4} give scores.get(5) =
        // [7, 8] and scores.get(4) = [9]. Each entry must carry id, score, order and text; a
        // missing one throws and the constructor marks the whole response failed.
        if (j.has("scores")) {
            scores = new Hashtable<>();

            JSONArray ja = j.getJSONArray("scores");

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                int ratingId = jo.getInt("id");
                int score = jo.getInt("score");
                int order = jo.getInt("order");
                String title = jo.getString("text");

                Vector<Rating> list = scores.get(score);

                if (list == null) {
                    list = new Vector<>();
                    scores.put(score, list);
                }

                list.add(new Rating(ratingId, score, order, title));
            }
        }

        // Without update_info, updateAvailable and needUpdate stay false but updateUrl and
        // updateMsg stay null; with it, each missing sub-key falls back to false or an empty
        // string.
        if (j.has("update_info")) {
            JSONObject j2 = j.getJSONObject("update_info");

            if (j2.has("update_avilible")) {
                updateAvailable = j2.getBoolean("update_avilible");
            } else {
                updateAvailable = false;
            }

            if (j2.has("need_update")) {
                needUpdate = j2.getBoolean("need_update");
            } else {
                needUpdate = false;
            }

            if (j2.has("url")) {
                updateUrl = j2.getString("url");
            } else {
                updateUrl = "";
            }

            if (j2.has("update_msg")) {
                updateMsg = StringUtils.unescape(j2.getString("update_msg"));
            } else {
                updateMsg = "";
            }
        }

        // -1 marks an answer without payment_cards; inside that object a missing type gives 0.
        paymentType = -1;

        if (j.has("payment_cards")) {
            JSONObject jo = j.getJSONObject("payment_cards");

            if (jo.has("allow")) {
                // Only the integer 1 enables cards; a value of the wrong type makes org.json
                // throw, which fails the whole response.
                paymentCardsAllowed = jo.getInt("allow") == 1;
            } else {
                paymentCardsAllowed = false;
            }

            paymentType = JsonUtils.getInt(jo, "type", 0);

            // terminal parameters are only sent for payment type 0
            if (paymentCardsAllowed && paymentType == 0) {
                // These keys are mandatory in this case: getString throws when one is missing,
                // failing the whole response. Otherwise the three terminal fields stay null.
                terminalId = jo.getString("terminal_id");
                terminalPass = jo.getString("terminal_pass");
                terminalPublicKey = jo.getString("terminal_public_key");
            }
        }

        if (j.has("promo_code_mode")) {
            promoCodeMode = j.getInt("promo_code_mode") == 1;
        }

        if (j.has("allow_auction")) {
            allowAuction = j.getInt("allow_auction") == 1;
        }

        // Presence of this object sets hasCreateOrderParams; the step flags change only when its
        // nested steps object is also present, otherwise they keep the false set above.
        if (j.has("create_order_params")) {
            hasCreateOrderParams = true;

            JSONObject jo = j.getJSONObject("create_order_params");

            addrSearchMode = JsonUtils.getInt(jo, "addr_search_mode", 0);

            anyAddrFrom = JsonUtils.getBoolean(jo, "any_addr_from", false);
            anyAddrTo = JsonUtils.getBoolean(jo, "any_addr_to", false);
            requiredAddrTo = JsonUtils.getBoolean(jo, "required_addr_to", false);

            if (jo.has("steps"))
            {
                JSONObject jo2 = jo.getJSONObject("steps");

                entranceStep = JsonUtils.getBoolean(jo2, "entrance", false);
                addrToStep = JsonUtils.getBoolean(jo2, "addr_to", false);
                tariffsStep = JsonUtils.getBoolean(jo2, "tariffs", false);
            }
        }

        if (j.has("menus")) {
            menus = new Vector<>();

            JSONArray ja = j.getJSONArray("menus");

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                String name = jo.getString("name");
                String url = jo.getString("url");

                // menus.size() read before the add gives a running index, so three entries get ids
                // 0, 1 and 2.
                menus.add(new TextPair(menus.size(), name, url));
            }
        }

        if (j.has("corporate")) {
            Vector<CardRecord> list = new Vector<>();

            JSONObject jo = j.getJSONObject("corporate");
            int allow = JsonUtils.getInt(jo, "allow", 0);

            // Items are read only when allow is exactly 1.
            if (allow == 1 && jo.has("items")) {

                JSONArray items = jo.getJSONArray("items");

                if (items != null && items.length() > 0)
                    for (int i = 0; i < items.length(); i++) {
                        jo = items.getJSONObject(i);

                        list.add(CardRecord.fromJson(jo));
                    }
            }

            corporate = list;
        }

        if (j.has("allow_gpay")) {
            allowGpay = j.getInt("allow_gpay") == 1;
        } else {
            allowGpay = false;
        }

        // gpayMerchantId is assigned only when allowGpay is true, so it stays null otherwise.
        if (allowGpay) {
            gpayMerchantId = JsonUtils.getString(j, "gpay_gateway_merchant_id", "");
        }

        if (j.has("allow_extra_bonuses")) {
            allowExtraBonuses = j.getInt("allow_extra_bonuses") == 1;
        } else {
            allowExtraBonuses = false;
        }

        if (j.has("ask_rating"))
            askRating = j.getInt("ask_rating") == 1;

        if (j.has("allow_history"))
            allowHistory = j.getInt("allow_history") == 1;

        if (j.has("rating_url")) {
            ratingUrl = JsonUtils.getString(j, "rating_url", "");
        }

        // When the key is present, JsonUtils.getInt is given 1 as its fallback, while an absent
        // key yields false; use_local_geocoder below works the same way.
        if (j.has("v510")) {
            v510Enabled = JsonUtils.getInt(j, "v510", 1) == 1;
        } else {
            v510Enabled = false;
        }

        if (j.has("use_local_geocoder")) {
            useLocalGeocoder = JsonUtils.getInt(j, "use_local_geocoder", 1) == 1;
        } else {
            useLocalGeocoder = false;
        }
    }


    public boolean hasApush() {
        return apushEnabled;
    }
}
