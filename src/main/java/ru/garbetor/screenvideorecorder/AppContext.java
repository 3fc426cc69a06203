/*
 * Holds one process-wide Context in a lazily created singleton. init must run before get, and get
 * throws IllegalStateException until it has.
 */
package ru.garbetor.screenvideorecorder;

import android.content.Context;

public class AppContext {

    private static AppContext instance;
    private final Context applicationContext;

    private AppContext(Context context) {
        this.applicationContext = context;
    }

    public static void init(Context context) {
        // Only the first init call stores its context; later calls are ignored for the life of the
        // process.
        if (instance == null) {
            instance = new AppContext(context);
        }
    }

    public static AppContext get() {
        if (instance == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }
        return instance;
    }

    public Context getContext() {
        return applicationContext;
    }
}
