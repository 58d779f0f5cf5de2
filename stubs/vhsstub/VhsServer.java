/*
 * Stand-in for a VHS video server (the real one commands cameras, so it is not rebuilt here).
 * It answers the paths that the app calls, from a small model it holds: one account, its session,
 * a few devices, stream profiles, last week's recordings, light levels and the last PTZ command.
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (certificate from the keystore that the build
 * makes with keytool, named by -Dvhs.keystore). It also serves the provider list at /list.php and
 * multipart JPEG streams for live video.
 */
package vhsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VhsServer {

	public static final String USER = "demo";
	public static final String PASSWORD = "secret";
	public static final String SESSION_NAME = "SID";
	public static final String CAMERA = "ACCC8E000001";
	public static final String ENCODER = "ACCC8E000002";
	public static final String GARAGE = "ACCC8E000003";
	public static final String SKIPPED = "00D0ABCDEF01";
	public static final String NAS = "ACCC8E000004";
	public static final String PACS = "ACCC8E000005";
	/** Size of the camera's newest recording, past the app's 10 MB warning. */
	public static final int LARGE_RECORDING = 10500000;
	public static final int SMALL_RECORDING = 20000;

	/** Server version: null (no version answer), "1.0", "2.00", "2.10" or "2.20". */
	public volatile String version;
	/** The session that login handed out, or null. */
	public volatile String sessionId;
	/** The last move=... or rzoom=... command sent to ptz.php. */
	public volatile String lastPtzCommand;
	public final Map<String, Integer> lightLevels = new LinkedHashMap<String, Integer>();
	/** When set, RTSP url answers carry a LAN url and LAN credentials. */
	public volatile boolean lanAccess;
	/** When set, RTSP url answers carry this feedback error instead of ERR_NONE. */
	public volatile String rtspError;
	/** Paths (with query) of the requests received, in order. */
	public final List<String> requests = new ArrayList<String>();

	private final List<Recording> mRecordings = new ArrayList<Recording>();
	private final Map<String, Profile> mProfiles = new LinkedHashMap<String, Profile>();
	private HttpServer mHttp;
	private HttpsServer mHttps;
	private ExecutorService mExecutor;

	private static class Recording {
		String id, deviceId, type;
		int videoSource, size;
		long start;
	}

	private static class Profile {
		String id, name, deviceId, resolution, codec;
		int videoSource, frameRate;
	}

	public VhsServer(String version) {
		this.version = version;
		lightLevels.put(CAMERA, 0);
		addProfile("11", "Quality", CAMERA, 1, "640x480", 10, "jpeg");
		addProfile("12", "Bandwidth", CAMERA, 1, "320x240", 5, "jpeg");
		addProfile("13", "Balanced", CAMERA, 1, "640x480", 15, "h264");
		addProfile("14", "Mobile", CAMERA, 1, "320x240", 15, "h264");
		addProfile("15", "Storage", CAMERA, 1, "640x480", 15, "h264");
		addProfile("16", "Full rate", CAMERA, 1, "640x480", 30, "jpeg");
		addProfile("21", "Lobby", ENCODER, 1, "640x480", 10, "jpeg");
		addProfile("22", "Parking", ENCODER, 2, "640x480", 10, "jpeg");
		// Last week's recordings: the camera every 65 minutes, the encoder's channels every 17 hours
		long now = System.currentTimeMillis() * 1000;
		long minute = 60L * 1000000;
		String[] types = {"a", "cr", "mr"};
		for (int i = 0; i < 150; i++) {
			addRecording(CAMERA, 1, types[i % 3], now - (i + 1) * 65 * minute, i == 0 ? LARGE_RECORDING : SMALL_RECORDING);
		}
		for (int i = 0; i < 10; i++) {
			addRecording(ENCODER, 1 + i % 2, types[i % 3], now - (i + 1) * 17 * 60 * minute, SMALL_RECORDING);
		}
	}

	private void addProfile(String id, String name, String deviceId, int videoSource, String resolution, int frameRate, String codec) {
		Profile p = new Profile();
		p.id = id;
		p.name = name;
		p.deviceId = deviceId;
		p.videoSource = videoSource;
		p.resolution = resolution;
		p.frameRate = frameRate;
		p.codec = codec;
		mProfiles.put(id, p);
	}

	private void addRecording(String deviceId, int videoSource, String type, long start, int size) {
		Recording r = new Recording();
		r.id = String.valueOf(5000 + mRecordings.size());
		r.deviceId = deviceId;
		r.videoSource = videoSource;
		r.type = type;
		r.start = start;
		r.size = size;
		mRecordings.add(r);
	}

	/** Starts a stand-in of the given version on ports 80 and 443. */
	public static VhsServer start(String version) throws Exception {
		VhsServer server = new VhsServer(version);
		server.start();
		return server;
	}

	public void start() throws Exception {
		mExecutor = Executors.newCachedThreadPool();
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		mHttp.createContext("/", handler);
		mHttp.setExecutor(mExecutor);
		mHttp.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("vhs.keystore", "target/vhs-stub.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttps.createContext("/", handler);
		mHttps.setExecutor(mExecutor);
		mHttps.start();
	}

	public void stop() {
		mHttp.stop(0);
		mHttps.stop(0);
		mExecutor.shutdownNow();
	}

	// Requests

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			Map<String, List<String>> q = parseQuery(query);
			String scheme = exchange.getLocalAddress().getPort() == 443 ? "https" : "http";
			if (path.equals("/list.php")) {
				send(exchange, 200, "application/json", "[{\"name\":\"Local VHS\",\"host\":\"localhost\",\"port\":\"80\",\"secure\":\"0\",\"path\":\"\",\"supported\":\"1\"},"
						+ "{\"name\":\"Local VHS Secure\",\"host\":\"localhost\",\"port\":\"443\",\"secure\":\"1\",\"path\":\"\",\"supported\":\"1\"}]");
			} else if (path.equals("/public.php") && version != null) {
				send(exchange, 200, "application/json", "{\"version\":\"" + version + "\"}");
			} else if (path.equals("/user.php") || path.equals("/user_http_api.php")) {
				login(exchange, q, path.equals("/user.php"));
			} else if (!hasSession(q)) {
				send(exchange, 200, "application/json", "{\"feedback\":{\"error\":[\"ERR_NO_SESSION\"],\"message\":[\"Not logged in\"]}}");
			} else if (path.equals("/device.php")) {
				device(exchange, q);
			} else if (path.equals("/stream_profile.php")) {
				send(exchange, 200, "application/json", streamProfiles(first(q, "deviceid")));
			} else if (path.equals("/event.php")) {
				event(exchange, q);
			} else if (path.equals("/ptz.php")) {
				lastPtzCommand = q.containsKey("move") ? "move=" + first(q, "move") : "rzoom=" + first(q, "rzoom");
				send(exchange, 200, "text/plain", "");
			} else if (path.equals("/media.php") && "get_live".equals(first(q, "media_action"))) {
				mediaLive(exchange, q, scheme);
			} else if (path.equals("/image.php") || path.equals("/mjpg/video.mjpg")) {
				Profile profile = mProfiles.get(first(q, "streamprofileid"));
				String resolution = profile != null ? profile.resolution : first(q, "resolution");
				stream(exchange, resolution, profile != null ? profile.frameRate : Integer.parseInt(first(q, "fps")));
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	private void login(HttpExchange exchange, Map<String, List<String>> q, boolean versionTwo) throws IOException {
		if (!USER.equals(first(q, "USER")) || !PASSWORD.equals(first(q, "PASS"))) {
			send(exchange, 200, "application/json", "{\"feedback\":{\"error\":[\"ERR_LOGIN\"],\"message\":[\"Wrong user name or password\"]}}");
			return;
		}
		sessionId = UUID.randomUUID().toString().replace("-", "");
		send(exchange, 200, "application/json", versionTwo
				? "{\"session\":{\"name\":\"" + SESSION_NAME + "\",\"id\":\"" + sessionId + "\"}}"
				: "{\"session\":{\"SESSION_NAME\":\"" + SESSION_NAME + "\",\"SESSION_ID\":\"" + sessionId + "\"}}");
	}

	private boolean hasSession(Map<String, List<String>> q) {
		return sessionId != null && sessionId.equals(first(q, SESSION_NAME));
	}

	private void device(HttpExchange exchange, Map<String, List<String>> q) throws IOException {
		String action = first(q, "device_action");
		String deviceId = first(q, "deviceid");
		if ("retrieve".equals(action)) {
			send(exchange, 200, "application/json", "{\"devices\":{"
					+ "\"" + CAMERA + "\":{\"id\":\"" + CAMERA + "\",\"name\":\"Front Door\",\"connected\":\"true\",\"enabled\":\"true\",\"model\":\"M3045\"},"
					+ "\"" + ENCODER + "\":{\"id\":\"" + ENCODER + "\",\"name\":\"Encoder\",\"connected\":\"true\",\"enabled\":\"true\",\"model\":\"Q7424\"},"
					+ "\"" + GARAGE + "\":{\"id\":\"" + GARAGE + "\",\"name\":\"Garage\",\"connected\":\"false\",\"enabled\":\"true\",\"model\":\"M3045\"},"
					+ "\"" + SKIPPED + "\":{\"id\":\"" + SKIPPED + "\",\"name\":\"Door Station\",\"connected\":\"true\",\"enabled\":\"true\",\"model\":\"A1001\"}}}");
		} else if ("view".equals(action)) {
			send(exchange, 200, "application/json", "{\"devices\":{"
					+ "\"" + CAMERA + "\":{\"id\":\"" + CAMERA + "\",\"name\":\"Front Door\",\"type\":\"camera\",\"states\":{\"connected\":\"true\",\"enabled\":\"true\"},"
					+ "\"parameters\":{\"LightControl\":{\"value\":\"1\"},\"PTZ\":{\"value\":\"1\"}}},"
					+ "\"" + GARAGE + "\":{\"id\":\"" + GARAGE + "\",\"name\":\"Garage\",\"type\":\"camera\",\"states\":{\"connected\":\"false\",\"enabled\":\"true\"},\"parameters\":{}},"
					+ "\"" + NAS + "\":{\"id\":\"" + NAS + "\",\"name\":\"Storage\",\"type\":\"NAS\"},"
					+ "\"" + PACS + "\":{\"id\":\"" + PACS + "\",\"name\":\"Access\",\"type\":\"pacs\"}}}");
		} else if ("capabilities".equals(action)) {
			send(exchange, 200, "application/json", "{\"devices\":{"
					+ capabilities(CAMERA, "\"1\":" + source(true), "[1]") + ","
					+ capabilities(ENCODER, "\"1\":" + source(false) + ",\"2\":" + source(false), "[]") + ","
					+ capabilities(GARAGE, "\"1\":" + source(false), "[]") + "}}");
		} else if ("retrieve_videosource".equals(action)) {
			StringBuilder json = new StringBuilder("{\"devices\":{");
			for (String id : q.getOrDefault("deviceid[]", new ArrayList<String>())) {
				if (id.equals(ENCODER)) {
					json.append("\"" + ENCODER + "\":{\"videosources\":{\"1\":{\"name\":\"Lobby\",\"connected\":true},\"2\":{\"name\":\"Parking\",\"connected\":true}}}");
				}
			}
			send(exchange, 200, "application/json", json.append("}}").toString());
		} else if ("get_light_level".equals(action)) {
			send(exchange, 200, "text/plain", "lightid=1\nlevel=" + lightLevels.get(deviceId) + "\n");
		} else if ("set_light_level".equals(action)) {
			lightLevels.put(deviceId, Integer.parseInt(first(q, "level")));
			send(exchange, 200, "application/json", "{\"feedback\":{\"error\":[\"ERR_NONE\"]}}");
		} else if ("get_rtsp_url".equals(action)) {
			if (deviceId == null) {
				deviceId = mProfiles.get(first(q, "streamprofileid")).deviceId;
			}
			rtspUrl(exchange, deviceId, q);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private static String source(boolean ptz) {
		return "{\"resolutions\":{\"system\":{\"live\":[\"640x480\",\"320x240\"]}},\"ptz\":{\"mechanical\":" + ptz + ",\"digital\":false}}";
	}

	private static String capabilities(String id, String sources, String light) {
		return "\"" + id + "\":{\"id\":\"" + id + "\",\"type\":\"camera\",\"video\":{\"codecs\":[\"jpeg\",\"h264\"],\"videosources\":{" + sources + "}},\"light\":" + light + "}";
	}

	private String streamProfiles(String deviceId) {
		StringBuilder json = new StringBuilder("{\"stream_profiles\":{");
		String separator = "";
		for (Profile p : mProfiles.values()) {
			if (p.deviceId.equals(deviceId)) {
				json.append(separator).append("\"" + p.id + "\":{\"id\":\"" + p.id + "\",\"name\":\"" + p.name + "\",\"deviceid\":\"" + p.deviceId
						+ "\",\"videosource\":\"" + p.videoSource + "\",\"resolution\":\"" + p.resolution + "\",\"framerate\":\"" + p.frameRate
						+ "\",\"videocodec\":\"" + p.codec + "\",\"overlay\":\"\",\"audio\":\"0\"}");
				separator = ",";
			}
		}
		return json.append("}}").toString();
	}

	private void rtspUrl(HttpExchange exchange, String deviceId, Map<String, List<String>> q) throws IOException {
		if (rtspError != null) {
			send(exchange, 200, "application/json", "{\"feedback\":{\"error\":[\"" + rtspError + "\"],\"message\":[\"" + rtspError + "\"]}}");
			return;
		}
		String profile = q.containsKey("streamprofileid") ? "streamprofile=" + first(q, "streamprofileid")
				: "videocodec=" + first(q, "videocodec") + "&resolution=" + first(q, "resolution") + "&fps=" + first(q, "fps");
		String device = "\"rtsp_url\":\"rtsp://localhost:554/axis-media/media.amp?" + profile + "\"";
		if (lanAccess) {
			device += ",\"lan_rtsp_url\":\"rtsp://127.0.0.1:554/axis-media/media.amp?" + profile + "\",\"lan_credentials\":{\"user\":\"lanuser\",\"pass\":\"lanpass\"}";
		}
		send(exchange, 200, "application/json", "{\"feedback\":{\"error\":[\"ERR_NONE\"],\"message\":[\"\"]},\"devices\":{\"" + deviceId + "\":{" + device + "}}}");
	}

	private void mediaLive(HttpExchange exchange, Map<String, List<String>> q, String scheme) throws IOException {
		String profileId = first(q, "streamprofileid");
		List<String> protocols = q.getOrDefault("protocol[]", new ArrayList<String>());
		StringBuilder json = new StringBuilder("{\"media\":{");
		if (protocols.contains("http")) {
			int port = scheme.equals("https") ? 443 : 80;
			json.append("\"http\":{\"url\":\"" + scheme + "://localhost:" + port + "/mjpg/video.mjpg?streamprofileid=" + profileId + "&" + SESSION_NAME + "=" + sessionId + "\"}");
		}
		if (protocols.contains("rtsp")) {
			json.append(protocols.contains("http") ? "," : "").append("\"rtsp\":{\"url\":\"rtsp://localhost:554/axis-media/media.amp?streamprofile=" + profileId + "\"}");
		}
		send(exchange, 200, "application/json", json.append("}}").toString());
	}

	private void event(HttpExchange exchange, Map<String, List<String>> q) throws IOException {
		String action = first(q, "event_action");
		if ("get_media".equals(action)) {
			for (Recording r : mRecordings) {
				if (r.id.equals(first(q, "eventid"))) {
					byte[] media = new byte[r.size];
					for (int i = 0; i < media.length; i++) {
						media[i] = (byte) (i * 31 + r.id.hashCode());
					}
					send(exchange, 200, "video/mp4", media);
					return;
				}
			}
			send(exchange, 404, "text/plain", "No such recording");
		} else if ("retrieve".equals(action)) {
			List<Recording> found = findRecordings(q);
			int offset = Math.max(Integer.parseInt(first(q, "offset")) - 1, 0);
			int limit = Integer.parseInt(first(q, "limit"));
			StringBuilder json = new StringBuilder("{\"events\":{\"items\":{");
			String separator = "";
			for (Recording r : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
				json.append(separator).append("\"" + r.id + "\":{\"id\":\"" + r.id + "\",\"deviceid\":\"" + r.deviceId + "\",\"videosource\":\"" + r.videoSource
						+ "\",\"starttime\":\"" + r.start + "\",\"endtime\":\"" + (r.start + 60000000L) + "\",\"frames\":\"600\",\"framerate\":\"10\",\"type\":\"" + r.type + "\"}");
				separator = ",";
			}
			send(exchange, 200, "application/json", json.append("}}}").toString());
		} else if ("count".equals(action)) {
			StringBuilder json = new StringBuilder("{\"events\":{\"statistics\":{\"filtered\":{");
			String separator = "";
			for (String id : q.getOrDefault("deviceid[]", new ArrayList<String>())) {
				int[] counts = new int[3];
				for (Recording r : findRecordings(q)) {
					if (r.deviceId.equals(id)) {
						counts[Arrays.asList("a", "cr", "mr").indexOf(r.type)]++;
					}
				}
				json.append(separator).append("\"" + id + "\":{\"a\":\"" + counts[0] + "\",\"cr\":\"" + counts[1] + "\",\"mr\":\"" + counts[2] + "\"}");
				separator = ",";
			}
			send(exchange, 200, "application/json", json.append("}}}}").toString());
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** The recordings in the asked period, of the asked types and devices, newest first. */
	private List<Recording> findRecordings(Map<String, List<String>> q) {
		long start = Long.parseLong(first(q, "starttime"));
		long stop = Long.parseLong(first(q, "stoptime"));
		List<String> types = q.get("type[]");
		List<String> devices = q.get("deviceid[]");
		List<String> sources = q.get("device_videosource[]");
		List<Recording> found = new ArrayList<Recording>();
		for (Recording r : mRecordings) {
			boolean device = (devices == null && sources == null) || (devices != null && devices.contains(r.deviceId))
					|| (sources != null && sources.contains(r.deviceId + ":" + r.videoSource));
			if (device && r.start >= start && r.start <= stop && (types == null || types.contains(r.type))) {
				found.add(r);
			}
		}
		found.sort((a, b) -> Long.compare(b.start, a.start));
		return found;
	}

	/** Sends JPEG frames of the asked size as a multipart stream until the client goes. */
	private void stream(HttpExchange exchange, String resolution, int fps) throws IOException {
		int width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
		int height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		for (int count = 0; !Thread.currentThread().isInterrupted(); count++) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((count % 12) / 12f, 0.8f, 0.9f));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			g.drawString("Frame " + count, 10, 20);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			jpeg.writeTo(out);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(1000 / Math.max(fps, 1));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// Helpers

	private static Map<String, List<String>> parseQuery(String query) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (query == null) {
			return params;
		}
		for (String term : query.split("&")) {
			int equals = term.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? term : term.substring(0, equals), "UTF-8");
			String value = equals < 0 ? "" : URLDecoder.decode(term.substring(equals + 1), "UTF-8");
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}
		return params;
	}

	private static String first(Map<String, List<String>> q, String name) {
		List<String> values = q.get(name);
		return values == null ? null : values.get(0);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Runs the stand-in until the process ends: java vhsstub.VhsServer [version]. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "2.20");
		System.out.println("VHS stand-in on http://localhost:80 and https://localhost:443");
	}
}
