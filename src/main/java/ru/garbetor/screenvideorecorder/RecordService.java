/*
 * Foreground service that records the screen to a video file: a MediaProjection mirrors the
 * display onto a VirtualDisplay whose surface feeds a MediaRecorder. Control arrives as
 * ACTION_CHANGE_STATE intents carrying a target-state extra. dispatchStateIntent routes them to
 * start, stop, pause, resume or exit, and each transition refreshes the foreground notification
 * through RecordNotifications. The static state field holds only IS_INITIAL, IS_RECORDING or
 * IS_PAUSED (or -1 before creation), while IS_EXITING and IS_CONTINUE appear only as requested
 * targets. The recorder writes to a .tmp path, and on stop the file and its metadata go to
 * VideoRepository.
 */
package ru.garbetor.screenvideorecorder;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.garbetor.screenvideorecorder.f.VideoRepository;

public class RecordService extends Service {

    private static final String ACTION_CHANGE_STATE = "change_state_action";
    private static final String STATE_EXTRA = "state_extra";
    private static final String RESULT_CODE = "result_code";
    private static final String RESULT_DATA = "result_data";
    private static final String DISPLAY_METRICS = "display_metrics";
    private static final String EXIT_BROADCAST_ACTION = "ru.garbetor.screenvideorecorder.exit";

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private ContentValues videoValues;

    /**
     * Defaults used until applyDisplayMetrics overwrites them; the same values size the recorder,
     * the virtual display and the saved metadata.
     */
    private int width = 720;
    private int height = 1080;
    private int densityDpi = 640;

    private String outputPath;
    private String recordedPath;

    /**
     * Uptime at a successful start; saveRecording subtracts it from the stop time to get the
     * stored duration.
     */
    private long startUptime;

    public final static int IS_INITIAL = 0;
    public final static int IS_RECORDING = 1;
    public final static int IS_EXITING = 2;
    public final static int IS_PAUSED = 3;
    public final static int IS_CONTINUE = 4;

    /**
     * Static, so other classes can read it without the service instance; -1 means onCreate has not
     * run yet.
     */
    public static int state = -1;

    /**
     * Paused counts as recording, so stopRecording still finalizes a paused file.
     */
    public boolean isRecording() {
        return state == IS_RECORDING || state == IS_PAUSED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that exposes no methods.
        return new RecordBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creation resets the shared state and immediately goes foreground with the stopped
        // notification.
        state = IS_INITIAL;
        updateNotification(IS_INITIAL);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("onStartCommand");

        // A null intent is ignored. START_NOT_STICKY here and below tells the system not to
        // recreate the service after killing it.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        String intentAction = intent.getAction();
        if (ACTION_CHANGE_STATE.equals(intentAction)) {
            dispatchStateIntent(intent);
        }
        return Service.START_NOT_STICKY;
    }

    private void dispatchStateIntent(Intent intent) {
        int osVer = Build.VERSION.SDK_INT;
        // A missing extra yields -1, which matches no case and is ignored.
        int targetState = intent.getIntExtra(STATE_EXTRA, -1);
        switch (targetState) {
            case IS_INITIAL:
                stopRecording();
                break;
            case IS_RECORDING:
                startRecording(intent);
                break;
            case IS_EXITING:
                exitApp();
                break;
            case IS_PAUSED:
                // MediaRecorder pause and resume need API 24, so on older releases these requests
                // are dropped without effect.
                if (osVer >= Build.VERSION_CODES.N) {
                    pauseRecording();
                }
                break;
            case IS_CONTINUE:
                if (osVer >= Build.VERSION_CODES.N) {
                    resumeRecording();
                }
                break;
        }
    }

    private String formatTimestamp(long timeStamp) {
        Date date = new Date(timeStamp);
        // A new formatter per call avoids sharing SimpleDateFormat between threads. Locale.US
        // keeps ASCII digits, giving 15 characters: eight date digits, an underscore and six time
        // digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date);
    }

    /**
     * The category is not read by this service; it only keeps the intent distinct when it is
     * wrapped in a PendingIntent.
     */
    public static Intent createStartIntent(Context context, String category, int resultCode, Intent resultData,
                                           Bundle displayMetrics) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(ACTION_CHANGE_STATE);
        intent.addCategory(category);
        intent.putExtra(STATE_EXTRA, IS_RECORDING);
        intent.putExtra(RESULT_CODE, resultCode);
        // The code and data are the screen-capture permission result, which startRecording turns
        // into a MediaProjection.
        intent.putExtra(RESULT_DATA, resultData);
        intent.putExtra(DISPLAY_METRICS, displayMetrics);
        return intent;
    }

    /**
     * A null targetState leaves STATE_EXTRA unset, so dispatchStateIntent reads -1 and does
     * nothing.
     */
    public static Intent createStateIntent(Context context, String category, Integer targetState) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(ACTION_CHANGE_STATE);
        intent.addCategory(category);
        if (targetState != null) {
            intent.putExtra(STATE_EXTRA, targetState.intValue());
        }
        return intent;
    }

    public void startRecording(Intent intent) {
        // Starts only from IS_INITIAL, so a second start while recording or paused is ignored.
        if (state != IS_INITIAL) {
            return;
        }
        // Without the permission data no projection can be made, so the request is dropped and the
        // state stays IS_INITIAL.
        Intent resultData = intent.getParcelableExtra(RESULT_DATA);
        if (resultData == null) {
            return;
        }
        int resultCode = intent.getIntExtra(RESULT_CODE, -1);
        Bundle displayMetricsBundle = intent.getBundleExtra(DISPLAY_METRICS);
        applyDisplayMetrics(displayMetricsBundle);

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);

        // prepareRecorder releases everything itself on failure, so this only returns.
        if (!prepareRecorder()) {
            return;
        }
        try {
            // The display must come after prepare(), because getSurface is valid only after
            // prepare. It must also come before start(), since frames reach the encoder only once
            // the display is drawing to that surface.
            createVirtualDisplay();
            mediaRecorder.start();
            state = IS_RECORDING;
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            AppLog.error("startRecord error");
            Toast.makeText(getApplicationContext(), R.string.media_recorder_is_not_ready_for_work,
                    Toast.LENGTH_SHORT).show();
            state = IS_INITIAL;
            releaseResources();
            return;
        }
        startUptime = SystemClock.uptimeMillis();
        updateNotification(IS_RECORDING);
    }

    public void applyDisplayMetrics(Bundle metricsBundle) {
        // A null bundle keeps the current dimensions; a bundle missing a key yields 0 for that
        // value.
        if (metricsBundle == null) {
            return;
        }
        width = metricsBundle.getInt("widthPixels");
        height = metricsBundle.getInt("heightPixels");
        densityDpi = metricsBundle.getInt("densityDpi");
        AppLog.debug("setConfig width %d, height %d, dpi %d", width, height, densityDpi);
    }

    private boolean prepareRecorder() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Audio is recorded unless the preference was explicitly turned off.
        boolean micOn = prefs.getBoolean("mic_on", true);

        // QUALITY_HIGH gives the back camera's best profile. Only its container, codecs, bit rate
        // and frame rate are used; the frame size comes from the display metrics.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources set before setOutputFormat and encoders after it. The audio
        // source and audio encoder are added together or not at all.
        if (micOn) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(profile.fileFormat);

        // Must run before setOutputFile, because it is what assigns outputPath.
        prepareVideoValues(profile.fileFormat);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(profile.videoCodec);

        if (micOn) {
            mediaRecorder.setAudioEncoder(profile.audioCodec);
        }

        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releaseResources();
            return false;
        }
        return true;
    }

    private void prepareVideoValues(int outputFormat) {
        long dateTaken = System.currentTimeMillis();
        String title = formatTimestamp(dateTaken);
        String ext = fileExtension(outputFormat);
        String mimeType = mimeTypeFor(outputFormat);
        String fileName = title + ext;
        // The file goes under the app-specific Movies directory in a Screen Video folder, for
        // example Movies/Screen Video/<timestamp>.mp4.
        String videoPath = VideoStorage.getInstance().directory + "/Screen Video/" + fileName;
        VideoStorage.getInstance().ensureParentDirectory(videoPath);

        // Save to temporary location first.
        String outputFileName = videoPath + ".tmp";

        // Nine is only an initial capacity; ten columns are put here and two more in
        // saveRecording, and ContentValues grows as needed.
        videoValues = new ContentValues(9);
        videoValues.put(MediaStore.Video.Media.TITLE, title);
        videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        videoValues.put(MediaStore.Video.Media.ALBUM, "Screen Video");
        // DATE_TAKEN is in milliseconds but DATE_MODIFIED is in seconds, hence the division: 5,000
        // ms becomes 5.
        videoValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        videoValues.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        // DATA holds the final name without .tmp, while the recorder itself writes to outputPath
        // with the suffix.
        videoValues.put(MediaStore.Video.Media.DATA, videoPath);
        videoValues.put(MediaStore.Video.VideoColumns.WIDTH, width);
        videoValues.put(MediaStore.Video.VideoColumns.HEIGHT, height);
        String resolution = Integer.toString(width) + "x" + Integer.toString(height);
        videoValues.put(MediaStore.Video.VideoColumns.RESOLUTION, resolution);
        outputPath = outputFileName;
        AppLog.verbose("New video filename: " + outputPath);
    }

    /**
     * Any format other than MPEG_4 is treated as 3GP; mimeTypeFor below makes the same split and
     * must stay in step with this.
     */
    private String fileExtension(int mediaRecorderFileFormat) {
        if (mediaRecorderFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return ".mp4";
        } else {
            return ".3gp";
        }
    }

    private String mimeTypeFor(int mediaRecorderFileFormat) {
        if (mediaRecorderFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return "video/mp4";
        } else {
            return "video/3gpp";
        }
    }

    private void createVirtualDisplay() {
        // AUTO_MIRROR makes the virtual display mirror the main screen. It uses the same width and
        // height passed to setVideoSize, so the recorder's surface receives frames at the encoded
        // size.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(),
                null,
                null);
    }

    public void stopRecording() {
        // Both guards make stop a no-op when nothing is being recorded, such as a stop sent while
        // already stopped.
        if (mediaRecorder == null) {
            return;
        }
        if (!isRecording()) {
            return;
        }

        try {
            // stop throws a RuntimeException when no valid data was captured, for example when
            // stopped right after start; the file is then deleted instead of saved.
            mediaRecorder.stop();
            state = IS_INITIAL;
            // outputPath is copied before the finally block's releaseResources clears it, so
            // saveRecording still knows which file to hand on.
            recordedPath = outputPath;
            saveRecording();
        } catch (RuntimeException stopException) {
            AppLog.error("stopRecord error");
            // Runs before the finally block, so outputPath still names the .tmp file here.
            deleteOutputFile();
        } finally {
            // Whatever happened above, the recorder, display and projection are released and the
            // stopped notification is shown.
            releaseResources();
            state = IS_INITIAL;
            updateNotification(IS_INITIAL);
        }
    }

    public void pauseRecording() {
        if (mediaRecorder == null) {
            return;
        }

        if (state != IS_RECORDING) {
            return;
        }

        try {
            // If the recorder refuses to pause, the state and the notification stay as they were.
            mediaRecorder.pause();
            state = IS_PAUSED;
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            return;
        }
        updateNotification(IS_PAUSED);
    }

    private void resumeRecording() {
        if (mediaRecorder == null) {
            return;
        }

        if (state != IS_PAUSED) {
            return;
        }

        mediaRecorder.resume();
        state = IS_RECORDING;
        updateNotification(IS_RECORDING);
    }

    private void exitApp() {
        // Any recording is finished first, then the exit action is broadcast and the service stops
        // itself.
        stopRecording();
        Intent exitIntent = new Intent();
        exitIntent.setAction(EXIT_BROADCAST_ACTION);
        sendBroadcast(exitIntent);
        stopSelf();
    }

    /**
     * Releases the recorder, then the virtual display, then the projection. Nulling each field
     * makes a repeat call do nothing, and the stop, pause and resume guards then return early.
     */
    private void releaseResources() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        outputPath = null;
        // Resetting state here means every path that calls this leaves the service ready for a new
        // start.
        state = IS_INITIAL;
    }

    private void deleteOutputFile() {
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    private void saveRecording() {
        long stopUptime = SystemClock.uptimeMillis();
        // Duration comes from the uptime clock, which does not advance in deep sleep: a start at
        // 10,000 and a stop at 75,500 give 65,500 ms.
        long recordTime = stopUptime - startUptime;
        if (recordTime <= 0) {
            AppLog.warn("Video duration <= 0 : " + recordTime);
        }

        // Measures the .tmp file; File.length returns 0 if the file does not exist.
        long fileSize = new File(recordedPath).length();

        videoValues.put(MediaStore.Video.Media.SIZE, fileSize);
        videoValues.put(MediaStore.Video.Media.DURATION, recordTime);

        // Hand the recorded file and its metadata over to the video repository
        VideoRepository.getInstance().insertVideo(videoValues, recordedPath);
        // Cleared so the next recording gets fresh metadata from prepareVideoValues.
        videoValues = null;
    }

    /**
     * The parameter shadows the static field. Only IS_INITIAL, IS_RECORDING and IS_PAUSED are ever
     * passed here, and each maps to its own notification.
     */
    private void updateNotification(int state) {
        switch (state) {
            case IS_INITIAL:
                RecordNotifications.showStoppedNotification(this);
                break;
            case IS_RECORDING:
                RecordNotifications.showRecordingNotification(this);
                break;
            case IS_PAUSED:
                RecordNotifications.showPausedNotification(this);
                break;
        }
    }

    public class RecordBinder extends Binder {
    }
}
