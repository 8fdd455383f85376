/*
 * Builds search-request URLs for address lookup and turns the JSON responses into Address lists.
 * Each instance is driven by a small JSON config given to its constructor: a URL template, a path
 * of node and array steps down to the result items, field paths for the names and the kind, and
 * how coordinates are stored. A caller asks getSourceCount how many sources a geocoder has, then
 * for each index builds a URL with buildUrlAt and passes the fetched text to searchAt with that
 * same index. Static factory methods keep lazily created shared instances in static fields.
 * CompositeGeocoder fans the index out to its member geocoders, and EmptyGeocoder yields no URL
 * and succeeds without results.
 */
package geocoder;

import app.ui.adapter.Address;
import common.CryptoHelper;
import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.app.model.LatLon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {
    /**
     * getCurrent returns cached ahead of every other choice only when this is set and cached is
     * non-null.
     */
    public static boolean useCached;
    /**
     * getCurrent checks this only after the cached branch has not applied.
     */
    public static boolean useCombined;
    public static Geocoder cached;
    /**
     * When true, search decrypts each response with the app's crypto key and IV before parsing it.
     */
    public boolean encrypted;
    /**
     * Builds both region-bound sources once and reuses them until setRegionId clears them.
     * regionId is pasted into both URLs at build time, so a region change takes effect only after
     * that reset. Source index 0 is gisName and index 1 is gisAddress, in the order they are
     * added. If a config fails to parse, the exception is logged and null is returned, and any
     * instance built before the failure stays cached.
     */
    public static Geocoder getCombined() {
        try {
            if (gisAddress == null) {
                gisAddress = new Geocoder("{\"type\":\"json\", \"lat_lon_mode\": \"lon_lat\", \"url\":\"http://catalog.api.2gis.ru/2.0/geo/search?page_size=20&key=YOUR_API_KEY&q=%s&region_id=" + regionId + "&fields=items.geometry.selection\"," +
                    "\"json\":{\"root\":\"item\"}," +
                    "\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"node\",\"name\":\"items\"},{\"type\":\"array\",\"is_main_arr\":true}]," +
                    "\"short_name\":\"name\",\"full_name\":\"full_name\"," +
                    "\"kind\":{\"kind_value_field\":\"type\",\"translates\":[" +
                    "[\"adm_div\", \"street\"],[\"adm_div.city\", \"street\"],[\"adm_div.district\", \"street\"],[\"adm_div.division\", \"street\"],[\"adm_div.living_area\", \"street\"],[\"adm_div.settlement\", \"street\"],[\"road\", \"street\"],[\"street\", \"street\"]," +
                    "[\"adm_div.place\", \"house\"],[\"attraction\", \"house\"],[\"building\", \"house\"],[\"crossroad\", \"house\"],[\"gate\", \"house\"],[\"parking\", \"house\"],[\"poi\", \"house\"]]}," +
                    "\"pos\":{\"type\":\"single\",\"single_field\":\"geometry/selection\",\"single_delimeter\":\"transform:.*\\\\(#&\\\\).*#&,.*#& \"}}");
                // Items from this source show only their full name.
                gisAddress.setNameMode(NameMode.FullName);
            }
            if (gisName == null) {
                gisName = new Geocoder("{\"type\":\"json\", \"lat_lon_mode\": \"lat_lon\", \"url\":\"http://catalog.api.2gis.ru/search?pagesize=20&key=YOUR_API_KEY&version=1.3&project=" + regionId + "&output=json&what=%s\"," +
                    "\"json\":{\"root\":\"item\"}," +
                    "\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"array\",\"is_main_arr\":true}]," +
                    "\"short_name\":\"name\",\"full_name\":\"address\"," +
                    "\"kind\":{}," +
                    "\"pos\":{type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}");
                gisName.setNameMode(NameMode.Name_FullName);
            }
            if (combined == null) {
                combined = new CompositeGeocoder(new Vector<Geocoder>() {{
                    add(gisName);
                    add(gisAddress);
                }});
            }
            return combined;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * The app's suggest setting is read on every call, so switching it between the suggest and
     * geocode sources needs no reset.
     */
    static Geocoder getDefaultSearch() {
        return AppSettings.isSuggestMode() ? getYandexSuggest() : getYandexGeocode();
    }

    /**
     * Precedence is the cached instance (when enabled and present), then the combined two-source
     * geocoder, then the default search.
     */
    public static Geocoder getCurrent() {
        if (useCached && cached != null) return cached;
        if (useCombined) return getCombined();
        return getDefaultSearch();
    }

    /**
     * Type 3 gives a fresh local-server geocoder for bi.serverKey with URL-encoded queries. Type 4
     * gives a composite of that source and the suggest source, type 1 the default search, and -1
     * the empty geocoder. Any other value falls back to getCurrent. The local geocoders are built
     * on each call and never cached.
     */
    public static Geocoder getForType(int type, BillingInfo bi) {
        if (type == 3) {
            return createLocal(bi.serverKey, true);
        } else if (type == 4) {
            return createLocalCombined(bi.serverKey);
        } else if (type == 1) {
            return getDefaultSearch();
        } else if (type == -1) {
            return getEmptyGeocoder();
        }
        //default geocoder
        return getCurrent();
    }

    /**
     * Shared instance, created on first use by getEmptyGeocoder.
     */
    static Geocoder emptyGeocoder;
    public static Geocoder getEmptyGeocoder() {
        try {
            if (emptyGeocoder == null) emptyGeocoder = new EmptyGeocoder();
            return emptyGeocoder;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }
    /**
     * Lazily built shared instances. setRegionId clears gisAddress, gisName and combined, while
     * the other two are kept for the life of the process.
     */
    static Geocoder yandexSuggest;
    static Geocoder gisAddress;
    static Geocoder gisName;
    static Geocoder combined;
    static Geocoder yandexGeocode;

    /**
     * buildUrl fills the {#lat#}, {#lon#}, {#lang#} and {#earp#} placeholders after inserting the
     * query. The path reaches featureMember, expands every element, and then enters each element's
     * GeoObject. No lat_lon_mode is given, so coordinates are read in lat_lon order. The single
     * quotes and unquoted keys are accepted by the org.json tokenizer.
     */
    public static Geocoder getYandexGeocode() {
        try {
            if (yandexGeocode == null)
                yandexGeocode = new Geocoder("{type: 'json', json: {root: 'none'}, url: 'http://geocode-maps.yandex.ru/1.x/?format=json&results=15&geocode=%s&ll={#lat#},{#lon#}&spn=2.0,2.0&rspn=0&sco=latlong&lang={#lang#}{#earp#}', path: [" +
                    "{type: 'node', name: 'response'}, {type: 'node', name: 'GeoObjectCollection'}, {type: 'node', name: 'featureMember'}, {type: 'array', is_main_arr: true}, {type: 'node', name: 'GeoObject'}" +
                    "], short_name: 'name', full_name: 'metaDataProperty/GeocoderMetaData/text', kind: {kind_value_field: 'metaDataProperty/GeocoderMetaData/kind', translates: []}, " +
                    "pos: {type: 'single', single_field: 'Point/pos', single_delimeter: ' '}}");
            return yandexGeocode;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * The server host goes straight into the URL. The request parameters from ServerApi2 have
     * their newlines turned into '&' so they join the query string ahead of addr. The instance is
     * marked encrypted, so search decrypts responses first. Item ids are kept, and names show only
     * the full name.
     */
    public static Geocoder createLocal(String serverip, boolean needEncodeRequest) {
        try {
            Geocoder locGeo = new Geocoder("{type: 'json', " +
                    "url: 'http://" + serverip + "/clientapi_2/find_address?" + ServerApi2.getRequestParams().replace('\n', '&') + "addr=%s', json: {root: 'item'}, " +
                    "path: [{type: 'node', name: 'data'}, {type: 'node', name: 'addrs'}, {type: 'array', is_main_arr: true}], " +
                    "short_name: 'name', full_name: 'fullname', " +
                    "kind:{kind_value_field: 'type', translates: []}, " +
                    "pos: {type: 'splitted', splitted_field_lat: 'pos/lat', splitted_field_lon: 'pos/lon'}}", true);
            locGeo.setUrlEncoded(needEncodeRequest);
            locGeo.setUseIds(true);
            locGeo.setNameMode(NameMode.FullName);
            return locGeo;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Index 0 is the local server source and index 1 is the shared suggest source; a new local
     * source is made on every call.
     */
    public static Geocoder createLocalCombined(final String serverip) {
        try {
            return new CompositeGeocoder(new Vector<Geocoder>() {{
                add(createLocal(serverip, true));
                add(getYandexSuggest());
            }});
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * String.format in buildUrl turns "%%2C" into "%2C", an encoded comma between longitude and
     * latitude. The response root is an array: the path takes its element 1, then treats every
     * element of that inner array as a result item. Translation keeps street as a street and
     * counts district, province and locality as houses.
     */
    public static Geocoder getYandexSuggest() {
        try {
            if (yandexSuggest == null) {
                yandexSuggest = new Geocoder("{type: 'json', url: 'http://suggest-maps.yandex.ru/suggest-geo?callback=&search_type=all&v=8&kind=street&results=7&part=%s&ll={#lon#}%%2C{#lat#}&spn=0.1,0.1', json: {root: 'array'}, " +
                        "path: [{type: 'array', index: 1}, {type: 'array', is_main_arr: true}], " +
                        "short_name: 'name_short', full_name: 'name', " +
                        "kind:{kind_value_field: 'kind', " +
                        "translates: [['street', 'street']," +
                        "['district', 'house'],['province', 'house'],['locality', 'house']]}, " +
                        "pos: {type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}");
                yandexSuggest.setNameMode(NameMode.Name_FullName);
            }
            return yandexSuggest;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return null;
    }

    enum StepType {Node, Array}
    /**
     * One step of the route from the response root to the result items. A Node step names the key
     * to enter. An Array step gives the index to enter or, when mainArray is set, makes every
     * element count.
     */
    class PathStep {
        StepType type;
        int index;
        String name;
        boolean mainArray;
        PathStep(StepType type, int index, String name, boolean main) {
            this.type = type;
            this.index = index;
            this.name = name;
            mainArray = main;
        }
    }

    enum ResponseFormat {Xml, Json}
    enum CoordOrder {lat_lon, lon_lat}
    /**
     * Records only whether the response root is parsed as an array; any other root value means an
     * object.
     */
    class JsonConfig {
        boolean rootIsArray;
    }

    /**
     * valueFields is a '/'-separated path to the raw kind string. translations maps raw kinds to
     * the ones isAcceptedKind checks, and unmapped kinds pass through unchanged.
     */
    class KindConfig {
        String[] valueFields;
        HashMap<String, String> translations;
        KindConfig(String[] valueFields) {
            this.valueFields = valueFields;
            translations = new HashMap<String, String>();
        }
    }

    /**
     * In single mode one field holds both coordinates, split by delimiter, which may carry a
     * transform: prefix. Otherwise latFields and lonFields are separate field paths.
     */
    class PositionConfig {
        boolean singleMode;
        String delimiter;
        String[] singleFields;
        String[] latFields, lonFields;
    }

    ResponseFormat format;
    JsonConfig jsonConfig;
    /**
     * Used when a config has no lat_lon_mode key.
     */
    CoordOrder coordOrder = CoordOrder.lat_lon;
    Vector<PathStep> pathSteps = new Vector<PathStep>();

    String urlTemplate;
    /**
     * Pasted into the region-bound source URLs; it is changed only through setRegionId.
     */
    private static String regionId = "0";
    String[] shortNameFields, fullNameFields;
    KindConfig kindConfig;
    PositionConfig posConfig;

    protected NameMode nameMode = NameMode.Default;

    private boolean urlEncoded = false;
    private boolean useIds = false;

    /**
     * Checked case-insensitively after translation. An empty or null kind is accepted, and any
     * kind outside this list drops the item.
     */
    private boolean isAcceptedKind(String kind) {
        return StringUtils.isEmpty(kind) || kind.equalsIgnoreCase("locality") || kind.equalsIgnoreCase("street") || kind.equalsIgnoreCase("area") || kind.equalsIgnoreCase("house") || kind.equalsIgnoreCase("place");
    }

    /**
     * Turns one result item into an Address and appends it. Without a kind config every item
     * counts as a house. Any exception, such as a missing field or an unparseable number, is
     * logged and skips only this item, so the rest of the array is still read. The id stays 0
     * unless ids are enabled and the item has an "id" key.
     */
    private void addResult(JSONObject obj, Vector<Address> addrs) {
        try {
            String type = "house";
            if (kindConfig != null) {
                type = readValue(obj, kindConfig.valueFields);
                if (kindConfig.translations.containsKey(type)) type = kindConfig.translations.get(type);
            }
            if (!isAcceptedKind(type)) return;
            String shortName = "";
            if (shortNameFields != null && shortNameFields.length > 0) {
                shortName = readValue(obj, shortNameFields);
            }
            String fullName = "";
            if (fullNameFields != null && fullNameFields.length > 0) {
                fullName = readValue(obj, fullNameFields);
            }
            int id = 0;
            if (obj.has("id") && isUseIds()) {
                id = obj.getInt("id");
            }

            String[] latlon;
            LatLon pt = LatLon.ORIGIN;
            if (posConfig.singleMode) {
                String posStr = readValue(obj, posConfig.singleFields);
                String dlr;
                // "transform:" holds '&'-separated "regex#replacement" steps; the last part is the split delimiter
                if (posConfig.delimiter.startsWith("transform:")) {
                    // Worked example with the combined address config: after the prefix is
                    // removed, the rule splits into ".*\(#", "\).*#", ",.*#" and " ". Splitting
                    // each part on '#' drops the trailing empty string, leaving one element, so
                    // each regex is replaced with "". This turns "POINT(37.6 55.7)" into "37.6
                    // 55.7". The last part " " contains no '#', so it is not applied and becomes
                    // the delimiter.
                    String[] sp = posConfig.delimiter.replace("transform:", "").split("&");
                    for (String operation : sp) {
                        if (operation.contains("#")) {
                            String[] operations = operation.split("#");
                            posStr = posStr.replaceAll(operations[0], operations.length == 1 ? "" : operations[1]);
                        }
                    }
                    dlr = sp[sp.length - 1];
                } else {
                    dlr = posConfig.delimiter;
                }
                // String.split treats dlr as a regex.
                latlon = posStr.split(dlr);
            } else {
                latlon = new String[] { readValue(obj, posConfig.latFields), readValue(obj, posConfig.lonFields) };
            }
            // In lon_lat order the first part is longitude, so the example's "37.6 55.7" yields
            // latitude 55.7 and longitude 37.6.
            if (coordOrder == CoordOrder.lat_lon) pt = new LatLon(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
            else pt = new LatLon(Double.parseDouble(latlon[1]), Double.parseDouble(latlon[0]));
            // Points that LatLon.isEmptyPoint reports as empty are not added.
            if (!LatLon.isEmptyPoint(pt)) {
                addrs.add(new Address(id, fullName, shortName, type, pt.latitude, pt.longitude, nameMode));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Follows all but the last field as nested object keys, then reads the last one as a string.
     * For metaDataProperty/GeocoderMetaData/text it enters two objects and returns text. A missing
     * key throws JSONException, which addResult turns into a skipped item.
     */
    String readValue(JSONObject obj, String[] fields) throws JSONException {
        for (int i = 0; i < fields.length-1; i++)
            obj = obj.getJSONObject(fields[i]);
        return obj.getString(fields[fields.length-1]);
    }

    public Geocoder(String urlTemplateJson) throws JSONException {
        this(urlTemplateJson, false);
    }
    /**
     * An empty config returns right after setting encrypted, leaving the URL, the format and the
     * field configs unset. EmptyGeocoder and CompositeGeocoder use this path and override
     * buildUrlAt and searchAt. Otherwise url, short_name, full_name, pos and path are required,
     * and a missing one throws JSONException out of the constructor.
     */
    public Geocoder(String urlTemplateJson, boolean encrypted) throws JSONException {
        this.encrypted = encrypted;
        if (StringUtils.isEmpty(urlTemplateJson)) return;
        JSONObject conf = new JSONObject(urlTemplateJson);
        urlTemplate = conf.getString("url");
        // Any type other than "xml" means JSON, and then the json.root key is required.
        if (conf.getString("type").equalsIgnoreCase("xml")) format = ResponseFormat.Xml;
        else {
            format = ResponseFormat.Json;
            jsonConfig = new JsonConfig();
            JSONObject jc = conf.getJSONObject("json");
            jsonConfig.rootIsArray = jc.getString("root").equalsIgnoreCase("array");
        }

        if (conf.has("lat_lon_mode"))
            coordOrder = conf.getString("lat_lon_mode").equalsIgnoreCase("lat_lon") ? CoordOrder.lat_lon : CoordOrder.lon_lat;

        shortNameFields = conf.getString("short_name").split("/");
        fullNameFields = conf.getString("full_name").split("/");
        // A kind object without kind_value_field leaves kindConfig null, so items get the default
        // house kind, as with the name source's empty kind object. When kind_value_field is
        // present, translates is required.
        if (conf.has("kind")) {
            kindConfig = null;
            JSONObject kc = conf.getJSONObject("kind");
            if (kc.has("kind_value_field")) {
                kindConfig = new KindConfig(kc.getString("kind_value_field").split("/"));
                JSONArray ar = kc.getJSONArray("translates");
                for (int i=0; i<ar.length(); i++) {
                    ar = kc.getJSONArray("translates");
                    JSONArray par = ar.getJSONArray(i);
                    kindConfig.translations.put(par.getString(0), par.getString(1));
                }
            }
        }
        JSONObject positionConfig = conf.getJSONObject("pos");
        posConfig = new PositionConfig();
        // A pos object without a type, or with any type but single, is read as separate lat and
        // lon fields.
        posConfig.singleMode = positionConfig.has("type") && positionConfig.getString("type").equalsIgnoreCase("single");
        if (posConfig.singleMode) {
            posConfig.delimiter = positionConfig.getString("single_delimeter");
            posConfig.singleFields = positionConfig.getString("single_field").split("/");
        } else {
            posConfig.latFields = positionConfig.getString("splitted_field_lat").split("/");
            posConfig.lonFields = positionConfig.getString("splitted_field_lon").split("/");
        }

        // Steps keep the config's order. index defaults to 0, name to "" and mainArray to false.
        JSONArray ar = conf.getJSONArray("path");
        for (int i=0; i<ar.length(); i++) {
            JSONObject st = ar.getJSONObject(i);
            StepType type = st.getString("type").equalsIgnoreCase("node") ? StepType.Node : StepType.Array;
            int index = st.has("index") ? st.getInt("index") : 0;
            String name = st.has("name") ? st.getString("name") : "";
            boolean main = st.has("is_main_arr") ? st.getBoolean("is_main_arr") : false;
            pathSteps.add(new PathStep(type, index, name, main));
        }
    }

    private boolean parseXml(String response, Vector<Address> addrs) {
        return false;
    }

    /**
     * Clears addrs before parsing. A JSONException partway through returns false and leaves
     * whatever items were added before it.
     */
    private boolean parseJson(String response, Vector<Address> addrs) {
        addrs.clear();
        try {
            if (jsonConfig.rootIsArray) walkArray(0, new JSONArray(response), addrs);
            else walkObject(0, new JSONObject(response), addrs);
            return true;
        } catch (JSONException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * At the last step, a main Array step adds every element and a Node step adds the element at
     * st.index; a last Array step without mainArray adds nothing. Before the last step, a main
     * array walks every element as an object at the next step. Otherwise only the element at
     * st.index is entered, as an object or an array depending on the next step's type. Suggest
     * config trace: step 0 (index 1, next is an array) enters element 1, and step 1 is last and
     * main, so each of its elements becomes a result.
     */
    private void walkArray(int pathPos, JSONArray array, Vector<Address> addrs) throws JSONException {
        PathStep st = pathSteps.get(pathPos);
        if (pathPos == pathSteps.size()-1) {
            if (st.type == StepType.Array) {
                if (st.mainArray)
                    for (int i=0; i<array.length(); i++)
                        addResult(array.getJSONObject(i), addrs);
            } else {
                addResult(array.getJSONObject(st.index), addrs);
            }
        } else {
            PathStep nextSt = pathSteps.get(pathPos+1);
            if (st.mainArray)
                for (int i=0; i<array.length(); i++)
                    walkObject(pathPos+1, array.getJSONObject(i), addrs);
            else if (nextSt.type == StepType.Node)
                walkObject(pathPos+1, array.getJSONObject(st.index), addrs);
            else
                walkArray(pathPos+1, array.getJSONArray(st.index), addrs);
        }
    }


    /**
     * The step names the key to enter. The next step's type decides whether that key is read as an
     * object or an array, and at the last step the named object itself is the result item. Geocode
     * config trace: it enters response, then GeoObjectCollection, then reads featureMember as an
     * array because step 3 is an array. Step 3 expands every element and step 4 enters each
     * element's GeoObject.
     */
    private void walkObject(int pathPos, JSONObject obj, Vector<Address> addrs) throws JSONException {
        PathStep st = pathSteps.get(pathPos);
        if (pathPos == pathSteps.size()-1) {
            addResult(obj.getJSONObject(st.name), addrs);
        } else {
            PathStep nextSt = pathSteps.get(pathPos+1);
            if (nextSt.type == StepType.Node)
                walkObject(pathPos+1, obj.getJSONObject(st.name), addrs);
            else
                walkArray(pathPos+1, obj.getJSONArray(st.name), addrs);
        }
    }

    /**
     * The index is ignored because a plain geocoder is its own single source; CompositeGeocoder
     * overrides this to pick a member.
     */
    public String buildUrlAt(int index, String searchStr, String lang, LatLon pt, String extraParams) {
        return buildUrl(searchStr, lang, pt, extraParams);
    }

    /**
     * The query fills the template's %s through String.format, and then the placeholders are
     * replaced. If LatLon.isEmptyPoint reports the point empty, lat and lon become "". Otherwise
     * both get five decimals with a '.' separator. A null lang or extraParams becomes "".
     */
    public String buildUrl(String searchStr, String lang, LatLon pt, String extraParams) {
        // URLEncoder turns the spaces into '+' itself; a '+' put in first would reach the server as "%2B".
        if (!StringUtils.isEmpty(searchStr)) searchStr = searchStr.replace('\n', ' ').replace('\r', ' ').replace(' ', urlEncoded ? ' ' : '+');
        try {
            searchStr = String.format(urlTemplate, urlEncoded ? URLEncoder.encode(searchStr, "utf-8") : searchStr);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // does, the query is inserted unencoded.
            Logger.logException(e);
            searchStr = String.format(urlTemplate, searchStr);
        }
        String lat, lon;
        if (LatLon.isEmptyPoint(pt)) {
            lat = "";
            lon = "";
        }
        else {
            lat = StringUtils.formatDouble(pt.latitude, '.', 5); lon = StringUtils.formatDouble(pt.longitude, '.', 5);
        }
        return searchStr.replace("{#lat#}", lat).replace("{#lon#}", lon).replace("{#lang#}", lang == null ? "" : lang).replace("{#earp#}", extraParams == null ? "" : extraParams);
    }

    /**
     * One source at index 0; CompositeGeocoder reports its member count instead.
     */
    public int getSourceCount() {return 1;}
    public boolean searchAt(int sourceIndex, String response, Vector<Address> addrs) {
        return search(response, addrs);
    }

    /**
     * The response is decrypted first when encrypted is set. Decryption and parsing errors are
     * logged and reported as false rather than thrown.
     */
    public boolean search(String response, Vector<Address> addrs) {
        try {
            if (encrypted) response = CryptoHelper.getInstance().decrypt(response, AppSettings.cryptoKey, AppSettings.cryptoIv);
            return (format == ResponseFormat.Json)
                ? parseJson(response, addrs) : parseXml(response, addrs);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public void setNameMode(NameMode nameMode) {
        this.nameMode = nameMode;
    }

    /**
     * Used where no lookup should happen: it builds an empty URL, and its searchAt reports success
     * without touching addrs.
     */
    static class EmptyGeocoder extends Geocoder {
        public EmptyGeocoder() throws JSONException {
            super("");
        }

        @Override
        public String buildUrlAt(int index, String searchStr, String lang, LatLon pt, String extraParams) {
            return "";
        }

        @Override
        public int getSourceCount() {
            return 1;
        }

        @Override
        public boolean searchAt(int sourceIndex, String response, Vector<Address> addrs) {
            return true;
        }
    }

    /**
     * Each source index maps to the member at that position, and the same index is passed on to
     * it. The members built in this file are single-source and ignore it. elementAt throws for an
     * index outside 0 to size-1.
     */
    static class CompositeGeocoder extends Geocoder {
        Vector<Geocoder> geocoders;
        public CompositeGeocoder(Vector<Geocoder> geocoders) throws JSONException {
            super("");
            this.geocoders = geocoders;
        }

        @Override
        public String buildUrlAt(int index, String searchStr, String lang, LatLon pt, String extraParams) {
            return geocoders.elementAt(index).buildUrlAt(index, searchStr, lang, pt, extraParams);
        }

        @Override
        public int getSourceCount() {
            return geocoders.size();
        }

        @Override
        public boolean searchAt(int sourceIndex, String response, Vector<Address> addrs) {
            return geocoders.elementAt(sourceIndex).searchAt(sourceIndex, response, addrs);
        }
    }

    /**
     * Returns false and changes nothing when the id is unchanged; Objects.equals also handles
     * null. Otherwise it drops combined, gisName and gisAddress so the next getCombined rebuilds
     * them with the new id. Geocoders already handed out keep their old URLs.
     */
    public static boolean setRegionId(String regionId) {
        if (Objects.equals(Geocoder.regionId, regionId)) return false;
        combined = gisName = gisAddress = null;
        Geocoder.regionId = regionId;
        return true;
    }

    /**
     * When true, buildUrl keeps spaces and URL-encodes the whole query as UTF-8. When false,
     * spaces become '+' and nothing else is escaped.
     */
    public void setUrlEncoded(boolean needEncodeRequest) {
        urlEncoded = needEncodeRequest;
    }

    public interface ResultListener {
        void onResults(long searchId, Vector<Address> addrs, boolean full);
    }

    public interface SearchListener {
        void search(long searchId, String str, ResultListener resultListener);
    }

    private boolean isUseIds() {
        return useIds;
    }

    /**
     * In this file only createLocal turns this on. When it is on, addResult reads an item's
     * integer "id" into the Address.
     */
    public void setUseIds(boolean useIds) {
        this.useIds = useIds;
    }
}
