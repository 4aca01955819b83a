/*
 * Plays radio station streams as a media browser service that is driven through its
 * MediaSessionCompat callback. The screens pass the station and its list as JSON in extras. play()
 * saves them to preferences, takes audio focus, goes foreground and starts a StreamReader thread.
 * That thread posts song titles, buffering progress and finally startPlayer back to the main
 * thread, and startPlayer's prepared player sets the PLAYING state. Every setState pushes the
 * session state, the notification and the widgets; only the recording stream is shared with the
 * reader thread, under recordLock.
 */
package com.dalrovex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import com.dalrovex.internetradio.InternetRadio;
import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Plays the chosen station with MediaPlayer and is driven through its media session: the screens
 * connect with MediaBrowserCompat, the notification and widgets send media buttons. A second
 * connection to the stream reads the song titles (ICY metadata) and feeds recordings; the player
 * starts once that connection has read the buffering seconds of the stream.
 */
public class PlayService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "PlayService";
    /**
     * The same id is used by startForeground and by cancel in stop, so stop removes the
     * notification that made the service foreground.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set on every playback state, both in onCreate and in setState, so the session offers all
     * these actions whatever the current state is.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    /**
     * Returned by onBind for every intent except the browser service interface, giving bound
     * clients the instance itself.
     */
    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    private final IBinder binder = new PlayBinder();
    /**
     * Main-thread handler: the reader thread posts titles, buffer progress, player start and
     * record errors through it, and the sleep timer runs on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stations travel as JSON strings, both in session extras and in the saved preferences.
     */
    private final Gson gson = new Gson();

    private MediaSessionCompat mediaSession;
    private AudioManager audioManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    /**
     * The reader of the current play; StreamReader.post compares against it so posts from a
     * cancelled or replaced reader are dropped, and stopStream sets it to null.
     */
    private StreamReader reader;
    /**
     * Last value passed to setState; isPlaying and onMediaButtonEvent decide by it.
     */
    private int state = PlaybackStateCompat.STATE_NONE;

    /**
     * Station being played or paused; null until the first play or restoreLastPlayed, and
     * updateNotification does nothing while it is null.
     */
    private StationValues currentPlyingRadio;
    private List<StationValues> currentStationList = new ArrayList<>();
    /**
     * Only stored from the play extras and echoed back by getData.
     */
    private int currentStationListNumber;
    private String playSongName;
    /**
     * 0 to 100, written on the main thread from the reader's posts and reset to 0 by play.
     */
    private int bufferedPercentage;

    // Settings; the screen sends them when they change, so they start from its saved preferences.
    private int volume;
    /**
     * Seconds of audio the reader collects before the player starts.
     */
    private int buffering;
    private boolean resumePlayAfterLostFocus;
    private boolean pauseOnHeadsetDisconnected;
    private boolean useEqualizer;
    /**
     * Index i holds preference key shortNotifButton(i+1)Checkbox; updateNotification turns the set
     * flags into compact buttons.
     */
    private boolean[] shortNotifButtons = new boolean[4];

    /**
     * True only after a transient focus loss paused playback; an explicit pause and a permanent
     * loss clear it, so a later focus gain resumes only in the transient case.
     */
    private boolean pausedByFocusLoss;
    /**
     * elapsedRealtime deadline of the sleep timer in milliseconds, 0 when no timer is set.
     */
    private long timerEnd;
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before stop so getTimer answers 0 afterwards.
            timerEnd = 0;
            stop();
        }
    };

    /**
     * recordStream is written on the reader thread by record and opened or closed on the main
     * thread; the lock keeps a write from running into a close.
     */
    private final Object recordLock = new Object();
    private OutputStream recordStream;
    /**
     * elapsedRealtime when the recording started, 0 after stopRecord; screens get it through
     * getData.
     */
    private long recTimeStart;
    private boolean recordException;
    private String recordFilePath;

    /**
     * Registered only while pauseOnHeadsetDisconnected is on; pauses when audio is about to come
     * out of the speaker.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying()) {
                pausePlaying();
            }
        }
    };
    /**
     * Tracks the registration so registerNoisyReceiver and onDestroy never register or unregister
     * twice.
     */
    private boolean noisyReceiverRegistered;

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            InternetRadio.track(PlayService.this, "onPlayFromMediaId");
            // The mediaId is not used: the list, position, settings and station all come from the
            // extras.
            currentStationList = new ArrayList<>(Arrays.asList(gson.fromJson(extras.getString("currentStationList"), StationValues[].class)));
            currentStationListNumber = extras.getInt("currentStationListNumber");
            buffering = extras.getInt("buffering");
            resumePlayAfterLostFocus = extras.getBoolean("resumePlayAfterLostFocus");
            // Keys missing from the extras read as false, hiding that button.
            readShortNotifButtons(extras);
            StationValues station = gson.fromJson(extras.getString("currentPlyingRadio"), StationValues.class);
            Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, extras.getString("tabName"), "play_radio", station.name);
            play(station);
        }

        @Override
        public void onPlay() {
            InternetRadio.track(PlayService.this, "onPlay");
            // After a service restart nothing is in memory, so the last saved station is used;
            // with none saved, play does nothing.
            if (currentPlyingRadio == null && !restoreLastPlayed()) {
                return;
            }
            // Pause released the player, so play reconnects to the stream rather than resuming it.
            play(currentPlyingRadio);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The session hands play/pause to onPlay unless the state is PLAYING; here buffering counts as playing.
            KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the play/pause key while buffering is taken here; the ACTION_UP half also
            // returns true so the session never handles either half.
            if (state == PlaybackStateCompat.STATE_BUFFERING && key != null && key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    onPause();
                }
                return true;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPause() {
            InternetRadio.track(PlayService.this, "onPause");
            // An explicit pause must not be undone by a later focus gain.
            pausedByFocusLoss = false;
            audioManager.abandonAudioFocus(PlayService.this);
            pausePlaying();
        }

        @Override
        public void onStop() {
            InternetRadio.track(PlayService.this, "onStop");
            stop();
        }

        @Override
        public void onSkipToNext() {
            InternetRadio.track(PlayService.this, "onSkipToNext");
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            InternetRadio.track(PlayService.this, "onSkipToPrevious");
            skip(-1);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            InternetRadio.track(PlayService.this, "onCommand " + command);
            if ("getData".equals(command)) {
                cb.send(0, getData());
            } else if ("getTimer".equals(command)) {
                // With 90 000 ms left, (90000 + 59999) / 60000 gives 2 minutes; with exactly 60
                // 000 ms it gives 1.
                Bundle b = new Bundle();
                // Minutes left, rounded up.
                b.putInt("timer", timerEnd == 0 ? 0 : (int) ((timerEnd - SystemClock.elapsedRealtime() + 59999) / 60000));
                cb.send(0, b);
            } else if ("setTimer".equals(command)) {
                // The pending timer is removed first so only one can run; 0 or fewer minutes just
                // cancels it.
                handler.removeCallbacks(timerRunnable);
                timerEnd = 0;
                int minutes = extras.getInt("timer");
                if (minutes > 0) {
                    // For 30 minutes the deadline is now plus 1 800 000 ms, and the runnable is
                    // posted with the same delay.
                    timerEnd = SystemClock.elapsedRealtime() + minutes * 60000L;
                    handler.postDelayed(timerRunnable, minutes * 60000L);
                }
            } else if ("setVolume".equals(command)) {
                volume = extras.getInt("volume");
                // Reaches the running player at once; a new player gets it in onPrepared.
                applyVolume();
            } else if ("setBuffering".equals(command)) {
                buffering = extras.getInt("buffering");
            } else if ("setresumePlayAfterLostFocus".equals(command)) {
                resumePlayAfterLostFocus = extras.getBoolean("resumePlayAfterLostFocus");
            } else if ("setpauseOnHeadsetDisconnected".equals(command)) {
                pauseOnHeadsetDisconnected = extras.getBoolean("pauseOnHeadsetDisconnected");
                // Registers or unregisters the receiver to match the new setting.
                registerNoisyReceiver();
            } else if ("shortNotifButton".equals(command)) {
                readShortNotifButtons(extras);
                updateNotification();
            } else if ("currentStationList".equals(command)) {
                // Only the list changes; skip finds the current station in the new list by id.
                currentStationList = new ArrayList<>(Arrays.asList(gson.fromJson(extras.getString("currentStationList"), StationValues[].class)));
            } else if ("equalizerEnabled".equals(command)) {
                useEqualizer = true;
                // Does nothing while no player exists; onPrepared applies the equalizer to the
                // next player.
                applyEqualizer();
            } else if ("equalizerDisabled".equals(command)) {
                useEqualizer = false;
                if (equalizer != null) {
                    equalizer.release();
                    equalizer = null;
                }
            } else if ("getEqualizerInfo".equals(command) || "equalizerSettingsChanged".equals(command)) {
                // Both reapply the stored settings and answer the equalizer's data, or null while
                // nothing plays.
                cb.send(0, applyEqualizer());
            } else if ("startRecord".equals(command)) {
                startRecord();
            } else if ("stopRecord".equals(command)) {
                cb.send(0, stopRecord());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        InternetRadio.track(this, "PlayService.onCreate");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "try-catch", e);
        }
        // From Android O a notification needs its channel; low importance keeps the player
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotificationUtils.NOTIFICATION_DEFAULT_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        SharedPreferences prefs = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // -1 when never saved, which applyVolume treats as leaving the player's volume alone.
        volume = prefs.getInt("volumeSeekBar", -1);
        // Automatic buffering means 2 seconds; otherwise the saved seek bar value, 3 if none.
        buffering = prefs.getBoolean("bufferAutoChecked", true) ? 2 : prefs.getInt("bufferingSeekBar", 3);
        resumePlayAfterLostFocus = prefs.getBoolean("resumePlayAfterLostFocus", true);
        pauseOnHeadsetDisconnected = prefs.getBoolean("pauseOnHeadsetDisconnected", false);
        useEqualizer = prefs.getBoolean("useEqualizer", false);
        // The screen's defaults: buttons 2, 3 and 4 until the user has chosen any.
        boolean chosen = prefs.contains("shortNotifButton1Checkbox") || prefs.contains("shortNotifButton2Checkbox")
                || prefs.contains("shortNotifButton3Checkbox") || prefs.contains("shortNotifButton4Checkbox");
        // With no key saved the flags are false, true, true, true; once any key exists, each
        // missing one reads false.
        for (int i = 0; i < 4; i++) {
            shortNotifButtons[i] = prefs.getBoolean("shortNotifButton" + (i + 1) + "Checkbox", i > 0 && !chosen);
        }
        // Registers only when the saved setting asks for it.
        registerNoisyReceiver();

        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(sessionCallback);
        // Media buttons that start a new service need the allowed actions before anything plays.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(ACTIONS).build());
        setSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // MediaBrowserCompat connections get the browser binder the session token comes through;
        // other binds get PlayBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents from the notification and widgets reach sessionCallback here;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return START_NOT_STICKY;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only the app's own screens browse this service.
        if (getPackageName().equals(clientPackageName)) {
            // The root has no children (see onLoadChildren); browsing only serves to connect to
            // the session.
            return new BrowserRoot("root", null);
        }
        // A null root refuses the connection.
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public void onDestroy() {
        InternetRadio.track(this, "PlayService.onDestroy");
        // Cancels the reader thread and releases the equalizer and player before the session goes.
        stopStream();
        handler.removeCallbacks(timerRunnable);
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
        }
        mediaSession.release();
        super.onDestroy();
    }

    /** Stops playback and the service. */
    public void stop() {
        stopStream();
        handler.removeCallbacks(timerRunnable);
        timerEnd = 0;
        audioManager.abandonAudioFocus(this);
        // STOPPED is set before leaving the foreground; updateNotification returns early at
        // STOPPED, so setState does not post the notification again.
        setState(PlaybackStateCompat.STATE_STOPPED);
        mediaSession.setActive(false);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void play(StationValues station) {
        // The old reader is cancelled and its pending posts dropped before the new station
        // replaces the fields.
        stopStream();
        currentPlyingRadio = station;
        playSongName = null;
        bufferedPercentage = 0;
        // Saved so that onPlay and skip can restore station and list after the service restarts.
        getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("currentPlyingRadio", gson.toJson(station))
                .putString("currentStationList", gson.toJson(currentStationList.toArray(new StationValues[]{})))
                .apply();
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Without focus the state shows paused and no reader starts.
            setState(PlaybackStateCompat.STATE_PAUSED);
            return;
        }
        mediaSession.setActive(true);
        // Started as well as bound, so playing goes on when the screens unbind.
        ContextCompat.startForegroundService(this, new Intent(this, PlayService.class));
        // setState calls updateNotification, which calls startForeground right after
        // startForegroundService, as a foreground start requires.
        setState(PlaybackStateCompat.STATE_BUFFERING);
        // The reader keeps the buffering value of this moment; a later setBuffering applies from
        // the next play.
        reader = new StreamReader(station, buffering);
        reader.start();
    }

    private void pausePlaying() {
        // Everything is released; onPlay reconnects to the live stream.
        stopStream();
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    /** Nothing played since the service started: the station and list the app played last, if any. */
    private boolean restoreLastPlayed() {
        SharedPreferences prefs = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        String radio = prefs.getString("currentPlyingRadio", null);
        if (radio == null) {
            return false;
        }
        String list = prefs.getString("currentStationList", null);
        if (list != null) {
            // Without a saved list the list in memory stays.
            currentStationList = new ArrayList<>(Arrays.asList(gson.fromJson(list, StationValues[].class)));
        }
        currentPlyingRadio = gson.fromJson(radio, StationValues.class);
        return true;
    }

    /** Next (1) or previous (-1) station of the list being played, wrapping round. */
    private void skip(int step) {
        // If nothing can be restored the station stays null and the first station of the list
        // plays.
        if (currentPlyingRadio == null) {
            restoreLastPlayed();
        }
        if (currentStationList.isEmpty()) {
            return;
        }
        int index = 0;
        for (int i = 0; i < currentStationList.size(); i++) {
            // Stations are matched by id; a station missing from the list leaves index 0, the
            // first one.
            if (currentPlyingRadio != null && currentStationList.get(i).id == currentPlyingRadio.id) {
                index = i + step;
                break;
            }
        }
        int size = currentStationList.size();
        // With 5 stations, step 1 from index 4 gives 5 and then 0; step -1 from index 0 gives -1,
        // and (-1 % 5 + 5) % 5 gives 4.
        play(currentStationList.get((index % size + size) % size));
    }

    private void stopStream() {
        if (reader != null) {
            // Cancel disconnects the reader's connection, which ends its blocking read.
            reader.cancel();
            reader = null;
        }
        if (equalizer != null) {
            // The equalizer sits on the player's audio session, so it goes before the player.
            equalizer.release();
            equalizer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Runs on the main thread once the reader holds the buffering seconds of the stream. */
    private void startPlayer(StreamReader from, String url) {
        // The player opens its own connection to the url the reader resolved; the reader keeps
        // reading for titles and recordings.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            // The header map needs the overload taking a context and Uri.
            if (from.station.user_agent != null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", from.station.user_agent);
                mediaPlayer.setDataSource(this, Uri.parse(url), headers);
            } else {
                mediaPlayer.setDataSource(url);
            }
            // onPrepared starts the player when preparing finishes.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogWrapper.e(TAG, "try-catch", e);
            // Pausing also cancels the reader.
            pausePlaying();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Each play makes a new player, so volume and equalizer are applied again before it
        // starts.
        applyVolume();
        if (useEqualizer) {
            applyEqualizer();
        }
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A live stream completes only when it breaks off (also after a player error).
        pausePlaying();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        InternetRadio.track(this, "onAudioFocusChange " + focusChange);
        // Gain restarts the stream only after a transient loss and only when the setting allows
        // it.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss && resumePlayAfterLostFocus && currentPlyingRadio != null) {
                play(currentPlyingRadio);
            }
            pausedByFocusLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without any later resume.
            pausedByFocusLoss = false;
            if (isPlaying()) {
                pausePlaying();
            }
        } else if (isPlaying()) {
            // A transient loss: the focus comes back with AUDIOFOCUS_GAIN.
            pausedByFocusLoss = true;
            // Any other focus change, including a loss that allows ducking, pauses while playing.
            pausePlaying();
        }
    }

    /** Buffering counts as playing: the notification and widgets then offer pause. */
    private boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    private void setState(int newState) {
        state = newState;
        // Position is unknown for a live stream; speed 1 is reported.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(newState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
        // The notification's play/pause icon and the widgets follow every state change.
        updateNotification();
        updateWidgets();
    }

    private Bundle getData() {
        // Answers the getData command and travels with every songChanged event.
        Bundle b = new Bundle();
        b.putInt("currentStationListNumber", currentStationListNumber);
        b.putString("currentPlyingRadio", currentPlyingRadio == null ? null : gson.toJson(currentPlyingRadio));
        b.putString("playSongName", playSongName);
        // The percentage travels as a string.
        b.putString("getBufferedPercentage", "" + bufferedPercentage);
        b.putInt("volume", volume);
        b.putLong("recTimeStart", recTimeStart);
        b.putBoolean("recordException", recordException);
        return b;
    }

    private void songChanged() {
        // Sent for a new title and for every new buffer percentage.
        mediaSession.sendSessionEvent("songChanged", getData());
        updateNotification();
        updateWidgets();
    }

    private void applyVolume() {
        if (mediaPlayer != null && volume > -1) {
            // Volume 40 becomes 0.4 on both channels.
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    /**
     * Applies the stored preset or band levels (the screen's offsets above the lowest level) to
     * the player's sound and answers what EquilizerActivity reads; null while nothing plays.
     */
    private Bundle applyEqualizer() {
        if (mediaPlayer == null) {
            return null;
        }
        if (equalizer == null) {
            // Priority 0 on the player's audio session; made once per player and released in
            // stopStream.
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
        }
        equalizer.setEnabled(useEqualizer);
        SharedPreferences prefs = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Position 0 means the stored custom band levels; position n means preset n - 1.
        int equalizerPresetPosition = prefs.getInt("equalizerPresetPosition", 0);
        short[] range = equalizer.getBandLevelRange();
        if (equalizerPresetPosition == 0) {
            int[] bands = gson.fromJson(prefs.getString("equalizerBands", null), int[].class);
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                // With a range of -1500 to 1500, a progress of 1500 gives level 0 and 0 gives
                // -1500; a band without a stored value gets 1500, the middle of that range.
                int progress = bands != null && bands.length > i ? bands[i] : 1500;
                equalizer.setBandLevel(i, (short) (range[0] + progress));
            }
        } else {
            equalizer.usePreset((short) (equalizerPresetPosition - 1));
        }
        Bundle b = new Bundle();
        // Keys are numbered from 0 for presets and bands, which is what the equalizer screen
        // reads.
        b.putInt("getNumberOfPresets", equalizer.getNumberOfPresets());
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            b.putString("getPresetName" + i, equalizer.getPresetName(i));
        }
        b.putInt("getNumberOfBands", equalizer.getNumberOfBands());
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            b.putInt("getCenterFreq" + i, equalizer.getCenterFreq(i));
            b.putInt("getBandLevel" + i, equalizer.getBandLevel(i));
        }
        // The lowest and highest band levels let the screen turn levels back into seek bar
        // offsets.
        b.putInt("lowerEqualizerBandLevel", range[0]);
        b.putInt("upperEqualizerBandLevel", range[1]);
        return b;
    }

    private void readShortNotifButtons(Bundle b) {
        for (int i = 0; i < 4; i++) {
            // Keys missing from the bundle read as false.
            shortNotifButtons[i] = b.getBoolean("shortNotifButton" + (i + 1) + "Checkbox");
        }
    }

    private void registerNoisyReceiver() {
        // Acts only when the setting and the registration differ.
        if (pauseOnHeadsetDisconnected && !noisyReceiverRegistered) {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Trace$$ExternalSyntheticApiModelOutline0.m(this, noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(noisyReceiver, filter);
            }
            noisyReceiverRegistered = true;
        } else if (!pauseOnHeadsetDisconnected && noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
    }

    /** Foreground with the player notification while playing; the notification stays when paused. */
    private void updateNotification() {
        // No notification before any station is chosen or after stop.
        if (currentPlyingRadio == null || state == PlaybackStateCompat.STATE_STOPPED) {
            return;
        }
        // Compact buttons are indices of Prev, Play/Pause, Next and Close; three at most.
        List<Integer> compactView = new ArrayList<>();
        // Flags true, false, true, true give 0, 2 and 3; with all four set only 0, 1 and 2 are
        // kept.
        for (int i = 0; i < 4 && compactView.size() < 3; i++) {
            if (shortNotifButtons[i]) {
                compactView.add(i);
            }
        }
        Notification notification = NotificationUtils.getInstance(this).createMediaStylePlayerNotification(this, mediaSession,
                isPlaying(), currentPlyingRadio.name, playSongName, true, true, compactView);
        // Always foreground first: a media button starts this service with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace$$ExternalSyntheticApiModelOutline0.m(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        if (!isPlaying()) {
            // Detach leaves the notification shown while the service stops being foreground.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }

    private void updateWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Widgets get null as the name while no station is known.
        String name = currentPlyingRadio == null ? null : currentPlyingRadio.name;
        for (int id : manager.getAppWidgetIds(new ComponentName(this, PlayServiceWidgetProviderBlackFont.class))) {
            PlayServiceWidgetProviderBlackFont.updateAppWidget(this, manager, id, name, playSongName, isPlaying());
        }
        for (int id : manager.getAppWidgetIds(new ComponentName(this, PlayServiceWidgetProviderWhiteFont.class))) {
            PlayServiceWidgetProviderWhiteFont.updateAppWidget(this, manager, id, name, playSongName, isPlaying());
        }
    }

    private void startRecord() {
        synchronized (recordLock) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                dir.mkdirs();
                String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
                // Characters not allowed in file names become "_", so "A/B" gives "A_B"; with no
                // station the null access is caught and reported as recordError.
                File file = new File(dir, currentPlyingRadio.name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + date + "." + currentPlyingRadio.format);
                recordStream = new FileOutputStream(file);
                recordFilePath = file.getAbsolutePath();
                recordException = false;
                // Set inside the lock, so the reader only writes once the stream and its start
                // time are both in place.
                recTimeStart = SystemClock.elapsedRealtime();
            } catch (Exception e) {
                LogWrapper.e(TAG, "try-catch", e);
                recordException = true;
                // The return skips the recordStarted event.
                mediaSession.sendSessionEvent("recordError", null);
                return;
            }
        }
        Bundle b = new Bundle();
        b.putLong("recTimeStart", recTimeStart);
        mediaSession.sendSessionEvent("recordStarted", b);
    }

    private Bundle stopRecord() {
        Bundle b = new Bundle();
        synchronized (recordLock) {
            if (recordStream != null) {
                try {
                    // Close errors are reported through recordException in the answer.
                    recordStream.close();
                } catch (IOException e) {
                    LogWrapper.e(TAG, "try-catch", e);
                    recordException = true;
                }
                recordStream = null;
            }
            b.putBoolean("recordException", recordException);
            b.putString("recordFilePath", recordFilePath);
            // Clearing the start time tells screens, through getData, that no recording runs.
            recTimeStart = 0;
            recordException = false;
        }
        return b;
    }

    /** Called by the reader with the stream's bytes. */
    private void record(byte[] bytes, int length) {
        // Called on the reader thread for every audio chunk, never for metadata; does nothing
        // without a recording.
        synchronized (recordLock) {
            if (recordStream == null) {
                return;
            }
            try {
                recordStream.write(bytes, 0, length);
            } catch (IOException e) {
                LogWrapper.e(TAG, "try-catch", e);
                // A failed write ends the recording; the error event is posted to the main thread.
                recordException = true;
                try {
                    recordStream.close();
                } catch (IOException e2) {
                    LogWrapper.e(TAG, "try-catch", e2);
                }
                recordStream = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaSession.sendSessionEvent("recordError", null);
                    }
                });
            }
        }
    }

    /** StreamTitle='...'; of an ICY metadata block, or null. */
    static String streamTitle(String metadata) {
        // For "StreamTitle='Artist - Song';StreamUrl='';" the result is "Artist - Song"; without
        // the closing "';" it is null.
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        return end < 0 ? null : metadata.substring(start, end);
    }

    /**
     * Reads the stream (with ICY metadata) on its own thread: takes the song titles, hands the
     * audio bytes to a running recording, and starts the player once the buffering seconds of
     * audio have come.
     */
    private class StreamReader extends Thread {
        final StationValues station;
        private final int bufferingSeconds;
        /**
         * Set on the main thread and read by the reader thread, hence volatile.
         */
        private volatile boolean cancelled;
        /**
         * Volatile so cancel sees the connection opened on the reader thread.
         */
        private volatile HttpURLConnection connection;

        StreamReader(StationValues station, int bufferingSeconds) {
            this.station = station;
            this.bufferingSeconds = bufferingSeconds;
        }

        void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            boolean started = false;
            boolean failed = false;
            String url = station.url;
            try {
                // The script gets the text of the station's page and returns the url to play; the
                // reader and the player both use that url.
                if (station.dyncamicScript != null) {
                    url = Utils.executeJS(PlayService.this, station.dyncamicScript.getScript(), Utils.getText(station.url));
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Asks the server to interleave metadata; icy-metaint gives the audio bytes
                // between two blocks, and 0 when missing turns metadata parsing off.
                connection.setRequestProperty("Icy-MetaData", "1");
                if (station.user_agent != null) {
                    connection.setRequestProperty("User-Agent", station.user_agent);
                }
                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                // kbps to bytes a second, 128 kbps when the bitrate is unknown.
                long toBuffer = (station.bitrate > 0 ? station.bitrate : 128) * 125L * bufferingSeconds;
                // 128 kbps and 2 seconds give 128 × 125 × 2 = 32 000 bytes; 0 seconds gives 0, and
                // the player starts after the first chunk.
                long buffered = 0;
                int untilMeta = metaInt;
                byte[] buf = new byte[8192];
                while (!cancelled) {
                    if (metaInt > 0 && untilMeta == 0) {
                        // The block is the length byte times 16: a byte of 2 gives 32 bytes, 0 an
                        // empty block without a title.
                        byte[] meta = new byte[in.readUnsignedByte() * 16];
                        in.readFully(meta);
                        final String title = streamTitle(new String(meta, StandardCharsets.UTF_8));
                        if (title != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!title.equals(playSongName)) {
                                        playSongName = title;
                                        songChanged();
                                    }
                                }
                            });
                        }
                        untilMeta = metaInt;
                        continue;
                    }
                    // A read never crosses into the next metadata block: with 5000 bytes until the
                    // block, at most 5000 are read.
                    int n = in.read(buf, 0, metaInt > 0 ? Math.min(buf.length, untilMeta) : buf.length);
                    if (n < 0) {
                        break;
                    }
                    untilMeta -= n;
                    // Only audio bytes go to the recording.
                    record(buf, n);
                    if (!started) {
                        buffered += n;
                        // 8192 of 32 000 bytes gives 25 percent; the main thread sends an event
                        // only when the percentage changes.
                        final int percent = (int) Math.min(100, toBuffer == 0 ? 100 : buffered * 100 / toBuffer);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (percent != bufferedPercentage) {
                                    bufferedPercentage = percent;
                                    songChanged();
                                }
                            }
                        });
                        // The player starts once; the loop then goes on for titles and recording
                        // until cancelled or the stream ends.
                        if (buffered >= toBuffer) {
                            started = true;
                            startPlayerLater(url);
                        }
                    }
                }
            } catch (Exception e) {
                // Disconnecting in cancel makes the read throw; that is not counted as a failure.
                if (!cancelled) {
                    LogWrapper.e(TAG, "try-catch", e);
                    failed = true;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A failure before the player started pauses; after it started the player is left
            // alone, and a cancelled reader does nothing.
            if (!started && failed) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        pausePlaying();
                    }
                });
            } else if (!started && !cancelled) {
                // A stream that ends before the buffer is full plays what there is.
                startPlayerLater(url);
            }
        }

        private void startPlayerLater(final String url) {
            // startPlayer runs on the main thread, and only while this reader is still current.
            post(new Runnable() {
                @Override
                public void run() {
                    startPlayer(StreamReader.this, url);
                }
            });
        }

        /** Runs r on the main thread unless this reader has been replaced meanwhile. */
        private void post(final Runnable r) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Also drops posts after a pause or stop, since stopStream sets reader to
                    // null.
                    if (reader == StreamReader.this) {
                        r.run();
                    }
                }
            });
        }
    }
}
