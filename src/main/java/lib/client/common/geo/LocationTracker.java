/*
 * A singleton that turns Android location updates into LatLon callbacks. subscribe must run first,
 * because it stores the context that getManager needs; before that, start and pause leave the
 * system untouched. start registers with every enabled provider on the main looper. Those updates
 * and the freshest cached fix both go through onLocationChanged to the callback. The started flag,
 * guarded by the instance lock, keeps start from registering twice and tells pause whether there
 * are updates to remove.
 */
package lib.client.common.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import common.log.Logger;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Follows the device's location through LocationManager for the client service: start asks every
 * enabled provider for updates (once) and hands the latest known fix on at once, so calling it
 * again polls; pause stops the updates and keeps the callback, stop also drops the callback.
 */
public class LocationTracker implements LocationListener {
    /**
     * Updates come no more often than every 5 s, and only after a move of at least 1 m.
     */
    static final long MIN_TIME_MS = 5000L;
    static final float MIN_DISTANCE_M = 1.0F;

    private static LocationTracker instance;

    private Context context;
    private LocationCallback callback;
    private boolean started;

    public static synchronized LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }

    public synchronized void subscribe(Context context, LocationCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    public void start() {
        LocationManager manager = getManager();
        if (manager == null) {
            return;
        }
        Location latest = null;
        // Once started, registration is skipped, so a provider enabled after the first start isn't
        // requested until pause clears started.
        for (String provider : manager.getProviders(true)) {
            try {
                synchronized (this) {
                    if (!started) {
                        manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    }
                }
                Location last = manager.getLastKnownLocation(provider);
                // The newest cached fix wins by timestamp: GPS at 1000 and network at 2000 gives
                // the network fix.
                if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                    latest = last;
                }
            } catch (SecurityException | IllegalArgumentException ex) {
                // A missing permission or an unknown provider is logged, and the other providers
                // still run.
                Logger.warn("Нет доступа к местоположению: " + provider, ex);
            }
        }
        synchronized (this) {
            // started is set even if every provider failed or none was enabled, so later calls
            // only poll the cached fixes until pause.
            started = true;
        }
        if (latest != null) {
            // This fix is delivered on the calling thread, not on the main looper.
            onLocationChanged(latest);
        }
    }

    public synchronized void pause() {
        LocationManager manager = getManager();
        if (manager != null && started) {
            manager.removeUpdates(this);
        }
        started = false;
    }

    public synchronized void stop() {
        pause();
        callback = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationCallback target;
        synchronized (this) {
            // The callback is invoked outside the lock, so a slow callback doesn't block start,
            // pause or stop.
            target = callback;
        }
        if (target != null && location != null) {
            target.onLocationChanged(new LatLon(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private synchronized LocationManager getManager() {
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
