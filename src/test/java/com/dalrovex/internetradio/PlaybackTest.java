/*
 * Plays stations through RadioStationsActivity and a bound PlayService and checks what the user
 * sees and hears. Before each test it opens the main screen, gives ShadowMediaPlayer a media entry
 * for every station stream so the shadow player can prepare, then binds the service and keeps the
 * instance. Notification and widget buttons run as on a device: the pending intent is sent, and
 * each started media-button intent is passed to the service's onStartCommand. Tests then wait on
 * the media controller's playback state and the caption text. After each test the service is
 * stopped so no stream outlives it.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrovex.android.EquilizerActivity;
import com.dalrovex.android.NotificationPlayerManagerService;
import com.dalrovex.android.PlayService;
import com.dalrovex.android.PlayServiceWidgetProviderBlackFont;
import com.dalrovex.android.SetTimerDialog;
import com.dalrovex.android.StationValues;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Playback through the main screen and PlayService, as a user drives them. */
@RunWith(AppTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RadioStationsActivity> controller;
    private RadioStationsActivity a;
    private PlayService service;

    @Before
    public void openMainScreen() {
        controller = AndroidHost.startMainScreen();
        a = controller.get();
        for (StationValues s : stations()) {
            for (String url : s.urls) {
                // Each stream gets a 60 000 ms duration and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
            }
        }
        // The dynamic station's real stream URL is not in any station's list, because it is found
        // in a page, so it is registered here on the server's base address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AndroidHost.startServer() + "/stream/5"), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The connection keeps the service instance from the binder; later tests read its private
        // fields and call it directly.
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((PlayService.PlayBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Binding completes asynchronously, and every test needs the service instance.
        AndroidHost.waitUntil(() -> service != null);
    }

    @After
    public void stopStreams() {
        // The service is null if binding never finished.
        if (service != null) {
            service.stop();
        }
    }

    private List<StationValues> stations() {
        return CatalogueTest.stations(a);
    }

    /**
     * Finds the station by name in the shown list and clicks its row; an unknown name runs past
     * the end and throws.
     */
    private void tap(String stationName) {
        int position = 0;
        while (!stations().get(position).name.equals(stationName)) {
            position++;
        }
        a.getListView().performItemClick(a.getListAdapter().getView(position, null, a.getListView()), position, 0);
    }

    private int state() {
        // Before any playback the controller may have no state; that case is reported as
        // STATE_NONE.
        PlaybackStateCompat s = MediaControllerCompat.getMediaController(a).getPlaybackState();
        return s == null ? PlaybackStateCompat.STATE_NONE : s.getState();
    }

    private String caption() {
        return ((TextView) a.findViewById(R.id.musicCaption)).getText().toString();
    }

    /**
     * The caption reads "station - artist - title", so a song fragment or the full line can be
     * matched.
     */
    private void playAndHearTitle(String stationName, String song) {
        tap(stationName);
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && caption().contains(song));
    }

    /** A media button from a notification or widget, delivered as Android delivers it. */
    private void press(PendingIntent button) throws Exception {
        button.send();
        deliverMediaButtons();
    }

    private void deliverMediaButtons() {
        // Runs the pending intent so its service start is recorded; then every started
        // ACTION_MEDIA_BUTTON intent is handed to whatever service the field holds, and other
        // intents are dropped.
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // Play/pause waits out the double-tap time before it acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    @Test
    public void tappedStationPlaysShowsItsSongAndThePlayButtonPausesAndResumes() {
        playAndHearTitle("Aurora FM", "Aurora FM - Nova Trio - Silver Line");
        assertEquals("Aurora FM", ((StationValues) ReflectionHelpers.getField(a, "currentPlyingRadio")).name);
        a.findViewById(R.id.playButton).performClick();
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        a.findViewById(R.id.playButton).performClick();
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void notificationShowsTheChosenButtonsAndItsNextAndPrevMoveThroughTheList() throws Exception {
        playAndHearTitle("Aurora FM", "Silver Line");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Aurora FM", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification shows Prev, Pause, Next and Close, and the compact indices 1, 2 and 3
        // pick Pause, Next and Close.
        assertEquals(Arrays.asList("Prev", "Pause", "Next", "Close"),
                Arrays.stream(n.actions).map(x -> x.title.toString()).toList());
        assertArrayEquals(new int[] {1, 2, 3}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // Action 2 is Next: Aurora FM moves to Blue Harbor Radio, and action 0, Prev, moves back.
        press(n.actions[2].actionIntent);
        AndroidHost.waitUntil(() -> caption().contains("Blue Harbor Radio - Kestrel"));
        press(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
        AndroidHost.waitUntil(() -> caption().contains("Aurora FM - Nova Trio"));
        // Previous from the first station wraps round to the last.
        String last = stations().get(stations().size() - 1).name;
        press(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
        AndroidHost.waitUntil(() -> caption().startsWith(last + " - "));
    }

    @Test
    public void widgetShowsStationAndSongAndItsButtonsControlPlayback() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget instance of the black-font provider; its id is needed to read its views later.
        int id = widgets.createWidget(PlayServiceWidgetProviderBlackFont.class, R.layout.play_service_widget_provider_blackfont);
        playAndHearTitle("Aurora FM", "Silver Line");
        AndroidHost.waitUntil(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.songTitle)).getText().toString().contains("Silver Line"));
        assertEquals("Aurora FM", ((TextView) widgets.getViewFor(id).findViewById(R.id.radioName)).getText().toString());
        // The widget's button starts a media-button intent, which the helper then delivers to the
        // service.
        widgets.getViewFor(id).findViewById(R.id.skipNext).performClick();
        deliverMediaButtons();
        AndroidHost.waitUntil(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.radioName)).getText().toString().equals("Blue Harbor Radio"));
    }

    @Test
    public void widgetButtonsOfAFreshServicePlayTheSavedStationAndMoveThroughTheSavedList() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PlayServiceWidgetProviderBlackFont.class, R.layout.play_service_widget_provider_blackfont);
        playAndHearTitle("Aurora FM", "Silver Line");
        int[] buttons = {R.id.playButton, R.id.skipNext};
        String[] played = {"Aurora FM", "Blue Harbor Radio"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round starts from a new service, so the station must come from what the old one
            // saved.
            service.stop();
            // Android destroys the stopped service; the widget's button starts a new one.
            service.onDestroy();
            // The field now holds the new service, so deliverMediaButtons sends the widget's
            // intent to it.
            service = Robolectric.buildService(PlayService.class).create().get();
            widgets.getViewFor(id).findViewById(buttons[i]).performClick();
            deliverMediaButtons();
            // A new controller is needed because the activity's controller belongs to the old
            // service's session.
            MediaControllerCompat fresh = new MediaControllerCompat(app, service.getSessionToken());
            AndroidHost.waitUntil(() -> fresh.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
            // Play resumes the saved station, Aurora FM, and skip-next moves to the next one in
            // the saved list, Blue Harbor Radio.
            assertEquals(played[i], ((StationValues) ReflectionHelpers.getField(service, "currentPlyingRadio")).name);
        }
    }

    @Test
    public void notificationPauseWhileBufferingPauses() throws Exception {
        tap("Aurora FM");
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_BUFFERING);
        // Action 1 is Pause; the state is checked with no wait, so pausing during buffering takes
        // effect when the button is delivered.
        press(shadowOf(service).getLastForegroundNotification().actions[1].actionIntent);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void sleepTimerStopsPlayback() {
        playAndHearTitle("Aurora FM", "Silver Line");
        a.findViewById(R.id.timerBtn).performClick();
        SetTimerDialog dialog = (SetTimerDialog) ShadowDialog.getLatestDialog();
        // With a value of 2, the screen is still open after 61 s and stopped by 121 s, which fits
        // a two-minute timer.
        dialog.timerValue.setText("2");
        dialog.saveBtn.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(!a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordingLeavesAFileWithTheStreamsAudioBytes() throws Exception {
        playAndHearTitle("Aurora FM", "Silver Line");
        View rec = a.findViewById(R.id.recButton);
        assertEquals(View.VISIBLE, rec.getVisibility());
        rec.performClick();
        AndroidHost.waitUntil(() -> a.findViewById(R.id.recordTime).getVisibility() == View.VISIBLE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // One file over 20 000 bytes in the public Music directory shows audio is being written.
        AndroidHost.waitUntil(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 20_000);
        rec.performClick();
        // Stopping the recording shows a dialog; waiting for it makes sure the file is closed
        // before it is read.
        AndroidHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        File file = dir.listFiles()[0];
        // The name starts with the station and an underscore and ends in .mp3.
        assertTrue(file.getName(), file.getName().startsWith("Aurora FM_") && file.getName().endsWith(".mp3"));
        // The file is the looped audio from some point on, with no metadata blocks in it.
        byte[] loop = Files.readAllBytes(Paths.get("stubs/catalogue-server/data/loop.ogg"));
        byte[] got = Files.readAllBytes(file.toPath());
        // The recording may begin in the loop's last 64 bytes: look for its start in the loop played twice.
        byte[] twice = Arrays.copyOf(loop, 2 * loop.length);
        System.arraycopy(loop, 0, twice, loop.length, loop.length);
        // Slides over the doubled loop until the recording's first 64 bytes match, which gives its
        // offset into the loop.
        int start = 0;
        while (!Arrays.equals(got, 0, 64, twice, start, start + 64)) {
            start++;
        }
        // Every recorded byte i must equal loop[(start + i) % length], so the file is the loop
        // repeated from the offset onward.
        for (int i = 0; i < got.length; i++) {
            assertEquals("byte " + i, loop[(start + i) % loop.length], got[i]);
        }
    }

    @Test
    public void equalizerScreenGetsItsBandsFromTheService() {
        playAndHearTitle("Aurora FM", "Silver Line");
        // Turning the equalizer on makes the service create its Equalizer, whose level range is
        // then set to -1500 to 1500 before the screen opens.
        a.findViewById(R.id.equalizerEnabled).performClick();
        AndroidHost.waitUntil(() -> ReflectionHelpers.getField(service, "equalizer") != null);
        Equalizer sound = ReflectionHelpers.getField(service, "equalizer");
        // The device's equalizer: band levels from -15 to 15 dB.
        ReflectionHelpers.callInstanceMethod(AudioEffect.class, sound, "setParameter",
                ClassParameter.from(int.class, Equalizer.PARAM_LEVEL_RANGE), ClassParameter.from(byte[].class, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).array()));
        a.findViewById(R.id.showEqualizer).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The equalizer screen is built from the intent the main screen started, so it connects as
        // a real launch would.
        ActivityController<EquilizerActivity> eqController = Robolectric.buildActivity(EquilizerActivity.class, started).setup();
        EquilizerActivity eq = eqController.get();
        ViewGroup bands = eq.findViewById(R.id.linearLayoutEqual);
        // The bars are built only after the screen connects to the service, hence the wait for all
        // five.
        AndroidHost.waitUntil(() -> bands.getChildCount() == 5);

        // A user's move of a bar is kept and reaches the sound; a bar moved by code, as a preset
        // moves them, leaves the kept levels alone.
        eq.<SeekBar>findViewById(0).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right-key step raises band 0 to 150, and the stored bar position becomes 1650, so a
        // position is the level plus 1500.
        AndroidHost.waitUntil(() -> sound.getBandLevel((short) 0) == 150);
        // This bar is moved by code, so the stored value for band 1 stays 1500, a level of zero.
        eq.<SeekBar>findViewById(1).setProgress(100);
        assertEquals("[1650,1500,1500,1500,1500]", app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).getString("equalizerBands", null));

        // Leaving the screen and coming back connects again and builds the bars anew.
        View firstRow = bands.getChildAt(0);
        eqController.pause().stop().restart().start().resume();
        AndroidHost.waitUntil(() -> bands.getChildAt(0) != firstRow || bands.getChildCount() != 5);
        assertEquals(5, bands.getChildCount());
        // The rebuilt bar comes back at the kept position of 1650.
        assertEquals(1650, eq.<SeekBar>findViewById(0).getProgress());
    }

    @Test
    public void equalizerCheckboxBeforeTheServiceConnectsIsKept() {
        // Only create runs, so the service has not connected when the checkbox is clicked.
        RadioStationsActivity fresh = Robolectric.buildActivity(RadioStationsActivity.class).create().get();
        fresh.findViewById(R.id.equalizerEnabled).performClick();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.showEqualizer).getVisibility());
        assertTrue(app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).getBoolean("useEqualizer", false));
    }

    @Test
    public void settingsReachTheService() {
        // Clicks the headset option before playing; the noisy broadcast at the end then pauses
        // playback.
        a.findViewById(R.id.pause_on_headset_disconnected).performClick();
        SeekBar volume = a.findViewById(R.id.seekBar1);
        volume.setProgress(30);
        // setProgress alone does not call the activity, so the listener is called with fromUser
        // true, as a drag would call it.
        a.onProgressChanged(volume, 30, true);
        playAndHearTitle("Aurora FM", "Silver Line");
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        // A setting of 30 gives a player volume of 0.3, which is progress divided by 100.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001);
        // Takes the listener from the last audio focus request, to report a transient loss and
        // then a gain as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void settingsTabSurvivesARestart() {
        // Changes each setting on the settings tab, so the new screen can show which ones were
        // stored.
        a.findViewById(R.id.menu_settings).performClick();
        a.findViewById(R.id.bufferAuto).performClick();
        ((SeekBar) a.findViewById(R.id.bufferSeekBar)).setProgress(7);
        a.findViewById(R.id.resume_after_lost_audio_focus).performClick();
        a.findViewById(R.id.show_audio_bar).performClick();
        ((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(40);
        // Buttons 2-4 are on by default: a fourth is refused, at most three stay on.
        a.findViewById(R.id.notif_first_checkbox).performClick();
        assertEquals(false, ((CheckBox) a.findViewById(R.id.notif_first_checkbox)).isChecked());
        // Turning off the second button leaves the third and fourth on, and the restart must show
        // that.
        a.findViewById(R.id.notif_second_checkbox).performClick();
        controller.pause().stop().destroy();

        RadioStationsActivity b = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
        assertEquals(false, ((CheckBox) b.findViewById(R.id.bufferAuto)).isChecked());
        assertEquals(View.VISIBLE, b.findViewById(R.id.bufferLayout).getVisibility());
        assertEquals(7, ((SeekBar) b.findViewById(R.id.bufferSeekBar)).getProgress());
        assertEquals(false, ((CheckBox) b.findViewById(R.id.resume_after_lost_audio_focus)).isChecked());
        assertEquals(View.VISIBLE, b.findViewById(R.id.seekBar1).getVisibility());
        assertEquals(40, ((SeekBar) b.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(false, ((CheckBox) b.findViewById(R.id.notif_second_checkbox)).isChecked());
        assertEquals(true, ((CheckBox) b.findViewById(R.id.notif_third_checkbox)).isChecked());
    }

    @Test
    public void exitButtonStopsPlaybackAndTheServiceAndClosesTheScreen() {
        playAndHearTitle("Aurora FM", "Silver Line");
        a.findViewById(R.id.exitBtn).performClick();
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertTrue(a.isFinishing());
        // The service stops itself, not just the player.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startingNotificationPlayerManagerServiceStopsThePlayer() {
        playAndHearTitle("Aurora FM", "Silver Line");
        // Starting this service alone must stop playback in the bound PlayService.
        NotificationPlayerManagerService manager = Robolectric.buildService(NotificationPlayerManagerService.class).create().startCommand(0, 1).get();
        AndroidHost.waitUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The request is done: its connection is released and the service ends.
        assertTrue(shadowOf(app).getBoundServiceConnections().stream().noneMatch(c -> c.getClass().getEnclosingClass() == NotificationPlayerManagerService.class));
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }

    @Test
    public void dynamicStreamPlaysTheUrlItsScriptFindsInThePage() {
        playAndHearTitle("Metro News 24", "Metro News 24 - Kestrel - Northern Wind");
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        // The player's source is the URL that the station's script found in the page, not one from
        // the station's own list.
        assertEquals(DataSource.toDataSource(AndroidHost.startServer() + "/stream/5"), shadowOf(player).getDataSource());
    }
}
