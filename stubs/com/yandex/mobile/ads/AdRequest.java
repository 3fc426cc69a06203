// Stand-in for the Yandex Mobile Ads SDK's AdRequest, which no registry serves here: an empty
// request, as no ad network is reached.
package com.yandex.mobile.ads;

public final class AdRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
