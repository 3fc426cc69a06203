package ru.garbetor.screenvideorecorder;

import android.app.Application;

import androidx.preference.PreferenceManager;

import ru.garbetor.screenvideorecorder.f.VideoRepository;
import ru.garbetor.screenvideorecorder.monetization.PurchaseManager;

/**
 * Runs the process-wide set-up that the other classes expect before their first use.
 */
public class ScreenRecorderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        VideoRepository.getInstance().init(this);
        RecordNotifications.createChannel(this);
        PurchaseManager.getInstance().initialize(this, PreferenceManager.getDefaultSharedPreferences(this));
    }
}
