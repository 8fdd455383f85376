/*
 * Keeps the app's settings in static fields that other classes read and write directly, with no
 * locking. init, through loadPreferences, fills in the values shipped in config.json, most of them
 * only while still unset, and restores the last location saved in the default SharedPreferences.
 * The server methods share one in-memory list of ServerEntry and two cursors over it: serverIndex,
 * kept in memory for nextServerEntry, and an index stored under ACTIVE_SERVER_KEY for
 * getActiveServer and advanceActiveServer. The other getters either wrap a field set elsewhere or
 * return a fixed value.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.model.TextPair;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.ServerEntry;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Process-wide settings. The defaults come from res/raw/config.json (server list, API URL, keys,
 * map centre, currency), the user's choices from the default SharedPreferences, and most feature
 * flags from the server's client config, which the service copies here.
 */
public final class AppSettings {

    // preference keys
    public static final String KEY_AUTO_USE_BANK_CARDS = "auto_use_bank_cards";
    /**
     * These are names of SharedPreferences entries; the package-private ones below are the ones
     * this class uses itself.
     */
    public static final String KEY_FLAG = "flag";
    public static final String KEY_YMAP_MODE = "map_mode";
    public static final String TRIP_RATING_MODE_KEY = "trip_rating_mode";
    public static final String SCORES_CRC_KEY = "scores_crc";
    public static final String prefAppVersion = "app_version";
    public static final String prefSeenIntro = "seen_intro";
    public static final String prefRated = "rated";
    public static final String prefRateLaterTime = "rate_later_time";
    public static final String addressSearchModeKey = "address_search_mode";
    public static final String proxyKey = "proxy";
    public static final String serverPrefKey = "server_path";
    /**
     * Holds the last server that answered; see getServerAddress.
     */
    static final String SERVER_ADDRESS_KEY = "server_address";
    /**
     * Holds the rotating index used by getActiveServer and advanceActiveServer; an absent entry
     * means 0.
     */
    static final String ACTIVE_SERVER_KEY = "active_server_index";
    /**
     * Holds the token stored by savePushToken.
     */
    static final String PUSH_TOKEN_KEY = "push_token";
    /**
     * Holds the last location as "lat,lon" text, written by saveLocation and parsed by
     * loadPreferences and getSavedMapCenter.
     */
    static final String LOCATION_KEY = "location";

    // servers and keys
    /**
     * The connected server ("host:port"), the key of the server requests; "" while none is.
     */
    public static String defaultServerKey = "";
    /**
     * The server BackgroundScheduledService found on its own.
     */
    public static String serverAddress = "";
    /**
     * Set at run time ("host:port", several comma-separated), it replaces the configured server list
     * with direct entries.
     */
    public static String localServerAddress = "";
    /**
     * apiUrl, appSecret and the key and IV pairs below take their config.json values only while
     * empty, so a value set at run time before init survives it.
     */
    public static String apiUrl = "";
    public static String appSecret;
    /**
     * Each IV is loaded together with its key, so when a key was already set, its IV keeps
     * whatever it held before, possibly null.
     */
    public static String cryptoKey;
    public static String cryptoIv;
    public static String cipherKey;
    public static String cipherIv;
    /**
     * Each region has its own server, found for the pickup point (config.json "multi_region").
     */
    public static boolean multiRegion;
    public static boolean serverMode;
    public static boolean byOrderId;
    /**
     * The list that nextServerEntry walks and getActiveServer indexes; it stays empty until
     * resetServerList has run.
     */
    static Vector<ServerEntry> servers = new Vector<>();
    /**
     * The next position for nextServerEntry. It lives only in memory and survives resetServerList,
     * so after a shorter list is loaded the next call may return null and rewind.
     */
    static int serverIndex;

    // from the server's client config
    public static boolean configLoaded;
    /**
     * Initial intervals in seconds, used until another value is written.
     */
    public static int ordersRefreshSec = 45;
    public static int pollIntervalSec = 15;
    public static int tariffPlanId;
    public static LatLon cityCoords;
    public static String phoneMask;
    public static String callbackCode;
    public static String companyName = "";
    public static String yandexKey;
    public static String yandexGeocoderKey;
    public static boolean useTripRating;
    public static boolean allowFastAddrSearch;
    public static int addrSearchModeOnline;
    public static String serviceDeskUrl = "";
    public static boolean allowServiceDesk;
    public static int orderFromId;
    public static int orderToId;
    public static boolean askRating;
    public static String ratingUrl = "";
    public static boolean allowHistory;
    public static boolean promoCodeMode;
    public static boolean allowAuction;
    public static boolean allowCallToDriver;
    public static int driverCallMode;
    public static int searchRadius;
    public static String addrMain = "";
    public static boolean hasCreateOrderParams;
    /**
     * -1000: the config has no create_order_params, so the stored search setting applies.
     */
    public static int addrSearchMode = -1000;
    public static boolean anyAddrFrom;
    public static boolean anyAddrTo;
    public static boolean addressRequired;
    public static boolean addressFromConfirmEnabled;
    public static boolean addressToSelectorEnabled;
    public static boolean tariffStepEnabled;
    public static String apushKey;
    public static String apushApp;
    public static String apushUrl;
    public static String apushPnum;
    public static String apushSb;
    public static Vector<TextPair> customMenuItems;
    /**
     * The config's corporate accounts: payment methods and report entries of the drawer.
     */
    public static Vector<CardRecord> nativeCards;
    public static boolean googlePayEnabled;
    public static boolean allowExtraBonuses;
    /**
     * -1: no card payment; 0: the payment SDK; 1: the server's card list and payment by URL.
     */
    public static int paymentType = -1;
    public static boolean paymentCardsAllowed;
    public static boolean v510Enabled;
    public static boolean useServerGeocoder;

    // state of the running app
    public static boolean debug;
    public static boolean paused;
    public static boolean running;
    public static boolean serviceRunning;
    public static boolean pushSupported;
    public static String deviceGuid;
    public static String serverMessage;
    static boolean active;
    static boolean serviceConnected;

    // places
    public static double lastLatitude;
    public static double lastLongitude;
    public static LatLon location;
    public static double mapLatitude;
    public static double mapLongitude;
    public static double defaultLat;
    public static double defaultLon;
    public static double fixedLat;
    public static double fixedLon;
    public static IGeoPoint defaultMapCenter;
    public static boolean locationTracking = true;

    // screens
    public static boolean addressFeatures;
    public static boolean searchEnabled;
    public static boolean skipEnabled;
    public static boolean addressSearchEnabled;
    public static boolean addressNextEnabled;
    public static boolean restrictedSearch;
    public static int searchRegionId = -1;
    public static boolean billingEnabled;
    /**
     * A setting of the build, not of the server's config: this build offers the bonus history.
     */
    public static boolean bonusHistoryEnabled = true;
    public static boolean promoShareEnabled;
    public static boolean serverCardsEnabled;
    public static boolean showAddButton;
    public static boolean styledCompletionScreen;
    public static boolean smsHandlingDisabled;
    public static boolean metricaDisabled;
    public static boolean useBuiltInMetricaKey;
    public static boolean testMode;
    public static boolean driverMode;
    public static boolean altMode;
    public static boolean clientMode;
    public static boolean newOrderFlow;
    public static int orderMode;
    public static boolean orderNotifyEnabled;
    public static boolean regionAllowed = true;
    public static int color;
    public static String merchantName = "";
    /**
     * currency and bonusUnit stay null until a config.json read succeeds; after one, they hold the
     * configured text, or "" when the key is absent.
     */
    static String currency;
    static String bonusUnit;

    private AppSettings() {
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isDebug(Context context) {
        // Reads the debuggable flag from the installed ApplicationInfo, so it follows the build
        // type and not any setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void init(Context context) {
        // Loads from the default SharedPreferences, the same store the other preference helpers
        // here use.
        loadPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Values already set at run time (API URL, keys) are kept.
     */
    public static void loadPreferences(Context context, SharedPreferences preferences) {
        // Recomputed on every load.
        debug = isDebug(context);
        // When config.json is missing or unreadable, every config value is skipped, but the saved
        // location is still restored.
        JSONObject config = loadConfig(context);
        if (config != null) {
            if (StringUtils.isEmpty(apiUrl))
                apiUrl = config.optString("api_url", "");
            if (StringUtils.isEmpty(appSecret))
                appSecret = config.optString("app_secret", "");
            // Unlike the guarded values, multiRegion, currency and bonusUnit are overwritten on
            // every load that reads the config.
            multiRegion = config.optBoolean("multi_region", false);
            if (StringUtils.isEmpty(cryptoKey)) {
                cryptoKey = config.optString("crypto_key", "");
                cryptoIv = config.optString("crypto_iv", "");
            }
            if (StringUtils.isEmpty(cipherKey)) {
                cipherKey = config.optString("cipher_key", "");
                cipherIv = config.optString("cipher_iv", "");
            }
            // The centre is taken once per process: once defaultMapCenter is set, later loads
            // leave it alone. LatLon parses it from the map_center text, and it is then converted
            // to an osmdroid GeoPoint.
            if (defaultMapCenter == null && config.has("map_center")) {
                LatLon center = new LatLon(config.optString("map_center"));
                defaultMapCenter = new GeoPoint(center.latitude, center.longitude);
            }
            currency = config.optString("currency", "");
            bonusUnit = config.optString("bonus_unit", "");
        }
        // Restores the last saved location so that lastLatitude and lastLongitude start from it;
        // with nothing saved, location and the two fields keep their current values.
        String saved = preferences.getString(LOCATION_KEY, "");
        if (!StringUtils.isEmpty(saved)) {
            location = new LatLon(saved);
            lastLatitude = location.latitude;
            lastLongitude = location.longitude;
        }
    }

    /**
     * The configuration shipped with the app (res/raw/config.json); null when it can't be read.
     */
    public static JSONObject loadConfig(Context context) {
        // try-with-resources closes the raw resource stream on every path, including a parse
        // failure.
        try (InputStream in = context.getResources().openRawResource(R.raw.config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole resource into memory in 4 KB chunks; read returns -1 at the end,
            // which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 before parsing; a malformed file throws here and is
            // handled like an I/O error.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // Callers must handle null, as loadPreferences and resetServerList do.
            Logger.exception(e);
            return null;
        }
    }

    static Vector<ServerEntry> readServers(JSONArray list) {
        Vector<ServerEntry> result = new Vector<>();
        // A null array yields an empty list. Items that aren't JSON objects are skipped, and an
        // item missing fields gets kind 2, an empty address and enabled true.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                result.add(new ServerEntry(item.optInt("kind", 2), item.optString("address", ""),
                        item.optBoolean("enabled", true)));
            }
        }
        return result;
    }

    /**
     * These three read the default SharedPreferences on each call, so they see the latest
     * committed values.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static int readIntSetting(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    // server list

    /**
     * The last server that answered, tried first on the next connect.
     */
    public static String getServerAddress(Context context, SharedPreferences preferences) {
        // The context parameter is unused here and in the two writers below; only preferences
        // matters. An empty string means no server was saved.
        return preferences.getString(SERVER_ADDRESS_KEY, "");
    }

    public static void saveServerAddress(Context context, SharedPreferences preferences, String address) {
        // commit writes synchronously, so the address is stored when this returns.
        preferences.edit().putString(SERVER_ADDRESS_KEY, address).commit();
    }

    public static void clearServerAddress(Context context, SharedPreferences preferences) {
        preferences.edit().remove(SERVER_ADDRESS_KEY).commit();
    }

    /**
     * Reads the list again (localServerAddress, else the configured one); the walk goes on where it
     * was.
     */
    public static void resetServerList(Context context, SharedPreferences preferences) {
        // A run-time localServerAddress overrides config.json: "a:1,b:2" becomes two enabled
        // kind-2 entries. Spaces around the commas are not trimmed and stay part of the addresses.
        if (!StringUtils.isEmpty(localServerAddress)) {
            servers = new Vector<>();
            for (String address : localServerAddress.split(","))
                servers.add(new ServerEntry(2, address, true));
        } else {
            // If config.json can't be read, the previous list is kept unchanged.
            JSONObject config = loadConfig(context);
            if (config != null) {
                servers = readServers(config.optJSONArray("servers"));
            }
        }
    }

    /**
     * The list's entries in turn; null after the last one, and the next call starts again from
     * the first.
     */
    public static ServerEntry nextServerEntry(Context context, SharedPreferences preferences) {
        // For example, with two entries, successive calls return entry 0, entry 1, null, then
        // entry 0 again. The list is not re-read here, so resetServerList must have run for it to
        // be non-empty.
        if (serverIndex >= servers.size()) {
            serverIndex = 0;
            return null;
        }
        return servers.elementAt(serverIndex++);
    }

    /**
     * The entry at the stored index; null for an empty list.
     */
    public static ServerEntry getActiveServer(Context context, SharedPreferences preferences) {
        // The list is rebuilt on every call, which re-reads config.json whenever
        // localServerAddress is empty.
        resetServerList(context, preferences);
        if (servers.isEmpty()) {
            return null;
        }
        // The modulo keeps a stored index usable after the list shrinks: index 5 on a three-entry
        // list selects entry 2.
        return servers.elementAt(preferences.getInt(ACTIVE_SERVER_KEY, 0) % servers.size());
    }

    /**
     * Moves the stored index to the next entry, back to the first after the last.
     */
    public static void advanceActiveServer(Context context, SharedPreferences preferences) {
        // Uses the list as last loaded. Math.max avoids a division by zero: with an empty list the
        // stored index becomes 0, and with three entries it cycles 0, 1, 2, 0.
        int count = Math.max(1, servers.size());
        preferences.edit().putInt(ACTIVE_SERVER_KEY, (preferences.getInt(ACTIVE_SERVER_KEY, 0) + 1) % count).commit();
    }

    // places

    public static void saveLocation(Context context, LatLon point) {
        // The point is kept both in memory and, as "lat,lon" text, in preferences, for
        // loadPreferences and getSavedMapCenter to read back.
        location = point;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LOCATION_KEY, point.latitude + "," + point.longitude).commit();
    }

    /**
     * The last saved location; null when none was saved.
     */
    public static IGeoPoint getSavedMapCenter(Context context) {
        // Reads the stored text, not the location field, so it reflects the last committed save.
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(LOCATION_KEY, "");
        if (StringUtils.isEmpty(saved)) {
            return null;
        }
        LatLon point = new LatLon(saved);
        return new GeoPoint(point.latitude, point.longitude);
    }

    public static BillingInfo getBillingInfo() {
        // Billing data lives in ServiceState's singleton, not in these settings.
        return ServiceState.getInstance().getBillingInfo();
    }

    public static void savePushToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUSH_TOKEN_KEY, token).commit();
    }

    public static void setMenus(Vector<TextPair> menus) {
        customMenuItems = menus;
    }

    public static String getCurrency(Context context) {
        // null means config.json hasn't been read yet, so the full init runs first; if the file
        // still can't be read, null is returned.
        if (currency == null) {
            init(context);
        }
        return currency;
    }

    public static String getBonusUnit(Context context) {
        // Same lazy load as getCurrency.
        if (bonusUnit == null) {
            init(context);
        }
        return bonusUnit;
    }

    // state

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * True while the main activity is in the foreground.
     */
    public static boolean isActive() {
        return active;
    }

    public static void setServiceConnected(boolean value) {
        serviceConnected = value;
    }

    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    public static boolean isAuctionEnabled() {
        return allowAuction;
    }

    public static boolean isTripRatingEnabled() {
        return useTripRating;
    }

    public static boolean isPromoInputAllowed() {
        return promoCodeMode;
    }

    public static boolean isBonusesEnabled() {
        return allowExtraBonuses;
    }

    /**
     * Bonuses spent on the price list's price, which then stands for the order's price in place of
     * one the user typed. A setting of the build, not of the server's config (its bonus programme
     * is isBonusesEnabled): off in this build, so the price the user types is the order's.
     */
    public static boolean isPricingEnabled() {
        return false;
    }

    public static boolean isPushNotificationsMode() {
        return pushSupported;
    }

    /**
     * The getters from here on return constants, so the features they name are fixed in this build
     * and no configured field changes them.
     */
    public static boolean isBlocked() {
        return false;
    }

    public static boolean isVerbose() {
        return false;
    }

    public static boolean isQuietMode() {
        return false;
    }

    public static boolean isUserMessagesOnly() {
        return false;
    }

    public static boolean isSuggestMode() {
        return false;
    }

    /**
     * These return true whatever the settings fields hold.
     */
    public static boolean isNetworkEnabled() {
        return true;
    }

    public static boolean isOrderAllowed(Context context) {
        return true;
    }

    public static boolean isPriceSelectionAllowed() {
        return true;
    }

    public static boolean isCustomPriceEnabled() {
        return true;
    }

    public static boolean isRefreshAllowed() {
        return true;
    }

    public static boolean isServiceEnabled() {
        return true;
    }

    public static boolean isSyncEnabled() {
        return true;
    }

    public static boolean isAutoRefresh() {
        return true;
    }
}
