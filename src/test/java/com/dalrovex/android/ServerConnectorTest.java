/*
 * Covers two rules of the shared ServerConnector singleton. The first is how updateFavourites
 * merges server copies of stations into an existing favourites map. The second is how
 * removeCallback drops pending responses for a callback until that callback makes a new request.
 * The second test calls the local catalogue server and records each callback call in a list, in
 * order.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalrovex.internetradio.AndroidHost;
import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The connector's own rules: the merge of updateFavourites and removeCallback. */
@RunWith(AppTestRunner.class)
public class ServerConnectorTest {

    /**
     * Adds one URL with a matching fail-check count of 0, so urls and u_count_last_fail_checks
     * stay the same length.
     */
    static StationValues station(long id, String name, int order, boolean isMy, String url) {
        StationValues s = new StationValues();
        s.id = id;
        s.name = name;
        s.favouriteOrder = order;
        s.isMy = isMy;
        s.urls.add(url);
        s.u_count_last_fail_checks.add(0);
        return s;
    }

    @Test
    public void updateFavouritesReplacesServerFieldsKeepsOrderAndIsMyAndAppendsNewOnes() {
        HashMap<Long, StationValues> favourites = new HashMap<>();
        StationValues kept = station(3, "Old", 5, true, "http://old");
        kept.image = "mine.png";
        favourites.put(3L, kept);
        favourites.put(1L, station(1, "First", 0, false, "http://first"));
        // The server copy carries order -1, isMy false and no image; the asserts below show that
        // those local values survive, while name, country, URLs and fail counts come from the
        // server.
        StationValues fromServer = station(3, "Cedar Jazz", -1, false, "http://new");
        fromServer.u_count_last_fail_checks.set(0, 3);
        fromServer.country_id = 6;

        ServerConnector.getInstance().updateFavourites(favourites,
                new StationValues[] {fromServer, station(9, "New", -1, false, "http://nine")});

        // The existing object is updated in place, not replaced.
        assertSame(kept, favourites.get(3L));
        assertEquals("Cedar Jazz", kept.name);
        assertEquals(6, kept.country_id);
        assertEquals(Arrays.asList("http://new"), kept.urls);
        assertEquals(Arrays.asList(3), kept.u_count_last_fail_checks);
        assertEquals(5, kept.favouriteOrder);
        assertTrue(kept.isMy);
        assertEquals("mine.png", kept.image);
        // Station 9 was not in the map, so it is added; with existing orders 5 and 0 it gets 6,
        // after both of them.
        assertEquals(6, favourites.get(9L).favouriteOrder);
        assertEquals(3, favourites.size());
    }

    @Test
    public void removedCallbackIsSkippedUntilItsNextRequest() {
        RadioStationsActivity.serviceUrl = AndroidHost.startServer();
        List<String> calls = new ArrayList<>();
        // Records the station count and whether delivery happened on the main thread.
        Callback<ServerResponse> screen = r -> calls.add("screen " + r.stations.length + " " + (Looper.myLooper() == Looper.getMainLooper()));
        Callback<ServerResponse> other = r -> calls.add("other");
        ServerConnector connector = ServerConnector.getInstance();

        connector.getStations(174, 1, 0, "", "p", "1.0", null, screen);
        connector.getStations(174, 1, 40, "", "p", "1.0", null, screen);
        // The responses to the two requests above must now be dropped. The request on the next
        // line registers the callback again, so the list expects just one screen entry, of 8
        // stations, delivered on the main looper.
        connector.removeCallback(screen);
        connector.getStations(174, 1, 40, "", "p", "1.0", null, screen);
        connector.getStations(174, 1, 0, "", "p", "1.0", null, other);
        // The other callback's request was sent last, so waiting for it also covers the earlier
        // request.
        AndroidHost.waitUntil(() -> calls.contains("other"));

        assertEquals(Arrays.asList("screen 8 true", "other"), calls);
    }
}
