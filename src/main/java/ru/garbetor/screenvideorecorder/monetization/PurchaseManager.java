/*
 * Keeps one shared connection to the billing service for a single one-time product and tracks what
 * the user owns. initialize stores the context, sets the ads test-device configuration and
 * connects; onBillingSetupFinished then requests product details asynchronously and reads owned
 * purchases. Purchases from that query and from later purchase updates are cached by token, and
 * any that are purchased but unacknowledged get acknowledged. Product details are stored by
 * product id. initialize must run before queryPurchases, because that method dereferences the
 * client created during initialization.
 */
package ru.garbetor.screenvideorecorder.monetization;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.garbetor.screenvideorecorder.AppLog;

public class PurchaseManager implements PurchasesUpdatedListener, SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener, BillingClientStateListener {

    /**
     * Created eagerly; every caller of getInstance shares the context, client and both maps below.
     */
    private static PurchaseManager instance = new PurchaseManager();
    private Context context;
    private BillingClient billingClient;
    /**
     * Filled only by onSkuDetailsResponse after a successful connection.
     */
    private Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    /**
     * Filled from both the setup-time purchase query and purchase update callbacks.
     */
    private Map<String, Purchase> purchasesByToken = new HashMap<>();

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    private void connectBillingClient() {
        // The client is built once, with this object as purchase listener and the context current
        // at that moment; later calls only reconnect it.
        if (billingClient == null) {
            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);
            billingClientBuilder.enablePendingPurchases();
            billingClientBuilder.setListener(this);
            billingClient = billingClientBuilder.build();
        }
        if (!billingClient.isReady()) {
            // The outcome arrives in onBillingSetupFinished, which starts the product and purchase
            // queries.
            billingClient.startConnection(this);
        }
    }

    private void querySkuDetails() {
        // Skipped when not connected; onBillingSetupFinished calls it again after a successful
        // connection.
        if (!billingClient.isReady())
            return;
        List<String> skuList = new ArrayList<>();
        // Only this one product id is requested, as an in-app one-time product type.
        skuList.add("remove_ads");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    public void initialize(Context context, SharedPreferences prefs) {
        AppLog.debug("PurchaseManager init");
        // Настройка тестовых устройств для рекламной сети AdMob
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // The ads configuration is applied on every call, even when the context has not changed.
        MobileAds.setRequestConfiguration(configuration);

        // Reference comparison: a repeated call with the same context does not reconnect, and the
        // first call is what creates the billing client.
        if (this.context != context) {
            this.context = context;
            connectBillingClient();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        AppLog.debug("onPurchasesUpdated %s", billingResult.getDebugMessage());
        AppLog.debug("ResponseCode %s", billingResult.getResponseCode());
        // Any non-OK code, such as a user cancel, or a null list leaves both acknowledgement and
        // the cache untouched.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
            cachePurchases(purchases);
        }
    }

    /**
     * Подтверждает купленные, но ещё не подтверждённые покупки.
     */
    private void handlePurchases(List<Purchase> purchases) {
        // Null arrives from queryPurchases when the client is not ready or the query fails.
        if (purchases == null)
            return;
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Pending or already acknowledged purchases are skipped; for example, a PENDING purchase
        // is acknowledged only when a later update or setup query reports it as PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            acknowledgePurchase(purchase.getPurchaseToken());
        }
    }

    private void acknowledgePurchase(String purchaseToken) {
        AppLog.debug("acknowledgePurchase  purchaseToken: %s", purchaseToken);
        // When disconnected the acknowledgement is dropped, and is retried only if the purchase is
        // seen again later.
        if (!billingClient.isReady())
            return;

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The result comes back to onAcknowledgePurchaseResponse, which only logs it.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        AppLog.debug("onAcknowledgePurchaseResponse %s", billingResult.getDebugMessage());
        AppLog.debug("ResponseCode %s", billingResult.getResponseCode());
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        AppLog.debug("onSkuDetailsResponse %s", billingResult.getDebugMessage());
        AppLog.debug("ResponseCode %s", billingResult.getResponseCode());
        // Entries are keyed by getSku(), so repeated responses replace earlier ones.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String key = skuDetails.getSku();
                skuDetailsById.put(key, skuDetails);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        AppLog.debug("onBillingSetupFinished %s", billingResult.getDebugMessage());
        AppLog.debug("ResponseCode %s", billingResult.getResponseCode());
        // Product details are requested asynchronously, while owned purchases are read
        // synchronously here, cached and then acknowledged if needed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            List<Purchase> purchases = queryPurchases();
            cachePurchases(purchases);
            handlePurchases(purchases);
        }
    }

    /**
     * Возвращает покупки типа inapp или null, если клиент не готов или запрос завершился ошибкой.
     */
    public List<Purchase> queryPurchases() {
        if (!billingClient.isReady())
            return null;
        // This call is synchronous, so its result can be cached and handled right after it
        // returns.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return purchasesResult.getPurchasesList();
        }
        return null;
    }

    private void cachePurchases(List<Purchase> purchases) {
        // Null, as returned by queryPurchases on failure, adds nothing to the cache.
        if (purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // Keyed by getPurchaseToken(). A purchase seen again replaces the stored object.
            purchasesByToken.put(purchase.getPurchaseToken(), purchase);
        }
    }

}
