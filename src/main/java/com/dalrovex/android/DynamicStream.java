package com.dalrovex.android;

/**
 * One entry of a station's dynamicScripts, as Gson reads it: the stream id and the script whose
 * function ff gets the page of the stream's url and returns the url to play (see Utils.executeJS).
 */
public class DynamicStream {
	private long id;
	private String script;

	public long getId() {
		return id;
	}

	public String getScript() {
		return script;
	}
}
