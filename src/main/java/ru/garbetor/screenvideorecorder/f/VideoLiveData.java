/*
 * Keeps the list of recorded videos current while it is observed. On activation it queries the
 * media store and registers a ContentObserver on the video table, so later changes trigger a fresh
 * query; the observer is unregistered on deactivation. Each operation builds a new
 * VideoQueryHandler on the main looper. Its worker thread makes the resolver call, and
 * queryListener receives the reply on the main thread. Only list-query replies change the value;
 * insert replies open the thumbnail screen.
 */
package ru.garbetor.screenvideorecorder.f;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.LiveData;

import java.util.List;

import ru.garbetor.screenvideorecorder.AppLog;
import ru.garbetor.screenvideorecorder.ThumbnailActivity;

public class VideoLiveData extends LiveData<List<Object>> {
    private final Context context;


    public VideoLiveData(Context context) {

        this.context = context;
    }

    @Override
    protected void onActive() {
        super.onActive();

        AppLog.debug("VideoLiveData - onActive ");
        // Loading here gives a newly active observer current data instead of waiting for the next
        // media store change.
        reloadVideos();

        context.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                contentObserver);

    }

    @Override
    protected void onInactive() {

        // This pairs with the registration in onActive; without it, changes would keep starting
        // reloads with nobody observing.
        context.getContentResolver().unregisterContentObserver(contentObserver);
        super.onInactive();

    }

    public void deleteVideoById(long id) {
        // deletes the video with the given id from the media store
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // The main looper makes the listener callbacks run on the main thread, which setValue
        // requires.
        VideoQueryHandler handler = new VideoQueryHandler(context.getContentResolver(), Looper.getMainLooper());
        handler.setListener(queryListener);

        // onDeleteComplete only logs, so the list is refreshed through the content observer's
        // change callback rather than by this reply.
        handler.startDelete(1, this, uri, MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(id)});
    }


    /**
     * Adds a new video to the media store database and moves the temporary file to its path
     *
     * @param values the values params to be inserted to database
     * @param fileName path of the temporary video file
     */
    public void insertVideo(ContentValues values, String fileName) {

        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        VideoQueryHandler handler = new VideoQueryHandler(context.getContentResolver(), Looper.getMainLooper());
        handler.setListener(queryListener);

        // The temporary file name travels as the cookie. After the insert, the worker renames that
        // file to the DATA path in values.
        handler.startInsert(2, fileName, uri, values);
    }


    /**
     * Read videos table and only load videos from album
     * VideoItem.ALBUM_FILTER=new String[]{"Screen Video"}; .
     * Also updated actual list of video items and notified observers
     */
    public void reloadVideos() {

        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        VideoQueryHandler handler = new VideoQueryHandler(context.getContentResolver(), Looper.getMainLooper());
        handler.setListener(queryListener);

        // The newest videos come first by date_modified. The worker builds VideoItems and loads
        // their thumbnails before replying.
        handler.startQuery(3, this, uri, VideoItem.PROJECTION,
                MediaStore.Video.Media.ALBUM + "=?",
                VideoItem.ALBUM_FILTER, "date_modified desc");

    }

    final VideoQueryHandler.QueryCompleteListener queryListener = new VideoQueryHandler.QueryCompleteListener() {
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            AppLog.debug("onQueryComplete CompleteListener");

        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {
            AppLog.debug("onUpdateComplete CompleteListener");


        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri, String mimeType) {
            AppLog.debug("onInsertComplete CompleteListener");


            // The new row's uri and mime type go to ThumbnailActivity as extras; the uri is null
            // if the insert failed.
            Intent intent = ThumbnailActivity.createIntent(context);
            intent.putExtra("extra_thumbnail_uri", uri);
            intent.putExtra("extra_thumbnail_mime", mimeType);
            context.startActivity(intent);

        }

        @Override
        public void onQueryListComplete(int token, Object cookie, List<Object> items) {
            AppLog.debug("onQueryCompleteList CompleteListener");

            // This runs on the main thread because the handler was built on the main looper.
            setValue(items);
        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {
            AppLog.debug("onDeleteComplete CompleteListener");

        }
    };

    @Override
    public void setValue(List<Object> value) {
        super.setValue(value);
    }

    /**
     * With no Handler, onChange runs on whichever thread delivers the notification. reloadVideos
     * only posts a message there, and its reply still arrives on the main looper.
     */
    final ContentObserver contentObserver = new ContentObserver(null)

    {
        @Override
        public void onChange ( boolean selfChange){
        super.onChange(selfChange);
        AppLog.debug("VideoContentObserver - onChange " + selfChange);

        // Changes flagged as self-changes are skipped; any other change reloads the whole list.
        if (!selfChange) {


            reloadVideos();
        }

    }
    };
}
