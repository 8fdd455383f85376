/*
 * Stand-in for the dispatch server's own data and rules, behind DispatchServer: clients with their
 * phones and activation codes, orders that move on (searching, driver assigned, arrived, running,
 * finished) each time they are polled, drivers, cancellation, auction offers, tariffs, options,
 * reasons, addresses and news from data.json, prices from the route, cards, payments, the service
 * desk, bonuses and the corporate reports. Everything lives in memory.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Dispatch {
    static final String FIND_ADDRESS = "find_address";
    static final String SESSION_ERROR = "Информация по клиенту не найдена";

    final String address;
    private final JSONObject data;
    private final JSONObject region;
    private final DispatchServer server;
    volatile boolean acceptPayments;
    volatile boolean deskDown;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private final Map<Integer, double[]> driverPositions = new HashMap<>();
    private int nextNumber = 1001;
    private int nextId = 1;

    static final class User {
        String uid;
        int id;
        String phone;
        String name = "";
        String surname = "";
        String email = "";
        String referral;
        int bonuses;
        String cardId = "";
        final List<JSONObject> cards = new ArrayList<>();
        final List<JSONObject> bonusHistory = new ArrayList<>();
        final List<JSONObject> alerts = new ArrayList<>();
        final List<Ticket> desk = new ArrayList<>();
        final List<String> promos = new ArrayList<>();
        final List<String> invites = new ArrayList<>();

        long hash() {
            return Math.abs((long) (name + surname + phone + email + bonuses + cardId).hashCode());
        }
    }

    static final class Registration {
        String phone;
        String name;
        String code;
        User invitedBy;
    }

    static final class Ticket {
        int id;
        String theme;
        String message;
        final List<JSONObject> answers = new ArrayList<>();
        boolean read;
    }

    static final class Ride {
        int number;
        String uid;
        int state = 1;
        long stamp = 1;
        JSONObject tariff;
        final List<JSONObject> points = new ArrayList<>();
        String comment;
        double price;
        boolean auction;
        boolean byCard;
        int bonusesUsed;
        String created;
        String finished = "";
        JSONObject driver;
        final List<JSONObject> offers = new ArrayList<>();
        int operation;
        double proposedPrice;
        String reason = "";
        int rating;
        boolean paid;
        long requestStamp;
        long trackedStamp;
    }

    Dispatch(JSONObject data, String address, DispatchServer server) throws JSONException {
        this.data = data;
        this.address = address;
        this.server = server;
        this.region = data.getJSONObject("region");
        JSONArray drivers = data.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            driverPositions.put(d.getInt("id"), new double[]{d.getDouble("lat"), d.getDouble("lon")});
        }
    }

    synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized String handle(String path, Map<String, String> p) throws Exception {
        User user = users.get(str(p, "uid"));
        switch (path) {
            case "ping":
                return "OK " + address;
            case "server_address":
                return ok().put("address", address).toString();
            case "version":
                return ok().put("srv", new JSONObject().put("ver", "4.1").put("api", str(p, "api"))).toString();
            case FIND_ADDRESS:
                return findAddress(str(p, "addr"));
            case "driver_photo":
                return driverPhoto(num(p, "id_driver"));
            case "card_page":
                return cardPage(user, p);
            case "receipt":
                return receipt(rides.get(num(p, "order")));
            case "page":
                return page(str(p, "name"));
            case "region":
            case "org":
                return org(p).toString();
            case "city":
                return city().toString();
            case "config":
                return config(p).toString();
            case "client":
                return client(num(p, "client_id"));
            case "place":
                return place(dbl(p, "lat"), dbl(p, "lon"));
            case "register":
                return register(p);
            case "activate":
                return activate(p);
            case "tariffs":
                return tariffs(num(p, "id_tariff"));
            case "order_cost":
                return orderCost(p);
            case "cancel_reasons":
                return ok().put("reasons", data.getJSONArray("reasons")).toString();
            case "crews":
                return ok().put("crews_online", crews(dbl(p, "lat"), dbl(p, "lon"))).toString();
            case "news":
                return news(str(p, "msg_idents"));
            case "cards":
                if (user == null) {
                    user = byPhone(str(p, "phone"));
                }
                break;
            default:
                break;
        }
        if (path.startsWith("sd_")) {
            return user == null ? "ERROR=" + SESSION_ERROR + "\n" : serviceDesk(path, user, p);
        }
        if (user == null) {
            return error(1001, SESSION_ERROR).toString();
        }
        if (path.startsWith("corp_")) {
            return corporate(path, p);
        }
        Ride ride = ride(user, str(p, p.containsKey("order") ? "order" : "order_id"));
        switch (path) {
            case "account":
                return account(user, str(p, "hash"));
            case "promo":
                return ok().put("msg", applyPromo(user, str(p, "code"))).toString();
            case "profile":
                return profile(user, p);
            case "messages_confirm":
                return confirmAlerts(user, str(p, "ids"));
            case "referral":
                // the bonuses that registration credits to the inviting client and to the invited one
                int bonuses = region.getInt("invite_bonuses");
                return ok().put("nickname", user.referral).put("type", bonuses).put("limit", bonuses)
                        .put("invite_text", "Дарю " + bonuses + " бонусов на первую поездку: код " + user.referral)
                        .put("invite_link", "http://" + address + "/clientapi_2/ping?ref=" + user.referral).toString();
            case "history":
                return history(user);
            case "bonus_history":
                return ok().put("items", new JSONArray(user.bonusHistory)).toString();
            case "order_create":
                return orderCreate(user, p);
            case "orders":
                return orders(user, str(p, "orders"));
            case "orders_info":
                return ordersInfo(user, str(p, "order_id"));
            case "callback":
                return ok().put("allow_direct_call", true).put("direct_phone", region.getString("dispatcher_phone"))
                        .put("message", "Диспетчер перезвонит вам на номер " + str(p, "phone")).toString();
            case "cards":
                return ok().put("cards", new JSONArray(user.cards)).toString();
            case "card_delete":
                return deleteCard(user, str(p, "card_id"));
            case "invite":
                return invite(user, str(p, "phone"));
            case "tariff_list":
                return ok().put("tariffs", tariffList((long) dbl(p, "time"), null)).toString();
            case "card_add":
                return ok().put("method", "web").put("web", new JSONObject().put("method", "GET")
                        .put("url", "http://" + address + "/clientapi_2/card_page?uid=" + user.uid)).toString();
            case "card_select":
                return selectCard(user, str(p, "PAYMENT_PARAMS"));
            case "operation_confirm":
                return confirmOperation(user, num(p, "id_operation"));
            case "pay_status":
                return ok().put("payments", acceptPayments ? "on" : "off").toString();
            default:
                break;
        }
        if (ride == null) {
            return error(404, "Заказ " + str(p, p.containsKey("order") ? "order" : "order_id") + " не найден").toString();
        }
        return rideRequest(path, user, ride, p);
    }

    private String rideRequest(String path, User user, Ride ride, Map<String, String> p) throws Exception {
        switch (path) {
            case "order_update":
                if (ride.state >= 4) {
                    return error(409, "Заказ №" + ride.number + " уже выполняется, изменить его нельзя").toString();
                }
                String problem = fill(ride, p);
                return problem != null ? error(400, problem).toString() : orderReply(ride);
            case "track":
                return track(ride, p);
            case "order_cancel":
                return cancel(ride, num(p, "reason_id"), str(p, "reason"));
            case "order_route":
                return ride.state <= 2 ? orderReply(ride)
                        : error(409, "Маршрут заказа №" + ride.number + " уже нельзя изменить").toString();
            case "order_driver":
                return ride.driver != null ? orderReply(ride) : error(409, "Водитель ещё не назначен").toString();
            case "driver_call":
                return ok().put("allow_direct_call", ride.driver != null)
                        .put("driver_phone", ride.driver != null ? ride.driver.getString("phone") : "")
                        .put("message", ride.driver != null ? "Водитель " + ride.driver.getString("name") + " перезвонит вам"
                                : "Водитель ещё не назначен").toString();
            case "order_rate":
                ride.rating = num(p, "score");
                return ok().put("rating", ride.rating).toString();
            case "order_price":
                if (ride.state != 1) {
                    return error(409, "Цену можно менять только пока ищется машина").toString();
                }
                ride.proposedPrice = dbl(p, "price");
                ride.operation = nextId++;
                return ok().put("id_operation", ride.operation).toString();
            case "auction_choose":
                return choose(ride, num(p, "id_driver")) ? orderReply(ride)
                        : error(404, "Предложение водителя " + str(p, "id_driver") + " не найдено").toString();
            case "pay":
                return pay(user, ride, p);
            case "pay_report":
                ride.paid = acceptPayments && num(p, "success") == 1;
                return ok().put("paid", ride.paid).put("provider", str(p, "provider")).toString();
            default:
                return error(404, "Неизвестный запрос " + path).toString();
        }
    }

    // ---- replies

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "OK");
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("result", "ERROR").put("answer_code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return (int) Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date());
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject pos(double lat, double lon) throws JSONException {
        return new JSONObject().put("lat", lat).put("lon", lon);
    }

    // ---- region, configuration, addresses

    private JSONObject org(Map<String, String> p) throws JSONException {
        boolean byIds = p.containsKey("id_o") || p.containsKey("id_d");
        boolean served = byIds ? num(p, "id_o") == region.getInt("id_o") && num(p, "id_d") == region.getInt("id_d")
                : km(dbl(p, "lat"), dbl(p, "lon"), region.getDouble("lat"), region.getDouble("lon")) <= region.getInt("radius_km");
        if (byIds && !served) {
            return error(404, "Организация " + str(p, "id_o") + "/" + str(p, "id_d") + " не найдена");
        }
        return ok().put("org", new JSONObject().put("id_o", served ? region.getInt("id_o") : 0)
                .put("id_d", served ? region.getInt("id_d") : 0)
                .put("geo", pos(region.getDouble("lat"), region.getDouble("lon"))).put("radius", region.getInt("radius_km") * 1000)
                .put("address_search_mode", region.getInt("address_search_mode")).put("bonus_factor", region.getDouble("bonus_factor"))
                .put("url_about", served ? pageUrl("about") : "").put("url_become_driver", served ? pageUrl("drivers") : "")
                .put("address", address));
    }

    private JSONObject city() throws JSONException {
        return ok().put("id_o", region.getInt("id_o")).put("id_d", region.getInt("id_d"))
                .put("disp_name", region.getString("name")).put("callback", region.getString("dispatcher_phone"))
                .put("allow_call_to_driver", true).put("call_to_driver_mode", 1).put("use_trip_rating", true)
                .put("city_coords", pos(region.getDouble("lat"), region.getDouble("lon")))
                .put("scores_crc", data.getJSONArray("scores").toString().hashCode()).put("scores", data.getJSONArray("scores"));
    }

    /**
     * The config offers a newer version from now on; a forced one must be installed to go on.
     */
    synchronized void offerUpdate(boolean forced, String url, String message) throws JSONException {
        data.getJSONObject("config").put("update_info", new JSONObject().put("update_avilible", forced)
                .put("need_update", !forced).put("url", url).put("update_msg", message));
    }

    private JSONObject config(Map<String, String> p) throws JSONException {
        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
        JSONObject city = city();
        for (Iterator<String> names = city.keys(); names.hasNext(); ) {
            String name = names.next();
            config.put(name, city.get(name));
        }
        JSONArray menus = config.optJSONArray("menus");
        for (int i = 0; menus != null && i < menus.length(); i++) {
            menus.getJSONObject(i).put("url", pageUrl(menus.getJSONObject(i).getString("page")));
        }
        User user = users.get(str(p, "uid"));
        JSONArray accounts = data.getJSONArray("corporate");
        JSONArray own = new JSONArray();
        for (int i = 0; user != null && i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getJSONArray("phones").toString().contains("\"" + user.phone + "\"")) {
                own.put(new JSONObject().put("id", accounts.getJSONObject(i).getInt("id")).put("name", accounts.getJSONObject(i).getString("name")));
            }
        }
        config.put("corporate", new JSONObject().put("allow", 1).put("items", own));
        return config.put("city_coords", region.getDouble("lat") + "," + region.getDouble("lon"))
                .put("service_desk_url", "http://" + address + "/clientapi_2/sd_replies?uid=" + str(p, "uid"));
    }

    private String findAddress(String query) throws JSONException {
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,.]+");
        JSONArray found = new JSONArray();
        JSONArray list = data.getJSONArray("addresses");
        for (int i = 0; i < list.length() && found.length() < 10; i++) {
            JSONObject a = list.getJSONObject(i);
            String text = a.getString("fullname").toLowerCase(Locale.ROOT);
            boolean match = query.length() > 0;
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                found.put(new JSONObject().put("id", a.getInt("id")).put("name", a.getString("name"))
                        .put("fullname", a.getString("fullname")).put("type", a.getString("type"))
                        .put("pos", pos(a.getDouble("lat"), a.getDouble("lon"))));
            }
        }
        return ok().put("data", new JSONObject().put("addrs", found)).toString();
    }

    private JSONObject nearestAddress(double lat, double lon) throws JSONException {
        JSONArray list = data.getJSONArray("addresses");
        JSONObject best = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (best == null || km(lat, lon, a.getDouble("lat"), a.getDouble("lon"))
                    < km(lat, lon, best.getDouble("lat"), best.getDouble("lon"))) {
                best = a;
            }
        }
        return best;
    }

    private String place(double lat, double lon) throws JSONException {
        JSONObject a = nearestAddress(lat, lon);
        if (a == null || km(lat, lon, a.getDouble("lat"), a.getDouble("lon")) > 2) {
            return error(404, "Рядом с точкой " + lat + ", " + lon + " адресов нет").toString();
        }
        return ok().put("name", a.getString("name")).put("full_name", a.getString("fullname"))
                .put("lat", a.getDouble("lat")).put("lon", a.getDouble("lon")).toString();
    }

    // ---- clients

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private String register(Map<String, String> p) throws JSONException {
        String phone = str(p, "phone").replaceAll("[\\s()\\-]", "");
        if (!phone.matches("\\+?\\d{10,15}")) {
            return error(400, "Неверный номер телефона: " + str(p, "phone")).toString();
        }
        Registration r = new Registration();
        r.phone = phone;
        r.name = str(p, "name");
        r.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        String info = str(p, "info");
        for (User u : users.values()) {
            if (!info.isEmpty() && info.equalsIgnoreCase(u.referral)) {
                r.invitedBy = u;
            }
        }
        String guid = "g" + (nextId++) + Integer.toHexString(random.nextInt());
        registrations.put(guid, r);
        smsCodes.put(phone, r.code);
        return ok().put("msg_activation", "Код из SMS отправлен на номер " + phone)
                .put("activation_phones", region.getString("dispatcher_phone")).put("client_phone", phone)
                .put("activation_mode", r.code.length()).put("guid", guid).put("use_promo_code", false)
                .put("invited", r.invitedBy != null).put("invited_by", r.invitedBy != null ? r.invitedBy.name : "").toString();
    }

    private String activate(Map<String, String> p) throws JSONException {
        Registration r = registrations.get(str(p, "guid"));
        if (r == null) {
            return error(404, "Запрос активации не найден, запросите код ещё раз").toString();
        }
        if (!r.code.equals(str(p, "code"))) {
            return error(401, "Неверный код активации").toString();
        }
        registrations.remove(str(p, "guid"));
        User user = byPhone(r.phone);
        String extra = "";
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.uid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            user.phone = r.phone;
            user.referral = "R" + user.id + r.code;
            users.put(user.uid, user);
            if (r.invitedBy != null) {
                int bonus = region.getInt("invite_bonuses");
                addBonuses(user, bonus, "Приглашение от " + r.invitedBy.name);
                addBonuses(r.invitedBy, bonus, "Приглашён " + r.phone);
                extra = "Начислено " + bonus + " бонусов по приглашению";
            }
        }
        if (!r.name.isEmpty()) {
            user.name = r.name;
        }
        if (!str(p, "promo").isEmpty()) {
            extra = applyPromo(user, str(p, "promo"));
        }
        return ok().put("uid", user.uid).put("phone", user.phone).put("name", user.name).put("surname", user.surname)
                .put("patronymic", "").put("hash", user.hash()).put("extra_message", extra).toString();
    }

    private String client(int id) throws JSONException {
        for (User u : users.values()) {
            if (u.id == id) {
                return ok().put("uid", u.uid).put("id", u.id).put("name", u.name).put("surname", u.surname)
                        .put("patronymic", "").put("phone", u.phone).put("referal_code", u.referral).put("hash", u.hash()).toString();
            }
        }
        return error(1001, SESSION_ERROR).toString();
    }

    private String account(User u, String hash) throws Exception {
        int reserved = 0;
        for (Ride r : rides.values()) {
            if (r.uid.equals(u.uid) && r.state < 6) {
                reserved += r.bonusesUsed;
            }
        }
        int unread = 0;
        for (Ticket t : u.desk) {
            unread += t.read ? 0 : t.answers.size();
        }
        JSONObject reply = ok().put("uid", u.uid).put("id", u.id).put("name", u.name).put("surname", u.surname)
                .put("patronymic", "").put("phone", u.phone).put("referal_code", u.referral).put("email", u.email)
                .put("need_autorization", false).put("hash", u.hash()).put("id_changed", !hash.equals(String.valueOf(u.hash())))
                .put("allow_input_promo", true).put("service_desk_answers", unread > 0).put("service_desk_messages_counter", unread)
                .put("bonuses", new JSONObject().put("availible", u.bonuses - reserved).put("reserved", reserved)
                        .put("activated", u.bonuses).put("for_activation", 0))
                .put("messages_confirm", new JSONArray(u.alerts));
        return reply.toString();
    }

    private String applyPromo(User u, String code) throws JSONException {
        JSONArray promos = data.getJSONArray("promo");
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.getJSONObject(i);
            if (promo.getString("code").equalsIgnoreCase(code)) {
                if (u.promos.contains(promo.getString("code"))) {
                    throw new IllegalArgumentException("Промокод " + code + " уже использован");
                }
                u.promos.add(promo.getString("code"));
                addBonuses(u, promo.getInt("bonuses"), "Промокод " + promo.getString("code"));
                return "Начислено " + promo.getInt("bonuses") + " бонусов по промокоду " + promo.getString("code");
            }
        }
        throw new IllegalArgumentException("Промокод " + code + " не найден");
    }

    private void addBonuses(User u, int delta, String comment) throws JSONException {
        u.bonuses += delta;
        u.bonusHistory.add(0, new JSONObject().put("date", now()).put("comment", comment).put("delta", delta));
    }

    private String profile(User u, Map<String, String> p) throws JSONException {
        if (p.containsKey("email")) {
            if (!str(p, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(400, "Неверный адрес почты: " + str(p, "email")).toString();
            }
            u.email = str(p, "email");
        }
        if (p.containsKey("name")) {
            u.name = str(p, "name");
            u.surname = str(p, "surname");
        }
        return ok().put("email", u.email).put("name", u.name).put("surname", u.surname).toString();
    }

    private String confirmAlerts(User u, String ids) throws JSONException {
        List<String> list = Arrays.asList(ids.split(","));
        int before = u.alerts.size();
        for (int i = u.alerts.size() - 1; i >= 0; i--) {
            if (list.contains(String.valueOf(u.alerts.get(i).getInt("id")))) {
                u.alerts.remove(i);
            }
        }
        return ok().put("confirmed", before - u.alerts.size()).toString();
    }

    private String news(String known) throws JSONException {
        List<String> keys = Arrays.asList(known.split(";"));
        JSONArray list = data.getJSONArray("news");
        JSONArray messages = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            if (!keys.contains(region.getInt("id_o") + "_" + region.getInt("id_d") + "_" + n.getInt("id"))) {
                messages.put(new JSONObject().put("ident", new JSONObject().put("id_o", region.getInt("id_o"))
                        .put("id_d", region.getInt("id_d")).put("id", n.getInt("id")))
                        .put("date", n.getString("date")).put("title", n.getString("title")).put("content", n.getString("content"))
                        .put("allow_push", n.getInt("allow_push")).put("valid_until", 4102444800000L));
            }
        }
        return ok().put("messages", messages).toString();
    }

    // ---- tariffs and prices

    private JSONObject tariff(int id) throws JSONException {
        JSONArray tariffs = data.getJSONArray("tariffs");
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject t = tariffs.getJSONObject(i);
            if (t.getInt("id") == id || (id == 0 && t.optBoolean("is_default"))) {
                return t;
            }
        }
        return null;
    }

    private JSONObject option(int id) throws JSONException {
        JSONArray options = data.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getInt("id") == id) {
                return options.getJSONObject(i);
            }
        }
        return null;
    }

    private String tariffs(int id) throws JSONException {
        JSONObject tariff = tariff(id);
        if (tariff == null) {
            return error(404, "Тариф " + id + " не найден").toString();
        }
        JSONArray options = new JSONArray();
        JSONArray ids = tariff.getJSONArray("options");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject o = option(ids.getInt(i));
            options.put(new JSONObject().put("id", o.getInt("id")).put("kind", "check").put("name", o.getString("name"))
                    .put("selected", false).put("details", "+" + o.getInt("price") + " ₽").put("comment", ""));
        }
        JSONArray tariffs = tariffList(System.currentTimeMillis(), null);
        // The tariff chooser heads the options, as a group of the tariffs running now.
        options.put(new JSONObject().put("id", 100).put("kind", "tariff").put("name", "Тариф").put("selected_id", id).put("items", tariffs));
        return ok().put("tariffs", tariffs).put("options", options).toString();
    }

    /**
     * The tariffs that run at that time (a tariff's from_hour..to_hour), of the given ids (null: all).
     */
    private JSONArray tariffList(long time, JSONArray ids) throws JSONException {
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(time == 0 ? System.currentTimeMillis() : time);
        int hour = at.get(java.util.Calendar.HOUR_OF_DAY);
        JSONArray tariffs = new JSONArray();
        JSONArray all = data.getJSONArray("tariffs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            boolean listed = ids == null;
            for (int k = 0; ids != null && k < ids.length(); k++) {
                listed |= ids.getInt(k) == t.getInt("id");
            }
            if (listed && hour >= t.optInt("from_hour", 0) && hour < t.optInt("to_hour", 24)) {
                tariffs.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")).put("comment", t.getString("comment"))
                        .put("prefs", t.getJSONArray("options").length() > 0).put("user_price", true).put("is_default", t.optBoolean("is_default"))
                        .put("allow_auction", t.optBoolean("allow_auction")).put("allow_bonuses", true));
            }
        }
        return tariffs;
    }

    /**
     * The route's points from the order lines, or a message when the pickup is missing.
     */
    private static List<double[]> route(Map<String, String> p) {
        List<double[]> points = new ArrayList<>();
        String[] keys = new String[num(p, "to_count") + 1];
        keys[0] = "from_geo";
        for (int i = 1; i < keys.length; i++) {
            keys[i] = "to" + i + "_geo";
        }
        for (String key : keys) {
            String[] geo = str(p, key).split(",");
            if (geo.length == 2) {
                points.add(new double[]{Double.parseDouble(geo[0].trim()), Double.parseDouble(geo[1].trim())});
            }
        }
        return str(p, "from_geo").isEmpty() ? null : points;
    }

    private double price(JSONObject tariff, List<double[]> points, String optionIds) throws JSONException {
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        double sum = tariff.getDouble("base") + tariff.getDouble("per_km") * distance;
        for (String id : optionIds.split(",")) {
            JSONObject o = id.trim().isEmpty() ? null : option(Integer.parseInt(id.trim()));
            sum += o == null ? 0 : o.getDouble("price");
        }
        return Math.ceil(sum / 10) * 10;
    }

    private String orderCost(Map<String, String> p) throws JSONException {
        JSONObject tariff = tariff(num(p, "id_tariff"));
        List<double[]> points = route(p);
        if (tariff == null || points == null) {
            return error(400, tariff == null ? "Тариф " + str(p, "id_tariff") + " не найден" : "Не указан адрес подачи").toString();
        }
        double price = price(tariff, points, str(p, "options"));
        JSONArray allow = new JSONArray();
        JSONArray prices = new JSONArray();
        for (int i = 0; i < 3; i++) {
            allow.put(new JSONObject().put("cost", price + i * 50).put("wait_time_sec", 600 - i * 200));
            prices.put(new JSONObject().put("value", price + i * 50).put("wait", 600 - i * 200).put("default", i == 0).put("selected", i == 0));
        }
        return ok().put("plan", (long) price + " ₽").put("alg", "route")
                .put("extra_pricing", new JSONObject().put("is_fix_price", true).put("allow_prices", allow).put("default_price", String.valueOf((long) price)).put("default_price_idx", 0)
                        .put("bonus_koeff", 1))
                .put("autochange_info", new JSONObject().put("exists", 0).put("info", ""))
                .put("prices", prices).put("bonuses", new JSONObject().put("used", 0).put("koeff", 1)).toString();
    }

    // ---- orders

    private Ride ride(User u, String key) {
        String number = key.contains("_") ? key.substring(key.lastIndexOf('_') + 1) : key;
        try {
            Ride ride = rides.get(Integer.parseInt(number));
            return ride != null && ride.uid.equals(u.uid) ? ride : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Takes the order lines into the ride; returns what is wrong with them, or null.
     */
    private String fill(Ride ride, Map<String, String> p) throws JSONException {
        JSONObject tariff = tariff(num(p, "id_tariff"));
        List<double[]> points = route(p);
        if (tariff == null || points == null) {
            return tariff == null ? "Тариф " + str(p, "id_tariff") + " не найден" : "Не указан адрес подачи";
        }
        ride.tariff = tariff;
        ride.points.clear();
        for (int i = 0; i < points.size(); i++) {
            ride.points.add(new JSONObject().put("id", i).put("name", str(p, i == 0 ? "from" : "to" + i))
                    .put("lat", points.get(i)[0]).put("lon", points.get(i)[1]));
        }
        ride.comment = str(p, "comment");
        ride.price = dbl(p, "custom_price") > 0 ? dbl(p, "custom_price") : price(tariff, points, str(p, "options"));
        ride.auction = tariff.optBoolean("allow_auction"); // the dispatch auctions the orders of such a tariff
        ride.byCard = num(p, "is_payment_by_card") == 1;
        ride.bonusesUsed = num(p, "use_bonuses") == 1 ? num(p, "bonuses_used") : 0;
        ride.created = str(p, "date_time").isEmpty() ? now() : str(p, "date_time");
        ride.stamp++;
        return null;
    }

    private String orderCreate(User u, Map<String, String> p) throws JSONException {
        long stamp = (long) dbl(p, "stamp");
        for (Ride r : rides.values()) {
            if (r.uid.equals(u.uid) && stamp != 0 && r.requestStamp == stamp) {
                return orderReply(r);
            }
        }
        Ride ride = new Ride();
        ride.uid = u.uid;
        ride.requestStamp = stamp;
        String problem = fill(ride, p);
        if (problem != null) {
            return error(400, problem).toString();
        }
        ride.number = nextNumber++;
        rides.put(ride.number, ride);
        return orderReply(ride);
    }

    private String orderReply(Ride ride) throws JSONException {
        return ok().put("id", ride.number).put("plan", (long) ride.price + " ₽").put("order", orderJson(ride)).toString();
    }

    private JSONObject crew(Ride ride) throws JSONException {
        double[] at = driverPositions.get(ride.driver.getInt("id"));
        return new JSONObject().put("id", ride.driver.getInt("id")).put("name", ride.driver.getString("name"))
                .put("car", ride.driver.getString("car")).put("number", ride.driver.getString("number")).put("pos", pos(at[0], at[1]));
    }

    private JSONObject orderJson(Ride ride) throws JSONException {
        JSONObject json = new JSONObject().put("id_o", region.getInt("id_o")).put("id_d", region.getInt("id_d"))
                .put("id", ride.number).put("state", ride.state).put("stamp", ride.stamp).put("points", new JSONArray(ride.points))
                .put("id_tariff", ride.tariff.getInt("id")).put("tariff", ride.tariff.getString("name"))
                .put("date_from", ride.created).put("plan", (long) ride.price + " ₽").put("comment", ride.comment)
                .put("is_auction", ride.auction).put("is_payment_by_card", ride.byCard).put("is_paid", ride.paid)
                .put("rating", ride.rating).put("allow_score", ride.state == 6).put("sms_notify", region.getString("dispatcher_phone"))
                .put("call_notify", ride.driver != null ? ride.driver.getString("phone") : "");
        if (ride.driver != null) {
            json.put("crew", crew(ride)).put("driver_phone", ride.driver.getString("phone"));
            if (ride.state == 2) {
                double[] at = driverPositions.get(ride.driver.getInt("id"));
                JSONObject from = ride.points.get(0);
                json.put("arrive_time", (2 + (int) (km(at[0], at[1], from.getDouble("lat"), from.getDouble("lon")) * 3)) + " мин");
            }
        }
        if (ride.state == 6 || ride.state == 7) {
            json.put("complite_date", ride.finished);
        }
        if (ride.state == 6) {
            json.put("cost", ride.price).put("fact", (long) ride.price + " ₽").put("is_finished", true);
        }
        return json;
    }

    private JSONObject nearestFreeDriver(double lat, double lon) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");
        JSONObject best = null;
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            double[] at = driverPositions.get(d.getInt("id"));
            if (!busy(d.getInt("id")) && (best == null || km(lat, lon, at[0], at[1])
                    < km(lat, lon, driverPositions.get(best.getInt("id"))[0], driverPositions.get(best.getInt("id"))[1]))) {
                best = d;
            }
        }
        return best;
    }

    private boolean busy(int driverId) throws JSONException {
        for (Ride r : rides.values()) {
            if (r.driver != null && r.state < 6 && r.driver.getInt("id") == driverId) {
                return true;
            }
        }
        return false;
    }

    private void moveDriver(Ride ride, double lat, double lon) throws JSONException {
        driverPositions.put(ride.driver.getInt("id"), new double[]{lat, lon});
    }

    /**
     * One poll moves the order one step: searching, driver assigned, arrived, running, finished.
     * An auction order waits in search for the client's choice.
     */
    private void advance(Ride ride) throws JSONException {
        JSONObject from = ride.points.get(0);
        JSONObject to = ride.points.get(ride.points.size() - 1);
        switch (ride.state) {
            case 1:
                if (ride.auction) {
                    return;
                }
                ride.driver = nearestFreeDriver(from.getDouble("lat"), from.getDouble("lon"));
                if (ride.driver == null) {
                    return;
                }
                ride.state = 2;
                break;
            case 2:
                moveDriver(ride, from.getDouble("lat"), from.getDouble("lon"));
                ride.state = 3;
                break;
            case 3:
                moveDriver(ride, (from.getDouble("lat") + to.getDouble("lat")) / 2, (from.getDouble("lon") + to.getDouble("lon")) / 2);
                ride.state = 4;
                break;
            case 4:
                moveDriver(ride, to.getDouble("lat"), to.getDouble("lon"));
                finish(ride);
                break;
            default:
                return;
        }
        ride.stamp++;
    }

    private void finish(Ride ride) throws JSONException {
        User u = users.get(ride.uid);
        ride.state = 6;
        ride.finished = now();
        if (ride.bonusesUsed > 0) {
            addBonuses(u, -ride.bonusesUsed, "Оплата бонусами заказа №" + ride.number);
        }
        int earned = (int) Math.round(ride.price * region.getDouble("bonus_factor"));
        if (earned > 0) {
            addBonuses(u, earned, "За заказ №" + ride.number);
        }
        u.alerts.add(new JSONObject().put("id", nextId++).put("title", "Заказ №" + ride.number + " выполнен")
                .put("content", "Стоимость поездки " + (long) ride.price + " ₽, начислено бонусов: " + earned));
    }

    private String orders(User u, String known) throws JSONException {
        List<String> keys = Arrays.asList(known.split(","));
        JSONArray list = new JSONArray();
        for (Ride r : rides.values()) {
            String key = region.getInt("id_o") + "_" + region.getInt("id_d") + "_" + r.number;
            if (r.uid.equals(u.uid) && (r.state < 6 || keys.contains(key))) {
                list.put(orderJson(r));
            }
        }
        return ok().put("orders", list).toString();
    }

    private String ordersInfo(User u, String numbers) throws JSONException {
        JSONArray list = new JSONArray();
        for (String number : numbers.split(",")) {
            Ride r = ride(u, number.trim());
            if (r != null) {
                advance(r);
                list.put(orderJson(r));
            }
        }
        return ok().put("orders", list).toString();
    }

    private JSONArray crews(double lat, double lon) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, double[]> d : driverPositions.entrySet()) {
            if (km(lat, lon, d.getValue()[0], d.getValue()[1]) <= 5) {
                list.put(new JSONObject().put("state", busy(d.getKey()) ? 2 : 1).put("lat", d.getValue()[0]).put("lon", d.getValue()[1]));
            }
        }
        return list;
    }

    private String track(Ride ride, Map<String, String> p) throws JSONException {
        if (num(p, "auction_driver") != 0) {
            choose(ride, num(p, "auction_driver"));
        }
        advance(ride);
        boolean changed = num(p, "state") != ride.state || ride.stamp != ride.trackedStamp;
        ride.trackedStamp = ride.stamp;
        JSONObject reply = ok().put("id", ride.number).put("is_removed", false).put("hash", ride.stamp)
                .put("is_changed_order", changed).put("old_state", num(p, "state")).put("new_state", ride.state)
                .put("has_extra", ride.driver != null).put("queue_position", "")
                .put("crews_online", crews(dbl(p, "lat"), dbl(p, "lon")));
        if (changed) {
            reply.put("order", orderJson(ride)); // an unchanged order is not sent again
        }
        if (ride.driver != null) {
            reply.put("crew_info", crew(ride));
        }
        if (ride.auction && ride.state == 1) {
            reply.put("auction", new JSONObject().put("state", "active").put("msg", "Водители предлагают цену").put("items", offers(ride)));
        }
        if (ride.operation != 0) {
            reply.put("service", new JSONObject().put("custom_price", new JSONObject().put("id_operation", ride.operation)
                    .put("msg", "Ваша цена " + (long) ride.proposedPrice + " ₽ передана водителям")));
        }
        return reply.toString();
    }

    private JSONArray offers(Ride ride) throws JSONException {
        if (ride.offers.isEmpty()) {
            JSONObject from = ride.points.get(0);
            JSONArray drivers = data.getJSONArray("drivers");
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject d = drivers.getJSONObject(i);
                double[] at = driverPositions.get(d.getInt("id"));
                double distance = km(from.getDouble("lat"), from.getDouble("lon"), at[0], at[1]);
                if (!busy(d.getInt("id")) && distance <= 5) {
                    int minutes = 2 + (int) (distance * 3);
                    long price = (long) (Math.ceil(ride.price * (1 + 0.05 * ride.offers.size()) / 10) * 10);
                    ride.offers.add(new JSONObject().put("id_driver", d.getInt("id")).put("name", d.getString("name"))
                            .put("id_crew", d.getInt("crew")).put("car", d.getString("car") + " " + d.getString("number"))
                            .put("time", new JSONObject().put("id", minutes).put("name", minutes + " мин"))
                            .put("price", new JSONObject().put("id", price).put("name", price + " ₽"))
                            .put("score", d.getDouble("score")).put("score_count", d.getInt("score_count"))
                            .put("pos", pos(at[0], at[1])).put("photo_crc", d.getInt("id") * 7919L));
                }
            }
        }
        return new JSONArray(ride.offers);
    }

    private boolean choose(Ride ride, int driverId) throws JSONException {
        if (ride.state != 1) {
            return false;
        }
        for (JSONObject offer : ride.offers) {
            if (offer.getInt("id_driver") == driverId) {
                JSONArray drivers = data.getJSONArray("drivers");
                for (int i = 0; i < drivers.length(); i++) {
                    if (drivers.getJSONObject(i).getInt("id") == driverId) {
                        ride.driver = drivers.getJSONObject(i);
                    }
                }
                ride.price = offer.getJSONObject("price").getLong("id");
                ride.state = 2;
                ride.stamp++;
                return true;
            }
        }
        return false;
    }

    /**
     * The dispatcher proposes another price for a ride still searching; the client confirms it.
     */
    synchronized void proposePrice(int number, double price) {
        Ride ride = rides.get(number);
        ride.proposedPrice = price;
        ride.operation = nextId++;
    }

    private String confirmOperation(User u, int operation) throws JSONException {
        for (Ride r : rides.values()) {
            if (r.uid.equals(u.uid) && operation != 0 && r.operation == operation) {
                r.price = r.proposedPrice;
                r.operation = 0;
                r.stamp++;
                return orderReply(r);
            }
        }
        return error(404, "Операция " + operation + " не найдена").toString();
    }

    private String cancel(Ride ride, int reasonId, String text) throws JSONException {
        if (ride.state >= 6) {
            return error(409, "Заказ №" + ride.number + " уже " + (ride.state == 6 ? "выполнен" : "отменён")).toString();
        }
        String reason = text;
        JSONArray reasons = data.getJSONArray("reasons");
        for (int i = 0; i < reasons.length(); i++) {
            if (reasons.getJSONObject(i).getInt("id") == reasonId) {
                reason = reasons.getJSONObject(i).getString("text");
            }
        }
        if (reason.isEmpty()) {
            return error(400, "Укажите причину отмены").toString();
        }
        ride.state = 7;
        ride.reason = reason;
        ride.finished = now();
        ride.stamp++;
        return ok().put("message", "Заказ №" + ride.number + " отменён: " + reason).toString();
    }

    private String history(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ride r : rides.values()) {
            if (r.uid.equals(u.uid) && r.state == 6) {
                JSONObject from = new JSONObject(r.points.get(0).toString()).put("comment", r.comment);
                list.put(new JSONObject().put("id", r.number).put("date", r.created).put("from", from)
                        .put("to", new JSONArray(r.points.subList(1, r.points.size()))));
            }
        }
        return ok().put("orders", list).toString();
    }

    // ---- cards and payments

    /**
     * The card page's form: a confirmed pan becomes a bound card (once).
     */
    private void bindCard(User u, String pan) throws JSONException {
        if (!pan.matches("\\d{12,19}")) {
            return;
        }
        String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
        for (JSONObject card : u.cards) {
            if (card.getString("pan").equals(masked)) {
                return;
            }
        }
        u.cards.add(new JSONObject().put("id", "c" + (nextId++)).put("pan", masked).put("status", "ACTIVE"));
    }

    private String deleteCard(User u, String cardId) throws JSONException {
        for (int i = 0; i < u.cards.size(); i++) {
            if (u.cards.get(i).getString("id").equals(cardId)) {
                u.cards.remove(i);
                u.cardId = cardId.equals(u.cardId) ? "" : u.cardId;
                return ok().put("card_id", cardId).toString();
            }
        }
        return error(404, "Карта " + cardId + " не найдена").toString();
    }

    private String invite(User u, String contact) throws JSONException {
        if (contact.isEmpty()) {
            return error(400, "Не указан контакт").toString();
        }
        if (byPhone(contact.replaceAll("[\\s()\\-]", "")) != null) {
            return error(409, contact + " уже пользуется такси").toString();
        }
        u.invites.add(contact);
        return ok().put("msg", "Приглашение с кодом " + u.referral + " отправлено: " + contact).toString();
    }

    private String cardPage(User u, Map<String, String> p) throws JSONException {
        if (u != null && "confirmed".equals(str(p, "status"))) {
            bindCard(u, str(p, "pan"));
        }
        return "<html><body><form action=\"card_page\">Номер карты <input name=\"pan\"/>"
                + "<input type=\"hidden\" name=\"uid\" value=\"" + str(p, "uid") + "\"/>"
                + "<input type=\"hidden\" name=\"status\" value=\"confirmed\"/><input type=\"hidden\" name=\"end\" value=\"1\"/>"
                + "<button>Привязать</button></form></body></html>";
    }

    /**
     * A card of the server's list or a corporate account ({"card_id": id}), cash (id ""), or a card
     * the payment SDK's bank holds ("card id\nrebill id").
     */
    private String selectCard(User u, String params) throws Exception {
        String body = server.decrypt(params);
        boolean json = body.startsWith("{");
        String cardId = json ? new JSONObject(body).getString("card_id") : body.split("\n")[0];
        boolean known = !json || cardId.isEmpty();
        for (JSONObject card : u.cards) {
            known |= card.getString("id").equals(cardId);
        }
        JSONArray accounts = data.getJSONArray("corporate");
        for (int i = 0; i < accounts.length(); i++) {
            known |= String.valueOf(accounts.getJSONObject(i).getInt("id")).equals(cardId);
        }
        if (!known) {
            return error(404, "Карта " + cardId + " не привязана").toString();
        }
        u.cardId = cardId;
        return ok().put("card_id", cardId).toString();
    }

    private String pay(User u, Ride ride, Map<String, String> p) throws JSONException {
        boolean known = num(p, "use_gpay") == 1;
        for (JSONObject card : u.cards) {
            known |= card.getString("id").equals(str(p, "card_id"));
        }
        if (!known) {
            // not a card the server holds: the bank's, which the client charges itself
            return ok().put("pay_result", "bank").put("check_url", "").toString();
        }
        if (!acceptPayments) {
            return ok().put("pay_result", "declined").put("check_url", "").toString();
        }
        ride.paid = true;
        return ok().put("pay_result", "success").put("check_url", "http://" + address + "/clientapi_2/receipt?order=" + ride.number).toString();
    }

    private String receipt(Ride ride) {
        return ride == null ? "<html><body>Чек не найден</body></html>"
                : "<html><body>Заказ №" + ride.number + "<br/>Оплачено картой: " + (long) ride.price + " ₽</body></html>";
    }

    private String pageUrl(String name) {
        return "http://" + address + DispatchServer.PREFIX + "page?name=" + name;
    }

    /**
     * The company's own pages: about the service, work as a driver, the tariffs.
     */
    private String page(String name) throws JSONException {
        String body;
        if (name.equals("about")) {
            body = "<h3>" + region.getString("name") + "</h3>Диспетчер: " + region.getString("dispatcher_phone");
        } else if (name.equals("drivers")) {
            body = "<h3>Работа водителем в " + region.getString("name") + "</h3>Звоните: " + region.getString("dispatcher_phone");
        } else if (name.equals("tariffs")) {
            StringBuilder list = new StringBuilder("<h3>Тарифы</h3>");
            JSONArray tariffs = data.getJSONArray("tariffs");
            for (int i = 0; i < tariffs.length(); i++) {
                JSONObject t = tariffs.getJSONObject(i);
                list.append(t.getString("name")).append(": от ").append(t.getInt("base")).append(" ₽, ")
                        .append(t.getInt("per_km")).append(" ₽/км<br/>");
            }
            body = list.toString();
        } else {
            body = "Страница не найдена";
        }
        return "<html><body>" + body + "</body></html>";
    }

    private String driverPhoto(int driverId) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((driverId * 37 % 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // ---- service desk (key=value text)

    private String serviceDesk(String path, User u, Map<String, String> p) throws JSONException {
        if (deskDown) {
            return "ERROR=Служба поддержки временно недоступна\n";
        }
        JSONArray themes = data.getJSONArray("themes");
        StringBuilder reply = new StringBuilder();
        switch (path) {
            case "sd_themes":
                for (int i = 0; i < themes.length(); i++) {
                    reply.append(themes.getJSONObject(i).getInt("id")).append('=').append(themes.getJSONObject(i).getString("name")).append('\n');
                }
                return reply.toString();
            case "sd_send":
                String theme = null;
                for (int i = 0; i < themes.length(); i++) {
                    if (themes.getJSONObject(i).getInt("id") == num(p, "theme")) {
                        theme = themes.getJSONObject(i).getString("name");
                    }
                }
                if (theme == null || str(p, "comment").isEmpty()) {
                    return "ERROR=" + (theme == null ? "Выберите тему обращения" : "Напишите текст обращения") + "\n";
                }
                Ticket t = new Ticket();
                t.id = nextId++;
                t.theme = theme;
                t.message = str(p, "comment");
                t.answers.add(new JSONObject().put("id", nextId++).put("text", "Обращение №" + t.id + " «" + theme + "» принято"
                        + (str(p, "order").isEmpty() ? "" : " по заказу " + str(p, "order")) + ". Ответим в течение часа."));
                u.desk.add(t);
                return "id=" + t.id + "\n";
            case "sd_read":
            case "sd_thread":
                int marked = 0;
                List<String> ids = Arrays.asList(str(p, path.equals("sd_read") ? "ids" : "thread_id").split(","));
                for (Ticket ticket : u.desk) {
                    boolean hit = ids.contains(String.valueOf(ticket.id));
                    for (JSONObject answer : ticket.answers) {
                        hit |= ids.contains(String.valueOf(answer.getInt("id")));
                    }
                    if (hit && !ticket.read) {
                        ticket.read = true;
                        marked++;
                    }
                }
                return "read=" + marked + "\n";
            case "sd_replies":
                JSONArray replies = new JSONArray();
                for (Ticket ticket : u.desk) {
                    if (!ticket.read) {
                        replies.put(new JSONObject().put("id", ticket.id).put("message", ticket.message).put("tickets", new JSONArray(ticket.answers)));
                    }
                }
                return ok().put("replies", replies).toString();
            default:
                return "ERROR=Неизвестный запрос " + path + "\n";
        }
    }

    // ---- corporate reports

    /** The names of the listed ids ("1,2"). */
    private static List<String> names(JSONArray refs, String ids) throws JSONException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) {
            if (Arrays.asList(ids.split(",")).contains(String.valueOf(refs.getJSONObject(i).getInt("id")))) {
                names.add(refs.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    private String corporate(String path, Map<String, String> p) throws JSONException {
        JSONArray accounts = data.getJSONArray("corporate");
        JSONObject account = null;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getInt("id") == num(p, "account")) {
                account = accounts.getJSONObject(i);
            }
        }
        if (account == null) {
            return error(404, "Корпоративный счёт " + str(p, "account") + " не найден").toString();
        }
        switch (path) {
            case "corp_balance":
                return ok().put("balance", account.getDouble("balance")).toString();
            case "corp_operations":
                return ok().put("operations", account.getJSONArray("operations")).toString();
            case "corp_tariffs":
                return ok().put("tariffs", tariffList((long) dbl(p, "time"), account.getJSONArray("tariffs"))).toString();
            case "corp_customers":
                return ok().put("customers", account.getJSONArray("customers")).put("passengers", account.getJSONArray("passengers"))
                        .put("details", str(p, "details")).toString();
            default:
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                JSONArray trips = account.getJSONArray("trips");
                JSONArray found = new JSONArray();
                List<String> customers = names(account.getJSONArray("customers"), str(p, "customers"));
                List<String> passengers = names(account.getJSONArray("passengers"), str(p, "passengers"));
                for (int i = trips.length() - 1; i >= 0; i--) {
                    JSONObject trip = trips.getJSONObject(i);
                    try {
                        Date date = format.parse(trip.getString("date"));
                        if ((str(p, "from").isEmpty() || !date.before(format.parse(str(p, "from"))))
                                && (str(p, "to").isEmpty() || !date.after(format.parse(str(p, "to"))))
                                && (str(p, "customers").isEmpty() || customers.contains(trip.getString("customer")))
                                && (str(p, "passengers").isEmpty() || passengers.contains(trip.getString("passenger")))) {
                            found.put(trip);
                        }
                    } catch (java.text.ParseException e) {
                        return error(400, "Неверная дата: " + e.getMessage()).toString();
                    }
                }
                return ok().put("trips", found).toString();
        }
    }
}
