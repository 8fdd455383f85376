/*
 * No-op analytics tracker whose init marks this object as initialised once, under the lock;
 * subclasses rely on that mark and override trackEvent.
 */
package app.analytics;

import ru.calbeto.maximaclient.app.AppApplication;

public class AnalyticsBase {

    protected Object lock = new Object();

    protected AnalyticsBase instance = null;

    public void trackEvent(String category, String action) {
    }

    public void init(AppApplication context) {
        synchronized (lock) {
            if (instance == null) {
                instance = this;
            }
        }
    }

}
