/*
 * Extends the base activity with a binding to MaximaClientService and registers the activity's
 * handler with MaximaClientServiceProxy, so service events arrive through the base message path.
 * The order is: onCreate creates the intent and registers the handler; onPostCreate starts and
 * binds the service; onServiceConnected stores the service, starts the proxy connection and calls
 * onServiceBound; onDestroy unregisters the handler and unbinds. onResume clears the HttpClient
 * queue and registers the handler again, so the resumed activity becomes the callback target.
 */
package ru.calbeto.maximaclient.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.net.HttpClient;
import common.log.Logger;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public abstract class ActivityBaseServiceConnected extends ActivityBase implements ServiceConnection {
    protected MaximaClientService service;
    protected Intent serviceIntent;

    @Override
    protected void logoutAndFinish() {
        // The proxy is shut down before the base class clears the screens and finishes.
        MaximaClientServiceProxy.getInstance().shutdown();
        super.logoutAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceIntent = new Intent(this, MaximaClientService.class);
        MaximaClientServiceProxy.getInstance().setCallbackHandler(handler, true);
        MaximaClientServiceProxy.getInstance().launchActivity(getClass(), null);
    }


    @Override
    protected void onDestroy() {
        if (service != null) {
            service.unregisterHandler(handler);
        }
        try {
            unbindService(this);
        } catch (Exception e) {
            Logger.error("Ошибка при отключении от сервиса", e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Binding with flags 0 does not create the service, so it is started first.
        // onServiceConnected then follows once the service is running.
        startService(serviceIntent);
        try {
            bindService(serviceIntent, this, 0);
        } catch (Exception e) {
            Logger.error("Ошибка при подключении к сервису", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HttpClient.clearQueue();
        MaximaClientServiceProxy.getInstance().setCallbackHandler(handler, false);
    }

    /**
     * Called after the service field is set and the proxy connection has been started. Subclasses
     * can use the service from this point.
     */
    protected void onServiceBound() {
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Logger.debug("onServiceConnected " + this);
        service = ((MaximaClientService.LocalBinder) binder).getService();
        MaximaClientServiceProxy.getInstance().setCallbackHandler(handler, true);
        MaximaClientServiceProxy.getInstance().startConnection();
        AppSettings.setServiceConnected(true);
        onServiceBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.debug("onServiceDisconnected " + this);
        service.unregisterHandler(handler);
    }

}
