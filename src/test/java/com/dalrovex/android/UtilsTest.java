/*
 * Exercises the static helpers of Utils under Robolectric. These are hour and minute string
 * checks, Wi-Fi state from a shadowed ConnectivityManager, HTTP helpers, running a JavaScript
 * function, byte formatting, screen-size qualifiers, Play Services detection and the length cut on
 * analytics item names. Before each test a JDK HttpServer on the loopback address serves
 * "first\nsecond\n" at /lines and 404 for paths with no context. The server is stopped after each
 * test.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalrovex.internetradio.AndroidHost;
import com.dalrovex.internetradio.AppTestRunner;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The public calls of Utils. */
@RunWith(AppTestRunner.class)
public class UtilsTest {
    /**
     * Robolectric's application, used as the Context for every helper that needs one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lines", ex -> {
            byte[] body = "first\nsecond\n".getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length, so the client sees a complete, finished response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Binds a free loopback port and closes it on return, so the URL points at a port where no
     * server is listening.
     */
    static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void hoursAreChecked00To23() {
        assertTrue(Utils.isValidHours("23"));
        // "24" and "30" are both rejected, while the single digit "7" is accepted.
        assertFalse(Utils.isValidHours("24"));
        assertFalse(Utils.isValidHours("30"));
        assertFalse(Utils.isValidHours("2x"));
        assertTrue(Utils.isValidHours("7"));
    }

    @Test
    public void minutesNeedFirstDigit0To5() {
        assertTrue(Utils.isValidMinutes("59"));
        assertFalse(Utils.isValidMinutes("60"));
        assertFalse(Utils.isValidMinutes("x5"));
    }

    @Test
    public void wifiCheckNeedsConnectedWifi() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.checkWIFIInternetConn(app));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.checkWIFIInternetConn(app));
        // No Wi-Fi network info at all also counts as not connected.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(Utils.checkWIFIInternetConn(app));
    }

    @Test
    public void checkUrlPassesOnlyAStreamThatLastsThirtySeconds() {
        // /lines ends after 13 bytes, so checkUrl returns null for it.
        assertNull(Utils.checkUrl(url + "/lines"));
        // The catalogue server's stream keeps sending, so checkUrl returns the response headers,
        // which include status 200.
        String headers = Utils.checkUrl(AndroidHost.startServer() + "/stream/1");
        assertNotNull(headers);
        assertTrue(headers, headers.contains("200"));
    }

    @Test
    public void getTextJoinsLinesAndPassesErrorsOn() throws IOException {
        // The newlines are dropped, so "first" and "second" join with nothing between them.
        assertEquals("firstsecond", Utils.getText(url + "/lines"));
        // A 404 is passed on as an IOException rather than a returned value.
        assertThrows(IOException.class, () -> Utils.getText(url + "/missing"));
    }

    @Test
    public void responseCodeOrMinusOne() throws IOException {
        assertEquals(200, Utils.getResponseCode(url + "/lines"));
        assertEquals(404, Utils.getResponseCode(url + "/missing"));
        // With nothing listening, no code can be read, so -1 is returned.
        assertEquals(-1, Utils.getResponseCode(closedUrl()));
    }

    @Test
    public void executeJsReturnsWhatFfGives() {
        // The script defines ff, and executeJS returns ff("abc"): length 3, then ':', then "ABC".
        assertEquals("3:ABC", Utils.executeJS(app, "function ff(x) { return x.length + ':' + x.toUpperCase(); }", "abc"));
    }

    @Test
    public void bytesJoinedWithDashes() {
        // Each byte is written in signed decimal and joined with '-': 1, -2 and 3 give "1", "-",
        // "-2", "-", "3".
        assertEquals("1--2-3", Utils.bytesToString(new byte[]{1, -2, 3}));
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void bigScreenFrom600dpWide() {
        // Exactly 600dp wide counts as big; the next test shows 599dp does not.
        assertTrue(Utils.isBigScreen(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    @Config(qualifiers = "w599dp-h1000dp")
    public void smallScreenBelow600dpWide() {
        assertFalse(Utils.isBigScreen(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void noPlayServicesOnTheHost() {
        assertFalse(Utils.isGooglePlayServicesAvailable(app));
    }

    @Test
    public void analyticsEventCutsItemNameTo55() {
        // This gives 59 characters; the first 55 end at "5", so the log must contain the text up
        // to "5" but not up to "56".
        String name = "n".repeat(50) + "12345" + "6789";
        Utils.sendActivityEventToAnalytics(FirebaseAnalytics.getInstance(app), "tab", "play_radio", name);
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.type == Log.INFO && l.msg.startsWith("event play_radio")).findFirst().get().msg;
        assertTrue(event, event.contains(name.substring(0, 55)) && !event.contains(name.substring(0, 56)));
    }
}
