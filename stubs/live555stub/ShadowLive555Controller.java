/*
 * Stand-in for the native Live555 libraries (libLive555, libLive555Client), which can't be had
 * here: a Robolectric shadow of Live555Controller's native methods. It keeps the clients it is
 * given by id and answers from its own thread as the native client would: start leads to
 * cameraStarted, play to cameraPlaying, the video details and a run of frames, pause to
 * cameraPaused, stop to cameraStopped; a url that is not rtsp:// fails on start. It receives no
 * real RTSP stream: the details come from the url's resolution and fps terms where it has them.
 */
package live555stub;

import com.ralvotec.videoedge.live555client.Live555CommonDecoder;
import com.ralvotec.videoedge.live555client.Live555Controller;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Live555Controller.class)
public class ShadowLive555Controller {

	/** Time an RTSP request takes to be answered, as over a network. */
	private static final long ROUND_TRIP_MS = 100;
	/** Report code of a client that could not connect or decode. */
	public static final int FAILED = -1;
	private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0x84};
	private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

	/** A client as the native controller holds it. */
	public static class Client {
		public final String url;
		public final String user;
		public final String password;
		public volatile String state = "ADDED";
		public volatile int frames;
		final Live555CommonDecoder decoder;
		ScheduledFuture<?> stream;

		Client(String url, String user, String password, Live555CommonDecoder decoder) {
			this.url = url;
			this.user = user;
			this.password = password;
			this.decoder = decoder;
		}
	}

	public static final Map<Integer, Client> clients = new ConcurrentHashMap<Integer, Client>();
	private static ScheduledExecutorService sThread = Executors.newSingleThreadScheduledExecutor();

	@Implementation
	protected static void naInitController() {
		clients.clear();
	}

	@Implementation
	protected static void naStopController() {
		for (Client client : clients.values()) {
			stopFrames(client);
		}
		clients.clear();
	}

	@Implementation
	protected static void naAddClient(String url, String user, String psw, boolean tcp, int maxWidth, boolean reconnectAutomatically, int id,
			com.ralvotec.videoedge.live555client.Live555Decoder decoder) {
		clients.put(id, new Client(url, user, psw, decoder));
	}

	@Implementation
	protected static void naRemoveClient(int id) {
		clients.remove(id);
	}

	@Implementation
	protected static void naStartClient(final int id) {
		final Client client = clients.get(id);
		if (client == null) {
			return;
		}
		sThread.schedule(() -> {
			if (client.url != null && client.url.startsWith("rtsp://")) {
				client.state = "STARTED";
				call(client, "cameraStarted", id);
			} else {
				client.state = "FAILED";
				call(client, "cameraFailed", FAILED, id);
			}
		}, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected static void naPlayClient(final int id) {
		final Client client = clients.get(id);
		if (client == null) {
			return;
		}
		sThread.schedule(() -> {
			client.state = "PLAYING";
			call(client, "cameraPlaying", id);
			int width = 640;
			int height = 480;
			int fps = 15;
			Matcher resolution = Pattern.compile("resolution=(\\d+)x(\\d+)").matcher(client.url);
			if (resolution.find()) {
				width = Integer.parseInt(resolution.group(1));
				height = Integer.parseInt(resolution.group(2));
			}
			Matcher rate = Pattern.compile("fps=(\\d+)").matcher(client.url);
			if (rate.find()) {
				fps = Integer.parseInt(rate.group(1));
			}
			call(client, "receiveVideoDetails", SPS, PPS, width, height, fps, id);
			final int framesPerSecond = fps;
			stopFrames(client);
			client.stream = sThread.scheduleAtFixedRate(() -> {
				boolean keyFrame = client.frames % framesPerSecond == 0;
				byte[] frame = new byte[keyFrame ? 4000 : 800];
				frame[0] = (byte) (keyFrame ? 0x65 : 0x41);
				for (int i = 1; i < frame.length; i++) {
					frame[i] = (byte) (client.frames + i);
				}
				client.frames++;
				call(client, "receiveFrame", frame, keyFrame, false);
			}, 0, 1000 / Math.max(fps, 1), TimeUnit.MILLISECONDS);
		}, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected static void naPauseClient(final int id) {
		final Client client = clients.get(id);
		if (client == null) {
			return;
		}
		sThread.schedule(() -> {
			stopFrames(client);
			client.state = "PAUSED";
			call(client, "cameraPaused", id);
		}, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected static void naStopClient(final int id) {
		final Client client = clients.get(id);
		if (client == null) {
			return;
		}
		sThread.schedule(() -> {
			stopFrames(client);
			client.state = "STOPPED";
			call(client, "cameraStopped", id);
		}, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected static void naKeepalive(int id) {
	}

	/**
	 * A decode failure of every playing client, reported as the native client reports one.
	 */
	public static void failPlayingClients() {
		for (final Map.Entry<Integer, Client> entry : clients.entrySet()) {
			if ("PLAYING".equals(entry.getValue().state)) {
				sThread.execute(() -> {
					stopFrames(entry.getValue());
					entry.getValue().state = "FAILED";
					call(entry.getValue(), "cameraFailed", FAILED, entry.getKey());
				});
			}
		}
	}

	private static void stopFrames(Client client) {
		if (client.stream != null) {
			client.stream.cancel(false);
			client.stream = null;
		}
	}

	/**
	 * Calls a callback of the client's decoder, as the native library does through JNI.
	 */
	private static void call(Client client, String callback, Object... args) {
		for (Method method : Live555CommonDecoder.class.getDeclaredMethods()) {
			if (method.getName().equals(callback)) {
				try {
					method.setAccessible(true);
					method.invoke(client.decoder, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
	}
}
