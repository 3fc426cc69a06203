// Stand-in for Google Play Billing's SkuDetails (library 3.x), which no registry serves here: a
// product that the store offers.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;

    /**
     * This takes the product id alone, whereas the library's constructor parses a JSON string.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
