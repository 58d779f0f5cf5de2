/*
 * Covers the provider screens and the database table check. A user's own provider is added,
 * rejected when its name is empty, edited, picked as a result, used for a login and then deleted.
 * A provider download that fails shows its error and stores nothing. The second pager page of
 * ProviderListActivity holds the user's own providers, and only that page offers "Add provider".
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvirel.stanley.model.Account;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.storage.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private VhsServer mServer;

	@Before
	public void setUp() throws Exception {
		Screens.freshDataController();
	}

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void tableCheckAnswersFalseForMissingTable() {
		// The adapter must be opened before use and is closed after the check.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();

		assertFalse(db.isTableExist("missing_table"));
		db.close();
	}

	@Test
	public void ownProviderAddedEditedPickedDeletedAndUsedForLogin() throws Exception {
		mServer = VhsServer.start("2.20");
		final ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
		// On the first page, which lists downloaded providers, the add item is not in the menu.
		// Selecting page 1 makes it appear.
		assertFalse(Screens.menuTitles(providers).contains("Add provider"));
		providers.getSupportActionBar().setSelectedNavigationItem(1);
		assertTrue(Screens.menuTitles(providers).contains("Add provider"));

		// An empty provider name fails validation, even though a server address is given.
		addProvider(providers, "", "localhost");
		Screens.waitForDialog();
		assertEquals("Failed. Please enter provider name and server address.", Screens.dialogMessage());

		addProvider(providers, "Home server", "localhost");
		assertEquals("Home server", Screens.pagerList(providers, 1).getListAdapter().getItem(0));

		ListView myList = Screens.pagerList(providers, 1).getListView();
		// Long-press action 0 opens the same form prefilled with the stored address. Pressing its
		// positive button saves the edit in place, so the count stays 1.
		Screens.longPress(myList, 0, 0);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("localhost", ((EditText) form.findViewById(R.id.server_address)).getText().toString());
		((EditText) form.findViewById(R.id.provider_name)).setText("My server");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idleUntil(() -> true);
		assertEquals(1, Screens.pagerList(providers, 1).getListAdapter().getCount());
		assertEquals("My server", Screens.pagerList(providers, 1).getListAdapter().getItem(0));

		shadowOf(myList).performItemClick(0);
		// Picking a provider returns its name in the result intent under the "provider" key.
		assertEquals("My server", shadowOf(providers).getResultIntent().getStringExtra("provider"));

		DataController.getInstance(providers).addAccount(new Account("Home", VhsServer.USER, VhsServer.PASSWORD, "My server"));
		AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		assertEquals(DeviceListActivity.class.getName(), Screens.tapAccount(accounts).getComponent().getClassName());
		// Logging in with an account that names the new provider succeeds, and with the secure box
		// unchecked the stored port is "80".
		assertEquals("80", DataController.getInstance(accounts).getPort());

		final ProviderListActivity again = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
		again.getSupportActionBar().setSelectedNavigationItem(1);
		// The second activity instance builds its own pager, so the test waits until page 1 exists
		// before long-pressing in it.
		Screens.idleUntil(() -> Screens.pagerList(again, 1) != null);
		// Long-press action 1 asks for confirmation before deleting the provider.
		Screens.longPress(Screens.pagerList(again, 1).getListView(), 0, 1);
		Screens.waitForDialog();
		assertEquals("Delete?", Screens.dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idleUntil(() -> true);
		assertEquals(0, Screens.pagerList(again, 1).getListAdapter().getCount());
	}

	@Test
	public void providersDownloadFailingShowsLoadProvidersError() throws Exception {
		// No server is started, so the provider download fails as soon as the screen opens.
		Robolectric.buildActivity(ProviderListActivity.class).setup();

		Screens.waitForDialog();

		assertEquals("Load Providers", Screens.dialogTitle());
		assertEquals(0, DataController.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).loadProviders().size());
	}

	private static void addProvider(ProviderListActivity providers, String name, String server) throws Exception {
		shadowOf(providers).clickMenuItem(R.id.add_provider);
		Screens.idleUntil(() -> true);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.provider_name)).setText(name);
		((EditText) form.findViewById(R.id.server_address)).setText(server);
		// The secure checkbox starts unchecked, so each provider added through this helper is
		// plain.
		assertTrue(!((CheckBox) form.findViewById(R.id.secure)).isChecked());
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idleUntil(() -> true);
	}
}
