package ru.garbetor.screenvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Recorder.class)
public class InitActivityTest {

    private Application app;
    private InitActivity activity;
    private ShadowActivity.IntentForResult consentRequest;

    @Before
    public void setUp() {
        Phone.recorder();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(InitActivity.class,
                InitActivity.createChangeStateIntent(app, "start", RecordService.IS_RECORDING)).setup().get();
        consentRequest = shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void refusalStartsNoService() {
        shadowOf(activity).receiveResult(consentRequest.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void consentStartsRecordingAtTheScreenSize() {
        shadowOf(activity).receiveResult(consentRequest.intent, Activity.RESULT_OK, Phone.consentData());
        assertTrue(activity.isFinishing());

        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        assertEquals(RecordService.IS_RECORDING, RecordService.state);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, Phone.Recorder.latest.getVideoWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, Phone.Recorder.latest.getVideoHeight());
    }
}
