/*
 * Checks app start. InternetRadio reads SettingsFromServer from preferences and initialises ACRA
 * when its base context is attached. The launcher then opens on the all-stations list with
 * countPerRequest rows, or on favourites when one is stored. Each launcher test goes through
 * AndroidHost.startMainScreen, so settings, server and PlayService are in place first.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.session.MediaControllerCompat;

import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.StationValues;
import com.google.gson.Gson;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The application loads the stored settings and starts ACRA; the launcher opens and connects. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationLoadsStoredSettingsAndStartsAcra() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof InternetRadio);
        SettingsFromServer stored = new SettingsFromServer();
        stored.isReleaseBuild = false;
        stored.acrariumUrl = "http://127.0.0.1:1/report";
        app.getSharedPreferences(SettingsFromServer.APP_PREFERENCES, 0).edit()
                .putString("settingsFromServer", new Gson().toJson(stored)).commit();
        // Clears the cached singleton so that getInstance must reload from the preferences written
        // above.
        ReflectionHelpers.setStaticField(SettingsFromServer.class, "instance", null);

        // Attaching the base context is where the app loads settings and starts ACRA.
        new InternetRadio().attachBaseContext(app.getBaseContext());
        // Turns the error reporter off once it exists, so later failures in the test send nothing.
        ACRA.getErrorReporter().setEnabled(false);

        assertFalse(SettingsFromServer.getInstance().isReleaseBuild);
        assertEquals("http://127.0.0.1:1/report", SettingsFromServer.getInstance().acrariumUrl);
        assertTrue(ACRA.INSTANCE.isInitialised());
    }

    @Test
    public void launcherOpensOnAllStationsAndConnects() {
        RadioStationsActivity activity = AndroidHost.startMainScreen().get();

        // The selected tab is the one whose view carries the tag TRUE.
        assertEquals(Boolean.TRUE, activity.findViewById(R.id.menu_all_stations).getTag());
        assertNotNull(MediaControllerCompat.getMediaController(activity));
        // The first page holds exactly countPerRequest rows.
        assertEquals(RadioStationsActivity.countPerRequest, activity.getListAdapter().getCount());
    }

    @Test
    public void launcherOpensOnFavouritesWhenThereAreSome() {
        StationValues favourite = new StationValues();
        favourite.id = 1;
        favourite.name = "Kept";
        // urls, bitrates, formats and streamIds each get one entry, so the lists line up.
        favourite.url = AndroidHost.startServer() + "/stream/1";
        favourite.urls.add(favourite.url);
        favourite.bitrates.add(128);
        favourite.formats.add("mp3");
        favourite.streamIds.add(1L);
        favourite.favouriteOrder = 0;
        RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit()
                .putString("favourites", new Gson().toJson(new StationValues[]{favourite})).commit();

        RadioStationsActivity activity = AndroidHost.startMainScreen().get();

        assertEquals(Boolean.TRUE, activity.findViewById(R.id.menu_favourite).getTag());
        assertEquals(1, activity.getListAdapter().getCount());
    }
}
