// Stand-in for Google Mobile Ads' MobileAds, which no registry serves here: keeps the request
// configuration in memory. No network.
package com.google.android.gms.ads;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
