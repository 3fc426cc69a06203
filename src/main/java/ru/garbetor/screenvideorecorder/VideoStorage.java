/*
 * Singleton that resolves the app-specific Movies directory on external storage and creates parent
 * folders for output paths. The holder idiom builds it on the first getInstance call, which throws
 * unless AppContext.init has already run.
 */
package ru.garbetor.screenvideorecorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class VideoStorage {

    private static class InstanceHolder {
        private final static VideoStorage INSTANCE = new VideoStorage(AppContext.get().getContext());
    }

    public static VideoStorage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public final String directory;

    public boolean ensureParentDirectory(String path) {
        File file = new File(path);
        File parent = file.getParentFile();

        // Returns true only if the parent ends up as a directory, either one that already existed
        // or one mkdirs just created.
        if (parent.exists()) {
            return parent.isDirectory();
        } else {
            return parent.mkdirs();
        }
    }

    private VideoStorage(Context ctx) {
        directory = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath();
    }
}
