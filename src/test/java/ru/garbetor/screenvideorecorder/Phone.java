package ru.garbetor.screenvideorecorder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import com.android.providers.media.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;

/**
 * The phone's part in the tests: its media store, a camcorder profile, screen-capture consent
 * data, an encoder that writes the output file, and waiting for the app's worker thread.
 */
final class Phone {

    static final int RECORDED_BYTES = 5 * 1024 * 1024;

    private Phone() {
    }

    static MediaStoreStandIn mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** MediaProjection's callback rule, which a phone applies to apps that target 34 and later. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * A camcorder profile, and the app's target (29) honoured: Robolectric turns on every compat
     * change it doesn't know, where a phone would leave this one off.
     */
    static void recorder() {
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK;
            }
        });
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8_000_000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128_000, 44_100, 2));
        Recorder.latest = null;
        Recorder.failing = null;
    }

    /** What the consent dialog hands back: a projection token for MediaProjectionManager. */
    static Intent consentData() {
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return true;
                            }
                            return type == int.class ? 0 : method.getName().equals("asBinder") ? this : null;
                        });
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    static Bundle metrics(int width, int height, int densityDpi) {
        Bundle metrics = new Bundle();
        metrics.putInt("widthPixels", width);
        metrics.putInt("heightPixels", height);
        metrics.putInt("densityDpi", densityDpi);
        return metrics;
    }

    /** Runs the app's media-store worker and the main looper until both are idle. */
    static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("AsyncQueryWorker")) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The phone's encoder: on start it writes RECORDED_BYTES to the output file. failing names
     * the call that throws instead: "start" (not ready) or "stop" (no valid data).
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static Recorder latest;
        static String failing;

        @Implementation
        @Override
        protected void prepare() {
            latest = this;
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            if ("start".equals(failing)) {
                throw new IllegalStateException("not ready");
            }
            super.start();
            try (RandomAccessFile file = new RandomAccessFile(getOutputPath(), "rw")) {
                file.setLength(RECORDED_BYTES);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            if ("stop".equals(failing)) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }
}
