// Stand-in for the Yandex Mobile Ads SDK's AdSize, which no registry serves here: a banner's size
// in dp.
package com.yandex.mobile.ads;

public final class AdSize {

    public static final AdSize BANNER_320x100 = new AdSize(320, 100);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
