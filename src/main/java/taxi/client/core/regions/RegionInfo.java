/*
 * Holds one city's code and name with its latitude and longitude bounds, and tests whether a point
 * falls inside them.
 */
package taxi.client.core.regions;

/**
 * A city of the 2GIS address search: its code (the geocoder's region id), its name and the
 * rectangle it covers.
 */
public class RegionInfo {
    public final String cityCode;
    public final String cityName;
    final double south, west, north, east;

    public RegionInfo(String cityCode, String cityName, double south, double west, double north, double east) {
        this.cityCode = cityCode;
        this.cityName = cityName;
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public boolean contains(double lat, double lon) {
        // Every bound is inclusive, so a point on an edge shared by two cities lies in both.
        return lat >= south && lat <= north && lon >= west && lon <= east;
    }
}
