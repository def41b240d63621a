/* Stand-in for Google Play billing's SkuDetailsResponseListener (com.android.billingclient, can't run here). */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
