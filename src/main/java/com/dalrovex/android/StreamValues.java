package com.dalrovex.android;

import java.util.Date;

/**
 * Plain data holder. dateCreate stays null until it is set.
 */
public class StreamValues {
	public long id;//stream id
	public int bitrate;
	public String format;
	public String url;
	/** streams status, that was received */
	public int status;
	public Date dateCreate;//for check data old fresh
}
