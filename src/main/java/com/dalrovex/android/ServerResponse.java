package com.dalrovex.android;

/**
 * A reply of the catalogue server, read by Gson. A failed request leaves the reply empty and sets
 * ex instead.
 */
public class ServerResponse {
	public SettingsFromServer settingsFromServer;
	public StationValues[] stations = new StationValues[0];
	public transient Exception ex;
}
