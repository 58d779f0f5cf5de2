/*
 * Covers logging in by tapping a stored account. It tests a plain provider and a secure one, a
 * version 1.0 server, a server that stops reporting its version, a wrong password, no server at
 * all, and no network. On success the started intent must target DeviceListActivity. The
 * DataController then holds the session id, the port, the version flag and the devices.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvirel.stanley.model.DataController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private VhsServer mServer;

	@Before
	public void setUp() throws Exception {
		Screens.freshDataController();
	}

	@After
	public void tearDown() {
		// Some tests never start a server, so tearDown stops it only when one was started.
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void loginOnPlainProviderOpensDeviceList() throws Exception {
		mServer = VhsServer.start("2.20");
		// The account is stored with the plain provider and the given password before the list
		// opens. Tapping it is what starts the login.
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, VhsServer.PASSWORD);

		Intent started = Screens.tapAccount(activity);

		assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
		DataController data = DataController.getInstance(activity);
		// The session id is stored with a "SID=" prefix in front of the value the stub issued.
		assertEquals("SID=" + mServer.sessionId, data.getSessionId());
		assertTrue(data.isServerVersionTwoTwenty());
		assertEquals("80", data.getPort());
		// The "Video <digit> - " prefixes are stripped before comparing. For example, "Video 2 -
		// Encoder" becomes "Encoder", leaving three names.
		assertEquals("[Front Door, Encoder, Garage]", data.getDeviceNames().toString().replaceAll("Video \\d - ", ""));
		assertTrue(data.getDeviceForKey(VhsServer.CAMERA).getCapabilities().isPtz());
	}

	@Test
	public void loginOnSecureProviderGoesOverHttps() throws Exception {
		mServer = VhsServer.start("2.20");
		AccountListActivity activity = Screens.accountList(Screens.SECURE, VhsServer.PASSWORD);

		Intent started = Screens.tapAccount(activity);

		assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
		DataController data = DataController.getInstance(activity);
		assertTrue(data.isSsl());
		assertEquals("SID=" + mServer.sessionId, data.getSessionId());
		assertEquals(3, data.getDevices().size());
	}

	@Test
	public void loginOnVersionOneServerUsesOldFormsAndLeavesOutNasAndPacs() throws Exception {
		mServer = VhsServer.start("1.0");
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, VhsServer.PASSWORD);

		Screens.tapAccount(activity);

		DataController data = DataController.getInstance(activity);
		// Against version 1.0 only two devices remain, and PTZ is read from the device itself
		// rather than from a capabilities object.
		assertEquals("[Front Door, Garage]", data.getDeviceNames().toString());
		assertTrue(data.getDeviceForKey(VhsServer.CAMERA).isPtz());
		// The request log proves that the version 1.0 path used the older login form URL.
		assertTrue(mServer.requests.toString().contains("/user_http_api.php?action=login"));
	}

	@Test
	public void versionlessServerAfterVersionTwoLogsInWithOldForms() throws Exception {
		mServer = VhsServer.start("2.20");
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, VhsServer.PASSWORD);
		Screens.tapAccount(activity);
		// The first login ran against 2.20. Clearing the version afterwards checks that the second
		// login does not keep the earlier 2.20 state.
		mServer.version = null;

		Intent started = Screens.tapAccount(activity);

		assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
		DataController data = DataController.getInstance(activity);
		// With no version reported, the 2.20 flag must be false, and the login must still produce
		// a session id.
		assertFalse(data.isServerVersionTwoTwenty());
		assertEquals("SID=" + mServer.sessionId, data.getSessionId());
	}

	@Test
	public void wrongPasswordShowsDeviceListError() throws Exception {
		mServer = VhsServer.start("2.20");
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, "wrong");

		Screens.tapAccountAndWaitForDialog(activity);

		assertEquals("Device List Error", Screens.dialogTitle());
		// A failed login must not start any screen, so no started intent is queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void serverDownShowsRequestFailed() throws Exception {
		// No server is started here, so the very first request, for the version, fails. Its dialog
		// title is "Get Version".
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, VhsServer.PASSWORD);

		Screens.tapAccountAndWaitForDialog(activity);

		assertEquals("Get Version", Screens.dialogTitle());
		assertTrue(Screens.dialogMessage().startsWith("Request Failed"));
	}

	@Test
	public void noNetworkShowsMessage() throws Exception {
		AccountListActivity activity = Screens.accountList(Screens.PLAIN, VhsServer.PASSWORD);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Both the active network and the network list are cleared, so no connection of any kind
		// remains. The message must appear before any request is made.
		shadowOf(connectivity).clearAllNetworks();

		Screens.tapAccountAndWaitForDialog(activity);

		assertEquals("No Internet or WIFI connection available.", Screens.dialogMessage());
	}
}
