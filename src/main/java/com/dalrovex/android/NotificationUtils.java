/*
 * Builds Android notifications for the radio app. There are four builders: a one-off info
 * notification that this class posts itself, and three player variants (plain, media-style with
 * transport actions, and a custom RemoteViews layout) that it only returns for the caller to post.
 * A single shared instance holds the NotificationManager and the most recent Context, so
 * getInstance must run before any instance method. Each builder sets FLAG_ONGOING_EVENT on its
 * result. Each builder opens an activity through a PendingIntent with request code 0 and
 * FLAG_UPDATE_CURRENT, adding FLAG_IMMUTABLE on Android 12 (S) and later.
 */
package com.dalrovex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.util.HashMap;
import java.util.List;

public class NotificationUtils {

    /**
     * Channel id passed only to the media-style builder; the other builders use the Builder
     * constructor that takes no channel.
     */
    public static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default";

    private static final String TAG = "NotificationUtils";

    private static NotificationUtils instance;
    /**
     * Static and shared: replaced on every getInstance call and read by createInfoNotification,
     * while the player builders use the Context passed to them instead.
     */
    private static Context context;
    private NotificationManager manager;
    /**
     * Info notifications posted by createInfoNotification, keyed by the id each was posted under.
     */
    private HashMap<Integer, Notification> notifications;
    /**
     * Id for the next info notification: the first call posts and returns 0, the second 1, and so
     * on.
     */
    private int lastId = 0;

    private NotificationUtils(Context context) {
        NotificationUtils.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
    }

    /**
     * The first call creates the instance and takes its NotificationManager from that Context;
     * later calls keep the manager and only swap the stored Context, so createInfoNotification
     * uses the latest caller's Context.
     */
    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            NotificationUtils.context = context;
        }
        return instance;
    }

    /**
     * cancelAll removes every notification this app has shown, including player notifications that
     * callers posted themselves.
     */
    public void clear() {
        manager.cancelAll();
    }

    /**
     * Posts a notification that opens cls when tapped and returns its id; any earlier
     * notifications from the app are cancelled first, so this one is left as the only one visible.
     */
    public int createInfoNotification(String message, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability, so the immutable flag is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_white_small))
                .setAutoCancel(true)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .getNotification();
        // The flag is set on the built Notification, after the builder has finished, and stops the
        // user from swiping it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Cancelling must come before notify, or the new notification would be removed along with
        // the old ones.
        clear();
        manager.notify(lastId, notification);
        notifications.put(lastId, notification);
        // Post-increment returns the id just used and leaves the next one ready.
        return lastId++;
    }

    /**
     * Returns without posting; the station name becomes the content text under the app-name title.
     */
    public Notification createPlainPlayerNotification(Context context, Class<?> cls, boolean isPlaying, String stationName, boolean showButtons) {
        Intent intent = new Intent(context, cls);
        // NEW_TASK together with CLEAR_TASK makes a tap start the activity in a fresh task,
        // discarding any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_white))
                .setAutoCancel(true)
                .setContentText(stationName)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .getNotification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Always opens RadioStationsActivity; every action sends a media-button broadcast built by
     * MediaButtonReceiver. Example: showButtons true, showPrevNext false, isPlaying true adds
     * Pause at index 0 and Close at 1, both shown in compact view.
     */
    public Notification createMediaStylePlayerNotification(final Context context, MediaSessionCompat mediaSession, final boolean isPlaying, String title, String station, final boolean showButtons, boolean showPrevNext, final List<Integer> compactView) {
        Intent intent = new Intent(context, RadioStationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // A null station becomes an empty string in the content text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.icon_white)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(station == null ? "" : station);

        // The cancel button sends ACTION_STOP, the same action as the Close button added below.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
        // Compact-view entries are indices into the actions added below, in the order they are
        // added. With Prev/Next shown, the order is Prev 0, Play/Pause 1, Next 2, Close 3, so
        // compactView entries must fall in 0..3. Without them, Play/Pause is 0 and Close is 1.
        // Without buttons no action is added, so none is named.
        if (showButtons && showPrevNext) {
            // compactView is read only on this branch, and its entries are passed through as the
            // indices to show when collapsed.
            style.setShowActionsInCompactView(Utils.toIntArray(compactView));
        } else if (showButtons) {
            style.setShowActionsInCompactView(0, 1);
        }
        builder.setStyle(style);

        // These actions are added in a fixed order that the compact-view indices above depend on,
        // so reordering them changes which buttons show when collapsed.
        if (showButtons) {
            if (showPrevNext) {
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_prev_grey, "Prev", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
            }
            // Both branches send ACTION_PLAY_PAUSE; isPlaying only chooses the icon and label.
            if (isPlaying) {
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_pause_grey, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
            } else {
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_play_grey, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
            }
            if (showPrevNext) {
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_next_grey, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
            }
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_cancel_grey, "Close", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Builds a notification from the player_notification layout: the play button's background
     * shows pause while playing and play otherwise, and a null station name is shown as empty
     * text.
     */
    public Notification createPlayerNotification(Context context, Class<?> cls, boolean isPlaying, String stationName, boolean showButtons) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_notification);

        if (isPlaying) {
            // RemoteViews calls the named method, setBackgroundResource, on the view when the
            // layout is applied.
            views.setInt(R.id.playButtonNotif, "setBackgroundResource", R.drawable.pause);
        } else {
            views.setInt(R.id.playButtonNotif, "setBackgroundResource", R.drawable.play);
        }

        if (stationName != null) {
            views.setTextViewText(R.id.stationNameNotif, stationName);
        } else {
            views.setTextViewText(R.id.stationNameNotif, "");
        }

        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setContent replaces the standard layout with the custom views, and the other fields are
        // still set on the notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_white)
                .setContent(views)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_white_small))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .getNotification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }
}
