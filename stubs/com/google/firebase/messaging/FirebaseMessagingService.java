/*
 * Stand-in for Firebase Cloud Messaging's service (a push service that can't be reached here): a
 * plain Android Service that the host may start; nothing delivers messages or tokens to it but a
 * test's own call.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
