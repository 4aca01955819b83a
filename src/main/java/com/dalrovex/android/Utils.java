/*
 * Static helpers for the app: null-safe equality, screen-width and clock-field checks, Wi-Fi and
 * URL probes, a Rhino runner for one script function, a per-station play counter, Firebase event
 * logging and small conversions. The helpers keep no fields; the play counter keeps its state in
 * the persistent-statistic shared preferences. The URL helpers do blocking network I/O up to their
 * timeouts (checkUrl reads for at least 30 seconds on success), so they must run off the main
 * thread.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;

import com.dalrovex.internetradio.RadioStationsActivity;
import com.faendir.rhino_android.RhinoAndroidHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.acra.ACRA;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class Utils {
	public static boolean equals(Object o1, Object o2){
	  // Identical references, including two nulls, are equal; a null o1 with a non-null o2 is
	  // unequal without calling equals.
	  return o1 == o2 || (o1 != null && o1.equals(o2));
	}
	
	public static boolean isBigScreen(Activity activity){
	  float density = activity.getResources().getDisplayMetrics().density;
	  
	  Display display = activity.getWindowManager().getDefaultDisplay();
	  
	  Point size = new Point();
	  display.getSize(size);
	  int width = size.x;
	  
	  // Converts the pixel width to density-independent units, e.g. 1200 px at density 2.0 gives
	  // 600 dp, which counts as big.
	  final float dpWidth = width / density;
	  return (dpWidth >= 600);
	}
	
  /**
   * Checks a partly typed two-digit hour; empty, null and one-character input pass so the user can
   * keep typing.
   */
  public static boolean isValidHours(String val) {
    if(val == null || val.length() == 0)
      return true;

    if(val.length() == 2) {
      try {
        int v1 = Integer.parseInt(val.substring(0, 1));
        int v2 = Integer.parseInt(val.substring(1, 2));
        
        // First digit above 2, or 2 followed by a digit above 3, is out of range: "24" fails, "23"
        // and "19" pass.
        if (v1 > 2 || (v1 == 2 && v2 > 3))
          return false;
      }
      catch (Exception e) 
      {
        // A non-digit character makes parseInt throw, so the value is reported invalid.
        LogWrapper.e("===", "try-catch", e);
        return false;
      }
    }

    return true;
  }
  
  /**
   * Minutes accept the same partial input as hours; a two-character value fails only when its
   * first digit exceeds 5, so "60" fails and "59" passes.
   */
  public static boolean isValidMinutes(String val) {
    if(val == null || val.length() == 0)
      return true;

    if(val.length() == 2) {
      try {
        int v1 = Integer.parseInt(val.substring(0, 1));

        if (v1 > 5)
          return false;
      }
      catch (Exception e) 
      {
          LogWrapper.e("===", "try-catch", e);
        return false;
      }
    }
    
    return true;
  }
	
	public static void sendEMail(final Context context, String aEMailAddress, String aSubject, String aBody, String aBodyPrefix, 
			String aBodySuffix, String aFileName, String aFileDescription) {
	}
	
	/**
	 * True only when the Wi-Fi network info exists and reports a connection; mobile data is not
	 * considered.
	 */
	public static boolean checkWIFIInternetConn(Context context) { 
		ConnectivityManager connectivityManager = 
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		 {
			    NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			    if (info != null)
			    	if (info.isConnected())
			    {
			    	return true;    
			    }
		 }
		return false;
	}
	
	/**
	 * Probes a stream URL by reading it byte by byte and returns the response headers as text only
	 * when the stream keeps delivering. Returns null if the stream ends or any error occurs,
	 * including a read stalling longer than the 2 second read timeout.
	 */
	public static String checkUrl(String urlPath) {
    InputStream inputStream = null;
	  try 
	  {
	    URL url = new URL(urlPath);
	    
	    URLConnection urlConnection = url.openConnection();
	    
	    urlConnection.setConnectTimeout(5000);
	    urlConnection.setReadTimeout(2000);
	    
	   inputStream = urlConnection.getInputStream();
	    
	    Map<String, List<String>>  headers = urlConnection.getHeaderFields();
	    
	    int calculatedByteCount = 0;
	    long startCalc = System.currentTimeMillis();
	    int byteRead;
	    // The loop runs until more than 30 seconds have passed and more than 10000 bytes have been
	    // read; e.g. a stream delivering steadily for 30 seconds ends the loop on the first byte
	    // after the 30 second mark.
	    while (true) {
	      byteRead = inputStream.read();
	      if (byteRead == -1)
	        return null; // the stream ended before enough data was read
	      ++calculatedByteCount;

	      long currTime = System.currentTimeMillis();
	      if (currTime - startCalc > 30 * 1000) { //30 sec in all
	        if (calculatedByteCount > 10 * 1000) // more than 10000 bytes read
	          break;
	      }
	      
	    } 
	    
	    return headers != null ? headers.toString() : null;
	  } catch (Throwable ex) {
	      return null;
	  } finally {
	    try {
	      if( null != inputStream )
	      {
	        inputStream.close();
	      } // end if
	    } // end try
	    catch ( Exception ex )
	    {
	      LogWrapper.e("===", "try-catch", ex);
	    } // end catch
	  } // end finally
	}
	
  /**
   * Downloads the whole body with a browser-like User-Agent and joins the lines without their line
   * breaks, using the platform default charset. Errors propagate to the caller; only the close
   * failure is logged.
   */
  public static String getText(String urlPath) throws IOException {
    BufferedReader reader = null;
    try 
    {
    	URL url = new URL(urlPath);
    	
    	URLConnection urlConnection = url.openConnection();
    	
        urlConnection.setConnectTimeout(4000);
        urlConnection.setReadTimeout(4000);
        urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    	
        StringBuilder builder = new StringBuilder();
    	String line;
    	while ((line = reader.readLine()) != null)
    	  builder.append(line);
    	return builder.toString();
    } catch (Throwable ex) {
    		throw ex;
    } finally {
    	try {
    		if(null != reader)
                reader.close();
    	} // end try
    	catch ( Exception ex )
    	{
          LogWrapper.e("===", "try-catch", ex);
    	} // end catch
    } // end finally
  }
	  
  /**
   * Returns the HTTP status, or -1 if the URL is malformed, is not HTTP, or the connection fails
   * within the 3 second timeouts.
   */
  public static int getResponseCode(String urlPath) {
    int responseCode = -1;
      HttpURLConnection con = null;
      try 
      {
          URL url = new URL(urlPath);
          con = (HttpURLConnection) url.openConnection();
          con.setConnectTimeout(3000);
          con.setReadTimeout(3000);
          con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
          
          con.connect();
          responseCode = con.getResponseCode();
      } catch (Exception e) {
          LogWrapper.e("===", "try-catch", e);
      } finally {
        try {
          if (null != con)
            con.disconnect();
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }
      }
      
      return responseCode;
  }
  
  /**
   * Runs a script that must define a global function ff taking one argument, calls ff with
   * aParameter and returns the result converted to a JavaScript string.
   */
  public static String executeJS(Context aContext, String aSourceCode, String aParameter) {
    org.mozilla.javascript.Context rhino = new RhinoAndroidHelper(aContext).enterContext();
    try {
      // Level -1 runs the script in Rhino's interpreter instead of compiling it to JVM bytecode,
      // which Android cannot load.
      rhino.setOptimizationLevel(-1);
      Scriptable scope = rhino.initStandardObjects();
      // evaluate script
      rhino.evaluateString(scope, aSourceCode, "JavaScript", 1, null);

      // access function "ff" and execute it

      Function fct = (Function)scope.get("ff", scope);

      Object args[] = { aParameter };

      Object result2 = fct.call(rhino, scope, scope, args);

      return org.mozilla.javascript.Context.toString(result2);
    } finally {
      // The context entered above is left again, whether or not the script threw.
      org.mozilla.javascript.Context.exit();
    }
  }
  
  /**
   * Counts plays per station id in keys such as "count42" and "sentToServer42" for current = 42.
   * On the 16th play the station is reported to the server, and the sent flag stops any further
   * report for that station.
   */
  public static void incrementPlayCounter(Context context, long current) {
    SharedPreferences prefs = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_PERSISTENT_STATISTIC, Context.MODE_PRIVATE);
    final String keyCount = "count" + current;
    final String keySentToServer = "sentToServer" + current;
    int count = prefs.getInt(keyCount, 0) + 1;
    boolean sendToServer = prefs.getBoolean(keySentToServer, false);
    
    SharedPreferences.Editor edit = prefs.edit();
    if(count > 15 && !sendToServer) {
      // The installation id is created on first need and saved, so later reports reuse the same
      // id.
      String installId = prefs.getString("APP_INSTALLATION_ID", UUID.randomUUID().toString());
      edit.putString("APP_INSTALLATION_ID", installId);
      ServerConnector.getInstance().sendIncrementTopRadioListenersToServerAsync(current, installId);
      edit.putBoolean(keySentToServer, true);
    }
    edit.putInt(keyCount, count);
    // commit writes synchronously, so the new count is on disk before the method returns.
    edit.commit();
  }
  
  /**
   * The market argument is used as the event name and the fragment name as content type; the
   * market user property is set to a fixed value. Names longer than 55 characters are cut to 55,
   * and any failure is only logged.
   */
  public static void sendActivityEventToAnalytics(FirebaseAnalytics mFirebaseAnalytics, String fragmentShortName, String market, String contentName) {
    try {
      if(contentName != null && contentName.length() > 55)
        contentName = contentName.substring(0, 55);
      
      Bundle params = new Bundle();
      params.putLong(FirebaseAnalytics.Param.EXTEND_SESSION, 1);
      params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
      params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, fragmentShortName);
      mFirebaseAnalytics.setUserProperty("market", "googleplaypaid");
      mFirebaseAnalytics.logEvent(market, params);
    }
    catch(Throwable ex) {
        LogWrapper.e("===", "try-catch", ex);
    }    
  }
  
  public static boolean isGooglePlayServicesAvailable(Context context) {
    try {
      final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
      final int result = googleAPI.isGooglePlayServicesAvailable(context);
      return result == ConnectionResult.SUCCESS;
    }
    catch(Exception e) {
      LogWrapper.e("===", "try-catch", e);
      // A failed availability check counts as unavailable and is reported silently without
      // crashing.
      ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
    }
    
    return false;
  }
  
    
  /**
   * Unboxes each element in iteration order; a null element throws.
   */
  static int[] toIntArray(List<Integer> list)  {
    int[] ret = new int[list.size()];
    int i = 0;
    for (Integer e : list)  
        ret[i++] = e.intValue();
    return ret;
  }
  
  /**
   * Form-encodes text as UTF-8, e.g. "a b&c" becomes "a+b%26c"; null stays null. On failure the
   * input comes back unchanged and is reported only when the server setting enables it.
   */
  static String encodeUtf8Silent(String encodedUriPart) {
    if(null == encodedUriPart)
      return encodedUriPart;
    
    String ret;
    try {
      ret = URLEncoder.encode(encodedUriPart, "UTF-8");
    }
    catch(Exception e) {
      LogWrapper.e("===", "try-catch", e);
      ret = encodedUriPart;
      if(SettingsFromServer.getInstance().logToACRACaughtErrors)
        ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
    }
      
    return ret;
  }
  
  /**
   * Joins signed byte values with dashes, e.g. {1, -2, 3} gives "1--2-3". The array must be
   * non-null and hold at least one byte, since bytes[0] is read first.
   */
  public static String bytesToString(byte[] bytes) {
    StringBuilder ret = new StringBuilder("" + bytes[0]);
    for(int i = 1; i < bytes.length; ++i)
      ret.append("-").append(bytes[i]);
    
    return ret.toString();
  }
}
