/* Stand-in for Google Play billing's BillingClientStateListener (com.android.billingclient, can't run here). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
