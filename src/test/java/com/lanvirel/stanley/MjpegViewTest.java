/*
 * Exercises the live video player against the stub server. The tests check streamed frames and the
 * stream URL for versions 2.20, 2.10 and 2.00. They also cover saving a snapshot, switching the
 * light, and PTZ commands sent by swipe and pinch in both direction settings. Stream profiles, a
 * disconnected device and a stream that fails to open are tested too. startPlayer opens a device
 * and waits for its first frame, storing the player and view in fields that swipe and pinch use
 * afterwards.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;

import com.lanvirel.stanley.mjpegclient.MjpegVideoSurfaceView;
import com.lanvirel.stanley.mjpegclient.MjpegVideoViewActivity;
import com.lanvirel.stanley.storage.SharedPrefs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import vhsstub.VhsServer;

/**
 * Native graphics mode makes bitmaps hold real decoded pixels. The frame widths and centre colours
 * checked below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegViewTest {

	private VhsServer mServer;
	private ActivityController<MjpegVideoViewActivity> mPlayer;
	private MjpegVideoSurfaceView mView;

	@Before
	public void setUp() throws Exception {
		Screens.freshDataController();
		mServer = VhsServer.start("2.20");
	}

	@After
	public void tearDown() {
		// The player is paused first, so it can stop streaming before the server goes away.
		if (mPlayer != null) {
			mPlayer.pause();
		}
		mServer.stop();
	}

	@Test
	public void tapConnectedDeviceShowsLiveFrames() throws Exception {
		mPlayer = Robolectric.buildActivity(MjpegVideoViewActivity.class, Screens.tapDevice(0)).setup();
		final MjpegVideoSurfaceView view = (MjpegVideoSurfaceView) mPlayer.get().findViewById(R.id.video_surface_view);

		// The test waits for the "progressDialog" fragment to go away, which means the stream has
		// opened.
		Screens.idleUntil(() -> mPlayer.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
		int first = waitForFrame(view, 0);
		// Waiting for a second frame whose centre colour differs from the first proves that frames
		// keep arriving, not just one.
		waitForFrame(view, first);

		assertEquals("Front Door", mPlayer.get().getTitle().toString());
		// On 2.20 the stream is fetched by stream profile id 11.
		assertTrue(mServer.requests.toString().contains("/mjpg/video.mjpg?streamprofileid=11"));
		assertEquals(640, view.getCurrentBitmapImage().getWidth());
	}

	@Test
	public void versionTwoTenServerStreamsJpegProfile() throws Exception {
		mServer.version = "2.10";
		startPlayer(0);

		// Version 2.10 streams JPEG images at 640x480 and 10 fps, with the session id appended.
		assertTrue(mServer.requests.toString().contains("/image.php?cam=" + VhsServer.CAMERA + "&img=stream&resolution=640x480&fps=10&SID="));
	}

	@Test
	public void versionTwoServerStreamsBestLiveResolution() throws Exception {
		mServer.version = "2.00";
		startPlayer(0);

		assertTrue(mServer.requests.toString().contains("&img=stream&resolution=320x240&fps=3&SID="));
		// Version 2.00 picks 320x240 at 3 fps, and the decoded frame width confirms that
		// resolution.
		assertEquals(320, mView.getCurrentBitmapImage().getWidth());
	}

	@Test
	public void snapshotSavesFrameAsJpeg() throws Exception {
		// External storage must read as mounted, or there is nowhere to write the snapshot.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startPlayer(0);

		shadowOf(mPlayer.get()).clickMenuItem(R.id.action_camera);

		Screens.waitForDialog();
		assertEquals("Snapshot has been successfully saved to the photo gallery.", Screens.dialogMessage());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Stanley").listFiles();
		// Exactly one file in the "Stanley" folder shows that a single snapshot was written. The
		// ".jpg" suffix and non-zero length are checked next.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
	}

	@Test
	public void lightLevelReadAndSwitched() throws Exception {
		startPlayer(0);
		// The menu shows "Light is off" only after the light level has been read from the server,
		// so the test waits for it before switching.
		Screens.idleUntil(() -> Screens.menuTitles(mPlayer.get()).contains("Light is off"));

		shadowOf(mPlayer.get()).clickMenuItem(R.id.action_light_off);

		// 100 is the level the stub stores for the camera once the light is switched on.
		Screens.idleUntil(() -> mServer.lightLevels.get(VhsServer.CAMERA) == 100);
		assertTrue(Screens.menuTitles(mPlayer.get()).contains("Light is on"));
		assertFalse(Screens.menuTitles(mPlayer.get()).contains("Light is off"));
	}

	@Test
	public void swipesAndPinchesSendPtzInSettingsDirection() throws Exception {
		startPlayer(0);

		// The finger moves from x 200 to x 100, which is leftward. With the default setting the
		// camera is told to move right, opposite to the swipe.
		swipe(200, 100, 100, 100);
		Screens.idleUntil(() -> "move=right".equals(mServer.lastPtzCommand));
		swipe(100, 100, 100, 200);
		Screens.idleUntil(() -> "move=up".equals(mServer.lastPtzCommand));
		// Once this preference is true, the same swipes produce commands in the swipe's own
		// direction: left and down.
		new SharedPrefs(mPlayer.get()).putPtzMoveDirectionEqualsSwipeDirection(true);
		swipe(200, 100, 100, 100);
		Screens.idleUntil(() -> "move=left".equals(mServer.lastPtzCommand));
		swipe(100, 100, 100, 200);
		Screens.idleUntil(() -> "move=down".equals(mServer.lastPtzCommand));

		// The finger spread shrinks from 100 to 20, which sends a negative relative zoom.
		// Spreading from 20 to 100 sends the positive one.
		pinch(100, 20);
		Screens.idleUntil(() -> "rzoom=-1000".equals(mServer.lastPtzCommand));
		pinch(20, 100);
		Screens.idleUntil(() -> "rzoom=1000".equals(mServer.lastPtzCommand));
	}

	@Test
	public void streamProfileChoiceRestartsStreamOnItsResolution() throws Exception {
		startPlayer(0);
		List<String> titles = Screens.menuTitles(mPlayer.get());
		assertTrue(titles.containsAll(Arrays.asList("Quality", "Bandwidth")));
		// The menu offers only the profiles the stub reports, so "Balanced" is absent.
		assertFalse(titles.contains("Balanced"));

		Screens.selectMenuItem(mPlayer.get(), "Bandwidth");

		// Choosing "Bandwidth" restarts the stream on profile 12, whose frames are 320 pixels
		// wide.
		Screens.idleUntil(() -> mView.getCurrentBitmapImage() != null && mView.getCurrentBitmapImage().getWidth() == 320);
		assertTrue(mServer.requests.toString().contains("/mjpg/video.mjpg?streamprofileid=12"));
	}

	@Test
	public void disconnectedDeviceCannotConnect() throws Exception {
		final DeviceListActivity devices = Screens.deviceList().get();

		// Row 2 is a disconnected device. Clicking it must raise "Cannot Connect" and start no
		// player.
		shadowOf(Screens.pagerList(devices, 0).getListView()).performItemClick(2);

		Screens.waitForDialog();
		assertEquals("Cannot Connect", Screens.dialogTitle());
		assertNull(shadowOf(devices).getNextStartedActivity());
	}

	@Test
	public void streamThatCannotOpenClosesProgressDialog() throws Exception {
		mServer.version = "2.00";
		Intent player = Screens.tapDevice(0);
		// The stub is stopped after the player intent is built but before the player opens, so
		// opening the stream fails.
		mServer.stop();

		mPlayer = Robolectric.buildActivity(MjpegVideoViewActivity.class, player).setup();
		mView = (MjpegVideoSurfaceView) mPlayer.get().findViewById(R.id.video_surface_view);

		Screens.idleUntil(() -> mPlayer.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
		// A state of 0 after the progress dialog closes is what the view reports when the stream
		// never opened.
		assertEquals(0, mView.getMjpegState());
		// The server is started again so that tearDown's stop acts on a running server.
		mServer.start();
	}

	private void startPlayer(int device) throws Exception {
		mPlayer = Robolectric.buildActivity(MjpegVideoViewActivity.class, Screens.tapDevice(device)).setup();
		mView = (MjpegVideoSurfaceView) mPlayer.get().findViewById(R.id.video_surface_view);
		waitForFrame(mView, 0);
	}

	private void swipe(float fromX, float fromY, float toX, float toY) {
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// The up event is stamped 10 ms after the down event.
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * Two fingers from one distance apart to another.
	 */
	private void pinch(float fromDistance, float toDistance) {
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// OR-ing in 1 shifted by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger
		// that goes down, and on the next event the one that lifts.
		mView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromDistance));
		mView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toDistance));
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static MotionEvent twoFingers(int action, float distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 stays at x 100, and pointer 1 sits distance pixels to its right on the
			// same row, so the spread equals distance. For example, 20 puts it at x 120.
			coords[i].x = 100 + i * distance;
			coords[i].y = 100;
		}
		// This passes pointer count 2, a meta state of 0, a precision of 1 on both axes, and zero
		// device, edge flags, source and flags.
		return MotionEvent.obtain(0, 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Waits for a frame whose centre differs from the given colour and returns its colour.
	 */
	private static int waitForFrame(final MjpegVideoSurfaceView view, final int previous) throws Exception {
		// A one-element array carries the colour out of the lambda, since a lambda can only
		// capture effectively final locals.
		final int[] colour = new int[1];
		Screens.idleUntil(() -> {
			Bitmap frame = view.getCurrentBitmapImage();
			// A missing frame counts as the previous colour, so the wait goes on. Passing previous
			// 0 accepts the first frame whose centre pixel is not 0.
			colour[0] = frame == null ? previous : frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
			return colour[0] != previous;
		});
		return colour[0];
	}
}
