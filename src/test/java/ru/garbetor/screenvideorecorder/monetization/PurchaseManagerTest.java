/*
 * Checks that PurchaseManager recovers from a dropped billing connection. With a product and two
 * purchases added through BillingClient's test calls and every connection dropped, queryPurchases
 * gives null; initialize must then reconnect, list both purchases and acknowledge only the
 * purchased one.
 */
package ru.garbetor.screenvideorecorder.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @Test
    public void initializeConnectsAndAcknowledgesTheAccountsPurchases() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start connected to a store that holds nothing: unpaid.
        assertTrue(PurchaseManager.getInstance().queryPurchases().isEmpty());

        // Only the first purchase is in PurchaseState.PURCHASED; the second, with state 2, must
        // stay unacknowledged.
        Purchase bought = new Purchase("token-bought", Purchase.PurchaseState.PURCHASED);
        Purchase pending = new Purchase("token-pending", 2);
        BillingClient.addProduct("remove_ads");
        BillingClient.addPurchase(bought);
        BillingClient.addPurchase(pending);
        BillingClient.disconnectAll();
        // With every connection dropped, queryPurchases gives null rather than an empty list.
        assertNull(PurchaseManager.getInstance().queryPurchases());

        PurchaseManager.getInstance().initialize(new ContextWrapper(app),
                PreferenceManager.getDefaultSharedPreferences(app));

        assertEquals(2, PurchaseManager.getInstance().queryPurchases().size());
        assertTrue(bought.isAcknowledged());
        assertFalse(pending.isAcknowledged());
    }
}
