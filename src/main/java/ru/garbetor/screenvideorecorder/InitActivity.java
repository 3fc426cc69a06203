package ru.garbetor.screenvideorecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

/**
 * Asks for screen-capture consent and hands it to RecordService, which only a started activity
 * can do. It shows nothing and finishes in every case.
 */
public class InitActivity extends Activity {

    private static final String STATE_EXTRA = "state_extra";
    private static final int SCREEN_CAPTURE_REQUEST = 1;

    /**
     * The category keeps PendingIntents for different commands apart, as in
     * RecordService.createStateIntent.
     */
    public static Intent createChangeStateIntent(Context context, String category, int state) {
        Intent intent = new Intent(context, InitActivity.class);
        intent.addCategory(category);
        intent.putExtra(STATE_EXTRA, state);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra(STATE_EXTRA, -1) != RecordService.IS_RECORDING) {
            finish();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_CAPTURE_REQUEST && resultCode == RESULT_OK) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            // The keys that RecordService.applyDisplayMetrics reads.
            Bundle metrics = new Bundle();
            metrics.putInt("widthPixels", displayMetrics.widthPixels);
            metrics.putInt("heightPixels", displayMetrics.heightPixels);
            metrics.putInt("densityDpi", displayMetrics.densityDpi);
            ContextCompat.startForegroundService(this,
                    RecordService.createStartIntent(this, "start", resultCode, data, metrics));
        }
        finish();
    }
}
