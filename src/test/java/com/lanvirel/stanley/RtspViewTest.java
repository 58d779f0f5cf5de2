/*
 * Robolectric tests that follow a user from login to the RTSP player and check which URL and
 * credentials reach the Live555 client shadow, how its state changes on pause, play, profile
 * choice and decode failure, and which dialog appears when the URL request fails. setUp resets the
 * DataController singleton, turns RTSP on, registers an H.264 decoder that counts buffers, and
 * starts the HTTP server on ports 80 and 443. Tests and tearDown read the same static client map,
 * so each test expects exactly one client at a time.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvirel.stanley.rtspclient.RtspVideoSurfaceView;
import com.lanvirel.stanley.rtspclient.RtspVideoViewActivity;
import com.lanvirel.stanley.storage.SharedPrefs;

import java.util.concurrent.atomic.AtomicInteger;

import live555stub.ShadowLive555Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class RtspViewTest {

	/**
	 * Counts buffers passed through the registered decoder; a positive count shows that frames
	 * reached decoding, not just the client.
	 */
	private final AtomicInteger mDecoded = new AtomicInteger();
	private VhsServer mServer;
	private ActivityController<RtspVideoViewActivity> mPlayer;
	private RtspVideoSurfaceView mView;

	@Before
	public void setUp() throws Exception {
		// Clears the DataController singleton by reflection so that accounts and providers from an
		// earlier test are not seen.
		Screens.freshDataController();
		// With RTSP on, tapping a device opens RtspVideoViewActivity, as the first test asserts.
		new SharedPrefs(RuntimeEnvironment.getApplication()).putRtsp(true);
		// 8192-byte input and output buffers; the decode step copies each input buffer to the
		// output unchanged and counts it.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
			mDecoded.incrementAndGet();
			out.put(in);
		}));
		// Default version for these tests; a test that needs another version sets mServer.version
		// before tapping a device, since it is read on each request.
		mServer = VhsServer.start("2.20");
	}

	@After
	public void tearDown() throws Exception {
		if (mPlayer != null) {
			// Back stops the client; waiting for its removal keeps late callbacks out of the next test.
			mPlayer.get().onBackPressed();
			// Times out after twenty seconds if the client is never removed.
			Screens.idleUntil(() -> ShadowLive555Controller.clients.isEmpty());
			// Runs any main-looper callbacks posted while the client was being removed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Removes the decoder so that registrations do not build up across tests.
		ShadowMediaCodec.clearCodecs();
		mServer.stop();
	}

	@Test
	public void tapDeviceWithRtspOnPlaysServersUrl() throws Exception {
		Intent intent = Screens.tapDevice(0);
		assertEquals(RtspVideoViewActivity.class.getName(), intent.getComponent().getClassName());

		startPlayer(intent);
		// Decoding is checked in addition to what startPlayer already waited for.
		Screens.idleUntil(() -> mDecoded.get() > 0);

		ShadowLive555Controller.Client client = client();
		// With version 2.20 and no LAN access, the URL comes from the media.php get_live answer,
		// which names profile 13.
		assertEquals("rtsp://localhost:554/axis-media/media.amp?streamprofile=13", client.url);
		assertEquals(VhsServer.USER, client.user);
		assertTrue(mServer.requests.toString().contains("media_action=get_live&streamprofileid=13&timeout=20&lan=false&protocol[]=rtsp"));
	}

	@Test
	public void versionTwoServerGivesLanUrlAndCredentials() throws Exception {
		// A 2.00 server with LAN access answers with the LAN URL and LAN credentials, and the URL
		// names codec, resolution and fps instead of a profile.
		mServer.version = "2.00";
		mServer.lanAccess = true;
		startPlayer(Screens.tapDevice(0));

		ShadowLive555Controller.Client client = client();
		assertEquals("rtsp://127.0.0.1:554/axis-media/media.amp?videocodec=h264&resolution=320x240&fps=3", client.url);
		assertEquals("lanuser", client.user);
		assertEquals("lanpass", client.password);
	}

	@Test
	public void versionTwoTenServerGivesLanUrlByStreamProfile() throws Exception {
		// A 2.10 server is asked for get_rtsp_url with v=2 and the profile id, so the URL names
		// streamprofile=13.
		mServer.version = "2.10";
		mServer.lanAccess = true;
		startPlayer(Screens.tapDevice(0));

		assertEquals("rtsp://127.0.0.1:554/axis-media/media.amp?streamprofile=13", client().url);
		assertTrue(mServer.requests.toString().contains("get_rtsp_url&v=2&streamprofileid=13"));
	}

	@Test
	public void pauseAndPlay() throws Exception {
		startPlayer(Screens.tapDevice(0));

		Screens.selectMenuItem(mPlayer.get(), "Pause");
		// The status changes only after the client reports back, hence the wait.
		Screens.idleUntil(() -> "PAUSED".equals(mView.getPlayStatus()));
		// The state recorded on the client side must agree with what the view reports.
		assertEquals("PAUSED", client().state);
		// Once paused, the menu offers Play in place of Pause.
		assertTrue(Screens.menuTitles(mPlayer.get()).contains("Play"));

		Screens.selectMenuItem(mPlayer.get(), "Play");
		Screens.idleUntil(() -> "PLAYING".equals(mView.getPlayStatus()));
		assertEquals("PLAYING", client().state);
		assertTrue(Screens.menuTitles(mPlayer.get()).contains("Pause"));
	}

	@Test
	public void streamProfileChoiceRestartsClientOnNewUrl() throws Exception {
		startPlayer(Screens.tapDevice(0));
		assertTrue(Screens.menuTitles(mPlayer.get()).contains("Mobile"));

		Screens.selectMenuItem(mPlayer.get(), "Mobile");

		// size() is tested first, so client() is never called on an empty map, where next() would
		// throw; a size of one shows the old client is gone.
		Screens.idleUntil(() -> ShadowLive555Controller.clients.size() == 1 && client().url.endsWith("streamprofile=14")
				&& "PLAYING".equals(client().state));
	}

	@Test
	public void decodeFailureRestartsStream() throws Exception {
		startPlayer(Screens.tapDevice(0));
		final ShadowLive555Controller.Client first = client();

		// Reports a decode failure for every client that is playing.
		ShadowLive555Controller.failPlayingClients();

		Screens.idleUntil(() -> ShadowLive555Controller.clients.size() == 1 && client() != first && "PLAYING".equals(client().state));
		assertEquals(first.url, client().url);

		// The restart is over: a profile choice now plays the new profile.
		Screens.selectMenuItem(mPlayer.get(), "Mobile");
		Screens.idleUntil(() -> ShadowLive555Controller.clients.size() == 1 && client().url.endsWith("streamprofile=14")
				&& "PLAYING".equals(client().state));
	}

	@Test
	public void feedbackErrorShowsGetRtspUrlDialog() throws Exception {
		mServer.version = "2.10";
		// The get_rtsp_url answer carries this error, and version 2.10 makes the app ask for that
		// URL.
		mServer.rtspError = "ERR_DEVICE_UNREACHABLE";
		// Built directly rather than through startPlayer, because playback never starts here.
		mPlayer = Robolectric.buildActivity(RtspVideoViewActivity.class, Screens.tapDevice(0)).setup();
		mView = (RtspVideoSurfaceView) mPlayer.get().findViewById(R.id.video_surface_view);

		Screens.waitForDialog();

		assertEquals("Get Rtsp Url", Screens.dialogTitle());
		assertEquals("ERR_DEVICE_UNREACHABLE", Screens.dialogMessage());
	}

	@Test
	public void failedUrlRequestShowsDialogAndClosesProgress() throws Exception {
		Intent intent = Screens.tapDevice(0);
		// The intent is taken first; the server is then stopped so that the player's URL request
		// cannot connect.
		mServer.stop();
		mPlayer = Robolectric.buildActivity(RtspVideoViewActivity.class, intent).setup();

		Screens.waitForDialog();

		assertTrue(Screens.dialogMessage().startsWith("Request Failed"));
		// The progress dialog fragment must be gone once the error shows.
		assertNull(mPlayer.get().getSupportFragmentManager().findFragmentByTag("progressDialog"));
		// Starts the server again before tearDown stops it.
		mServer.start();
	}

	private void startPlayer(Intent intent) throws Exception {
		mPlayer = Robolectric.buildActivity(RtspVideoViewActivity.class, intent).setup();
		mView = (RtspVideoSurfaceView) mPlayer.get().findViewById(R.id.video_surface_view);
		// Waits for PLAYING, more than ten frames and the progress dialog closing, so each test
		// begins with a running stream.
		Screens.idleUntil(() -> "PLAYING".equals(mView.getPlayStatus()) && client().frames > 10
				&& mPlayer.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
	}

	private static ShadowLive555Controller.Client client() {
		// Gives whichever client the map yields first; throws NoSuchElementException when the map
		// is empty.
		return ShadowLive555Controller.clients.values().iterator().next();
	}
}
