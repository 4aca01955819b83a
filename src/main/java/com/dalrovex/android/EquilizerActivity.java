/*
 * Shows an equalizer screen for the stream played by PlayService, with one seek bar per band and a
 * preset spinner. On start it connects a MediaBrowserCompat and, once connected, creates a
 * MediaControllerCompat and sends "getEqualizerInfo". The reply bundle fills the shared band
 * fields, which drive the bars. If the reply is null, the fields come from a local Equalizer
 * instead. Custom band offsets are kept in SharedPreferences as a JSON int array, and spinner
 * position 0 means custom. Band or preset changes are saved and then sent as
 * "equalizerSettingsChanged", and the band fields are refreshed from the reply.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class EquilizerActivity extends Activity {

    /**
     * Built in onCreate and connected in onStart; every other server exchange waits for its
     * connection callback.
     */
    private MediaBrowserCompat mMediaBrowserCompat;
    /**
     * Stays null until onConnected runs, so the spinner and bar listeners can only send commands
     * after a connection.
     */
    MediaControllerCompat mMediaControllerCompat;
    private LinearLayout mLinearLayout;

    /**
     * Shared state filled by refreshEqualizerInfo and read by the UI code: the preset names, the
     * counts sizing the arrays, and per-band centre frequency and level indexed by band id.
     */
    String[] getPresetName;
    int getNumberOfPresets;
    int getNumberOfBands;
    int[] getCenterFreq;
    int[] getBandLevel;
    /**
     * Band level bounds; a bar's progress is the offset above the lower bound, so progress 0 means
     * the lower level.
     */
    int lowerEqualizerBandLevel;
    int upperEqualizerBandLevel;

    private Spinner equalizerPresetSpinner;
    private Button closeBtn;

    /**
     * Only forwards session events to the base class; it is registered so onStop has a callback to
     * unregister.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
        }
    };

    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();

                    // Get the token for the MediaSession
                    MediaSessionCompat.Token token = mMediaBrowserCompat.getSessionToken();

                    // Create a MediaControllerCompat
                    mMediaControllerCompat = new MediaControllerCompat(
                            EquilizerActivity.this,
                            token
                    );

                    // Unregistered in onStop, so each onStart connection registers it again.
                    mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);

                    MediaControllerCompat.setMediaController(EquilizerActivity.this, mMediaControllerCompat);

                    // The Handler is created on the thread running onConnected, so the reply and
                    // the UI work after it run there too; the UI is built only after the fields
                    // are filled.
                    mMediaControllerCompat.sendCommand("getEqualizerInfo", null, new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            refreshEqualizerInfo(resultData);
                            setupEqualizerFxAndUI();
                        }
                    });
                }

                @Override
                public void onConnectionFailed() {
                    super.onConnectionFailed();
                }

                @Override
                public void onConnectionSuspended() {
                    super.onConnectionSuspended();
                }
            };

    /**
     * Fills the shared fields from a reply bundle, or from a local Equalizer when the bundle is
     * null; callers then read the fields.
     */
    private void refreshEqualizerInfo(Bundle b) {

        // Bundle keys carry the index as a suffix, such as "getPresetName0" or "getCenterFreq2",
        // and each count is read first so it can size its arrays.
        if (b != null) {
            getNumberOfPresets = b.getInt("getNumberOfPresets");
            getPresetName = new String[getNumberOfPresets];
            for (short i = 0; i < getNumberOfPresets; i++) {
                getPresetName[i] = b.getString("getPresetName" + i);
            }

            getNumberOfBands = b.getInt("getNumberOfBands");
            getCenterFreq = new int[getNumberOfBands];
            getBandLevel = new int[getNumberOfBands];

            for (short i = 0; i < getNumberOfBands; i++) {
                getCenterFreq[i] = b.getInt("getCenterFreq" + i);
                getBandLevel[i] = b.getInt("getBandLevel" + i);
            }
            lowerEqualizerBandLevel = b.getInt("lowerEqualizerBandLevel");
            upperEqualizerBandLevel = b.getInt("upperEqualizerBandLevel");
        } else {
            //give default values
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.minute_of_silence);
            // The Equalizer below attaches to this player's audio session with priority 1000.
            mediaPlayer.start();
            Equalizer equalizer = new Equalizer(1000, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);
            SharedPreferences prefs = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            // Position 0 is the custom entry, so only then are the saved per-band offsets applied.
            int equalizerPresetPosition = prefs.getInt("equalizerPresetPosition", 0);
            if (equalizerPresetPosition == 0) {
                Gson gson = new Gson();
                String bands = prefs.getString("equalizerBands", null);
                // Gson returns null for a null string, so on a first run bandsIntArr is null and
                // every band uses the 1500 default.
                final int bandsIntArr[] = gson.fromJson(bands, int[].class);
                for (short band_id = 0; band_id < equalizer.getNumberOfBands(); band_id++) {
                    int progress;
                    if (bandsIntArr != null && bandsIntArr.length > band_id) {
                        progress = bandsIntArr[band_id];
                    } else {
                        progress = 1500;
                    }

                    short minEqualizer = equalizer.getBandLevelRange()[0];
                    // Saved values are offsets from the minimum level; with a range of -1500 to
                    // 1500 mB, the offset 1500 gives 0 mB, a flat band.
                    equalizer.setBandLevel(band_id, (short) (minEqualizer + progress));
                }

            } else {
                // The spinner puts custom at 0, so preset indices are shifted by one: position 3
                // selects preset 2.
                equalizer.usePreset((short) (equalizerPresetPosition - 1));
            }
            getNumberOfPresets = equalizer.getNumberOfPresets();
            getPresetName = new String[getNumberOfPresets];
            for (short i = 0; i < getNumberOfPresets; i++) {
                getPresetName[i] = equalizer.getPresetName(i);
            }

            getNumberOfBands = equalizer.getNumberOfBands();
            getCenterFreq = new int[getNumberOfBands];
            getBandLevel = new int[getNumberOfBands];

            for (short i = 0; i < getNumberOfBands; i++) {
                getCenterFreq[i] = equalizer.getCenterFreq(i);
                getBandLevel[i] = equalizer.getBandLevel(i);
            }
            // Read before release, because the Equalizer cannot be queried after release.
            lowerEqualizerBandLevel = equalizer.getBandLevelRange()[0];
            upperEqualizerBandLevel = equalizer.getBandLevelRange()[1];
            // The player and equalizer exist only for this call and are released once their values
            // are copied.
            equalizer.release();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it is called first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_equilizer);

        equalizerPresetSpinner = (Spinner) findViewById(R.id.spinner);
        closeBtn = (Button) findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_OK to the caller when the screen is closed with the button.
                setResult(RESULT_OK);
                finish();
            }
        });
        // Routes the volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Instantiate MediaBrowserCompat
        mMediaBrowserCompat = new MediaBrowserCompat(
                this,
                new ComponentName(this, PlayService.class),
                mMediaBrowserCompatConnectionCallback,
                getIntent().getExtras()
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Disconnecting first means connect() always starts from the disconnected state, even if
        // an earlier connection is still open.
        mMediaBrowserCompat.disconnect();
        mMediaBrowserCompat.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller is set only in onConnected, so it can be null if the connection never
        // completed.
        if (MediaControllerCompat.getMediaController(EquilizerActivity.this) != null)
            MediaControllerCompat.getMediaController(EquilizerActivity.this).unregisterCallback(mMediaControllerCompatCallback);
        mMediaBrowserCompat.disconnect();
    }

    private void equalizeSound() {
        final ArrayList<String> names = new ArrayList<String>();

        // Reuses the country spinner row layout; both overrides hide its flag and delete icons and
        // restyle the text.
        ArrayAdapter<String> equalizerPresetsAdapter = new ArrayAdapter<String>(this, R.layout.countries_spinner_item, R.id.country_name, names) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = super.getDropDownView(position, convertView, parent);
                View imgFlag = row.findViewById(R.id.flag);
                imgFlag.setVisibility(View.GONE);
                TextView countryNames = (TextView) row.findViewById(R.id.country_name);
                countryNames.setTextColor(0xFFC9FBFF);
                countryNames.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                parent.setBackgroundColor(Color.BLACK);
                return row;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                View imgFlag = row.findViewById(R.id.flag);
                imgFlag.setVisibility(View.GONE);
                TextView countryNames = (TextView) row.findViewById(R.id.country_name);
                row.setBackgroundColor(Color.TRANSPARENT);
                countryNames.setTextColor(0xFFC9FBFF);

                View imgHighDel = row.findViewById(R.id.high_del);
                imgHighDel.setVisibility(View.GONE);
                View imgLowDel = row.findViewById(R.id.low_del);
                imgLowDel.setVisibility(View.GONE);

                countryNames.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return row;
            }

        };
        // The custom entry takes position 0, ahead of the presets, which matches the shift applied
        // in usePreset.
        names.add(getResources().getString(R.string.custom));
        for (short i = 0; i < getNumberOfPresets; i++) {
            names.add(getPresetName[i]);
        }

        equalizerPresetSpinner.setAdapter(equalizerPresetsAdapter);
        final SharedPreferences prefs = this.getSharedPreferences(
                RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        int equalizerPresetPosition = prefs.getInt("equalizerPresetPosition", 0);
        // Restores the last saved choice, with 0 (custom) when none is stored.
        equalizerPresetSpinner.setSelection(equalizerPresetPosition);
        equalizerPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // The position and the shown name are saved before the command is sent.
                prefs.edit().putInt("equalizerPresetPosition", position).apply();
                prefs.edit().putString("equalizerPresetName", names.get(position)).apply();
                // After the reply refreshes the fields, each bar is moved to its band's new level;
                // these programmatic moves arrive with fromUser false.
                mMediaControllerCompat.sendCommand("equalizerSettingsChanged", null, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        refreshEqualizerInfo(resultData);
                        for (short i = 0; i < getNumberOfBands; i++) {
                            // Finds each bar by the band index given to it with setId when the
                            // bars were built.
                            final SeekBar bar = (SeekBar) findViewById(i);
                            // The inverse of the level computation in setupEqualizerFxAndUI: level
                            // minus the lower bound gives the progress.
                            bar.setProgress(getBandLevel[i] - lowerEqualizerBandLevel);
                        }
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupEqualizerFxAndUI() {
        mLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutEqual);
        // A reconnect builds the bars again, so those of the last connection go first.
        mLinearLayout.removeAllViews();
        // Captured by every bar listener to size the rebuilt offset array.
        short numberFrequencyBands = (short) getNumberOfBands;

        for (short i = 0; i < numberFrequencyBands; i++) {

            // create a new LinearLayout
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.equalizer_seekbar, null);
            //another layout
            final SeekBar bar = (SeekBar) linearLayout.findViewById(R.id.seekbar);
            final TextView lowerEqualizerNameTextView = (TextView) linearLayout.findViewById(R.id.lower);
            final TextView upperEqualizerNameTextView = (TextView) linearLayout.findViewById(R.id.upper);
            TextView equalizerPeakFreqTextView = (TextView) linearLayout.findViewById(R.id.frequency);

            // Android's Equalizer reports centre frequencies in milliHertz, so 60000 is shown as
            // "60 Hz"; integer division drops the fraction.
            equalizerPeakFreqTextView.setText((getCenterFreq[i] / 1000) + " Hz");
            // Levels are millibels, so dividing by 100 gives dB: -1500 is shown as "-15 dB".
            lowerEqualizerNameTextView.setText((lowerEqualizerBandLevel / 100) + " dB");
            upperEqualizerNameTextView.setText((upperEqualizerBandLevel / 100) + " dB");
            // Using the band index as the view id is what lets the preset listener find the bars
            // again.
            bar.setId(i);
            // Makes the bar's range 0..max match lower..upper exactly, so progress maps to a level
            // by adding the lower bound.
            bar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);

            final SharedPreferences prefs = this.getSharedPreferences(
                    RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

            Gson gson = new Gson();
            String bands = prefs.getString("equalizerBands", null);
            final int bandsIntArr[] = gson.fromJson(bands, int[].class);

            // The default offset for a band with no saved value, the same 1500 used in
            // refreshEqualizerInfo.
            int progress = 1500;
            if (bandsIntArr != null && bandsIntArr.length > i) {
                progress = bandsIntArr[i];
            }

            bar.setProgress(progress);
            // Stores the level shown by the bar in the shared array, so it matches the restored
            // offset before any reply arrives.
            getBandLevel[i] = (short) (progress + lowerEqualizerBandLevel);
            // Copied into a final local so each listener remembers its own band.
            final int seek_id = i;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                    int[] bandsIntArr;
                    // The saved array is read again on every change, so it picks up edits saved by
                    // the other bars.
                    if (prefs.contains("equalizerBands")) {
                        Gson gson = new Gson();
                        String bands = prefs.getString("equalizerBands", null);
                        bandsIntArr = gson.fromJson(bands, int[].class);
                        // Bands missing from a shorter saved array take the 1500 default offset.
                        int saved = bandsIntArr.length;
                        if (saved < numberFrequencyBands) {
                            bandsIntArr = Arrays.copyOf(bandsIntArr, numberFrequencyBands);
                            Arrays.fill(bandsIntArr, saved, numberFrequencyBands, 1500);
                        }
                    } else {
                        // With nothing saved yet, every band starts at the 1500 offset.
                        bandsIntArr = new int[numberFrequencyBands];
                        Arrays.fill(bandsIntArr, 1500);
                    }

                    // Only a real change by the user is saved and sent, so the bars that a preset
                    // moves leave the custom levels alone and cause no extra command.
                    if (fromUser && bandsIntArr[seek_id] != seekBar.getProgress()) {
                        // Only this bar's slot changes; the other bands keep their saved offsets.
                        bandsIntArr[seek_id] = seekBar.getProgress();
                        prefs.edit().putString("equalizerBands", new Gson().toJson(bandsIntArr)).apply();

                        // The reply refreshes the fields but does not move the bars, since the
                        // user has just set this one.
                        mMediaControllerCompat.sendCommand("equalizerSettingsChanged", null, new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                refreshEqualizerInfo(resultData);
                            }
                        });
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //change preset mode to custom at onStartTrackingTouch
                    prefs.edit().putInt("equalizerPresetPosition", 0).apply();
                    // Shows custom in the spinner as soon as a bar is touched, matching the stored
                    // position 0.
                    equalizerPresetSpinner.setSelection(0);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // add linearLayout to main layout
            mLinearLayout.addView(linearLayout);
            equalizeSound();
        }
    }
}
