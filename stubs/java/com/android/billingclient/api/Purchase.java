/* Stand-in for Google Play billing's Purchase (com.android.billingclient, can't run here): one bought sku, made only by BillingClient's test switch. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String packageName;
    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String packageName, String sku, String purchaseToken) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /** The app the purchase was made in. */
    public String getPackageName() {
        return packageName;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() {
        // Always PURCHASED; Play Billing's Purchase can also report PENDING or UNSPECIFIED_STATE.
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
