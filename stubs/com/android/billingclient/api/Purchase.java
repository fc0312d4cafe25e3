/* Stand-in for Google Play Billing's Purchase (see BillingClient): one held in-app product. */
package com.android.billingclient.api;

/**
 * Takes the token and state directly, while Play Billing's Purchase parses purchase JSON instead.
 */
public class Purchase {
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    public Purchase(String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
