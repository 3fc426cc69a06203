// Stand-in for Google Play Billing's BillingClientStateListener (library 3.x), which no registry
// serves here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
