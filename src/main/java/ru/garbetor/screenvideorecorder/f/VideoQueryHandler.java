package ru.garbetor.screenvideorecorder.f;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.garbetor.screenvideorecorder.AppLog;

// Asynchronous ContentResolver operations, modelled on android.content.AsyncQueryHandler.
// Event codes in Message.arg1: 1 query, 2 insert, 3 update, 4 delete, 5 query list.
public class VideoQueryHandler extends Handler {

    /**
     * One worker thread shared by all instances, started on first construction. This class never
     * quits it, so it lives as long as the process.
     */
    private static Looper WORKER_LOOPER;
    private Handler handler;

    /**
     * The ContentResolver this object uses to run the query.
     */
    final WeakReference<ContentResolver> resolverRef;


    /**
     * Create a new asynchronous query handler.
     *
     * @param cr the ContentResolver to use
     */
    public VideoQueryHandler(ContentResolver cr, Looper looper) {
              // The looper given here is where replies and listener callbacks run; the callers in
              // this package pass the main looper.
              super(looper);
            // Weak so queued work does not hold the resolver. If it has been collected, the worker
            // drops the request and no reply is sent.
            resolverRef = new WeakReference<ContentResolver>(cr);

            // Class lock so that concurrent constructors start only one worker thread.
            synchronized (VideoQueryHandler.class) {
                if (WORKER_LOOPER == null) {
                    HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                    thread.start();

                    WORKER_LOOPER = thread.getLooper();
                }
            }
            // Each instance gets its own worker handler on the shared looper. Requests from all
            // instances therefore run one at a time, in the order they were sent.
            handler = createWorkerHandler(WORKER_LOOPER);

    }

    /**
     * Creates the handler that runs operations on the worker looper.
     */
    protected Handler createWorkerHandler(Looper looper) {
        // Inner instance so the worker can read this object's resolverRef.
        return this.new QueryWorkerHandler(looper);
    }

    /**
     * Sets the listener that gets notified when the asynchronous query completes.
     *
     * @param listener The listener to be told when the query completes.
     */
    public void setListener(QueryCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Every reply checks for null; without a listener, results are dropped.
     */
    private QueryCompleteListener listener;
    /*
     * Worker handler: runs the requested operations on the background thread
     * and sends the result back to the reply handler.
     */
    protected class QueryWorkerHandler extends Handler {

        public QueryWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * @param msg {@link Message#obj} holds the arguments for the query.
         */
        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = resolverRef.get();
            // Returning here sends no reply, so the listener is never told about this request.
            if (resolver == null) return;

            QueryArgs args = (QueryArgs) msg.obj;
            // Token travels in what and the event code in arg1; both are copied onto the reply.
            int token = msg.what;
            int event = msg.arg1;

            switch (event) {
                case 1: // query
                    args.result = runQuery(resolver, args);
                    break;

                case 2: // insert

                    final ContentValues values = args.values;
                    try {
                        // The new row's Uri. The cookie holds the temporary file path, which is
                        // then renamed to the row's DATA path. A null DATA or cookie throws and
                        // ends in the catch below.
                        args.result = resolver.insert(args.uri, args.values);

                        //Now rename file to match title in gallery
                        final String tmpFilePath = (String) args.cookie;
                        final String path = values.getAsString(MediaStore.Video.Media.DATA);

                        args.mimeType = values.getAsString(MediaStore.Video.Media.MIME_TYPE);

                        File titleFile = new File(path);
                        File tmpFile = new File(tmpFilePath);
                        tmpFile.renameTo(titleFile);
                        // update the record again after the file has been renamed
                        resolver.update((Uri) args.result, args.values, null, null);

                    } catch (Exception e) {
                        AppLog.logException("failed to add video to media store", e);
                        // The listener then receives a null Uri for a failed insert.
                        args.result = null;
                    } finally {
                        AppLog.verbose("Current video URI: " + args.result);
                    }


                    break;
                case 4: // delete
                    args.result = resolver.delete(args.uri, args.selection, args.selectionArgs);
                    break;
                case 3: // update
                    args.result = resolver.update(args.uri, args.values, args.selection,
                            args.selectionArgs);
                    break;
                case 5: // query list
                    Cursor cursor = runQuery(resolver, args);
                    // A failed query gives a null cursor, and so an empty list.
                    ArrayList<Object> items = cursor == null ? new ArrayList<>() : VideoItem.fromCursor(cursor);
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Thumbnails are decoded here on the worker thread, so the main thread
                    // receives items with thumbnails already set, or null where none could be
                    // loaded.
                    VideoRepository.getInstance().loadThumbnails(items, resolver);

                    args.items = items;

                    break;
            }

            // Send the reply message.
            Message reply = args.replyHandler.obtainMessage(token);
            // The same args object goes back. The event code selects the matching callback in
            // handleMessage below.
            reply.obj = args;
            reply.arg1 = msg.arg1;
            reply.sendToTarget();
        }

        private Cursor runQuery(ContentResolver resolver, VideoQueryHandler.QueryArgs args) {
            // run query, catching exceptions
            try {
                Cursor cursor = resolver.query(args.uri, args.projection, args.selection,
                        args.selectionArgs, args.sortOrder);
                if (cursor != null) {
                    // Calling getCount() causes the cursor window to be filled,
                    // which will make the first access on the main thread a lot faster
                    cursor.getCount();
                }
                return cursor;
            } catch (Exception e) {

                // A failed query is logged and yields a null cursor.
                Log.w("AsyncQuery", "Exception thrown during handling EVENT_ARG_QUERY", e);
                return null;
            }
        }

    }


    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper passed to the constructor.
        VideoQueryHandler.QueryArgs args = (VideoQueryHandler.QueryArgs) msg.obj;
        int token = msg.what;
        int event = msg.arg1;
        switch (event) {
            case 1: // query
                if (listener != null)
                    listener.onQueryComplete(token, args.cookie, (Cursor) args.result);
                break;
            case 5: // query list
                if (listener != null)
                    listener.onQueryListComplete(token, args.cookie, args.items);
                break;
            case 2: // insert

                if (listener != null)
                    listener.onInsertComplete(token, args.cookie, (Uri) args.result, args.mimeType);
                break;
            case 4: // delete
                // Delete and update results are boxed row counts from the resolver.
                if (listener != null)
                    listener.onDeleteComplete(token, args.cookie, (Integer) args.result);
                break;
            case 3: // update
                if (listener != null)
                    listener.onUpdateComplete(token, args.cookie, (Integer) args.result);
                break;
        }
    }


    public final void startDelete(int token, Object cookie, Uri uri,
                                  String selection, String[] selectionArgs) {
        Message msg = handler.obtainMessage(token);
        msg.arg1 = 4; // delete

        VideoQueryHandler.QueryArgs args = new VideoQueryHandler.QueryArgs();
        args.replyHandler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;
        handler.sendMessage(msg);
    }

    public final void startInsert(int token, Object cookie, Uri uri,
                                  ContentValues values) {
        // The cookie is handed back to the listener. For insert, the worker also uses it as the
        // temporary file path.
        Message msg = handler.obtainMessage(token);
        msg.arg1 = 2; // insert

        VideoQueryHandler.QueryArgs args = new VideoQueryHandler.QueryArgs();
        args.replyHandler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.values = values;
        msg.obj = args;
        handler.sendMessage(msg);
    }


    public void startQuery(int token, Object cookie, Uri uri, String[] projection,
                           String selection, String[] selectionArgs, String orderBy) {
        Message msg = handler.obtainMessage(token);
        // Always sent as a list query, so the result arrives through onQueryListComplete as
        // VideoItems, not as a cursor.
        msg.arg1 = 5; // query list

        VideoQueryHandler.QueryArgs args = new VideoQueryHandler.QueryArgs();
        args.replyHandler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.sortOrder = orderBy;
        args.cookie = cookie;
        msg.obj = args;

        handler.sendMessage(msg);
    }


    /**
     * The information we send across when we do an asynchronous query request.
     * and receive message with reply
     */
    protected static final class QueryArgs {
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String sortOrder;
        public Handler replyHandler;
        public Object cookie;
        public Object result;
        public ContentValues values;
        public List<Object> items;

        public String mimeType;
    }

    /**
     * Interface to listen for completed query operations.
     */
    interface QueryCompleteListener {
        /**
         * Called when an asynchronous cursor query is completed.
         *
         * @param token  the token to identify the query
         * @param cookie the cookie object passed in with the request
         * @param cursor The cursor holding the results from the query.
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onUpdateComplete(int token, Object cookie, int result);

        void onInsertComplete(int token, Object cookie, Uri uri, String mimeType);

        void onQueryListComplete(int token, Object cookie, List<Object> items);

        void onDeleteComplete(int token, Object cookie, int result);
    }
}
