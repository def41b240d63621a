/* Stand-in for Google Play billing's SkuDetails (com.android.billingclient, can't run here): made from a requested id, with a placeholder price. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return "1,99 €";
    }
}
