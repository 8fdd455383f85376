/*
 * Analytics tracker backed by Yandex Metrica. init activates the SDK with the stored key and turns
 * on activity auto-tracking, and trackEvent reports each event as one text message.
 */
package app.analytics;

import com.yandex.metrica.YandexMetrica;

import common.log.Logger;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;

public class MetricaAnalytics extends AnalyticsBase {

    String apiKey;

    public MetricaAnalytics(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void init(AppApplication applicationContext) {
        synchronized (lock) {
            // The SDK is activated only the first time init is called on this object.
            if (instance == null) {
                instance = this;
                YandexMetrica.activate(applicationContext.getApplicationContext(), apiKey);
                YandexMetrica.enableActivityAutoTracking(applicationContext);
            }
        }
    }

    @Override
    public void trackEvent(String category, String action) {
        synchronized (lock) {
            // Drops the event if init has not yet been called on this object.
            if (instance == null) return;
        }
        // For example, category "order" and action "paid" give "order -> paid".
        String message = String.format("%s -> %s", category, action);
        if (AppSettings.isDebug(AppApplication.getContext())) {
            Logger.info(message);
        }
        YandexMetrica.reportEvent(message);
    }
}
