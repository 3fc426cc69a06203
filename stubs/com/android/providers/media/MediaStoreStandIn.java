// Stand-in for the phone's media store (the system provider of authority "media"), which
// Robolectric gives in no form this app can use: a ContentProvider over an in-memory SQLite table
// that serves MediaStore.Video.Media.EXTERNAL_CONTENT_URI and its rows. It is not in the app's
// manifest: the start and the tests register it with
// Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    private static final String TABLE = "video";
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Only the external video table and its rows match here. Other media uris, such as images,
        // audio or other volumes, throw IllegalArgumentException, unlike the system provider,
        // which serves them.
        uriMatcher.addURI("media", "external/video/media", VIDEOS);
        uriMatcher.addURI("media", "external/video/media/#", VIDEO_ID);
        // The database is in memory, so every new provider instance starts with an empty table,
        // unlike the phone's persistent media store.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, album TEXT, datetaken INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, width INTEGER, height INTEGER, resolution TEXT, _size INTEGER,"
                + " duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor cursor = db.query(TABLE, projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != VIDEOS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update(TABLE, values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Like the media store, deleting a row also deletes its file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.Video.Media.DATA}, selection,
                selectionArgs, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        List<String> args = new ArrayList<>();
        int count = db.delete(TABLE, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every uri, whereas the system media provider reports a directory or
        // item type.
        return null;
    }

    /**
     * Serves ContentResolver.loadThumbnail: a PNG frame of the row's video file, made by the
     * framework's ThumbnailUtils. A file that gives no frame has no thumbnail.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No video at " + uri);
        }
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
        try {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(new File(path),
                    size == null ? new Size(96, 96) : new Size(size.x, size.y), signal);
            if (thumbnail == null) {
                throw new IOException("no frame");
            }
            File png = File.createTempFile("thumbnail", ".png", getContext().getCacheDir());
            try (OutputStream out = new FileOutputStream(png)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
            png.delete();
            return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException("No thumbnail for " + uri + ": " + e.getMessage());
        }
    }

    /** The selection for a uri: a row uri adds its id, as a parameter, to the caller's selection. */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                break;
            case VIDEO_ID:
                args.add(String.valueOf(ContentUris.parseId(uri)));
                selection = MediaStore.Video.Media._ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return selection;
    }
}
