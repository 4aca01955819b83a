/*
 * Drives RadioStationsActivity, started through AndroidHost, and checks three prompts through
 * their public buttons: the sleep timer, the upgrade prompt and the rate prompt. resumeWithCount
 * writes the "uc" start counter between pause and resume, so each onResume sees the chosen count.
 * The upgrade test sets the SettingsFromServer singleton and does not restore it.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.dalrovex.internetradio.AndroidHost;
import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Through the main screen: the sleep timer, the upgrade and the rate prompts. */
@RunWith(AppTestRunner.class)
public class PromptsTest {

    /** Pauses and resumes the screen with the given start counter, as onResume reads it. */
    static Dialog resumeWithCount(ActivityController<RadioStationsActivity> controller, int uc) {
        // Pausing first makes the following resume run onResume again; commit writes the counter
        // synchronously, so it is in place before that resume.
        controller.pause();
        controller.get().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit().putInt("uc", uc).commit();
        controller.resume();
        // The field is returned as it is, and the tests read null as no rate prompt on that
        // resume.
        return ReflectionHelpers.getField(controller.get(), "appRateDialog");
    }

    static void assertStorePageOpened(RadioStationsActivity a) {
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Under Robolectric, startActivity only records the intent, so openStorePage's first,
        // market: intent is the one seen here.
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
    }

    @Test
    public void timerOfNMinutesIsSetAndAnEmptyFieldCannotBeSaved() {
        RadioStationsActivity a = AndroidHost.startMainScreen().get();
        Button timerBtn = a.findViewById(R.id.timerBtn);
        timerBtn.performClick();
        SetTimerDialog dialog = (SetTimerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // SetTimerDialog's watcher enables save only once the field holds digits, so it starts
        // disabled.
        assertFalse(dialog.saveBtn.isEnabled());
        dialog.timerValue.setText("15");
        assertTrue(dialog.saveBtn.isEnabled());
        dialog.saveBtn.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(15, (int) ReflectionHelpers.getField(a, "timerMin"));
        assertEquals(R.drawable.ic_timer, shadowOf(timerBtn.getBackground()).getCreatedFromResId());

        // Reopening shows the running timer's 15 minutes; clearing the field disables save again,
        // and cancel is expected to stop the timer, setting it back to 0 with the dimmed icon.
        timerBtn.performClick();
        dialog = (SetTimerDialog) ShadowDialog.getLatestDialog();
        assertEquals("15", dialog.timerValue.getText().toString());
        dialog.timerValue.setText("");
        assertFalse(dialog.saveBtn.isEnabled());
        dialog.cancelBtn.performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(a, "timerMin"));
        assertEquals(R.drawable.ic_timer_d, shadowOf(timerBtn.getBackground()).getCreatedFromResId());
    }

    @Test
    public void upgradePromptOpensTheStorePage() {
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        // 99.0 is above BuildConfig's 1.0, so a resume with count 3 is expected to bring the
        // upgrade prompt.
        SettingsFromServer.getInstance().lastAppVersion = "99.0";
        resumeWithCount(controller, 3);
        UpgradeAppDialog dialog = (UpgradeAppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateBtn.performClick();
        assertFalse(dialog.isShowing());
        assertStorePageOpened(controller.get());
    }

    @Test
    public void ratePromptOpensTheStorePageAndIsNotAskedAgain() {
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        // Count 43 shows the rate prompt and remind closes it. Count 49 shows it again, and after
        // rate, count 53 shows none.
        RateAppDialog dialog = (RateAppDialog) resumeWithCount(controller, 43);
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.rate_title), dialog.rateTitle.getText().toString());
        dialog.remindBtn.performClick();
        assertFalse(dialog.isShowing());

        dialog = (RateAppDialog) resumeWithCount(controller, 49);
        dialog.rateBtn.performClick();
        assertStorePageOpened(controller.get());
        assertNull(resumeWithCount(controller, 53));
    }

    @Test
    public void ratePromptIsNotAskedAgainAfterNo() {
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        ((RateAppDialog) resumeWithCount(controller, 39)).noBtn.performClick();
        // After no, count 43 shows no rate prompt, and no store page or other activity has been
        // started.
        assertNull(resumeWithCount(controller, 43));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
