/*
 * Turns media store video rows into list items and formats their date and size for display.
 * PROJECTION fixes the column order that fromCursorRow reads by index. The thumbnail is left null
 * here and is filled in later.
 */
package ru.garbetor.screenvideorecorder.f;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoItem  {

    /**
     * The order matters: fromCursorRow reads index 0 as id, 1 as path, 2 as mime type, 3 as date
     * and 4 as size.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED, // seconds since 1970
            MediaStore.Video.Media.SIZE
    };
    public static final String[] ALBUM_FILTER =
            new String[]{"Screen Video"};
    public long id;
    public String dateText;
    public String path;
    public long size=0;
    public Bitmap thumbnail;
    public String mimeType;

    public static ArrayList<Object> fromCursor(Cursor cursor) {
        ArrayList<Object> reply = new ArrayList<>();
        // Reads from the cursor's current position to its end. A fresh cursor starts before the
        // first row, so every row is read, and an empty cursor gives an empty list.
        while (cursor.moveToNext()) {
            reply.add(fromCursorRow(cursor));
        }
        return reply;
    }


    private static VideoItem fromCursorRow(Cursor data) {
        VideoItem item = new VideoItem();
        item.id = data.getLong(0);
        item.mimeType = data.getString(2);
        item.path = data.getString(1);

        long date = data.getLong(3);
        item.size = data.getLong(4);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);

        // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to get milliseconds
        // (1,000,000,000 s becomes 1,000,000,000,000 ms). It is then formatted in English in the
        // default time zone.
        item.dateText = sdf.format(new Date(date * 1000));

        return item;
    }


    public String getSizeText() {
        if(size == 0){
            return "";
        }
        // Bytes are converted to MiB; for example 5,242,880 / 1024 / 1024 = 5.0 gives "Size: 5.00
        // Mb". The decimal separator follows the default locale.
        return "Size: " + String.format("%.02f",(float) size / 1024 / 1024)+" Mb";
    }
}
