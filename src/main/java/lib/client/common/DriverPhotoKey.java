/*
 * Appends ".png" to a name to form a photo file name; build is only an alias of buildFileName.
 */
package lib.client.common;

/**
 * The file name under which a driver's photo is kept in the "drivers" folder.
 */
public final class DriverPhotoKey {

    public static String buildFileName(String name) {
        return name + ".png";
    }

    public static String build(String name) { return buildFileName(name); }
}
