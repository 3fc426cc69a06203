/*
 * Shows a thumbnail of a saved recording between two banner ads, and opens the video in an
 * external player when the thumbnail is tapped. The video Uri and MIME type arrive as intent
 * extras. onCreate loads the bitmap through VideoRepository, then creates and loads both ad
 * controllers. Their pause, resume and destroy calls follow the activity lifecycle.
 */
package ru.garbetor.screenvideorecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import ru.garbetor.screenvideorecorder.f.VideoRepository;
import ru.garbetor.screenvideorecorder.monetization.BannerAdController;

public class ThumbnailActivity extends AppCompatActivity {

    private BannerAdController screenAdLoader;
    private BannerAdController bannerAdLoader;
    private ImageView thumbnailView;

    private Uri videoUri;
    /**
     * onCreate replaces this with the intent extra, so the default holds only until then.
     */
    private String mimeType = "video/mp4";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ThumbnailActivity.class);
        // NEW_TASK lets callers that are not activities, such as a service, start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);
        AdView screenAdView = findViewById(R.id.ad_view);
        AdView bannerAdView = findViewById(R.id.ad_view_banner_yandex);

        thumbnailView = findViewById(R.id.imageView);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideo();
            }
        });

        Intent intent = getIntent();
        // A missing Uri leaves videoUri null, which loadThumbnail and openVideo both treat as
        // nothing to show or open.
        videoUri = intent.getParcelableExtra("extra_thumbnail_uri");
        mimeType = intent.getStringExtra("extra_thumbnail_mime");

        loadThumbnail();

        screenAdLoader = new BannerAdController(
                this,
                screenAdView,
                "YANDEX_AD_UNIT_ID_1",
                AdSize.BANNER_320x100
        );

        screenAdLoader.refreshAd();
        bannerAdLoader = new BannerAdController(
                this,
                bannerAdView,
                "YANDEX_AD_UNIT_ID_2",
                AdSize.BANNER_320x100
        );
        bannerAdLoader.refreshAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenAdLoader.resumeAd();
        bannerAdLoader.resumeAd();
    }

    @Override
    protected void onDestroy() {
        // Both controllers are destroyed before super.onDestroy, while the activity is still
        // intact.
        screenAdLoader.destroyAd();
        bannerAdLoader.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        screenAdLoader.pauseAd();
        bannerAdLoader.pauseAd();
        super.onPause();
    }

    private void loadThumbnail() {
        if (videoUri == null) {
            return;
        }

        VideoRepository videoRepository = VideoRepository.getInstance();
        // The lookup runs on the main thread during onCreate; a null result leaves whatever image
        // the layout defines.
        Bitmap thumb = videoRepository.getThumbnailForUri(this, videoUri);
        if (thumb != null) {
            thumbnailView.setImageBitmap(thumb);
        }
    }


    private void openVideo() {
        if (videoUri == null) {
            return;
        }

        // ACTION_VIEW with the Uri and type lets the system choose a player; startActivity throws
        // ActivityNotFoundException if no app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
