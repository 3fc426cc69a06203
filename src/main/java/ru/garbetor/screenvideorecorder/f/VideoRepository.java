/*
 * Process-wide singleton that loads video thumbnails and relays inserts to a view model it creates
 * itself. Thumbnail loading depends on the API level: Android Q and later use
 * ContentResolver.loadThumbnail with a content uri, and older versions use
 * MediaStore.Video.Thumbnails.getThumbnail with the row id. init must run before insertVideo,
 * because viewModel is null until then.
 */
package ru.garbetor.screenvideorecorder.f;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import java.io.IOException;
import java.util.List;

public class VideoRepository {
    private VideoListViewModel viewModel;
    private static VideoRepository INSTANCE = new VideoRepository();

    private VideoRepository() {
    }


    public static VideoRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Gives a 64x64 thumbnail on Q and later, or MICRO_KIND on older versions. It returns null
     * when loadThumbnail throws IOException or the older call finds nothing.
     */
    public Bitmap getThumbnail(long videoId, ContentResolver resolver) {

        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
            try {
                bitmap = resolver.loadThumbnail(uri, new Size(64,64), null);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

             bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    resolver, videoId,
                    MediaStore.Video.Thumbnails.MICRO_KIND,
                    null);
        }


        return bitmap;
    }

    /**
     * Loads the thumbnail of the video with the given content uri
     *
     * @param context source context
     * @param uri uri of video  to get thumnail for
     * @return the thumbnail, or null if it could not be loaded
     */
        public Bitmap getThumbnailForUri(Context context, Uri uri) {
        //get thumbnail for video item
        Bitmap bitmap = null;
        // Q and later ask for a 512x384 size; older versions use MINI_KIND, which is larger than
        // the list's MICRO_KIND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                bitmap = context.getContentResolver().loadThumbnail(uri, new Size(512, 384), null);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            //method to get thumbnail by content_id is deprecated  since 29
            ContentResolver resolver = context.getContentResolver();
            // On older versions the numeric id comes from the uri's last path segment, so
            // ".../video/media/42" gives 42. A non-numeric segment throws NumberFormatException.
            String segment = uri.getLastPathSegment();
            if(segment != null) {
                long id = Long.parseLong(segment);
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        resolver, id,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        null);
            }
        }
        return bitmap;
    }


    public void init(Application application) {

        // The view model is built directly, not through a ViewModelProvider, so no ViewModelStore
        // owns or clears it.
        viewModel = new VideoListViewModel(application);
    }

    public void insertVideo(ContentValues values, String tempFileName) {
        viewModel.insertVideo(values, tempFileName);
    }

    /**
     * Called on the worker thread while list queries are handled. Ad entries are ignored and items
     * that already have a thumbnail are skipped, so a second call on the same list only fills the
     * gaps.
     */
    public void loadThumbnails(List<Object> items, ContentResolver resolver) {
        Bitmap thumbnail;

        for (Object item : items) {
            if(item instanceof VideoItem){
                thumbnail = ((VideoItem) item).thumbnail;
                if( thumbnail != null){
                    continue;
                }
                ((VideoItem) item).thumbnail = getThumbnail(((VideoItem) item).id, resolver);
            }
        }

    }
}
