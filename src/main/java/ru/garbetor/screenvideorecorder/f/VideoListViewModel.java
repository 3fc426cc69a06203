/*
 * Lifecycle-scoped holder of one VideoLiveData. getVideos exposes it for observing, and the delete
 * and insert calls pass straight to its asynchronous operations.
 */
package ru.garbetor.screenvideorecorder.f;

import android.app.Application;
import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class VideoListViewModel extends AndroidViewModel {

    private final VideoLiveData videos;

    public VideoListViewModel(@NonNull Application application) {
        super(application);
        // Built with the Application as its context, so the live data does not hold an activity.
        videos = new VideoLiveData(application);
    }

    public void deleteVideoById(long id) {
        videos.deleteVideoById(id);
    }

    public LiveData<List<Object>> getVideos() {
        return videos;
    }

    public void insertVideo(ContentValues values , String tempFileName) {
       videos.insertVideo(values,tempFileName);
    }

}
