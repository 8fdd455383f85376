/*
 * Runs process-wide startup once per process. It stores itself as the static context for
 * getContext, then loads settings and the user session. After that it sets up the cache manager,
 * the billing store and repository, the news store, the screen stack and analytics, in that order.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import app.analytics.AnalyticsManager;
import app.util.AppInfo;
import app.nav.stack.ScreenStack;
import core.client.app.config.CacheManager;
import lib.client.app.storage.BillingStore;
import lib.client.app.storage.NewsStore;
import common.log.Logger;
import ru.calbeto.maximaclient.app.server.BillingRepository;

public class AppApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getContext returns null before the application has been created.
     */
    static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppSettings.isDebug(this)) {
            Logger.log("AppApplication.OnCreate");
        }
        context = this;
        AppInfo.initVersionName(this);
        AppSettings.pushSupported = AppSettings.getBoolean(this, "p_s", false);
        // Settings and the user session are loaded before configuration, billing and the news
        // store start.
        AppSettings.loadPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
        UserSession.getInstance().init(this);
        UserSession.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        CacheManager.getInstance();
        CacheManager.setup(this);
        // CacheManager.setup receives the context before configure is called on the instance.
        CacheManager.getInstance().configure(true, false);
        BillingStore.getInstance().init(this);
        // Billing takes the stored servers, so the store must be initialised first.
        BillingRepository.getInstance().init(this, BillingStore.getInstance().load());
        NewsStore.getInstance().load(this);

        // ScreenStack receives the application after the stores are loaded and before analytics is
        // initialised.
        ScreenStack.install(this);

        AnalyticsManager.init(this);
    }

}
