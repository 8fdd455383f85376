/*
 * Builds two request-side strings without any network access: a geocoder query and a normalised
 * phone number.
 */
package lib.client.app.api;

/**
 * Requests that are built outside ServerApi2: the reverse geocoder of the map's point and the
 * check of a phone number before its activation request.
 */
public final class RequestFactory {

    /**
     * coords is "lat,lon"; the reply is read by GeocoderResponse.
     */
    public static String buildGeocodeRequest(String coords) {
        // coords is appended as given, without URL-encoding.
        return "http://geocode-maps.yandex.ru/1.x/?format=json&results=1&sco=latlong&geocode=" + coords;
    }

    /**
     * Throws IllegalArgumentException unless the text is a phone number: an optional "+" and
     * 10 to 15 digits, spaces, brackets and dashes aside.
     */
    public static String prepare(String phone) {
        // Only spaces, brackets and dashes are removed, so dots or letters make the check fail;
        // null becomes empty and fails too.
        String digits = phone == null ? "" : phone.replaceAll("[\\s()\\-]", "");
        if (!digits.matches("\\+?\\d{10,15}")) {
            throw new IllegalArgumentException("Неверный номер телефона: " + phone);
        }
        return digits;
    }
}
