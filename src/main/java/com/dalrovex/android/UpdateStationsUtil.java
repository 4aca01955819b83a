/*
 * Keeps a per-app-version SharedPreferences cache of pending station changes and refreshes it from
 * the radio service. refreshStationList first reloads the saved changes into the caller's three
 * maps with readUpdatesFromPrefs. It then fetches the changes made since lastDateUpdate on an
 * AsyncTask and merges them into copies of those maps in the background. On the UI thread it swaps
 * the merged maps in and writes them back with saveUpdatesToPrefs, which also stamps a new
 * lastDateUpdate. The preferences file name carries the version code from getCurrentVersionCode,
 * and removeLastUpdatePrefsIfNeed wipes the files of earlier versions; all three maps are keyed by
 * station id.
 */
package com.dalrovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dalrovex.internetradio.p.RadioStationsActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateStationsUtil {

    /**
     * getCurrentVersionCode via PackageManager. Get the current app's version number, or 0 if it can't be read
     */
    public static int getCurrentVersionCode(Context context) {
        // Stays 0 when the package info can't be read, so the preference file names built from it
        // then end in _0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * removeLastUpdatePrefsIfNeed method clears all preferences used to save updates for app versions lower than
     * the current one, once per version
     */
    public static void removeLastUpdatePrefsIfNeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context), Context.MODE_PRIVATE);
        if (preferences.getBoolean("isNeedRemoveLastUpdates", true)) {
            // Walks every lower version down to 0, e.g. current version 5 clears the files for 4,
            // 3, 2, 1 and 0; each clear has its own try so one failure doesn't stop the rest.
            for (int version = getCurrentVersionCode(context) - 1; version >= 0; version--) {
                try {
                    context.getSharedPreferences("APP_PREFERENCES_UPDATE_" + version, Context.MODE_PRIVATE).edit().clear().commit();
                } catch (Exception e) {
                }
            }
            try {
                // This file name has no plain version number, so the loop above never reaches it
                // and it is cleared on its own.
                context.getSharedPreferences("APP_PREFERENCES_UPDATE_1_3", Context.MODE_PRIVATE).edit().clear().commit();
            } catch (Exception e) {
            }
            // Setting the flag makes the cleanup run once per version; saveUpdatesToPrefs clears
            // this same file, flag included, so after a save the next call runs the cleanup again.
            preferences.edit().putBoolean("isNeedRemoveLastUpdates", false).commit();
        }
    }

    /**
     * refreshStationList runs an asynctask that loads station updates from the service and merges them
     * into the given lists. Skipped if the last update was less than 10 seconds ago.
     *
     * @param context         Android Context
     * @param countryNumber   country id sent to the service and used in the preference keys
     * @param stationsToAdd   list of radio stations which need to add
     * @param streamsToAdd    list of streams of radio stations which need to add
     * @param streamsToRemove list of streams of radio stations which need to delete
     * @param callback        Callback: called after the updates are processed and saved
     */
    public static void refreshStationList(final Context context, final int countryNumber, final HashMap<Long, StationValues> stationsToAdd, final HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd, final HashMap<Long, TreeSet<Long>> streamsToRemove, final Callback callback) {
        CancelableProgressDialog.showProgress(context);
        // Read before the task is built: it is both the throttle timestamp checked below and the
        // lower bound sent to the service. It is stored without a country prefix, so all countries
        // share it.
        final long lastDateUpdate = context.getSharedPreferences("APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context), Context.MODE_PRIVATE).getLong("lastDateUpdate", RadioStationsActivity.APP_PREFERENCES_RELEASE_TIME);
        AsyncTask<String, Void, DataHolder> updateStationList = new AsyncTask<String, Void, DataHolder>() {

            @Override
            protected DataHolder doInBackground(String... params) {
                DataHolder result = new DataHolder();

                String data = null;

                try {
                    String url = RadioStationsActivity.serviceUrl + "/getupdatedstations";
                    // Sent as -1 when the version name can't be read.
                    String versionName = "-1";
                    try {
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // params[0] is lastDateUpdate and params[1] the country number, in the order
                    // passed to execute below.
                    url = url + "?lastDateUpdate=" + params[0] + "&countryId=" + params[1] + "&v=" + versionName;

                    data = UrlConnectionTask.get(url);
                    // Merging happens on copies of the maps and of their inner maps and sets, so the
                    // caller's maps change only in onPostExecute on the UI thread. Any exception
                    // returns no result, and the caller's maps stay as they are.
                    HashMap<Long, StationValues> stationsToAdd_ = new HashMap<Long, StationValues>(stationsToAdd);
                    HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd_ = new HashMap<Long, HashMap<Long, StreamValues>>(streamsToAdd);
                    HashMap<Long, TreeSet<Long>> streamsToRemove_ = new HashMap<Long, TreeSet<Long>>(streamsToRemove);
                    // Replacing each entry's value during iteration is allowed for HashMap
                    // entries; every station gets its own inner map, so removals below don't reach
                    // the caller's inner maps. The StationValues and StreamValues objects
                    // themselves are shared between the copies and the caller's maps.
                    for (Map.Entry<Long, HashMap<Long, StreamValues>> entry : streamsToAdd_.entrySet()) {
                        entry.setValue(new HashMap<Long, StreamValues>(entry.getValue()));
                    }
                    for (Map.Entry<Long, TreeSet<Long>> entry : streamsToRemove_.entrySet()) {
                        entry.setValue(new TreeSet<Long>(entry.getValue()));
                    }
                    // The body must be a top-level JSON array; anything else throws
                    // ClassCastException, which is caught below, and the whole update is dropped.
                    JSONArray stations = (JSONArray) new JSONTokener(data).nextValue();
                    for (int index = 0; index < stations.length(); index++) {
                        JSONObject station = (JSONObject) stations.get(index);
                        StationValues stationValues = new StationValues();
                        stationValues.id = station.getLong("id");
                        stationValues.name = station.getString("name");
                        if (station.has("desc") && !station.isNull("desc")) {
                            stationValues.desc = station.getString("desc");
                        } else {
                            stationValues.desc = "";
                        }
                        if (station.has("genre") && !station.isNull("genre")) {
                            // The service sends a 1-based genre number, so genre 3 reads
                            // Genres.genres[2]; a missing genre takes entry 0, and a number
                            // outside the array throws and drops the whole update.
                            stationValues.genre = Genres.genres[station.getInt("genre") - 1];
                        } else {
                            stationValues.genre = Genres.genres[0];
                        }
                        if (station.has("rating") && !station.isNull("rating")) {
                            stationValues.rating = station.getInt("rating");
                        } else {
                            // -1 marks a station with no rating.
                            stationValues.rating = -1;
                        }
                        // When site is absent the field keeps whatever value StationValues starts
                        // with.
                        if (station.has("site") && !station.isNull("site")) {
                            stationValues.site = station.getString("site");
                        }
                        // The six arrays are parallel: entry index2 of each describes one stream.
                        // The loop runs over the length of urls, so a shorter sibling array throws
                        // JSONException and drops the whole update.
                        JSONArray urls = station.getJSONArray("urls");
                        JSONArray bitrates = station.getJSONArray("bitrates");
                        JSONArray formats = station.getJSONArray("formats");
                        JSONArray statuses = station.getJSONArray("statuses");
                        JSONArray dateCreates = station.getJSONArray("dateCreates");
                        JSONArray uIds = station.getJSONArray("uIds");
                        for (int index2 = 0; index2 < urls.length(); index2++) {
                            StreamValues streamValues = new StreamValues();
                            streamValues.id = uIds.getLong(index2);
                            streamValues.dateCreate = new java.util.Date(dateCreates.getLong(index2));
                            streamValues.format = formats.getString(index2);
                            streamValues.status = statuses.getInt(index2);
                            streamValues.url = urls.getString(index2);
                            streamValues.bitrate = bitrates.getInt(index2);
                            // Status 2 marks a stream to add and status 1 one to remove; streams
                            // with any other status are skipped. Each entry moves the stream out
                            // of the opposite map, so the latest status in the response wins.
                            if (streamValues.status == 2) {
                                // The station record is replaced by the latest one each time it
                                // lists a stream with status 2; a station whose streams all have
                                // status 1 is not added by this loop.
                                stationsToAdd_.put(stationValues.id, stationValues);
                                if (!streamsToAdd_.containsKey(stationValues.id)) {
                                    streamsToAdd_.put(stationValues.id, new HashMap<Long, StreamValues>());
                                }
                                streamsToAdd_.get(stationValues.id).put(streamValues.id, streamValues);
                                // Emptied sets are dropped, which keeps streamsToRemove_ free of
                                // stations with nothing to remove.
                                if (streamsToRemove_.containsKey(stationValues.id)) {
                                    streamsToRemove_.get(stationValues.id).remove(streamValues.id);
                                    if (streamsToRemove_.get(stationValues.id).size() == 0) {
                                        streamsToRemove_.remove(stationValues.id);
                                    }
                                }
                            } else if (streamValues.status == 1) {
                                if (!streamsToRemove_.containsKey(stationValues.id)) {
                                    streamsToRemove_.put(stationValues.id, new TreeSet<Long>());
                                }
                                streamsToRemove_.get(stationValues.id).add(streamValues.id);
                                // Relies on stationsToAdd_ and streamsToAdd_ holding the same
                                // station keys, which the status 2 branch keeps by putting both
                                // together. Example: station 7 has stream 10 pending add and the
                                // response lists stream 10 with status 1, so 10 joins the remove
                                // set, the add map for 7 empties, and station 7 leaves both add
                                // maps.
                                if (stationsToAdd_.containsKey(stationValues.id)) {
                                    streamsToAdd_.get(stationValues.id).remove(streamValues.id);
                                    if (streamsToAdd_.get(stationValues.id).size() == 0) {
                                        stationsToAdd_.remove(stationValues.id);
                                        streamsToAdd_.remove(stationValues.id);
                                    }
                                }
                            }
                        }
                    }
                    result.stationsToAdd = stationsToAdd_;
                    result.streamsToAdd = streamsToAdd_;
                    result.streamsToRemove = streamsToRemove_;
                } catch (Exception e) {
                    e.printStackTrace();
                    // null tells onPostExecute that nothing was merged.
                    return null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(DataHolder result) {
                // The caller's maps are cleared and then refilled, so they end up exactly equal to
                // the merged result. After a failure they, the saved updates and lastDateUpdate
                // stay as they are.
                if (result != null) {
                    stationsToAdd.clear();
                    streamsToAdd.clear();
                    streamsToRemove.clear();
                    stationsToAdd.putAll(result.stationsToAdd);
                    streamsToAdd.putAll(result.streamsToAdd);
                    streamsToRemove.putAll(result.streamsToRemove);
                    // saveUpdatesToPrefs also stamps lastDateUpdate with the current time, which
                    // becomes the lower bound sent on the next refresh.
                    saveUpdatesToPrefs(context, countryNumber, stationsToAdd, streamsToAdd, streamsToRemove);
                }

                // Runs after both success and failure, on the UI thread.
                if (callback != null) {
                    callback.callback();
                }
            }
        };

        // Refreshes only when the saved timestamp is more than 10000 ms away from now in either
        // direction, so a clock set backwards still triggers a refresh. Otherwise the dialog is
        // hidden and the callback is not called, because only onPostExecute calls it.
        if (Math.abs(lastDateUpdate - new Date().getTime()) > 10000) {
            // The saved changes must be loaded into the caller's maps first, because
            // doInBackground copies those maps as the base for merging.
            readUpdatesFromPrefs(context, countryNumber, stationsToAdd, streamsToAdd, streamsToRemove);
            // Passed as strings in the order doInBackground reads them.
            updateStationList.execute("" + lastDateUpdate, "" + countryNumber);
        } else {
            CancelableProgressDialog.hideProgress();
        }
    }

    /**
     * Maps start empty. A failed request or body gives onPostExecute null instead of a holder.
     */
    static class DataHolder {
        HashMap<Long, StationValues> stationsToAdd = new HashMap<Long, StationValues>();
        HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd = new HashMap<Long, HashMap<Long, StreamValues>>();
        HashMap<Long, TreeSet<Long>> streamsToRemove = new HashMap<Long, TreeSet<Long>>();
    }

    /**
     * saveUpdatesToPrefs saves the received updates to SharedPreferences
     *
     * @param context         Android Context
     * @param countryNumber   country id used in the preference keys
     * @param stationsToAdd   list of radio stations which need to add
     * @param streamsToAdd    list of radio stations streams which need to add
     * @param streamsToRemove list of streams of radio stations which need to delete
     */
    public static void saveUpdatesToPrefs(Context context, int countryNumber, HashMap<Long, StationValues> stationsToAdd, HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd, HashMap<Long, TreeSet<Long>> streamsToRemove) {

        // clear() empties the whole file, so the saved changes of every other country and the
        // cleanup flag of removeLastUpdatePrefsIfNeed are dropped; only this country's data is
        // written back.
        SharedPreferences.Editor edit = context.getSharedPreferences("APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context), Context.MODE_PRIVATE).edit();
        edit.clear();

        edit.putLong("lastDateUpdate", new java.util.Date().getTime());
        // Keys join the country number, a field tag and a position, e.g. country 3's first station
        // id goes under 3sv.id0 and that station's second stream url under 3_0stv.url1. Positions
        // follow HashMap iteration order, and readUpdatesFromPrefs rebuilds the maps by id, so the
        // order doesn't matter.
        edit.putInt(countryNumber + "stationsToAddsize", stationsToAdd.size());
        int index = 0;
        for (StationValues station : stationsToAdd.values()) {
            edit.putLong(countryNumber + "sv.id" + index, station.id);
            edit.putString(countryNumber + "sv.name" + index, station.name);
            edit.putString(countryNumber + "sv.desc" + index, station.desc);
            edit.putString(countryNumber + "sv.genre" + index, station.genre);
            edit.putInt(countryNumber + "sv.rating" + index, station.rating);
            edit.putString(countryNumber + "sv.site" + index, station.site);
            // Every station in stationsToAdd must have a stream map in streamsToAdd; a missing one
            // throws NullPointerException before commit, and nothing is saved.
            edit.putInt(countryNumber + "streamsToAddsize" + index, streamsToAdd.get(station.id).size());
            int index2 = 0;
            for (StreamValues stream : streamsToAdd.get(station.id).values()) {
                edit.putLong(countryNumber + "_" + index + "stv.id" + index2, stream.id);
                edit.putLong(countryNumber + "_" + index + "stv.dateCreate" + index2, stream.dateCreate.getTime());
                edit.putString(countryNumber + "_" + index + "stv.format" + index2, stream.format);
                edit.putInt(countryNumber + "_" + index + "stv.status" + index2, stream.status);
                edit.putString(countryNumber + "_" + index + "stv.url" + index2, stream.url);
                edit.putInt(countryNumber + "_" + index + "stv.bitrate" + index2, stream.bitrate);
                index2++;
            }
            index++;
        }

        // Stores the count of stations with removals, then for each station its own stream count
        // and the stream ids.
        edit.putInt(countryNumber + "stationsToRemovesize", streamsToRemove.size());
        index = 0;
        for (Map.Entry<Long, TreeSet<Long>> entry : streamsToRemove.entrySet()) {
            edit.putLong(countryNumber + "rem_sv.id" + index, entry.getKey());
            edit.putInt(countryNumber + "_" + index + "streamsToRemovesize", entry.getValue().size());
            int index2 = 0;
            // The TreeSet yields stream ids in ascending order.
            for (Long streamId : entry.getValue()) {
                edit.putLong(countryNumber + "_" + index + "rem_stv.id" + index2, streamId);
                index2++;
            }
            index++;
        }
        // commit writes synchronously; its success flag is ignored.
        edit.commit();
    }

    /**
     * readUpdatesFromPrefs reads the saved updates from SharedPreferences; on a read error all lists are cleared
     *
     * @param context         Android Context
     * @param countryNumber   country id used in the preference keys
     * @param stationsToAdd   list of radio stations which need to add
     * @param streamsToAdd    list of radio stations streams which need to add
     * @param streamsToRemove list of streams of radio stations which need to delete
     */
    public static void readUpdatesFromPrefs(Context context, int countryNumber, HashMap<Long, StationValues> stationsToAdd, HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd, HashMap<Long, TreeSet<Long>> streamsToRemove) {
        try {
            // The maps are cleared first, and every size defaults to 0, so a missing save leaves
            // all three maps empty.
            stationsToAdd.clear();
            streamsToAdd.clear();
            streamsToRemove.clear();

            SharedPreferences preferences = context.getSharedPreferences("APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context), Context.MODE_PRIVATE);

            int size = preferences.getInt(countryNumber + "stationsToAddsize", 0);
            for (int index = 0; index < size; index++) {
                StationValues stationValues = new StationValues();

                stationValues.id = preferences.getLong(countryNumber + "sv.id" + index, 0);
                stationValues.name = preferences.getString(countryNumber + "sv.name" + index, null);
                stationValues.desc = preferences.getString(countryNumber + "sv.desc" + index, "");
                stationValues.genre = preferences.getString(countryNumber + "sv.genre" + index, "");
                stationValues.rating = preferences.getInt(countryNumber + "sv.rating" + index, -1);
                stationValues.site = preferences.getString(countryNumber + "sv.site" + index, "");
                // A zero id or a missing name means the save is incomplete; throwing sends control
                // to the catch, which empties all three maps, so a partial read is never kept.
                if (stationValues.id == 0
                        || stationValues.name == null) {
                    throw new Exception("ERROR READ UPDATES");
                } else {
                    // The station is put before its streams are read, so with a stream count of 0
                    // it gets no entry in streamsToAdd.
                    int streamsSize = preferences.getInt(countryNumber + "streamsToAddsize" + index, 0);
                    stationsToAdd.put(stationValues.id, stationValues);
                    for (int index2 = 0; index2 < streamsSize; index2++) {
                        StreamValues streamValues = new StreamValues();

                        streamValues.id = preferences.getLong(countryNumber + "_" + index + "stv.id" + index2, 0);
                        streamValues.dateCreate = new Date(preferences.getLong(countryNumber + "_" + index + "stv.dateCreate" + index2, 0));
                        streamValues.format = preferences.getString(countryNumber + "_" + index + "stv.format" + index2, null);
                        streamValues.status = preferences.getInt(countryNumber + "_" + index + "stv.status" + index2, 0);
                        streamValues.url = preferences.getString(countryNumber + "_" + index + "stv.url" + index2, null);
                        streamValues.bitrate = preferences.getInt(countryNumber + "_" + index + "stv.bitrate" + index2, 0);
                        // Streams follow the same all-or-nothing rule: id 0, creation time 0, or a
                        // missing url or format discards everything read so far.
                        if (streamValues.id == 0
                                || preferences.getLong(countryNumber + "_" + index + "stv.dateCreate" + index2, 0) == 0
                                || streamValues.url == null
                                || streamValues.format == null
                                ) {
                            throw new Exception("ERROR READ UPDATES URL");
                        } else {
                            if (!streamsToAdd.containsKey(stationValues.id)) {
                                streamsToAdd.put(stationValues.id, new HashMap<Long, StreamValues>());
                            }
                            streamsToAdd.get(stationValues.id).put(streamValues.id, streamValues);
                        }
                    }
                }
            }
            // Removal entries are not checked; a missing key reads as station 0 or stream 0.
            size = preferences.getInt(countryNumber + "stationsToRemovesize", 0);
            for (int index = 0; index < size; index++) {
                long stationId = preferences.getLong(countryNumber + "rem_sv.id" + index, 0);
                // A repeated station id replaces the earlier set with a fresh one.
                streamsToRemove.put(stationId, new TreeSet<Long>());
                int streamsSize = preferences.getInt(countryNumber + "_" + index + "streamsToRemovesize", 0);
                for (int index2 = 0; index2 < streamsSize; index2++) {
                    long streamId = preferences.getLong(countryNumber + "_" + index + "rem_stv.id" + index2, 0);
                    streamsToRemove.get(stationId).add(streamId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stationsToAdd.clear();
            streamsToAdd.clear();
            streamsToRemove.clear();
        }
    }

}
