/*
 * Stand-in for the Firebase app (push service, not reachable here): initializeApp keeps the
 * options; nothing connects anywhere.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // Replaces any earlier app, while Firebase throws on a repeat.
        instance = new FirebaseApp(options);
        return instance;
    }
}
