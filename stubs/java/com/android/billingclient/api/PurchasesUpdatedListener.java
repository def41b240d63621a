/* Stand-in for Google Play billing's PurchasesUpdatedListener (com.android.billingclient, can't run here). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
