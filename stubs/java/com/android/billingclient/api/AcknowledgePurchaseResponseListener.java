/* Stand-in for Google Play billing's AcknowledgePurchaseResponseListener (com.android.billingclient, can't run here). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
