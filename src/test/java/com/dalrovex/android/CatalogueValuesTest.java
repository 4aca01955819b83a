/*
 * Checks three pieces of catalogue data under the app's Robolectric runner: what
 * Countries.sortCountriesForSpinner writes into its output arrays, the Genres.genres list, and how
 * StationValues orders a station's streams. Each test builds its own inputs, so no state is shared
 * between them. The stream tests all start from the four-stream station made by station().
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The country spinner's order, the genre list and a station's stream order. */
@RunWith(AppTestRunner.class)
public class CatalogueValuesTest {

    @Test
    public void countriesSortedByNameAfterAllCountries() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Integer, Integer> ids = new HashMap<>();
        String[] names = new String[Countries.countries.length];
        // The method fills names and ids in place and returns the spinner position of the country
        // id it is given, so usa is where id 3 landed.
        int usa = Countries.sortCountriesForSpinner(3, app, ids, names, "All");

        // Position 0 holds the given label and maps to 174, the all-countries id that
        // AddRadioStationActivity uses as its default.
        assertEquals("All", names[0]);
        assertEquals(174, (int) ids.get(0));
        assertEquals(app.getString(R.string.usa), names[usa]);
        assertEquals(3, (int) ids.get(usa));
        // every other country once, in name order
        assertEquals(Countries.countries.length, new HashSet<>(ids.values()).size());
        // Position 0 is left out of the order check. Arrays.sort uses String's natural order, so
        // the names are expected in plain code-point order, not a locale collation.
        String[] rest = Arrays.copyOfRange(names, 1, names.length);
        String[] sorted = rest.clone();
        Arrays.sort(sorted);
        assertEquals(Arrays.asList(sorted), Arrays.asList(rest));
    }

    @Test
    public void allCountriesSelectsFirstPosition() {
        String[] names = new String[Countries.countries.length];
        // Asking for 174 must return 0, the label slot checked above.
        assertEquals(0, Countries.sortCountriesForSpinner(174, RuntimeEnvironment.getApplication(), new HashMap<>(), names, "All"));
    }

    @Test
    public void genreNamesMapBackToTheirIndex() {
        // the edit screen gets a station's genre back as its index, the save reads genres[index]
        assertEquals("", Genres.genres[0]);
        for (int i = 0; i < Genres.genres.length; i++) {
            // indexOf returns the first match, so getting i back for every i proves that no name
            // repeats an earlier one; the message names the failing genre.
            assertEquals(Genres.genres[i], i, Arrays.asList(Genres.genres).indexOf(Genres.genres[i]));
        }
    }

    /** Four streams: bitrates 0 (sorts as 64), 128, 32, 128, stream ids 1, 9, 3, 2. */
    private static StationValues station() {
        // All seven per-stream lists get one entry per stream in the same order, so the tests can
        // check that sorting moves them together; u_count_last_fail_checks reuses the stream id as
        // a marker.
        StationValues s = new StationValues();
        int[] bitrates = {0, 128, 32, 128};
        long[] streamIds = {1, 9, 3, 2};
        for (int i = 0; i < 4; i++) {
            s.bitrates.add(bitrates[i]);
            s.streamIds.add(streamIds[i]);
            s.urls.add("http://127.0.0.1/stream/" + streamIds[i]);
            s.formats.add("f" + streamIds[i]);
            s.dynamicScripts.add(null);
            s.u_count_last_fail_checks.add((int) streamIds[i]);
            s.u_user_agents.add("ua" + streamIds[i]);
        }
        return s;
    }

    @Test
    public void lowPutsLowBitratesFirstZeroAs64TieByStreamId() {
        StationValues s = station();
        // With 0 counted as 64, the bitrates are 64, 128, 32, 128 for ids 1, 9, 3, 2. Ascending
        // this gives 32 (id 3), 64 (id 1), then 128 for ids 2 and 9, with the tie ordered by
        // stream id. The main fields are then taken from stream 3.
        StationValues.sortBitrates(Collections.singletonList(s), R.id.radioButtonLow);
        assertEquals(Arrays.asList(3L, 1L, 2L, 9L), s.streamIds);
        assertEquals(Arrays.asList(32, 0, 128, 128), s.bitrates);
        assertEquals(Arrays.asList(3, 1, 2, 9), s.u_count_last_fail_checks);
        assertEquals("http://127.0.0.1/stream/3", s.url);
        assertEquals(3L, s.urlId);
        assertEquals(32, s.bitrate);
        assertEquals("f3", s.format);
        assertEquals("ua3", s.user_agent);
    }

    @Test
    public void highReversesTheOrder() {
        StationValues s = station();
        // Expected 9, 2, 1, 3 is the low list fully reversed, so the tied 128s come out with id 9
        // before id 2.
        StationValues.sortBitrates(Collections.singletonList(s), R.id.radioButtonHigh);
        assertEquals(Arrays.asList(9L, 2L, 1L, 3L), s.streamIds);
        assertEquals(Arrays.asList("ua9", "ua2", "ua1", "ua3"), s.u_user_agents);
        assertEquals("http://127.0.0.1/stream/9", s.url);
    }

    @Test
    public void customKeepsTheOrder() {
        StationValues s = station();
        StationValues.sortBitrates(Collections.singletonList(s), R.id.radioButtonCustom);
        // Custom leaves the streams in their stored order, 1, 9, 3, 2.
        assertEquals(Arrays.asList(1L, 9L, 3L, 2L), s.streamIds);
    }

    @Test
    public void changeBitrateMakesThatStreamTheMainOne() {
        StationValues s = station();
        // Index 2 in the unsorted order is stream id 3 at 32; only the main fields follow it, and
        // the lists are not checked here.
        StationValues.changeBitrate(s, 2);
        assertEquals("http://127.0.0.1/stream/3", s.url);
        assertEquals(3L, s.urlId);
        assertEquals(32, s.bitrate);
        assertEquals("f3", s.format);
        assertEquals("ua3", s.user_agent);
    }
}
