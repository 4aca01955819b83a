/*
 * Application class that, before the rest of the app runs, loads server-provided settings and then
 * sets up ACRA crash reporting. Reports are sent as JSON by POST with basic authentication to a
 * URL taken from those settings, and the login is chosen by flavor. The static track helper writes
 * the user's recent steps to a private preferences file, which the ACRA setup attaches to each
 * report.
 */
package com.dalrovex.internetradio;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.dalrovex.android.SettingsFromServer;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class InternetRadio extends MultiDexApplication {

    public enum Flavors {
        googleplay,
        googleplaypaid,
        appgallery,
        galaxystore
    }

    /**
     * Keeps the latest steps of the user, newest last, in the preferences that initAcra attaches to
     * crash reports.
     */
    public static void track(Context context, String step) {
        SharedPreferences prefs = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_ERR_TRACK, Context.MODE_PRIVATE);
        // Each step is stored followed by a semicolon, and a missing key starts from the empty
        // default.
        String steps = prefs.getString("steps", "") + step + ";";
        // Trimming from the front keeps the newest 2000 characters: with 1998 stored and step
        // "ab", the 2001-character result loses its first character.
        if (steps.length() > 2000) {
            steps = steps.substring(steps.length() - 2000);
        }
        prefs.edit().putString("steps", steps).apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run before initAcra, which reads acrariumUrl from this instance.
        SettingsFromServer.initInstance(this);
        initAcra();
    }

    public static boolean isPaid() {
        // Enum toString returns the constant's name, so this compares the literal with the name of
        // googleplaypaid.
        return "googleplaypaid".equals(Flavors.googleplaypaid.toString());
    }

    private void initAcra() {
        String httpSenderPassword = null;
        String httpSenderLogin = null;
        String httpSenderUrl = SettingsFromServer.getInstance().acrariumUrl;

        // valueOf with this fixed name yields googleplaypaid, so the first case is taken; an
        // unknown name would throw IllegalArgumentException.
        Flavors flavor = Flavors.valueOf("googleplaypaid");
        switch (flavor) {
            case googleplaypaid:
                httpSenderLogin = "PAID_ACRA_LOGIN_PLACEHOLDER";
                httpSenderPassword = "PAID_ACRA_PASSWORD_PLACEHOLDER";
                break;

            case googleplay:
            case appgallery:
            case galaxystore:
            default:
                httpSenderLogin = "ACRA_LOGIN_PLACEHOLDER";
                httpSenderPassword = "ACRA_PASSWORD_PLACEHOLDER";
                break;
        }

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        // Attaching the preferences file written by track puts its stored steps into each JSON
        // report.
        builder.withBuildConfigClass(BuildConfig.class).withReportFormat(StringFormat.JSON).withAdditionalSharedPreferences(RadioStationsActivity.APP_PREFERENCES_ERR_TRACK);
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .withUri(httpSenderUrl)
                .withHttpMethod(HttpSender.Method.POST)
                .withBasicAuthLogin(httpSenderLogin)
                .withBasicAuthPassword(httpSenderPassword)
                .withEnabled(true);
        ACRA.init(this, builder);
    }

}
