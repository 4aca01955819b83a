/*
 * Exercises favourites on RadioStationsActivity: adding and removing from the rows, ordering,
 * reloading after a restart, refreshing stale entries from the server, and merging an account's
 * list on sync. Helpers read the private favourites map, keyed by station id, and the shown
 * station names through reflection. storeFavourite writes a favourite into shared preferences
 * before a screen starts. restart tears a screen down and builds a new one, so state must come
 * back from storage.
 */
package com.dalrovex.internetradio;

import static com.dalrovex.internetradio.CatalogueTest.row;
import static com.dalrovex.internetradio.CatalogueTest.stations;
import static com.dalrovex.internetradio.CatalogueTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalrovex.android.EditorDialog;
import com.dalrovex.android.ServerConnector;
import com.dalrovex.android.StationValues;
import com.dalrovex.android.YesNoDialog;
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

/** Favourites added, removed, reordered, refreshed and synced. */
@RunWith(AppTestRunner.class)
public class FavouritesTest {

    /**
     * Names in list order, so order assertions compare whole lists.
     */
    static List<String> names(RadioStationsActivity a) {
        List<String> names = new ArrayList<>();
        for (StationValues s : stations(a)) {
            names.add(s.name);
        }
        return names;
    }

    static HashMap<Long, StationValues> favourites(RadioStationsActivity a) {
        return ReflectionHelpers.getField(a, "favourites");
    }

    /** A favourite with one stream, as onPause stores it. */
    static void storeFavourite(long id, String name) {
        // Each per-stream list gets one entry, so index 0 of every list describes the single
        // stream and all lists have length 1.
        StationValues s = new StationValues();
        s.id = id;
        s.name = name;
        s.favouriteOrder = 0;
        s.urls.add("http://127.0.0.1:9/old");
        s.bitrates.add(0);
        s.formats.add(null);
        s.streamIds.add(0L);
        s.dynamicScripts.add(null);
        s.u_count_last_fail_checks.add(0);
        s.u_user_agents.add(null);
        // commit writes synchronously, so a screen started right after reads the stored JSON
        // array.
        RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit()
                .putString("favourites", new Gson().toJson(new StationValues[] {s})).commit();
    }

    /**
     * Waits for loading on the new screen because it may request pages or a favourites update as
     * it starts.
     */
    static RadioStationsActivity restart(ActivityController<RadioStationsActivity> controller) {
        controller.pause().stop().destroy();
        RadioStationsActivity a = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
        waitLoaded(a);
        return a;
    }

    @Test
    public void favouritesAddedListedByOrderKeptAndRemoved() {
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        RadioStationsActivity a = controller.get();
        // Row 2 is added before row 0, and the favourites list shows Cedar Jazz first, so
        // favourites follow the order they were added, not their catalogue position.
        row(a, 2).findViewById(R.id.addFavourite).performClick();
        row(a, 0).findViewById(R.id.addFavourite).performClick();
        a.findViewById(R.id.menu_favourite).performClick();
        waitLoaded(a);
        assertEquals(Arrays.asList("Cedar Jazz", "Aurora FM"), names(a));

        RadioStationsActivity b = restart(controller);
        // The favourites tab's tag is TRUE after the restart, showing the screen reopened on
        // favourites.
        assertEquals(Boolean.TRUE, b.findViewById(R.id.menu_favourite).getTag());
        assertEquals(Arrays.asList("Cedar Jazz", "Aurora FM"), names(b));
        // Tapping the mark on a station already a favourite asks first; only the yes button
        // removes it.
        row(b, 0).findViewById(R.id.addFavourite).performClick();
        ((YesNoDialog) ShadowDialog.getLatestDialog()).yesBtn.performClick();
        assertEquals(Arrays.asList("Aurora FM"), names(b));
        // The remaining favourite, id 1, is renumbered to order 0 once the one before it is gone.
        assertEquals(0, favourites(b).get(1L).favouriteOrder);
    }

    @Test
    public void favouritesReorderedWithUpDownAndTypedPosition() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // Adds the first four rows, in the order Aurora FM, Blue Harbor Radio, Cedar Jazz,
        // Northern Classic.
        for (int i = 0; i < 4; i++) {
            row(a, i).findViewById(R.id.addFavourite).performClick();
        }
        a.findViewById(R.id.menu_favourite).performClick();
        waitLoaded(a);
        a.findViewById(R.id.reorganizeStationList).performClick();
        // Bottom moves a row one place down: Aurora FM at 0 swaps with Blue Harbor Radio.
        row(a, 0).findViewById(R.id.bottomFavourite).performClick();
        assertEquals(Arrays.asList("Blue Harbor Radio", "Aurora FM", "Cedar Jazz", "Northern Classic"), names(a));
        // Up moves Cedar Jazz from 2 to 1, swapping with Aurora FM.
        row(a, 2).findViewById(R.id.upFavourite).performClick();
        assertEquals(Arrays.asList("Blue Harbor Radio", "Cedar Jazz", "Aurora FM", "Northern Classic"), names(a));
        row(a, 3).findViewById(R.id.editNumberButton).performClick();
        EditorDialog editor = (EditorDialog) ShadowDialog.getLatestDialog();
        // An emptied field moves nothing and keeps the dialog open.
        editor.value.setText("");
        editor.saveBtn.performClick();
        assertTrue(editor.isShowing());
        assertEquals(Arrays.asList("Blue Harbor Radio", "Cedar Jazz", "Aurora FM", "Northern Classic"), names(a));
        // Typed position 0 puts Northern Classic first and shifts each other row down one.
        editor.value.setText("0");
        editor.saveBtn.performClick();
        assertEquals(Arrays.asList("Northern Classic", "Blue Harbor Radio", "Cedar Jazz", "Aurora FM"), names(a));
        // Aurora FM, id 1, ended fourth, so its favouriteOrder of 3 shows orders are zero-based
        // positions.
        assertEquals(3, favourites(a).get(1L).favouriteOrder);
    }

    @Test
    public void favouritesRefreshedFromServerAtMostEveryPeriod() {
        // A stale favourite, id 3, with an old name and one stream.
        storeFavourite(3, "Old name");

        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // On start the entry is replaced with the server's copy: its current name and three
        // streams, with the stored order of 0 kept.
        StationValues fresh = favourites(a).get(3L);
        assertEquals("Cedar Jazz", fresh.name);
        assertEquals(3, fresh.urls.size());
        assertEquals(0, fresh.favouriteOrder);
        assertEquals(Arrays.asList("Cedar Jazz"), names(a));

        // A second call straight after the refresh must not start another update request.
        a.showFivourites();
        assertFalse((Boolean) ReflectionHelpers.getField(a, "isUpdateFavouritesRequestInProgress"));
    }

    @Test
    public void accountPickedKeptAndSyncMergesTheServersList() {
        String email = "sync-user@example.org";
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        RadioStationsActivity a = controller.get();
        // another device of the same account already holds station 4
        StationValues elsewhere = new StationValues();
        elsewhere.id = 4;
        HashMap<Long, StationValues> other = new HashMap<>();
        other.put(4L, elsewhere);
        Long[][] held = new Long[1][];
        ServerConnector.getInstance().addFavourites(other, "other", "1.0", email, r -> held[0] = r);
        AndroidHost.waitUntil(() -> held[0] != null);

        // The email button starts an account picker for a result, and the reply carries the chosen
        // account name as a real picker's would.
        a.findViewById(R.id.email).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sync).getVisibility());
        // A local favourite, station Aurora FM, so the sync has both sides to merge.
        row(a, 0).findViewById(R.id.addFavourite).performClick();
        a.findViewById(R.id.sync).performClick();
        // The sync is done when the local favourite and the server's station 4 are both held and
        // the favourites tab is shown.
        AndroidHost.waitUntil(() -> favourites(a).size() == 2 && Boolean.TRUE.equals(a.findViewById(R.id.menu_favourite).getTag()));
        waitLoaded(a);
        assertEquals(Arrays.asList("Aurora FM", "Northern Classic"), names(a));

        RadioStationsActivity b = restart(controller);
        // The chosen account is kept across the restart, along with the merged list.
        assertEquals(email, ReflectionHelpers.getField(b, "userEmail"));
        assertEquals(Arrays.asList("Aurora FM", "Northern Classic"), names(b));
    }
}
