/*
 * Holds the integer event codes as public constants and maps a code back to its constant name for
 * logging. nameOf scans the class's own fields by reflection, so a new code gets a name with no
 * further change as long as it is declared public static int.
 */
package app.event;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The event codes that the event classes carry, and their names for the log.
 */
public final class EventTypes {
    public static final int ERROR = 2;
    public static final int OPERATION = 8;
    public static final int MESSAGE = 9;
    public static final int REPLY = 10;
    public static final int ORDER_UPDATE = 16;
    public static final int CANCEL_ORDER = 17;
    public static final int DIRECT_CALL = 19;
    public static final int DRIVER_CALL = 20;
    public static final int MAP_OBJECTS = 21;
    public static final int PHOTO_LOADED = 22;
    public static final int SHOW_SCREEN = 25;
    public static final int REQUEST = 29;
    public static final int GEOCODE = 30;
    public static final int DRIVER = 33;
    public static final int MAP_MARKER = 34;
    public static final int PAGE_REFRESH = 35;
    public static final int MOVE_MAP = 38;
    public static final int PROGRESS = 40;
    public static final int DRIVER_ARRIVED = 41;
    public static final int PERMISSION_REQUEST = 48;
    public static final int PERMISSION_RESULT = 49;
    public static final int DIALOG = 53;
    public static final int MESSAGES_CONFIRM = 54;
    public static final int SMS_REQUEST = 55;
    public static final int FIT_POINTS = 62;
    public static final int PRICE_INFO = 64;
    public static final int PAYMENT_FINISHED = 65;
    public static final int CARDS_LOADED = 66;
    public static final int MAP_ZOOM = 67;
    public static final int ORDER_DRIVERS = 68;
    public static final int CARD_ITEMS = 74;
    public static final int CARD_PAYMENT = 78;
    public static final int ACTIVITY_RESULT = 82;

    private EventTypes() {
    }

    /** The name of the constant for the code, or the number when no constant has it. */
    public static String nameOf(int code) {
        // getFields returns only public fields, in no set order; all codes here are distinct, so
        // at most one field matches. Example: nameOf(16) finds ORDER_UPDATE; nameOf(3) matches
        // nothing and returns "3".
        for (Field field : EventTypes.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == code)
                    return field.getName();
            } catch (IllegalAccessException e) {
                // If a field refuses access, the scan stops and the number is returned instead of
                // a name.
                break;
            }
        }
        return String.valueOf(code);
    }
}
