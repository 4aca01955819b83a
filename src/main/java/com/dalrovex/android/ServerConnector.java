package com.dalrovex.android;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Requests to the catalogue server at RadioStationsActivity.serviceUrl. They run one at a time,
 * in the order made, off the UI thread. Each callback runs on the main thread, unless it was
 * passed to removeCallback after its request was made.
 */
public class ServerConnector {

	private static ServerConnector instance;

	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	/** One entry per request in progress, holding its callback. */
	private final List<AtomicReference<Callback>> requests = Collections.synchronizedList(new ArrayList<AtomicReference<Callback>>());

	public static synchronized ServerConnector getInstance() {
		if (instance == null) {
			instance = new ServerConnector();
		}
		return instance;
	}

	/**
	 * One page of countPerRequest stations from offset. Country 174 means all countries, genre 1
	 * all genres.
	 */
	public void getStations(int country, int genre, int offset, String q, String packageName, String version,
			String email, Callback<ServerResponse> callback) {
		call("/getstations?country=" + country + "&genre=" + genre + "&offset=" + offset
				+ "&count=" + RadioStationsActivity.countPerRequest + "&q=" + Utils.encodeUtf8Silent(q)
				+ user(packageName, version, email), null, ServerResponse.class, callback);
	}

	public void getStationsByIds(boolean sync, Collection<Long> ids, String packageName, String version,
			String email, Callback<ServerResponse> callback) {
		call("/getstationsbyids?sync=" + sync + "&ids=" + Utils.encodeUtf8Silent(TextUtils.join(",", ids))
				+ user(packageName, version, email), null, ServerResponse.class, callback);
	}

	/**
	 * Stores the ids and orders of the favourites for the user. The callback gets the ids of all
	 * the favourites the server then holds for the user, or null on failure.
	 */
	public void addFavourites(HashMap<Long, StationValues> favourites, String packageName, String version,
			String email, Callback<Long[]> callback) {
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<Integer> orders = new ArrayList<>();
		for (StationValues s : favourites.values()) {
			ids.add(s.id);
			orders.add(s.favouriteOrder);
		}
		call("/addfavourites?ids=" + Utils.encodeUtf8Silent(TextUtils.join(",", ids))
				+ "&orders=" + Utils.encodeUtf8Silent(TextUtils.join(",", orders))
				+ user(packageName, version, email), null, Long[].class, callback);
	}

	public void deleteFavourite(long id, String packageName, String version, String email) {
		call("/deletefavourite?id=" + id + user(packageName, version, email), null, String.class, null);
	}

	/**
	 * Merges stations from the server into the favourites: a known id gets the server's name,
	 * genre, country, description, site and stream lists, and keeps its order and isMy; a new one
	 * goes after the last favourite.
	 */
	public void updateFavourites(HashMap<Long, StationValues> favourites, StationValues[] stations) {
		for (StationValues s : stations) {
			StationValues f = favourites.get(s.id);
			if (f == null) {
				s.favouriteOrder = 0;
				for (StationValues o : favourites.values()) {
					s.favouriteOrder = Math.max(s.favouriteOrder, o.favouriteOrder + 1);
				}
				favourites.put(s.id, s);
				continue;
			}
			f.name = s.name;
			f.genre = s.genre;
			f.country_id = s.country_id;
			f.desc = s.desc;
			f.site = s.site;
			f.bitrates = s.bitrates;
			f.urls = s.urls;
			f.formats = s.formats;
			f.streamIds = s.streamIds;
			f.dynamicScripts = s.dynamicScripts;
			f.u_count_last_fail_checks = s.u_count_last_fail_checks;
			f.u_user_agents = s.u_user_agents;
		}
	}

	/**
	 * Posts a station built by onActivityResult. The callback gets the reply,
	 * {"id":..., "urlIds":{url: id}}, or null on failure.
	 */
	public void sendStationToServerAsync(String json, Callback<String> callback) {
		call("/addstation", json, String.class, callback);
	}

	public void checkLocalRadioAsync(String version, int country) {
		call("/checklocalradio?v=" + Utils.encodeUtf8Silent(version) + "&country=" + country, null, String.class, null);
	}

	public void sendIncrementTopRadioListenersToServerAsync(long stationId, String installId) {
		call("/increment?id=" + stationId + "&install=" + Utils.encodeUtf8Silent(installId), null, String.class, null);
	}

	/**
	 * The callback is not called for the requests already made with it.
	 */
	public void removeCallback(Callback callback) {
		synchronized (requests) {
			for (Iterator<AtomicReference<Callback>> i = requests.iterator(); i.hasNext(); ) {
				if (i.next().get() == callback) {
					i.remove();
				}
			}
		}
	}

	private static String user(String packageName, String version, String email) {
		return "&app=" + Utils.encodeUtf8Silent(packageName) + "&v=" + Utils.encodeUtf8Silent(version)
				+ (email != null ? "&u=" + Utils.encodeUtf8Silent(Utils.bytesToString(email.getBytes(Charset.forName("UTF-8")))) : "");
	}

	/**
	 * Sends body as a POST when it is not null. A failed ServerResponse request calls back with ex
	 * set; other failed requests call back with null.
	 */
	@SuppressWarnings("unchecked")
	private <T> void call(String path, final String body, final Class<T> type, final Callback<T> callback) {
		final String url = RadioStationsActivity.serviceUrl + path;
		final AtomicReference<Callback> request = new AtomicReference<Callback>(callback);
		requests.add(request);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					String text = request(url, body);
					result = type == String.class ? (T) text : new Gson().fromJson(text, type);
				} catch (Exception e) {
					LogWrapper.e("===", "try-catch", e);
					if (type == ServerResponse.class) {
						ServerResponse response = new ServerResponse();
						response.ex = e;
						result = (T) response;
					}
				}
				final T res = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (requests.remove(request) && callback != null) {
							callback.callback(res);
						}
					}
				});
			}
		});
	}

	private static String request(String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes(Charset.forName("UTF-8")));
				out.close();
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
