/*
 * Stand-in for Firebase Instance ID (push service, not reachable here): there is no token unless
 * a test gives one.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        // Works with no app initialized, while Firebase throws then.
        return instance;
    }

    public String getToken() {
        return token;
    }

    /** For tests only: the token the push service would have issued. */
    public void setToken(String token) {
        this.token = token;
    }
}
