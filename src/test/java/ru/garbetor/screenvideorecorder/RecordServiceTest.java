package ru.garbetor.screenvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Recorder.class)
public class RecordServiceTest {

    private Application app;
    private ServiceController<RecordService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.recorder();
        controller = Robolectric.buildService(RecordService.class).create();
    }

    private void start() {
        send(RecordService.createStartIntent(app, "start", Activity.RESULT_OK, Phone.consentData(),
                Phone.metrics(1080, 1920, 420)));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private List<String> actionTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Taps the notification's action with this title, as the user would. */
    private void tap(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                send(shadowOf(action.actionIntent).getSavedIntent());
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + actionTitles());
    }

    private String title() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    private Cursor savedRows() {
        return app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media._ID},
                MediaStore.Video.Media.ALBUM + "=?", new String[]{"Screen Video"}, null);
    }

    @Test
    public void startRecordsWithMicAndPostsRecordingNotification() {
        assertEquals(app.getString(R.string.recording_stopped), title());
        start();

        assertEquals(RecordService.IS_RECORDING, RecordService.state);
        assertEquals(app.getString(R.string.video_recording), title());
        assertEquals(List.of("Stop", "Pause", "Exit"), actionTitles());
        assertEquals(MediaRecorder.AudioSource.MIC, Phone.Recorder.latest.getAudioSource());
        assertEquals(1080, Phone.Recorder.latest.getVideoWidth());
        assertEquals(1920, Phone.Recorder.latest.getVideoHeight());
    }

    @Test
    public void pauseAndResumeFromTheNotification() {
        start();
        tap("Pause");
        assertEquals(RecordService.IS_PAUSED, RecordService.state);
        assertEquals(app.getString(R.string.recording_paused), title());
        assertEquals(List.of("Stop", "Record", "Exit"), actionTitles());

        tap("Record");
        assertEquals(RecordService.IS_RECORDING, RecordService.state);
        assertEquals(List.of("Stop", "Pause", "Exit"), actionTitles());
    }

    @Test
    public void stopSavesTheVideoAndOpensItsThumbnail() {
        Phone.mediaStore();
        start();
        String tmp = Phone.Recorder.latest.getOutputPath();
        tap("Stop");
        Phone.settle();

        assertEquals(RecordService.IS_INITIAL, RecordService.state);
        assertEquals(app.getString(R.string.recording_stopped), title());
        String path;
        long id;
        try (Cursor rows = savedRows()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            path = rows.getString(0);
            assertEquals(Phone.RECORDED_BYTES, rows.getLong(1));
            assertTrue(rows.getLong(2) >= 0);
            assertEquals("video/mp4", rows.getString(3));
            id = rows.getLong(4);
        }
        assertEquals(tmp, path + ".tmp");
        assertTrue(path.endsWith("/Screen Video/" + new File(path).getName()));
        assertFalse(new File(tmp).exists());
        assertEquals(Phone.RECORDED_BYTES, new File(path).length());

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                opened.getParcelableExtra("extra_thumbnail_uri"));
        assertEquals("video/mp4", opened.getStringExtra("extra_thumbnail_mime"));
    }

    @Test
    public void exitSavesSendsTheExitBroadcastAndStops() {
        Phone.mediaStore();
        start();
        tap("Exit");
        Phone.settle();

        try (Cursor rows = savedRows()) {
            assertEquals(1, rows.getCount());
        }
        assertEquals("ru.garbetor.screenvideorecorder.exit",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void micOffRecordsNoAudio() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mic_on", false).commit();
        start();

        assertEquals(RecordService.IS_RECORDING, RecordService.state);
        assertEquals(0, Phone.Recorder.latest.getAudioSource());
        assertEquals(0, Phone.Recorder.latest.getAudioEncoder());
    }

    @Test
    public void intentsWithoutConsentOrStateAreIgnored() {
        send(RecordService.createStartIntent(app, "start", Activity.RESULT_OK, null, null));
        send(RecordService.createStateIntent(app, "none", null));

        assertEquals(RecordService.IS_INITIAL, RecordService.state);
        assertNull(Phone.Recorder.latest);
        assertEquals(app.getString(R.string.recording_stopped), title());
    }

    @Test
    public void stopWithNoValidDataDeletesTheTmpFile() {
        Phone.mediaStore();
        start();
        String tmp = Phone.Recorder.latest.getOutputPath();
        assertTrue(new File(tmp).exists());
        Phone.Recorder.failing = "stop";
        tap("Stop");
        Phone.settle();

        assertFalse(new File(tmp).exists());
        try (Cursor rows = savedRows()) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(RecordService.IS_INITIAL, RecordService.state);
        assertEquals(app.getString(R.string.recording_stopped), title());
    }

    @Test
    public void recorderNotReadyShowsToastAndReleasesIt() {
        Phone.Recorder.failing = "start";
        start();

        assertEquals(app.getString(R.string.media_recorder_is_not_ready_for_work), ShadowToast.getTextOfLatestToast());
        assertEquals(Phone.Recorder.STATE_RELEASED, Phone.Recorder.latest.getState());
        assertEquals(RecordService.IS_INITIAL, RecordService.state);
        assertEquals(app.getString(R.string.recording_stopped), title());
    }

    @Test
    public void failedInsertOpensTheThumbnailScreenWithoutUri() {
        start();
        String tmp = Phone.Recorder.latest.getOutputPath();
        tap("Stop");
        Phone.settle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getParcelableExtra("extra_thumbnail_uri"));
        assertTrue(new File(tmp).exists());
    }
}
