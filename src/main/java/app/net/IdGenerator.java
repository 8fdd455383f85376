/*
 * Hands out increasing ids from two synchronized counters that start at 1. Once a counter passes
 * its type's maximum minus 10 it resets, so the next id is 1 again and the counter never
 * overflows.
 */
package app.net;

public final class IdGenerator {
    static long lastLongId = 0;
    static int lastIntId = 0;
    public static synchronized long nextLongId() {
        if (lastLongId > Long.MAX_VALUE-10) {
            lastLongId = 0;
        }
        return ++lastLongId;
    }

    public static long nextId() { return nextLongId(); }

    public static synchronized int nextIntId() {
        if (lastIntId > Integer.MAX_VALUE-10) {
            lastIntId = 0;
        }
        return ++lastIntId;
    }
}
