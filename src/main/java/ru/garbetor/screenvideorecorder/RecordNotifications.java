/*
 * Builds the ongoing foreground notification that shows and controls the recording service's
 * state: stopped, recording or paused. Each show method rebuilds the whole notification on the
 * shared channel and calls startForeground with id 2, so it replaces the previous notification
 * rather than adding one. Most action buttons wrap intents from RecordService.createStateIntent
 * that carry a target state back to the service's onStartCommand. The start button instead goes
 * through InitActivity. On Android O and above, createChannel must have run before these
 * notifications can be displayed.
 */
package ru.garbetor.screenvideorecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

final class RecordNotifications {

    /**
     * The channel created here and every builder must use the same id, or notifications point at a
     * channel that does not exist.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "channel_screen_recorder_id";

    public static void createChannel(Context context) {
        // Notification channels exist only from API 26 (O); on older releases the builder's
        // channel id is ignored, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence channelName = context.getString(R.string.channel_name);
        String channelDescription = context.getString(R.string.channel_description);
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(channelDescription);
        // Public visibility lets the full content appear on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // getSystemService(Class) needs API 23, which the O check above already guarantees.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronizing on the class serializes the three show methods, so overlapping state changes
     * cannot interleave their startForeground calls.
     */
    static synchronized void showPausedNotification(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
        builder.setShowWhen(false);
        builder.setContentTitle(service.getString(R.string.recording_paused));
        builder.setColor(ContextCompat.getColor(service, R.color.colorAccent));
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        // Since each state change rebuilds the notification under the same id, alerting only once
        // keeps those updates from signalling the user again.
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_videocam_24dp);
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing with no auto cancel keeps the user from dismissing the notification while the
        // service runs in the foreground.
        builder.setOngoing(true);

        // Every PendingIntent here uses request code 1. They stay distinct because each intent has
        // a different category, which Intent.filterEquals compares. FLAG_UPDATE_CURRENT therefore
        // refreshes only the extras of the matching action.
        PendingIntent stopRecordPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "stop", RecordService.IS_INITIAL),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_stop_24dp,
                service.getString(R.string.stop_record),
                stopRecordPending).build());
        // Resume sends IS_CONTINUE, which the service acts on only from Android N.
        PendingIntent resumeRecordPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "resume", RecordService.IS_CONTINUE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_play_24dp,
                service.getString(R.string.start_record),
                resumeRecordPending).build());
        PendingIntent cancelPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "cancel", RecordService.IS_EXITING),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_cancel_24dp, service.getString(R.string.exit), cancelPending);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indices follow the order the actions were added (0 stop, 1 resume, 2 exit), so all three
        // show in the collapsed view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        // Tapping the body opens BasicActivity. An activity PendingIntent is keyed apart from the
        // service ones, so sharing request code 1 causes no clash.
        builder.setContentIntent(PendingIntent.getActivity(service, 1, new Intent(service, BasicActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        // Id 2 is shared by all three states, so this replaces whatever the previous state showed
        // and keeps the service in the foreground.
        service.startForeground(2, builder.build());
    }

    static synchronized void showStoppedNotification(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
        builder.setShowWhen(false);
        builder.setContentTitle(service.getString(R.string.recording_stopped));
        builder.setColor(ContextCompat.getColor(service, R.color.colorAccent));
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_videocam_24dp);
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);

        // Start goes through InitActivity rather than straight to the service. startRecording
        // returns early without the RESULT_DATA extra, which a plain state intent does not carry.
        PendingIntent startRecordPending = PendingIntent.getActivity(service, 1,
                InitActivity.createChangeStateIntent(service, "start", RecordService.IS_RECORDING),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_record_24dp,
                service.getString(R.string.start_record),
                startRecordPending).build());
        PendingIntent cancelPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "cancel", RecordService.IS_EXITING),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_cancel_24dp, service.getString(R.string.exit), cancelPending);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Only two actions exist in this state: 0 start, 1 exit.
        mediaStyle.setShowActionsInCompactView(0, 1);
        builder.setStyle(mediaStyle);

        builder.setContentIntent(PendingIntent.getActivity(service, 1, new Intent(service, BasicActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        service.startForeground(2, builder.build());
    }

    static synchronized void showRecordingNotification(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
        builder.setShowWhen(false);
        builder.setContentTitle(service.getString(R.string.video_recording));
        builder.setColor(ContextCompat.getColor(service, R.color.colorAccent));
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_videocam_24dp);
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);

        PendingIntent stopRecordPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "stop", RecordService.IS_INITIAL),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_stop_24dp,
                service.getString(R.string.stop_record),
                stopRecordPending).build());

        int sdkInt = Build.VERSION.SDK_INT;
        // Pausing MediaRecorder is only available since Android N
        if (sdkInt >= Build.VERSION_CODES.N) {
            // Added only on N and above; when present it becomes action index 1 and exit moves to
            // 2.
            PendingIntent pauseRecordPending = PendingIntent.getService(service, 1,
                    RecordService.createStateIntent(service, "pause", RecordService.IS_PAUSED),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_pause_24dp,
                    service.getString(R.string.pause),
                    pauseRecordPending).build());
        }

        PendingIntent cancelPending = PendingIntent.getService(service, 1,
                RecordService.createStateIntent(service, "cancel", RecordService.IS_EXITING),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_cancel_24dp, service.getString(R.string.exit), cancelPending);

        // Compact-view indices must match the actions actually added: on N and above stop, pause
        // and exit (0, 1, 2); below N only stop and exit (0, 1).
        if (sdkInt >= Build.VERSION_CODES.N) {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            builder.setStyle(mediaStyle);
        } else {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
        }

        builder.setContentIntent(PendingIntent.getActivity(service, 1, new Intent(service, BasicActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        service.startForeground(2, builder.build());
    }
}
