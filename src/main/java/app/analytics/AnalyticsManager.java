/*
 * Picks and holds the process-wide analytics tracker. init runs under the shared lock and does its
 * work only once. It chooses a MetricaAnalytics with either the built-in key or the
 * string-resource key. When metrica is disabled or no usable key is set, it chooses a no-op
 * AnalyticsBase instead. It initialises that tracker and then publishes the manager. Callers reach
 * it through getInstance, and trackEvent forwards to the chosen tracker.
 */
package app.analytics;

import app.util.StringUtils;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class AnalyticsManager {

    static AnalyticsManager instance = null;

    static AnalyticsBase tracker = null;

    static Object lock = new Object();

    /**
     * The tracker goes into a static field, so every caller shares it rather than each manager
     * object holding its own.
     */
    private AnalyticsManager(AnalyticsBase tracker) {
        AnalyticsManager.tracker = tracker;
    }

    public static void init(AppApplication context) {

        synchronized (lock) {
            if (instance == null) {
                AnalyticsBase t = null;

                // On the built-in key path the string resource is not read; metricaDisabled is
                // consulted only on this path.
                if (AppSettings.useBuiltInMetricaKey) {
                    if (AppSettings.metricaDisabled) {
                        t = new AnalyticsBase();
                        t.init(context);
                    } else {
                        t = new MetricaAnalytics("YOUR_METRICA_API_KEY");
                        t.init(context);
                    }
                } else {
                    String key = AppApplication.getContext().getString(R.string.ymetrica_key);
                    // an empty key or the untouched template value means no metrica
                    if (StringUtils.isEmpty(key) || key.equalsIgnoreCase("API_КЛЮЧ_ЯНДЕКС_МЕТРИКИ")) {
                        t = new AnalyticsBase();
                        t.init(context);
                    } else {
                        t = new MetricaAnalytics(key);
                        t.init(context);
                    }
                }
                instance = new AnalyticsManager(t);
            }
        }
    }

    /**
     * Returns null until init has run, so init must come first.
     */
    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Публикует сообщение в метрику
     *
     * @param category Категория события
     * @param action   имя события
     */
    public void trackEvent(String category, String action) {
        // Events sent before init are dropped silently.
        synchronized (lock) {
            if (instance == null) return;
        }
        tracker.trackEvent(category, action);
    }
}
