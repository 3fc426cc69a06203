// Stand-in for the Yandex Mobile Ads SDK's banner AdView, which no registry serves here: a plain
// view of the banner's size that shows a solid placeholder once an ad is loaded. No network.
package com.yandex.mobile.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad network is reached, so the block id goes nowhere. */
    public void setBlockId(String blockId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest request) {
        // This paints a fixed colour at once with no request sent and no ad fetched; destroy()
        // paints the view transparent again.
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
    }

    /** Nothing is fetched or animated, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.widthDp * density), widthMeasureSpec),
                resolveSize((int) (adSize.heightDp * density), heightMeasureSpec));
    }
}
