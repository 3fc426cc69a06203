// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (library 3.x), which no
// registry serves here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
