/*
 * Tests the recording list and playback against the stub server. setUp opens the device list and
 * waits for its recordings tab. The tests then page through a device's search results, show a
 * device with no recordings, download a recording and hand it to the media scanner, and answer the
 * size warning. They also cover a failed size check and a failed download. Scanned files are
 * detected through Robolectric's record of media scanner paths.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.ListFragment;

import com.lanvirel.stanley.storage.SharedPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	private VhsServer mServer;
	private ActivityController<DeviceListActivity> mController;
	private ListFragment mRecordings;

	@Before
	public void setUp() throws Exception {
		Screens.freshDataController();
		// Recordings are downloaded to external storage, so it is marked mounted before anything
		// runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mServer = VhsServer.start("2.20");
		mController = Screens.deviceList();
		// The recordings tab is read only after its adapter exists. Before that it has no list to
		// click.
		Screens.idleUntil(() -> Screens.pagerList(mController.get(), 1).getListAdapter() != null);
		mRecordings = Screens.pagerList(mController.get(), 1);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void deviceRecordingsSearchPagesThroughResults() throws Exception {
		ListFragment devices = Screens.pagerList(mController.get(), 0);
		shadowOf(devices.getListView()).populateItems();
		devices.getListView().getChildAt(0).findViewById(R.id.device_recordings).performClick();
		final RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class,
				shadowOf(mController.get()).getNextStartedActivity()).setup().get();
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recording_list_fragment);
		Screens.idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 100);
		// 100 recordings fit on one page, so the title reads page 1 of 1.
		assertEquals("Recordings - Page 1 of 1", activity.getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.action_search);
		ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SearchRecordingActivity.class.getName(), search.intent.getComponent().getClassName());
		// A cancelled search with no data leaves the list and title as they were.
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Recordings - Page 1 of 1", activity.getTitle().toString());

		final Object before = list.getListAdapter();
		SearchRecordingActivity form = Robolectric.buildActivity(SearchRecordingActivity.class, search.intent).setup().get();
		shadowOf(form).clickMenuItem(R.id.action_search);
		shadowOf(activity).receiveResult(search.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// The wait also requires a new adapter object, so the old page 1 of 1 list cannot satisfy
		// it by accident.
		Screens.idleUntil(() -> activity.getTitle().toString().equals("Recordings - Page 1 of 2") && list.getListAdapter() != before);
		assertEquals("[Next, Search]", Screens.menuTitles(activity).toString());

		shadowOf(activity).clickMenuItem(R.id.action_navigation_next);
		Screens.idleUntil(() -> activity.getTitle().toString().equals("Recordings - Page 2 of 2") && list.getListAdapter().getCount() == 50);
		// The last request asks for offset 101 with limit 100, and the second page holds the
		// remaining 50 rows.
		assertTrue(mServer.requests.get(mServer.requests.size() - 1).contains("offset=101&limit=100"));
		// The first page offers only Next and the last page offers only Previous, each alongside
		// Search.
		assertEquals("[Previous, Search]", Screens.menuTitles(activity).toString());
	}

	@Test
	public void deviceWithoutRecordingsShowsEmptyList() throws Exception {
		ListFragment devices = Screens.pagerList(mController.get(), 0);
		shadowOf(devices.getListView()).populateItems();
		// Child 2 is the device whose recording search returns nothing.
		devices.getListView().getChildAt(2).findViewById(R.id.device_recordings).performClick();
		RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class,
				shadowOf(mController.get()).getNextStartedActivity()).setup().get();
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recording_list_fragment);

		Screens.idleUntil(() -> list.getListAdapter() != null);

		assertEquals(0, list.getListAdapter().getCount());
		assertEquals("Recordings - Page 1 of 1", activity.getTitle().toString());
	}

	@Test
	public void playRecordingHandsFileToScannerAndDeletesItOnReturn() throws Exception {
		// Row 1 is played without a size warning, because that preference is not switched on in
		// this test.
		shadowOf(mRecordings.getListView()).performItemClick(1);

		File recording = waitForScannedFile();
		// The downloaded file lands in a "VHS Viewer" folder, and its length matches the stub's
		// small recording.
		assertEquals("VHS Viewer", recording.getParentFile().getName());
		assertEquals(VhsServer.SMALL_RECORDING, recording.length());

		// Pausing and resuming the device list deletes the played file.
		mController.pause().resume();
		assertFalse(recording.exists());
	}

	@Test
	public void sizeWarningAnsweredNoThenYes() throws Exception {
		new SharedPrefs(RuntimeEnvironment.getApplication()).putFileSizeWarning(true);

		shadowOf(mRecordings.getListView()).performItemClick(0);
		Screens.waitForDialog();
		assertEquals("Play recording", Screens.dialogTitle());
		// The negative answer closes the progress dialog and sends nothing to the scanner. Only
		// the positive answer below downloads the large recording.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idleUntil(() -> mController.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		shadowOf(mRecordings.getListView()).performItemClick(0);
		Screens.waitForDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(VhsServer.LARGE_RECORDING, waitForScannedFile().length());
	}

	@Test
	public void sizeCheckRefusedShowsErrorAndClosesProgress() throws Exception {
		new SharedPrefs(RuntimeEnvironment.getApplication()).putFileSizeWarning(true);
		// Reflection empties the stub's recordings list, so the size check for row 0 fails and the
		// "Get Recording" error appears.
		Field recordings = VhsServer.class.getDeclaredField("mRecordings");
		recordings.setAccessible(true);
		((List<?>) recordings.get(mServer)).clear();

		shadowOf(mRecordings.getListView()).performItemClick(0);

		Screens.waitForDialog();
		assertEquals("Get Recording", Screens.dialogTitle());
		// The error path must also remove the progress dialog.
		assertNull(mController.get().getSupportFragmentManager().findFragmentByTag("progressDialog"));
	}

	@Test
	public void failedDownloadShowsError() throws Exception {
		// With the server stopped, the download fails, its error dialog shows, and nothing is
		// scanned.
		mServer.stop();

		shadowOf(mRecordings.getListView()).performItemClick(1);

		Screens.waitForDialog();
		assertEquals("Download Recording", Screens.dialogTitle());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		// Restarting the server lets tearDown stop a running server.
		mServer.start();
	}

	private static File waitForScannedFile() throws Exception {
		Screens.idleUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		// The first saved path is taken, since each test here plays one recording before checking.
		return new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
	}
}
