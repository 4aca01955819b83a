package com.dalrovex.android;

import android.util.Log;

/**
 * Wrapper over Log class that logs only in non-release builds
 */

public class LogWrapper {
	//LogWrapper 정적 메소드
	public static void w (String tag, String text){
		// The flag is read on every call, so logging follows whatever SettingsFromServer reports
		// at that moment.
		if (!SettingsFromServer.getInstance().isReleaseBuild){//릴리스 빌드가 아닐때만
			Log.w(tag, text);
		}
	}

	public static void v (String tag, String text){
		if (!SettingsFromServer.getInstance().isReleaseBuild){//릴리스 빌드가 아닐때만
			Log.v(tag, text);//디버깅용
		}
	}
	
	public static void e (String tag, String text, Throwable t){
		if (!SettingsFromServer.getInstance().isReleaseBuild){//릴리스 빌드가 아닐때만
			Log.e(tag, text, t);
		}
	}
}
