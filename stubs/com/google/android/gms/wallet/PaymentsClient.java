/*
 * Stand-in for the Google Pay client (play-services-wallet), not served here. The app calls none
 * of its payment methods, so nothing can be paid through it: Google Pay stays unavailable.
 */
package com.google.android.gms.wallet;

public final class PaymentsClient {

    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
    }
}
