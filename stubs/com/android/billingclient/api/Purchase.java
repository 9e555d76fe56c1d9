/*
 * Stand-in for Play Billing: a purchase the store holds. Only setTestPurchase makes one.
 */
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
