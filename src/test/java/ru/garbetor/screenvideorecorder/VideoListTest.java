/*
 * Runs the video list screen under Robolectric. setUp fills the media store with two rows in the
 * "Screen Video" album and one in another album, starts BasicActivity and idles the main looper
 * until the RecyclerView has its rows. Each test then reads the adapter and the laid-out rows,
 * clicks or swipes them, and checks the intents started, the file deleted or the cursors closed.
 * row() and id() need a position that is already laid out, and position 0 always holds the banner,
 * never a video. WatchedStore takes over authority "media" only in the last test, which first
 * resets its static state.
 */
package ru.garbetor.screenvideorecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaStoreStandIn;
import com.yandex.mobile.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.garbetor.screenvideorecorder.f.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    private Application app;
    private Uri older;
    private Uri newer;
    /**
     * A real temporary file sits behind the older row, so the swipe test can see that deleting the
     * row removes it; the other rows' paths name no file.
     */
    private File olderFile;
    private BasicActivity activity;
    private RecyclerView list;

    /** The media store, watched: it keeps each cursor that it hands out, or refuses every query. */
    public static class WatchedStore extends MediaStoreStandIn {
        /**
         * These are static because Robolectric creates the provider itself from the class. The
         * last test clears both before registering it, since they can outlive a test.
         */
        static final List<Cursor> cursors = new ArrayList<>();
        static boolean refusing;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            if (refusing) {
                throw new SecurityException("no access to the media store");
            }
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // The cursor is kept even after the caller closes it, so the test can check isClosed()
            // on each one.
            cursors.add(cursor);
            return cursor;
        }
    }

    @Before
    public void setUp() throws IOException {
        Phone.mediaStore();
        app = RuntimeEnvironment.getApplication();
        olderFile = File.createTempFile("older", ".mp4");
        // Worked numbers for the first test: date_modified 1_600_000_000 is in seconds and gives
        // the day that the description must start with, and 5 * 1024 * 1024 = 5,242,880 bytes
        // shows as "Size: 5.00 Mb".
        older = insert("Screen Video", olderFile.getPath(), 1_600_000_000L, 5 * 1024 * 1024, "video/mp4");
        // This row is newer by date_modified, so it lists first; its size of 0 leaves the content
        // text empty.
        newer = insert("Screen Video", "/sdcard/newer.3gp", 1_700_000_000L, 0, "video/3gpp");
        // This row is the newest of all but outside the album, so it must not be listed: the count
        // is 3 only when it is left out.
        insert("Camera", "/sdcard/camera.mp4", 1_800_000_000L, 1024, "video/mp4");

        // setup() creates, starts and resumes the activity; show() then lets the list load from
        // the rows above.
        activity = Robolectric.buildActivity(BasicActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        show();
    }

    private Uri insert(String album, String path, long dateModified, long size, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateModified);
        values.put(MediaStore.Video.Media.SIZE, size);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Lets the media-store queries answer and the list lay out its rows. */
    private void show() {
        // idleFor also moves the paused main looper's clock one second on, so work posted with a
        // delay inside that second runs too. The second call runs whatever the first call or
        // Phone.settle() posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** show(), then waits for the given number of rows. */
    private void showRows(int count) throws InterruptedException {
        show();
        // The adapter's differ compares the old and new list on a thread of its own.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // If the count is still wrong after every round, the test fails here with both counts
        // rather than at a later row lookup.
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private View row(int position) {
        // The position must already be laid out, as findViewHolderForAdapterPosition gives null
        // for one that is not.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private long id(int position) {
        // Position 0 holds the banner, an AdView rather than a VideoItem, so only positions from 1
        // on have an id.
        return ((VideoItem) ((VideoListAdapter) list.getAdapter()).getItem(position)).id;
    }

    @Test
    public void showsTheAlbumNewestFirstWithABanner() {
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // 3 is the banner plus the two album rows.
        assertEquals(3, adapter.getItemCount());
        assertTrue(adapter.getItem(0) instanceof AdView);
        assertTrue(((ViewGroup) row(0)).getChildAt(0) instanceof AdView);
        // The id is the last path segment of the row uri that insert returned; newer
        // (1_700_000_000) must come before older (1_600_000_000).
        assertEquals(Long.parseLong(newer.getLastPathSegment()), id(1));
        assertEquals(Long.parseLong(older.getLastPathSegment()), id(2));

        assertTrue(((TextView) row(2).findViewById(R.id.description)).getText().toString()
                .startsWith("Sun, 13 Sep 2020"));
        assertEquals("Size: 5.00 Mb", ((TextView) row(2).findViewById(R.id.content)).getText().toString());
        // The newer row's size of 0 gives no size text at all.
        assertEquals("", ((TextView) row(1).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void shareSendsTheVideoUriAndType() {
        // Row 2 is the older mp4 row, whose uri and type the share must carry.
        row(2).findViewById(R.id.shareView).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(older, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void tapOpensTheThumbnailScreenThatPlaysTheVideo() {
        // Row 1 is the newer 3gpp row.
        row(1).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newer, opened.getParcelableExtra("extra_thumbnail_uri"));
        assertEquals("video/3gpp", opened.getStringExtra("extra_thumbnail_mime"));

        // The screen is built from the intent that the list started, as the system would launch
        // it.
        ActivityController<ThumbnailActivity> screen = Robolectric.buildActivity(ThumbnailActivity.class, opened).setup();
        screen.get().findViewById(R.id.imageView).performClick();
        Intent play = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(newer, play.getData());
        assertEquals("video/3gpp", play.getType());

        // The banners are looked up while the screen is alive. Afterwards each must be
        // transparent, the colour the AdView's destroy() paints, whereas loadAd paints an opaque
        // one.
        View[] banners = {screen.get().findViewById(R.id.ad_view), screen.get().findViewById(R.id.ad_view_banner_yandex)};
        // Pausing, resuming and pausing again before stop and destroy walks the full lifecycle
        // that the banners go through.
        screen.pause().resume().pause().stop().destroy();
        for (View banner : banners) {
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) banner.getBackground()).getColor());
        }
    }

    @Test
    public void swipeDeletesTheVideoAndItsFile() throws InterruptedException {
        View card = row(2);
        long time = SystemClock.uptimeMillis();
        // This is the vertical middle of the card.
        float y = card.getTop() + card.getHeight() / 2f;
        int width = list.getWidth();
        // A right-to-left drag across the row: down 10 px from the right edge, then ten moves 20
        // ms apart, each shifting (width - 20) / 10 px left, so the last move reaches x = 10, then
        // up there at 220 ms. For a 480 px list each step is 46 px, from 470 to 10.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    width - 10 - step * (width - 20) / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 10, y, 0));
        // Left are the banner and the newer row.
        showRows(2);
        assertEquals(Long.parseLong(newer.getLastPathSegment()), id(1));
        // Deleting the row also deleted the file at its path.
        assertFalse(olderFile.exists());
    }

    @Test
    public void reloadsCloseTheirCursorsAndAFailedQueryLeavesOnlyTheBanner() throws InterruptedException {
        // Reset first, as the static list and flag may hold values from an earlier test.
        WatchedStore.cursors.clear();
        WatchedStore.refusing = false;
        // From here "media" is served by a fresh WatchedStore with an empty table, so the one
        // insert below gives a list of the banner plus one row.
        Robolectric.setupContentProvider(WatchedStore.class, "media");
        insert("Screen Video", "/sdcard/watched.mp4", 1_700_000_000L, 1024, "video/mp4");
        showRows(2);
        // Every cursor handed out so far, by the first load and by each reload, must be closed
        // once the rows show.
        assertFalse(WatchedStore.cursors.isEmpty());
        for (Cursor cursor : WatchedStore.cursors) {
            assertTrue(cursor.isClosed());
        }

        // Every query now throws SecurityException; notifyChange makes the list reload, and the
        // failed load must leave only the banner.
        WatchedStore.refusing = true;
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        showRows(1);
        assertTrue(((VideoListAdapter) list.getAdapter()).getItem(0) instanceof AdView);
    }
}
