/*
 * Drives RadioStationsActivity against the stub catalogue server and checks what the user sees and
 * what the activity keeps. The checks cover the server address field, paging, row marks, country
 * and genre filters, search, the dialog shown when a page fails, and the settings stored from a
 * reply. The static helpers read the activity's private fields by name through ReflectionHelpers,
 * and FavouritesTest and PlaybackTest reuse them. Each test builds the screen through AndroidHost,
 * then polls with AndroidHost.waitUntil, because requests finish off the test thread.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.Genres;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.StationValues;
import com.dalrovex.stubs.CatalogueServer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Server address, browsing, filters, search and the settings in each reply. */
@RunWith(AppTestRunner.class)
public class CatalogueTest {

    /**
     * Reads the private list the adapter shows; since the field is named as a string, renaming it
     * in the activity fails only at run time.
     */
    static List<StationValues> stations(RadioStationsActivity a) {
        return ReflectionHelpers.getField(a, "stationList");
    }

    /**
     * Both flags must be false, so a favourites update still running counts as loading just as a
     * page request does.
     */
    static void waitLoaded(RadioStationsActivity a) {
        AndroidHost.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(a, "isGetStationsRequestInProgress")
                && !(Boolean) ReflectionHelpers.getField(a, "isUpdateFavouritesRequestInProgress"));
    }

    /**
     * Builds a fresh row view with no view to recycle; asking for a row this way is also what
     * triggers the next page, as the browse test shows with row 39.
     */
    static View row(RadioStationsActivity a, int position) {
        return a.getListAdapter().getView(position, null, a.getListView());
    }

    @Test
    public void serverUrlFieldPointsTheAppAtAnotherServerAcrossRestarts() {
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        RadioStationsActivity a = controller.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.urlLayout).getVisibility());
        // A second server instance, so a station URL built on its address proves which server the
        // app used.
        CatalogueServer other = CatalogueServer.start(0);
        try {
            EditText field = a.findViewById(R.id.serverUrl);
            field.setText(other.url());
            // The editor's done action commits the field, and the following assertion shows it
            // sets the static serviceUrl.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(other.url(), RadioStationsActivity.serviceUrl);
            controller.pause().stop().destroy();
            // Points the static at a different address before the new activity starts, so the
            // address found there afterwards can only have come from what was saved.
            RadioStationsActivity.serviceUrl = "http://127.0.0.1:9";

            RadioStationsActivity b = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
            assertEquals(other.url(), ((EditText) b.findViewById(R.id.serverUrl)).getText().toString());
            assertEquals(other.url(), RadioStationsActivity.serviceUrl);
            // A full first page of countPerRequest stations shows the new server answered.
            AndroidHost.waitUntil(() -> stations(b).size() == RadioStationsActivity.countPerRequest);
            assertEquals(other.url() + "/stream/1", stations(b).get(0).urls.get(0));
        } finally {
            other.stop();
        }
    }

    @Test
    public void browsePagesOf40AndShowsTheRowMarks() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        assertEquals(40, a.getListAdapter().getCount());
        View first = row(a, 0);
        assertEquals("Aurora FM", ((TextView) first.findViewById(R.id.stationName)).getText().toString());
        assertEquals("Pop", ((TextView) first.findViewById(R.id.stationGenre)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.stationCountry).getVisibility());
        // The stub's stations at positions 2, 8 and 11 carry a bitrate choice, a warning and a
        // not-round-the-clock mark, one each.
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.bitrate_spinner).getVisibility());
        assertEquals(View.VISIBLE, row(a, 8).findViewById(R.id.warningLayout).getVisibility());
        assertEquals(View.VISIBLE, row(a, 11).findViewById(R.id.notRoundClock).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.stationDesc).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.moreDesc).getVisibility());
        View longDesc = row(a, 1);
        TextView cut = longDesc.findViewById(R.id.stationDesc);
        // The long description is cut to 120 characters plus "...", giving 123.
        assertEquals(120 + "...".length(), cut.length());
        longDesc.findViewById(R.id.moreDesc).performClick();
        assertEquals(stations(a).get(1).desc, cut.getText().toString());

        // Building the last row of the 40 asks for the next page, and the stub then has 8 more,
        // making 48.
        row(a, 39);
        AndroidHost.waitUntil(() -> a.getListAdapter().getCount() == 48);
        waitLoaded(a);
        // Asking for row 47, now the last, must not add rows: the count stays at 48.
        row(a, 47);
        waitLoaded(a);
        assertEquals(48, a.getListAdapter().getCount());
        assertEquals("Campus Indie", stations(a).get(47).name);
    }

    @Test
    public void countryAndGenreFilterTheList() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // Maps spinner position to country id; the loop finds the position whose id is 7.
        HashMap<Integer, Integer> countryBySpinner = ReflectionHelpers.getField(a, "c_num_by_spin_num");
        int germany = -1;
        for (int position : countryBySpinner.keySet()) {
            if (countryBySpinner.get(position) == 7) {
                germany = position;
            }
        }
        Spinner countries = a.findViewById(R.id.countries_spinner);
        // Calls the listener directly instead of driving the spinner's own selection.
        a.onItemSelected(countries, null, germany, germany);
        waitLoaded(a);
        assertEquals(5, stations(a).size());
        for (StationValues s : stations(a)) {
            assertEquals(7, s.country_id);
        }

        // The genre position is its index in Genres.genres, and the country filter stays set, so
        // both narrow the list to one station.
        int rock = Arrays.asList(Genres.genres).indexOf("Rock");
        a.onItemSelected(a.findViewById(R.id.genre_spinner), null, rock, rock);
        waitLoaded(a);
        assertEquals(1, stations(a).size());
        assertEquals("Blue Harbor Radio", stations(a).get(0).name);
    }

    @Test
    public void searchFindsByNameAndCloseReturns() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        a.findViewById(R.id.findBtn).performClick();
        EditText find = a.findViewById(R.id.textFindBtn);
        assertEquals(View.VISIBLE, find.getVisibility());
        find.setText("jazz");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitLoaded(a);
        List<String> names = new ArrayList<>();
        for (StationValues s : stations(a)) {
            names.add(s.name);
        }
        assertEquals(Arrays.asList("Cedar Jazz", "Midnight Jazz Club", "Jazz Corner", "Smooth Jazz Avenue"), names);

        // Closing the search hides the field and reloads the unfiltered first page of 40.
        a.findViewById(R.id.closeFindBtn).performClick();
        waitLoaded(a);
        assertEquals(View.GONE, find.getVisibility());
        assertEquals(40, stations(a).size());
    }

    @Test
    public void failedPageShowsCloseDialog() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // Starting and then stopping a server leaves an address that refuses connections, so the
        // next request fails.
        CatalogueServer gone = CatalogueServer.start(0);
        gone.stop();
        RadioStationsActivity.serviceUrl = gone.url();
        // Any genre selection reloads the list; position 3 just triggers a request against the
        // dead address.
        a.onItemSelected(a.findViewById(R.id.genre_spinner), null, 3, 3);
        waitLoaded(a);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CloseDialog);
        assertTrue(stations(a).isEmpty());
    }

    @Test
    public void settingsInAReplyAreStored() {
        String url = AndroidHost.startServer();
        AndroidHost.startMainScreen();
        // Links built on the server's address show the reply's settings were parsed into the
        // singleton.
        assertEquals(url + "/support/pa", SettingsFromServer.getInstance().paLink);
        assertFalse(SettingsFromServer.getInstance().isReleaseBuild);
        // The settings are kept as JSON under "settingsFromServer" and are decoded here with Gson
        // to check the copy that survives restarts.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFromServer.APP_PREFERENCES, 0)
                .getString("settingsFromServer", null);
        assertEquals(url + "/support/ya", new Gson().fromJson(stored, SettingsFromServer.class).yaLink);
    }
}
