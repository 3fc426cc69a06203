// Stand-in for Google Play Billing's PurchasesUpdatedListener (library 3.x), which no registry
// serves here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
