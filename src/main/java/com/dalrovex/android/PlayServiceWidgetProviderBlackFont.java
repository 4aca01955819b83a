package com.dalrovex.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.media.session.MediaButtonReceiver;

import com.dalrovex.internetradio.R;

/**
 * Implementation of App Widget functionality.
 */
public class PlayServiceWidgetProviderBlackFont extends AppWidgetProvider {

  /**
   * Builds a fresh RemoteViews and replaces the widget's whole view with it. A null radioName or
   * songTitle therefore shows the layout's default text, not the previous value.
   */
  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId, String radioName, String songTitle, Boolean isPlaying) {

    // Construct the RemoteViews object
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.play_service_widget_provider_blackfont);
    if (radioName != null) {
      views.setTextViewText(R.id.radioName, radioName);
    }
    if (songTitle != null) {
      views.setTextViewText(R.id.songTitle, songTitle);
    }

    // The Boolean may be null, and null is treated as not playing.
    if (isPlaying != null && isPlaying) {
      views.setImageViewResource(R.id.playButton, R.drawable.ic_media_pause_gray);
      // While playing, the button sends ACTION_STOP rather than a pause. While not playing, it
      // sends ACTION_PLAY_PAUSE.
      views.setOnClickPendingIntent(R.id.playButton, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
    } else {
      views.setImageViewResource(R.id.playButton, R.drawable.ic_media_play_gray);
      views.setOnClickPendingIntent(R.id.playButton, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
    }

    // Prev and Next are rebound on every call because each update replaces all click intents.
    views.setOnClickPendingIntent(R.id.skipPrev, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    views.setOnClickPendingIntent(R.id.skipNext, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // There may be multiple widgets active, so update all of them
    for (int appWidgetId : appWidgetIds) {
      // Updates driven by the system carry no track data, so each widget shows the default text
      // and the play icon.
      updateAppWidget(context, appWidgetManager, appWidgetId, null, null, null);
    }
  }

  @Override
  public void onEnabled(Context context) {
    // Enter relevant functionality for when the first widget is created
  }

  @Override
  public void onDisabled(Context context) {
    // Enter relevant functionality for when the last widget is disabled
  }
}
