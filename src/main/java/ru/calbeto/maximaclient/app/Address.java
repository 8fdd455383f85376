/*
 * Address model holding a name, a full name, coordinates, an entrance and a comment, converting
 * between JSON, adapter records and display text. create may replace the short name with the full
 * name, depending on AppSettings.addrMain and the name mode. fromJson reads coordinates from flat,
 * pos or geo fields, and toJson writes them back as flat fields. getDisplayName picks the text to
 * show according to nameMode, getDescription appends the entrance and comment to it, and
 * formatRoute joins several names into one route string.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;

import java.util.Vector;

import app.util.StringUtils;

import lib.core.util.geo.AddressUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class Address {
    /**
     * Selects what getDisplayName returns. Default behaves like Name.
     */
    public NameMode nameMode = NameMode.Default;
    public int id;
    public String name = "";
    public String fullName = "";
    public String entrance;
    public String comment = "";
    /**
     * setLocation resets both coordinates to 0 when given an empty point.
     */
    public double lat = 0.0D;
    public double lon = 0.0D;
    public String type = "";

    public Address() {
    }

    public Address(int id, String name, String fullName, double lat, double lon, String type, NameMode nameMode) {
        this();
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.nameMode = nameMode;
    }

    private static String typeName(int type) {
        return "none";
    }

    private static int typeCode(String type) {
        if (!StringUtils.isEmpty(type) && type.equalsIgnoreCase("none")) {
        }
        return 0;
    }

    public static Address fromRecord(app.ui.adapter.Address record) {
        return create(record.getId(), record.getName(), record.getFullName(), record.getLat(), record.getLon(), record.getType(), record.nameMode);
    }

    /**
     * The name is kept if addrMain is empty, fullName is empty, or the lowercased fullName
     * contains addrMain. It is also kept in Name_FullName mode when the name is non-empty.
     * Otherwise fullName replaces it. Example: addrMain "north", fullName "South, Main St 1", name
     * "Main St 1", mode Name gives name "South, Main St 1".
     */
    static Address create(int id, String name, String fullName, double lat, double lon, String type, NameMode nameMode) {
        String newName = name;
        boolean found = StringUtils.isEmpty(AppSettings.addrMain) || StringUtils.isEmpty(fullName) || fullName.toLowerCase().contains(AppSettings.addrMain);

        if (!found && (nameMode != NameMode.Name_FullName || StringUtils.isEmpty(name)))
            newName = fullName;

        return new Address(id, newName, fullName, lat, lon, type, nameMode);
    }

    public static String formatRoute(Vector<Address> addressList) {
        StringBuilder sb = new StringBuilder();
        boolean useColon = false;
        // The flag returned by StringUtils.appendSeparated is fed into the next call. A null or
        // empty list returns an empty string.
        if (addressList != null && addressList.size() > 0) {
            for (Address a : addressList) {
                useColon = StringUtils.appendSeparated(sb, a.name, " → ", useColon);
            }
        }
        return sb.toString();
    }

    public static final Address fromJson(JSONObject json) throws JSONException {
        Address address = new Address();
        if (json.has("id")) {
            address.id = json.getInt("id");
        }
        if (json.has("type")) {
            address.type = Address.typeName(json.getInt("type"));
        }
        if (json.has("name")) {
            address.name = json.getString("name");
        }
        // The flat pair is read only when both keys exist. pos and then geo are read afterwards,
        // so whichever is present last overwrites the earlier values, and geo wins when all three
        // exist. A pos or geo object missing lat or lon throws JSONException.
        if (json.has("lat") && json.has("lon")) {
            address.lat = json.getDouble("lat");
            address.lon = json.getDouble("lon");
        }

        if (json.has("pos")) {
            JSONObject pos = json.getJSONObject("pos");
            address.lat = pos.getDouble("lat");
            address.lon = pos.getDouble("lon");
        }

        if (json.has("geo")) {
            JSONObject geo = json.getJSONObject("geo");
            address.lat = geo.getDouble("lat");
            address.lon = geo.getDouble("lon");
        }

        // An absent entrance stays null, whereas name and comment default to empty strings.
        if (json.has("entrance")) {
            address.entrance = json.getString("entrance");
        }
        if (json.has("comment")) {
            // The comment is unescaped on read, while toJson writes it back unchanged.
            address.comment = StringUtils.unescape(json.getString("comment"));
        }
        return address;
    }

    public String getFullNameOrName() {
        return !StringUtils.isEmpty(fullName) ? fullName : name;
    }

    public LatLon getLocation() {
        return !AddressUtils.isEmptyLocation(lat, lon) ? new LatLon(lat, lon) : null;
    }

    public String getDescription(Context context) {
        // Example: display name "Main St 1", entrance "3", comment "gate" gives "Main St 1, " plus
        // the short entrance label, then "3 (gate)".
        StringBuilder sb = new StringBuilder(getDisplayName());
        if (!StringUtils.isEmpty(entrance)) {
            sb.append(", ").append(context.getString(R.string.quick_order_confirm_address_entrance_short)).append(entrance);
        }
        if (!StringUtils.isEmpty(comment)) {
            sb.append(" (").append(comment).append(")");
        }
        return sb.toString();
    }

    public String getDisplayName() {
        String result = "";
        switch (nameMode) {
            case Default:
            case Name:
                result = name;
                break;
            case FullName:
                result = fullName;
                break;
            // When one text contains the other, ignoring case, only the longer one is shown;
            // otherwise both are joined. Example: "Cafe" and "Main St 1" give "Cafe, Main St 1",
            // while "Main St" and "Main St 1" give "Main St 1".
            case Name_FullName:
                if (StringUtils.isEmpty(name)) {
                    result = fullName;
                } else if (StringUtils.isEmpty(fullName)) {
                    result = name;
                } else if (fullName.toUpperCase().contains(name.toUpperCase())) {
                    result = fullName;
                } else if (name.toUpperCase().contains(fullName.toUpperCase())) {
                    result = name;
                } else {
                    result = name + ", " + fullName;
                }
                break;
        }
        return result;
    }

    public void setLocation(LatLon location) {
        if (!LatLon.isEmptyPoint(location)) {
            lat = location.latitude;
            lon = location.longitude;
        } else {
            lon = 0.0D;
            lat = 0.0D;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", typeCode(type));
        json.put("name", name);
        // Coordinates are written only when AddressUtils does not treat them as empty, and the
        // comment only when non-empty.
        if (!AddressUtils.isEmptyLocation(lat, lon)) {
            json.put("lat", lat);
            json.put("lon", lon);
        }
        json.put("entrance", entrance);
        if (!StringUtils.isEmpty(comment)) {
            json.put("comment", comment);
        }
        return json;
    }
}
