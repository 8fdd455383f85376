/*
 * Maps a map type name to a numeric code, ignoring case. hybrid gives 2, osm gives 3 and the
 * remaining named type gives 4, while default, scheme, public and any unknown name give 1. A null
 * name throws NullPointerException.
 */
package app.util;

public final class MapTypeParser {

    // 1 - scheme, 2 - hybrid, 3 - osm, 4 - 2gis
    public static final int parseMapType(String typeDefinition) {
        String type = typeDefinition.toLowerCase();
        if (type.equalsIgnoreCase("default")) {
            return 1;
        } else if (type.equalsIgnoreCase("scheme")) {
            return 1;
        } else if (type.equalsIgnoreCase("hybrid")) {
            return 2;
        } else if (type.equalsIgnoreCase("public")) {
            return 1;
        } else if (type.equalsIgnoreCase("osm")) {
            return 3;
        } else if (type.equalsIgnoreCase("2gis")) {
            return 4;
        } else {
            return 1;
        }
    }

}
