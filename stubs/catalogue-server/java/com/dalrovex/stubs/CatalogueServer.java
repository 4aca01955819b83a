package com.dalrovex.stubs;

import com.dalrovex.android.Genres;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's catalogue server, which cannot be had. It serves the stations and
 * settings of stubs/catalogue-server/data/stations.json on 127.0.0.1, keeps each user's
 * favourites and added stations in memory, and counts play increments and local-radio checks.
 * Besides the requests of ServerConnector it answers /images/i<id>.png, /page/<id> (the page a
 * dynamic stream's script reads) and /stream/<id>, an endless stream looping data/loop.ogg with
 * ICY titles from the station's songs when asked with "Icy-MetaData: 1". Stream urls are stored
 * relative in the data file and made absolute when served.
 */
public class CatalogueServer {
	static final String DATA = "stubs/catalogue-server/data/";
	static final int METAINT = 8192;
	static final int BYTES_PER_SECOND = 16000;
	/** About 8 seconds of stream per song. */
	static final int BLOCKS_PER_SONG = 16;

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "catalogue-server");
		t.setDaemon(true);
		return t;
	});
	private final JsonObject settings;
	private final byte[] audio;
	/** All stations by id: those of the data file, then those added by users. */
	private final LinkedHashMap<Long, JsonObject> stations = new LinkedHashMap<>();
	/** Favourite ids and orders by user. */
	private final Map<String, LinkedHashMap<Long, Integer>> favourites = new HashMap<>();
	private final Map<Long, List<String>> increments = new HashMap<>();
	private int localRadioChecks;
	private long lastStationId;
	private long lastStreamId;

	public static CatalogueServer start(int port) {
		try {
			return new CatalogueServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private CatalogueServer(int port) throws IOException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA + "stations.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		settings = data.getAsJsonObject("settingsFromServer");
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonObject s = e.getAsJsonObject();
			stations.put(s.get("id").getAsLong(), s);
			lastStationId = Math.max(lastStationId, s.get("id").getAsLong());
			for (JsonElement id : s.getAsJsonArray("streamIds")) {
				lastStreamId = Math.max(lastStreamId, id.getAsLong());
			}
		}
		audio = Files.readAllBytes(Paths.get(DATA + "loop.ogg"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The installation ids sent with increments for the station, in order. */
	public synchronized List<String> increments(long stationId) {
		return new ArrayList<>(increments.getOrDefault(stationId, new ArrayList<>()));
	}

	public synchronized int localRadioChecks() {
		return localRadioChecks;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/stream/")) {
				stream(ex, station(path));
				return;
			}
			if (path.startsWith("/images/i")) {
				reply(ex, 200, "image/png", png(Long.parseLong(path.replaceAll("\\D", ""))));
				return;
			}
			String text;
			synchronized (this) {
				text = answer(path, q, ex.getRequestBody().readAllBytes());
			}
			if (text == null) {
				reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 200, text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
						text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// A stream ends here when its client goes away.
			if (ex.getResponseCode() == -1) {
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	/** The text of every reply but streams and images; null for an unknown path. */
	private String answer(String path, Map<String, String> q, byte[] body) {
		String user = q.get("u");
		switch (path) {
			case "/getstations": {
				int country = Integer.parseInt(q.get("country"));
				int genre = Integer.parseInt(q.get("genre"));
				String find = q.getOrDefault("q", "").toLowerCase();
				List<JsonObject> found = new ArrayList<>();
				for (JsonObject s : stations.values()) {
					if (!s.has("owner") && (country == 174 || s.get("country_id").getAsInt() == country)
							&& (genre == 1 || Genres.genres[genre - 1].equals(s.get("genre").getAsString()))
							&& s.get("name").getAsString().toLowerCase().contains(find)) {
						found.add(s);
					}
				}
				int offset = Integer.parseInt(q.get("offset"));
				int count = Integer.parseInt(q.getOrDefault("count", "40"));
				return stationsReply(found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size())), user);
			}
			case "/getstationsbyids": {
				List<JsonObject> found = new ArrayList<>();
				for (String id : q.getOrDefault("ids", "").split(",")) {
					if (!id.isEmpty() && stations.containsKey(Long.parseLong(id))) {
						found.add(stations.get(Long.parseLong(id)));
					}
				}
				return stationsReply(found, user);
			}
			case "/addfavourites": {
				LinkedHashMap<Long, Integer> mine = favourites.computeIfAbsent(user, u -> new LinkedHashMap<>());
				String[] ids = q.getOrDefault("ids", "").split(",");
				String[] orders = q.getOrDefault("orders", "").split(",");
				for (int i = 0; i < ids.length; i++) {
					if (!ids[i].isEmpty()) {
						mine.put(Long.parseLong(ids[i]), Integer.parseInt(orders[i]));
					}
				}
				return new Gson().toJson(mine.keySet());
			}
			case "/deletefavourite":
				favourites.computeIfAbsent(user, u -> new LinkedHashMap<>()).remove(Long.parseLong(q.get("id")));
				return "\"OK\"";
			case "/addstation":
				return addStation(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			case "/increment":
				increments.computeIfAbsent(Long.parseLong(q.get("id")), id -> new ArrayList<>()).add(q.get("install"));
				return "\"OK\"";
			case "/checklocalradio":
				localRadioChecks++;
				return "\"OK\"";
			case "/report":
				return "\"OK\"";
		}
		if (path.startsWith("/page/")) {
			return "<html><body><audio src=\"" + url() + "/stream/" + station(path).get("id") + "\"></audio></body></html>";
		}
		if (path.startsWith("/support/")) {
			return "<html><body>Thank you for your support.</body></html>";
		}
		return null;
	}

	/**
	 * Stores a station sent by the app. A known added station keeps its id and the ids of its
	 * known urls; anything else gets new ids.
	 */
	private String addStation(JsonObject in) {
		JsonObject old = stations.get(in.get("id").getAsLong());
		if (old == null || !old.has("owner")) {
			old = null;
		}
		JsonObject s = new JsonObject();
		s.addProperty("id", old != null ? old.get("id").getAsLong() : ++lastStationId);
		s.addProperty("name", in.has("title") ? in.get("title").getAsString() : null);
		s.addProperty("desc", in.has("desc") ? in.get("desc").getAsString() : null);
		s.addProperty("genre", Genres.genres[in.get("genre").getAsInt() - 1]);
		s.addProperty("site", in.has("site") ? in.get("site").getAsString() : null);
		s.addProperty("image", in.has("img") ? in.get("img").getAsString() : null);
		s.addProperty("country_id", in.get("country").getAsInt());
		s.addProperty("owner", in.has("u") ? in.get("u").getAsString() : "");
		String[] lists = {"bitrates", "urls", "formats", "streamIds", "dynamicScripts", "u_count_last_fail_checks", "u_user_agents"};
		for (String list : lists) {
			s.add(list, new JsonArray());
		}
		s.add("songs", new Gson().toJsonTree(List.of("Own Station - Live")));
		JsonObject urlIds = new JsonObject();
		for (JsonElement u : in.getAsJsonArray("urls")) {
			long id = 0;
			for (int i = 0; old != null && i < old.getAsJsonArray("urls").size(); i++) {
				if (old.getAsJsonArray("urls").get(i).equals(u)) {
					id = old.getAsJsonArray("streamIds").get(i).getAsLong();
				}
			}
			if (id == 0) {
				id = ++lastStreamId;
			}
			urlIds.addProperty(u.getAsString(), id);
			s.getAsJsonArray("bitrates").add(0);
			s.getAsJsonArray("urls").add(u);
			s.getAsJsonArray("formats").add(JsonNull.INSTANCE);
			s.getAsJsonArray("streamIds").add(id);
			s.getAsJsonArray("dynamicScripts").add(JsonNull.INSTANCE);
			s.getAsJsonArray("u_count_last_fail_checks").add(0);
			s.getAsJsonArray("u_user_agents").add(JsonNull.INSTANCE);
		}
		stations.put(s.get("id").getAsLong(), s);
		JsonObject answer = new JsonObject();
		answer.add("id", s.get("id"));
		answer.add("urlIds", urlIds);
		return answer.toString();
	}

	/**
	 * A ServerResponse: the settings and the stations, with relative urls made absolute, the first
	 * stream as the station's own, and isMy for the stations the user added.
	 */
	private String stationsReply(List<JsonObject> found, String user) {
		JsonObject r = new JsonObject();
		JsonObject set = settings.deepCopy();
		for (String key : settings.keySet()) {
			if (settings.get(key).isJsonPrimitive() && settings.get(key).getAsString().startsWith("/")) {
				set.addProperty(key, url() + settings.get(key).getAsString());
			}
		}
		r.add("settingsFromServer", set);
		JsonArray list = new JsonArray();
		for (JsonObject original : found) {
			JsonObject s = original.deepCopy();
			JsonArray urls = new JsonArray();
			for (JsonElement u : s.getAsJsonArray("urls")) {
				urls.add(u.getAsString().startsWith("/") ? url() + u.getAsString() : u.getAsString());
			}
			s.add("urls", urls);
			s.add("url", urls.get(0));
			s.add("urlId", s.getAsJsonArray("streamIds").get(0));
			s.add("bitrate", s.getAsJsonArray("bitrates").get(0));
			s.add("format", s.getAsJsonArray("formats").get(0));
			s.add("dyncamicScript", s.getAsJsonArray("dynamicScripts").get(0));
			s.addProperty("isMy", s.has("owner") && s.get("owner").getAsString().equals(user));
			s.remove("owner");
			s.remove("songs");
			list.add(s);
		}
		r.add("stations", list);
		return r.toString();
	}

	private synchronized JsonObject station(String path) {
		JsonObject s = stations.get(Long.parseLong(path.replaceAll("^/\\w+/", "")));
		if (s == null) {
			throw new IllegalArgumentException("no station " + path);
		}
		return s;
	}

	/**
	 * Loops the audio file, paced like a 128 kbps stream after a first burst, until the client
	 * goes away. With ICY metadata every METAINT bytes of audio are followed by the title of the
	 * song playing, the next song every BLOCKS_PER_SONG blocks.
	 */
	private void stream(HttpExchange ex, JsonObject station) throws IOException, InterruptedException {
		boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
		JsonArray songs = station.getAsJsonArray("songs");
		ex.getResponseHeaders().set("Content-Type", "audio/ogg");
		ex.getResponseHeaders().set("icy-name", station.get("name").getAsString());
		if (icy) {
			ex.getResponseHeaders().set("icy-metaint", "" + METAINT);
		}
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long sent = 0;
		for (int at = 0, sinceMeta = 0, block = 0; ; ) {
			int n = Math.min(audio.length - at, 1024);
			if (icy) {
				n = Math.min(n, METAINT - sinceMeta);
			}
			out.write(audio, at, n);
			at = (at + n) % audio.length;
			sinceMeta += n;
			sent += n;
			if (icy && sinceMeta == METAINT) {
				byte[] text = ("StreamTitle='" + songs.get(block++ / BLOCKS_PER_SONG % songs.size()).getAsString() + "';").getBytes(StandardCharsets.UTF_8);
				byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
				meta[0] = (byte) ((text.length + 15) / 16);
				System.arraycopy(text, 0, meta, 1, text.length);
				out.write(meta);
				sinceMeta = 0;
			}
			out.flush();
			if (sent > 2 * METAINT) {
				Thread.sleep(n * 1000L / BYTES_PER_SECOND);
			}
		}
	}

	/** A small square in a colour of its own for each id. */
	private static byte[] png(long id) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, x > 8 && x < 40 && y > 8 && y < 40 ? Color.WHITE.getRGB() : Color.HSBtoRGB(id * 0.13f, 0.7f, 0.8f));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
