// Stand-in for Google Play Billing's BillingClient (library 3.x), which no registry serves here:
// a store on this device that answers unpaid. It offers no products and holds no purchases until
// a test's own call adds them; acknowledging marks a held purchase acknowledged.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<String> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();

    /** For tests only: the store offers this product from now on. */
    public static synchronized void addProduct(String sku) {
        products.add(sku);
    }

    /** For tests only: the user's account holds this purchase from now on. */
    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: the store's service drops every connection. */
    public static synchronized void disconnectAll() {
        for (BillingClient client : connected) {
            client.stateListener.onBillingServiceDisconnected();
        }
        connected.clear();
    }

    private BillingClientStateListener stateListener;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        synchronized (BillingClient.class) {
            return connected.contains(this);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            stateListener = listener;
            connected.add(this);
        }
        // Setup is reported finished at once, on the calling thread, with no service to bind,
        // whereas the library binds Google Play's billing service and answers later.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "connected"));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (products.contains(sku)) {
                    details.add(new SkuDetails(sku));
                }
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                    return;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase token"));
    }

    /**
     * skuType is ignored here and every held purchase is returned, unlike the library, which lists
     * only purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                    new ArrayList<>(purchases));
        }
    }

    /** No purchase flow is offered, so the listener is never told of an update. */
    public static final class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        /**
         * This builds without the library's checks: its build() throws when pending purchases were
         * not enabled or no listener was set.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }
}
