/*
 * Drives the main screen under Robolectric against the catalogue server that AndroidHost starts,
 * and checks three server chores: a support-dialog entry opening a server link, a play increment
 * that carries the installation id, and a local-radio check on Wi-Fi. Each test seeds
 * SharedPreferences before starting the activity. It then acts through views and polls the
 * server's counters with AndroidHost.waitUntil rather than asserting at once.
 */
package com.dalrovex.internetradio;

import static com.dalrovex.internetradio.CatalogueTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dalrovex.android.SupportDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The support dialog with the server's links, play increments and local-radio checks. */
@RunWith(AppTestRunner.class)
public class ServerChoresTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE. The tests write here with commit(), which is synchronous, so
     * the values are in place before the activity is started.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0);
    }

    @Test
    public void supportButtonShowsTheServersLinksAndOpensThem() {
        // The favourite and the "uc" value are stored before startMainScreen, so the screen starts
        // with them; with this state the support button must be visible.
        FavouritesTest.storeFavourite(1, "Aurora FM");
        prefs().edit().putInt("uc", 71).commit();
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        String url = AndroidHost.startServer();

        View support = a.findViewById(R.id.supBtn);
        assertEquals(View.VISIBLE, support.getVisibility());
        support.performClick();
        SupportDialog dialog = (SupportDialog) ShadowDialog.getLatestDialog();
        // The entry's link is the server url plus /support/pa. The click shows up as the next
        // activity the application was asked to start, not as a network request.
        dialog.findViewById(R.id.layoutPa).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url + "/support/pa", link.getDataString());
    }

    @Test
    public void sixteenthPlaySendsOneIncrementWithTheInstallationId() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // Registers every stream url of list row 19 with the shadow player, 60 000 ms long and
        // prepared without delay, so playback can be prepared on those sources.
        for (String url : CatalogueTest.stations(a).get(19).urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        SharedPreferences statistic = RuntimeEnvironment.getApplication()
                .getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_PERSISTENT_STATISTIC, 0);
        // Row 19 is the station with id 20 here, as count20 and increments(20) show. With its
        // count at 14, the three clicks make plays 15, 16 and 17, and exactly one new increment is
        // expected from them.
        statistic.edit().putInt("count20", 14).commit();
        // Taken as a baseline so that only increments sent by these clicks are counted.
        int before = AndroidHost.server().increments(20).size();
        for (int play = 15; play <= 17; play++) {
            a.getListView().performItemClick(row(a, 19), 19, 0);
        }
        AndroidHost.waitUntil(() -> AndroidHost.server().increments(20).size() > before);
        // Read only after the increment arrived; by then the id must exist in the statistic file
        // and equal the one the server received.
        String installId = statistic.getString("APP_INSTALLATION_ID", null);
        assertNotNull(installId);
        List<String> sent = AndroidHost.server().increments(20);
        assertEquals(before + 1, sent.size());
        assertEquals(installId, sent.get(before));
        a.findViewById(R.id.playButton).performClick();
        AndroidHost.waitUntil(() -> true);
    }

    @Test
    public void localRadioCheckRunsOnWifiEveryFifthStart() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The check is expected on Wi-Fi, so a connected TYPE_WIFI network is installed on the
        // ConnectivityManager shadow before the start.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With "uc" at 5 before this start, the test waits for the server's check count to rise by
        // exactly one over the baseline.
        prefs().edit().putInt("uc", 5).commit();
        int before = AndroidHost.server().localRadioChecks();
        AndroidHost.startMainScreen();
        AndroidHost.waitUntil(() -> AndroidHost.server().localRadioChecks() == before + 1);
    }
}
