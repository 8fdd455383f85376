/*
 * Fills a shared list of RegionInfo from the loaded configuration and answers which city a
 * coordinate lies in. load must run before find can return anything, and each load replaces the
 * previous list.
 */
package taxi.client.core.regions;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppSettings;

/**
 * The 2GIS cities the address search knows, read from the app's configuration ("regions": a list
 * of {code, name, south, west, north, east}); without that list no point is in a city.
 */
public final class RegionLookup {
    static final Vector<RegionInfo> regions = new Vector<>();

    private RegionLookup() {
    }

    public static void load(Context context) {
        // Cleared first, so a second load, or one with no config or no regions array, leaves only
        // what this call reads.
        regions.clear();
        JSONObject config = AppSettings.loadConfig(context);
        JSONArray list = config == null ? null : config.optJSONArray("regions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                // A missing bound becomes NaN, which fails every comparison in contains, so such a
                // city never matches.
                regions.add(new RegionInfo(item.optString("code"), item.optString("name"), item.optDouble("south"),
                        item.optDouble("west"), item.optDouble("north"), item.optDouble("east")));
            }
        }
    }

    /**
     * The first city whose rectangle holds the point, or null.
     */
    public static RegionInfo find(double lat, double lon) {
        for (RegionInfo region : regions) {
            if (region.contains(lat, lon)) {
                return region;
            }
        }
        return null;
    }
}
