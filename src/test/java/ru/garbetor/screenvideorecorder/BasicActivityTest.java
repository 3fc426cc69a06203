package ru.garbetor.screenvideorecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicActivityTest {

    private Application app;
    private BasicActivity activity;

    @Before
    public void setUp() {
        Phone.mediaStore();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(BasicActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private MenuItem menuItem(int id) {
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        return menu.findItem(id);
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void launchRunsTheApplicationStart() {
        assertTrue(app instanceof ScreenRecorderApplication);
        // The sandbox keeps static state from test to test, so AppContext may hold an earlier run's
        // Application.
        assertTrue(AppContext.get().getContext() instanceof ScreenRecorderApplication);
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel("channel_screen_recorder_id"));
        assertEquals(R.id.FirstFragment, destination());
    }

    @Test
    public void microphoneItemWritesMicOn() {
        MenuItem mic = menuItem(R.id.action_mic);
        assertTrue(mic.isChecked());
        activity.onOptionsItemSelected(mic);

        assertFalse(mic.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mic_on", true));
    }

    @Test
    public void recordItemOpensInitActivityToStartRecording() {
        activity.onOptionsItemSelected(menuItem(R.id.action_record));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), started.getComponent().getClassName());
        InitActivity init = Robolectric.buildActivity(InitActivity.class, started).setup().get();
        assertNotNull(shadowOf(init).getNextStartedActivityForResult());
    }

    @Test
    public void exitBroadcastFinishesTheWindow() {
        app.sendBroadcast(new Intent("ru.garbetor.screenvideorecorder.exit"));
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondScreenAndBack() {
        activity.findViewById(R.id.button_first).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.SecondFragment, destination());

        activity.findViewById(R.id.button_second).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.FirstFragment, destination());
    }
}
