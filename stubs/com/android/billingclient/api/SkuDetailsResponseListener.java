// Stand-in for Google Play Billing's SkuDetailsResponseListener (library 3.x), which no registry
// serves here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
