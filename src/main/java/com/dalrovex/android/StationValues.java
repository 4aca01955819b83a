/*
 * Holds one radio station, with its current stream plus parallel lists of alternative streams:
 * index i in bitrates, urls, formats, streamIds, dynamicScripts, u_count_last_fail_checks and
 * u_user_agents describes the same stream. sortBitrates reorders those lists together, and
 * changeBitrate copies one index into the current-stream fields (url, urlId, bitrate, format,
 * dyncamicScript, user_agent), so the lists must stay equal in length for either to work.
 */
package com.dalrovex.android;

import androidx.core.util.Pair;

import com.dalrovex.internetradio.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class StationValues {

	public StationValues() {}
	public long id;
	public String name;
	public String genre;
	public String desc;
	public int bitrate;
	public String url;
	public String image;
    //server fields
    public String format;
    public String site;
    public int rating = -1;//"-1" - not set
    public int favouriteOrder = -1;//to sort
    public DynamicStream dyncamicScript;
    public int country_id = 174;
    public boolean notRoundClock;
    public boolean isMy;
    /* others urls*/
    public ArrayList<Integer> bitrates = new ArrayList<>();
    public ArrayList<String> urls = new ArrayList<>();
    public ArrayList<String> formats = new ArrayList<>();
    public ArrayList<Long> streamIds = new ArrayList<>();
    public ArrayList<Long> u_ids = new ArrayList<>();
    public ArrayList<DynamicStream> dynamicScripts = new ArrayList<>();
    public ArrayList<Integer> u_count_last_fail_checks = new ArrayList<>();
    public ArrayList<String> u_user_agents = new ArrayList<>();
    public String user_agent;
    /**
     * Kept in step with url: sortBitrates and changeBitrate both set it from streamIds at the same
     * index as url.
     */
    public long urlId;//streamId of the current url
    public ArrayList<Long> oldIds = new ArrayList<>();

	/**
	 * Sorts each station's streams by bitrate, breaking ties by stream id. The custom option
	 * leaves the order unchanged, the high option sorts descending, and any other id sorts
	 * ascending. Example: bitrates [128, 0, 64] with ids [5, 9, 3] give keys (128,5), (64,9),
	 * (64,3), so the ascending order is indices 2, 1, 0.
	 */
	public static void sortBitrates(Collection<StationValues> stations, int sortByRadioButtonId) {

		if (sortByRadioButtonId == R.id.radioButtonCustom) {
			return;
		}

		boolean isRevert = false;
		if (sortByRadioButtonId == R.id.radioButtonHigh) {
			isRevert = true;
			//sort high bitrate to low
		}

		for (StationValues s : stations) {

			TreeMap<Pair<Integer, Long>, Integer> map = new TreeMap<>(new Comparator<Pair<Integer, Long>>() {
				@Override
				public int compare(Pair<Integer, Long> o1, Pair<Integer, Long> o2) {
					int compare = Integer.compare(o1.first, o2.first);
					if (compare != 0) return compare;
					return Long.compare(o1.second, o2.second);
				}
			});

			for (int i = 0; i < s.bitrates.size(); i++) {
				// A missing or zero bitrate ranks as 64. Keys equal in both bitrate and stream id
				// overwrite each other, so such duplicates shrink the rebuilt lists.
				Pair<Integer, Long> key = new Pair<>(((s.bitrates.get(i) == null || s.bitrates.get(i) == 0) ? 64 : s.bitrates.get(i)), s.streamIds.get(i));
				map.put(key, i);
			}

			//swap arrays
			ArrayList<Integer> intValues = new ArrayList<>(map.values());

			if (isRevert) {
				Collections.reverse(intValues);
			}

			// Deep copy through a JSON round trip, so the lists can be cleared below while their
			// old values are still read by index.
			StationValues original = new Gson().fromJson(new Gson().toJson(s), StationValues.class);
			s.bitrates.clear();
			s.formats.clear();
			s.dynamicScripts.clear();
			s.streamIds.clear();
			s.u_count_last_fail_checks.clear();
			s.urls.clear();
            s.u_user_agents.clear();

			for (int i = 0; i < intValues.size(); i++) {
				s.bitrates.add(original.bitrates.get(intValues.get(i)));
				s.formats.add(original.formats.get(intValues.get(i)));
				s.dynamicScripts.add(original.dynamicScripts.get(intValues.get(i)));
				s.streamIds.add(original.streamIds.get(intValues.get(i)));
				s.u_count_last_fail_checks.add(original.u_count_last_fail_checks.get(intValues.get(i)));
				s.urls.add(original.urls.get(intValues.get(i)));
                s.u_user_agents.add(original.u_user_agents.get(intValues.get(i)));
			}
			// The first stream after sorting becomes the current one; a station with no streams
			// throws here.
			s.bitrate = s.bitrates.get(0);
			s.format = s.formats.get(0);
			s.dyncamicScript = s.dynamicScripts.get(0);
			s.urlId = s.streamIds.get(0);
			s.url = s.urls.get(0);
			s.user_agent = s.u_user_agents.get(0);
		}
	}

	/**Change main bitrate for station
	 * @param station station to change
	 * @param index of new main bitrate
     */
	public static void changeBitrate(StationValues station, int index) {
		station.url = station.urls.get(index);
		station.urlId = station.streamIds.get(index);
		station.bitrate = station.bitrates.get(index);
		station.format = station.formats.get(index);
		station.dyncamicScript = station.dynamicScripts.get(index);
        station.user_agent = station.u_user_agents.get(index);
	}
}
