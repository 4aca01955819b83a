/*
 * Checks the collapsible top-button layout on landscape screens and the step trail that
 * InternetRadio.track keeps for ACRA crash reports. The layout state is read from the
 * RelativeLayout rules of mainButtons, so collapsed and expanded differ only in how it is anchored
 * to topButtons. The choice is stored in APP_PREFERENCES under "collapseTopButtonsBtn" and must
 * survive an activity restart. The tracking test fills the err-track preferences file, then runs
 * ACRA's own SharedPreferencesCollector to show that the stored steps reach a report unchanged.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.RelativeLayout;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.builder.ReportBuilder;
import org.acra.collector.SharedPreferencesCollector;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The top buttons collapse on small landscape screens; the steps ACRA reports. */
@RunWith(AppTestRunner.class)
public class TopButtonsAndTrackTest {

    /**
     * getRules() holds one anchor view id per verb, with 0 meaning none. Collapsed puts
     * mainButtons LEFT_OF topButtons with no BELOW rule; expanded puts it BELOW topButtons with no
     * LEFT_OF rule. Both verbs are checked, so a layout with both rules or neither fails.
     */
    private static void assertCollapsed(Activity activity, boolean collapsed) {
        int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.mainButtons).getLayoutParams()).getRules();
        assertEquals(collapsed ? R.id.topButtons : 0, rules[RelativeLayout.LEFT_OF]);
        assertEquals(collapsed ? 0 : R.id.topButtons, rules[RelativeLayout.BELOW]);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void collapsedTopButtonsSurviveRestart() {
        // At 640x360 dp landscape the collapse button is shown. The first instance is paused,
        // stopped and destroyed before the second start, so the collapsed state must come back
        // from storage.
        ActivityController<RadioStationsActivity> first = AndroidHost.startMainScreen();
        View button = first.get().findViewById(R.id.collapseTopButtonsBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertCollapsed(first.get(), false);
        button.performClick();
        assertCollapsed(first.get(), true);
        first.pause().stop().destroy();

        RadioStationsActivity again = AndroidHost.startMainScreen().get();
        assertCollapsed(again, true);
        again.findViewById(R.id.collapseTopButtonsBtn).performClick();
        assertCollapsed(again, false);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void bigScreenStaysExpandedAndKeepsTheStoredChoice() {
        // The collapsed choice is stored before the start. On this 1280x800 dp screen the button
        // is gone and the layout stays expanded anyway. After pause the stored value must still
        // read "collapsed", so the big screen neither applies the choice nor overwrites it.
        RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit()
                .putString("collapseTopButtonsBtn", "collapsed").commit();
        ActivityController<RadioStationsActivity> controller = AndroidHost.startMainScreen();
        View button = controller.get().findViewById(R.id.collapseTopButtonsBtn);
        assertEquals(View.GONE, button.getVisibility());
        assertCollapsed(controller.get(), false);
        controller.pause();
        assertEquals("collapsed", RuntimeEnvironment.getApplication()
                .getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).getString("collapseTopButtonsBtn", null));
    }

    @Test
    public void trackKeepsLatestStepsThatAcraReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 300 steps exceed the limit. With its separator, each of step0 to step9 takes 6
        // characters, step10 to step99 take 7 and step100 to step299 take 8, at least 2290 in all.
        // The stored string must therefore be cut to exactly 2000 characters that still end with
        // the newest steps.
        for (int i = 0; i < 300; i++) {
            InternetRadio.track(app, "step" + i);
        }
        String steps = app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_ERR_TRACK, 0).getString("steps", "");
        assertEquals(2000, steps.length());
        assertTrue(steps.endsWith(";step298;step299;"));

        // ACRA's live CoreConfiguration is read by reflection through the error reporter's
        // reportExecutor field. The collector below then runs with the app's real configuration,
        // which decides which preferences files a report includes.
        CoreConfiguration config = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ACRA.getErrorReporter(), "reportExecutor"), "config");
        CrashReportData report = new CrashReportData();
        new SharedPreferencesCollector().collect(ReportField.SHARED_PREFERENCES, app, config, new ReportBuilder(), report);
        JSONObject prefs = (JSONObject) report.get(ReportField.SHARED_PREFERENCES.name());
        // The report's SHARED_PREFERENCES entry is a JSON object keyed by preferences file name,
        // and the err-track file's steps must equal the stored string.
        assertEquals(steps, prefs.getJSONObject(RadioStationsActivity.APP_PREFERENCES_ERR_TRACK).getString("steps"));
    }
}
