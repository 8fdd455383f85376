/*
 * Stand-in for Yandex AppMetrica (an analytics service that reports to remote servers): it
 * records the events reported once activated, for tests to read, and sends nothing.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {

    private static final List<String> events = new ArrayList<>();
    private static String apiKey;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, String key) {
        apiKey = key;
    }

    /**
     * Does nothing, while AppMetrica would track activity sessions.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static synchronized void reportEvent(String eventName) {
        if (apiKey != null) {
            events.add(eventName);
        }
    }

    /** For tests: the events reported so far. */
    public static synchronized List<String> getReportedEvents() {
        return new ArrayList<>(events);
    }
}
