package com.dalrovex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovex.internetradio.InternetRadio;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

/**
 * Holds settings that can be replaced from outside. The field values are the defaults used when
 * nothing is stored. The whole object is stored as one JSON string in shared preferences.
 */
public class SettingsFromServer {
	/**
	 * show ad every, mills
	 */
	public int pba = 1000 * 60 * 30;
	/**
	 * ads services
	 */
	public String aServices = ("googleplaypaid".equals(InternetRadio.Flavors.appgallery.toString())) ? "hy" : "gfy";
	/**
	 * count last fails checks for warning
	 */
	public int countLastFailsChecksForWarning = 1;
	/**
	 * count last fails checks for unavailable
	 */
	public int countLastFailsChecksForUnavailable = 3;
	/**
	 * last app version
	 */
	public String lastAppVersion = "-1";
    /**
     * whether this version is debug or release
     */
    public boolean isReleaseBuild = true;
    /**
     * url to acrarium server
     */
    public String acrariumUrl = "http://203.0.113.10:8080/report";
    /**
     * send catched exception to server
     */
    public boolean logToACRACaughtErrors = false;
    /**
     * send catched exception with ads to server
     */
    public boolean logToACRACaughtAdErrors = true;
    /**
     * update radios from favourites in ms (3 hours)
     */
    public long updateFavouritesEvery = 1000L * 60 * 60 * 3;
    /**
     * Server connector`s cache time
     */
    public long serverConnectorRequestCacheTime = 3 * 60 * 1000L;
    /**
     * Url for get statistics
     */
    public String urlForRadioStatistics = RadioStationsActivity.serviceUrl;
    /**
     * Need send radio statistics to server
     */
    public boolean isNeedSendRadioStatistics = true;
    /**
     * Send first at the start (delay in ms)
     */
    public long sendRadioStatisticsAfter = 7_000L;
    /**
     * Send every (ms)
     */
    public long sendRadioStatisticsEvery = 60_000L;
    /**
     * Check player buffering
     */
    public long checkPlayerBufferingEvery = 5_000L;
	
    /**
     * app ads for show random
     */
    public AppAds[] appAds;
    
    /**
     * support link shown in SupportDialog
     */
    public String yaLink;
    /**
     * support link shown in SupportDialog
     */
    public String paLink;
    
    public static String APP_PREFERENCES = "SETTINGS_PREFERENCES_SHARE";
    
    static SettingsFromServer instance; 
    
    /**
     * Runs only while no instance exists. A stored JSON copy wins over the defaults. Gson builds
     * through the no-arg constructor, so keys missing from the stored JSON keep their default
     * values.
     */
    public static void initInstance(Context context) {
		SharedPreferences app_preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		if (instance == null) {
			if (app_preferences.contains("settingsFromServer")) {
				instance = new Gson().fromJson(app_preferences.getString("settingsFromServer", null), SettingsFromServer.class);
			} else {
				instance = new SettingsFromServer();
			}
		}
    }
    
    /**
     * Returns null until initInstance or updateSettings has run.
     */
    public static SettingsFromServer getInstance() {
    	return instance;
    }
	
	/**
	 * A null argument is ignored. Otherwise every key in this preferences file is cleared, the new
	 * JSON is written synchronously, and only then does the instance change.
	 */
	public static void updateSettings(SettingsFromServer s, Context context) {
		if (s == null) return;
		
		SharedPreferences app_preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.clear();
		editor.putString("settingsFromServer", new Gson().toJson(s));
		editor.commit();

		instance = s;
	}
}
