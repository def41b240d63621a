/* Stand-in for Google Play billing's PurchaseHistoryRecord (com.android.billingclient, can't run here): the callers only name the type. */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
