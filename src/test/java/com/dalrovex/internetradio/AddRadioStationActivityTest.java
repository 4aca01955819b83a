/*
 * Drives the add and edit station screen through its real views. The main screen's button starts
 * it, AddRadioStationActivity is built from the captured intent, and its fields are filled and
 * saved. The result then goes back to RadioStationsActivity through the shadow's receiveResult.
 * Each step waits on the favourites map or the list names, using helpers from FavouritesTest and
 * CatalogueTest. The second test signs in an account first, then makes the server unreachable
 * during the favourites sync.
 */
package com.dalrovex.internetradio;

import static com.dalrovex.internetradio.FavouritesTest.favourites;
import static com.dalrovex.internetradio.FavouritesTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.StationValues;
import com.dalrovex.stubs.CatalogueServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Through the real screen: a station added and one edited come back to onActivityResult. */
@RunWith(AppTestRunner.class)
public class AddRadioStationActivityTest {

    /** Opens the screen with the intent the main screen started, as Android would. */
    static AddRadioStationActivity open(RadioStationsActivity a, Intent started) {
        // Fails early if the button started some other screen.
        assertEquals(AddRadioStationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddRadioStationActivity.class, started).setup().get();
    }

    static EditText urlField(AddRadioStationActivity s, int i) {
        // The URL fields are children of urlsLayout in order, so index i is the i-th URL.
        return (EditText) ((LinearLayout) s.findViewById(R.id.urlsLayout)).getChildAt(i);
    }

    @Test
    public void stationAddedAndEditedComeBackWithTheirExtras() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        a.findViewById(R.id.addStationBtn).performClick();
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        AddRadioStationActivity s = open(a, add);
        ((EditText) s.findViewById(R.id.stationNameEdit)).setText("My Radio");
        s.findViewById(R.id.saveStationBtn).performClick();
        // A name with no URL shows need_url and keeps the screen open.
        assertEquals(s.getString(R.string.need_url), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());

        urlField(s, 0).setText("http://127.0.0.1:9/mine");
        s.findViewById(R.id.saveStationBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        // A new station has no id extra; the edit result later carries one.
        assertFalse(result.hasExtra("id"));
        assertEquals(1, result.getIntExtra("urlsCount", 0));
        assertEquals(174, result.getIntExtra("countryNumber", 0));
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, result);
        // The id condition holds the wait until the station's id is under 1_000_000; that id
        // becomes mine.id, the key used for the edit checks.
        AndroidHost.waitUntil(() -> favourites(a).size() == 1 && favourites(a).values().iterator().next().id < 1_000_000);
        StationValues mine = favourites(a).values().iterator().next();
        assertEquals("My Radio", mine.name);
        // The station came back with a positive stream id for its URL.
        assertTrue(mine.streamIds.get(0) > 0);

        CatalogueTest.waitLoaded(a);
        // Row 0 is the new station; its edit button opens the same screen filled with the stored
        // values.
        CatalogueTest.row(a, 0).findViewById(R.id.editButton1).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        AddRadioStationActivity e = open(a, edit);
        assertEquals("My Radio", ((EditText) e.findViewById(R.id.stationNameEdit)).getText().toString());
        assertEquals("http://127.0.0.1:9/mine", urlField(e, 0).getText().toString());
        ((EditText) e.findViewById(R.id.stationNameEdit)).setText("My Radio 2");
        e.findViewById(R.id.addUrlBtn).performClick();
        urlField(e, 1).setText("http://127.0.0.1:9/mine2");
        e.findViewById(R.id.saveStationBtn).performClick();
        result = shadowOf(e).getResultIntent();
        // The edit keeps the station's id, and urlid0 keeps its existing stream id.
        assertEquals(mine.id, result.getLongExtra("id", 0));
        assertEquals(2, result.getIntExtra("urlsCount", 0));
        assertEquals((long) mine.streamIds.get(0), result.getLongExtra("urlid0", -1));
        // The added URL has no stream id yet, so its extra is 0.
        assertEquals(0L, result.getLongExtra("urlid1", -1));
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, result);
        AndroidHost.waitUntil(() -> names(a).equals(Arrays.asList("My Radio 2")));
        assertEquals(2, favourites(a).get(mine.id).urls.size());
        assertEquals(mine.streamIds.get(0), favourites(a).get(mine.id).streamIds.get(0));
        // The new URL gets its own stream id, greater than the first, and isMy stays set.
        assertTrue(favourites(a).get(mine.id).streamIds.get(1) > mine.streamIds.get(0));
        assertTrue(favourites(a).get(mine.id).isMy);
    }

    @Test
    public void ownStationWhoseFavouritesSyncFailsShowsTheErrorOnTheScreen() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        // The email view starts an account picker, and returning an account name signs the user
        // in.
        a.findViewById(R.id.email).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mine@example.org"));
        a.findViewById(R.id.addStationBtn).performClick();
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        AddRadioStationActivity s = open(a, add);
        ((EditText) s.findViewById(R.id.stationNameEdit)).setText("My Radio");
        urlField(s, 0).setText("http://127.0.0.1:9/mine");
        s.findViewById(R.id.saveStationBtn).performClick();
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        // The station reaches the server; the favourites sync that follows finds it gone.
        CatalogueServer gone = CatalogueServer.start(0);
        gone.stop();
        RadioStationsActivity.serviceUrl = gone.url();
        AndroidHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CloseDialog);
        // Shown in the screen's window: a dialog with no window token can't be shown on Android.
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
    }
}
