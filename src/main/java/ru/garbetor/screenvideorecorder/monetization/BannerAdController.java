/*
 * Wraps a supplied banner AdView: the constructor sets its block id and optional size, and the
 * other methods pass load and lifecycle calls straight to the view.
 */
package ru.garbetor.screenvideorecorder.monetization;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import ru.garbetor.screenvideorecorder.AppLog;

/**
 * Управляет рекламным баннером Яндекса.
 */

public class BannerAdController {

    private AdView adView;

    public BannerAdController(Context context, AdView bannerAdView, String blockId, AdSize bannerAdSize) {
        adView = bannerAdView;
        adView.setBlockId(blockId);
        // A null size leaves the view's existing size unchanged.
        if (bannerAdSize != null)
            adView.setAdSize(bannerAdSize);
    }

    public void refreshAd() {
        AppLog.debug("refreshAd");
        // The view is made visible before every load, so a refresh also shows a previously hidden
        // banner.
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(AdRequest.builder().build());
    }

    public void destroyAd() {
        adView.destroy();
    }

    public void pauseAd() {
        adView.pause();
    }

    public void resumeAd() {
        adView.resume();
    }

}
