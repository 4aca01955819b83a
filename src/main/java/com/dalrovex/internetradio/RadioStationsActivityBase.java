/*
 * Abstract list screen that gives subclasses empty pause, ad-timer and ad-setup hooks to override,
 * plus a shared analytics field for them to assign.
 */
package com.dalrovex.internetradio;

import android.app.ListActivity;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class RadioStationsActivityBase extends ListActivity {

    protected void onPause(SharedPreferences.Editor editor) {
    }

    protected void setTimerForAd() {
    }

    protected void initAd(long time) {
    }

    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
