/*
 * Test helpers shared by the test classes. They hold one catalogue server per JVM, provide a
 * polling wait that runs the main looper, write the app's settings for a URL, and register
 * PlayService for binding. startMainScreen uses them in order: start the server, point the app at
 * it, bind the service, then set up the activity and wait until it is ready.
 */
package com.dalrovex.internetradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.dalrovex.android.PlayService;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.stubs.CatalogueServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android and the user's device do around the app in the tests and the start: the catalogue
 * stand-in on 127.0.0.1, the app pointed at it through its own settings, and PlayService bound as
 * the system would bind it.
 */
public final class AndroidHost {
    /**
     * Static and started lazily, so every test in the JVM shares it; nothing here stops it.
     */
    private static CatalogueServer server;

    private AndroidHost() {}

    /**
     * Polls every 20 ms for up to 15 seconds. Each pass first idles the main looper, so posted
     * work and callbacks run before the condition is checked. A timeout or an interrupt becomes an
     * AssertionError.
     */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Synchronized so that two first calls at once still start only one server.
     */
    public static synchronized String startServer() {
        if (server == null) {
            // Port 0 means a free port, which url() reports.
            server = CatalogueServer.start(0);
        }
        return server.url();
    }

    public static CatalogueServer server() {
        startServer();
        return server;
    }

    /** The settings a debug build keeps: the server-url field shown and filled with this address. */
    public static void pointAppAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        SettingsFromServer settings = new SettingsFromServer();
        settings.isReleaseBuild = false;
        // Error reports go to /report on the same local server.
        settings.acrariumUrl = url + "/report";
        SettingsFromServer.updateSettings(settings, app);
        // commit writes at once, so the screen started later reads the URL.
        app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit()
                .putString("serverUrlEditText", url).commit();
        // The static URLs are set too, for code that reads them directly rather than from
        // preferences.
        RadioStationsActivity.serviceUrl = url;
        RadioStationsActivity.serviceUrl1 = url;
    }

    public static PlayService bindPlayService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaSessionHost.install(app);
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        ComponentName name = new ComponentName(app, PlayService.class);
        ShadowApplication shadowApp = shadowOf(app);
        Intent browser = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Robolectric hands this binder to bindService calls with an equal intent, here the media
        // browser one.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(browser, name, service.onBind(browser));
        Intent plain = new Intent().setComponent(name);
        // Same again for a plain bind to the component.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(plain, name, service.onBind(plain));
        return service;
    }

    /** Opens the launcher screen and waits until it is connected to PlayService and shows its rows. */
    public static ActivityController<RadioStationsActivity> startMainScreen() {
        pointAppAt(startServer());
        bindPlayService();
        ActivityController<RadioStationsActivity> controller = Robolectric.buildActivity(RadioStationsActivity.class).setup();
        RadioStationsActivity activity = controller.get();
        // Ready means a media controller exists, the list has rows, and both private request
        // flags, read by reflection, are false.
        waitUntil(() -> MediaControllerCompat.getMediaController(activity) != null
                && activity.getListAdapter().getCount() > 0
                && !(Boolean) ReflectionHelpers.getField(activity, "isGetStationsRequestInProgress")
                && !(Boolean) ReflectionHelpers.getField(activity, "isUpdateFavouritesRequestInProgress"));
        return controller;
    }
}
