/* Stand-in for Google Play billing's PurchaseHistoryResponseListener (com.android.billingclient, can't run here). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList);
}
