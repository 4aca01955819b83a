/*
 * Opens each dialog of the package on a bare Robolectric activity and checks the views it fills
 * from its arguments, along with the buttons that close it. The SettingsFromServer singleton is
 * set by hand before SupportDialog is built, and these values are not restored afterwards.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Each dialog opens with its layout. */
@RunWith(AppTestRunner.class)
public class DialogsTest {

    static String text(Dialog d, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsOpenWithTheirLayouts() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        // CancelableProgressDialog is driven only through static methods, so the showing state is
        // held by the class, not by an instance.
        CancelableProgressDialog.showProgress(a);
        assertTrue(CancelableProgressDialog.isShowing());
        CancelableProgressDialog.hideProgress();
        assertTrue(!CancelableProgressDialog.isShowing());

        CloseDialog close = new CloseDialog(a, "Saved: /Music/x.mp3", null).hideTitle();
        close.show();
        assertEquals("Saved: /Music/x.mp3", text(close, R.id.upgradeText));
        assertEquals(View.GONE, close.findViewById(R.id.upgradeTitle).getVisibility());
        close.closeBtn.performClick();
        assertTrue(!close.isShowing());
        // A null message is expected to fall back to server_error_text.
        assertEquals(a.getString(R.string.server_error_text), text(new CloseDialog(a, null), R.id.upgradeText));

        YesNoDialog yesNo = new YesNoDialog(a, null, null);
        yesNo.show();
        yesNo.noBtn.performClick();
        assertTrue(!yesNo.isShowing());

        EditorDialog editor = new EditorDialog(a, "3");
        assertEquals("3", editor.value.getText().toString());

        RateAppDialog rate = new RateAppDialog(a);
        rate.setTitle("T");
        assertEquals("T", rate.rateTitle.getText().toString());

        // Robolectric records the started intent instead of opening it, so the link is never
        // reached.
        SettingsFromServer.getInstance().paLink = "http://127.0.0.1:1/pa";
        SettingsFromServer.getInstance().yaLink = null;
        SupportDialog support = new SupportDialog(a);
        support.show();
        assertEquals(View.VISIBLE, support.findViewById(R.id.layoutPa).getVisibility());
        // The null yaLink is expected to hide its row, while the set paLink shows its own.
        assertEquals(View.GONE, support.findViewById(R.id.layoutYa).getVisibility());
        support.findViewById(R.id.layoutPa).performClick();
        assertEquals("http://127.0.0.1:1/pa", shadowOf(a).getNextStartedActivity().getDataString());
        // Clicking the pa row must start the view intent and open no other dialog after support.
        assertTrue(ShadowDialog.getLatestDialog() == support);
    }
}
