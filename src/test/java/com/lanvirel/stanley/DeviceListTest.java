/*
 * Checks the device list screen against the stub server. The first tab lists devices, and the
 * second lists recordings that load in the background. The recordings tab's menu filters by
 * device, and each device row has a button that opens that device's own recording list.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;

import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.Recording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	private VhsServer mServer;

	@Before
	public void setUp() throws Exception {
		Screens.freshDataController();
		// The stub is started before the screen is built in each test, because the screen contacts
		// the server as soon as it opens.
		mServer = VhsServer.start("2.20");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void devicesAndRecordingsTabsWithDeviceFilter() throws Exception {
		final DeviceListActivity activity = Screens.deviceList().get();
		// The toast appears at once, before the recordings finish loading. So it can be checked
		// before waiting for the second tab.
		assertEquals("Loading recordings...", ShadowToast.getTextOfLatestToast());
		ListFragment devices = Screens.pagerList(activity, 0);
		assertEquals("Front Door", ((Device) devices.getListAdapter().getItem(0)).getName());
		assertEquals(3, devices.getListAdapter().getCount());

		// The recordings tab has no adapter until its load finishes, so the test waits for one
		// before counting.
		Screens.idleUntil(() -> Screens.pagerList(activity, 1).getListAdapter() != null);
		ListFragment recordings = Screens.pagerList(activity, 1);
		assertEquals(100, recordings.getListAdapter().getCount());
		// Start times are parsed as numbers. Item 0 starting later than item 1 shows that
		// recordings are listed newest first.
		assertTrue(startOf(recordings, 0) > startOf(recordings, 1));

		activity.getSupportActionBar().setSelectedNavigationItem(1);
		assertEquals("Recordings", activity.getTitle().toString());
		// The filter menu offers "All" followed by the device names. It lists only two of the
		// three devices.
		assertEquals("[All, Front Door, Video 2 - Encoder]", Screens.menuTitles(activity).toString());
		Screens.selectMenuItem(activity, "Front Door");
		assertEquals("Recordings - Front Door", activity.getTitle().toString());
		int frontDoor = recordings.getListAdapter().getCount();
		// Filtering must keep some recordings but not all 100. The loop then proves that every
		// remaining row belongs to "Front Door".
		assertTrue(frontDoor > 0 && frontDoor < 100);
		for (int i = 0; i < frontDoor; i++) {
			assertEquals("Front Door", ((Recording) recordings.getListAdapter().getItem(i)).getDeviceName());
		}
		Screens.selectMenuItem(activity, "All");
		assertEquals(100, recordings.getListAdapter().getCount());

		// populateItems makes the list build its row views, so that child 0 and its recordings
		// button exist to be clicked.
		shadowOf(devices.getListView()).populateItems();
		devices.getListView().getChildAt(0).findViewById(R.id.device_recordings).performClick();
		Intent recordingList = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecordingListActivity.class.getName(), recordingList.getComponent().getClassName());
		// The Device is passed as a serializable extra under the key "Device", and its id must
		// match the stub's camera.
		assertEquals(VhsServer.CAMERA, ((Device) recordingList.getSerializableExtra("Device")).getId());
	}

	private static long startOf(ListFragment list, int index) {
		return Long.parseLong(((Recording) list.getListAdapter().getItem(index)).getStartTime());
	}
}
