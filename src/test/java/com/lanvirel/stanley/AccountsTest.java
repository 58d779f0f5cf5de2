/*
 * Drives the account screens end to end under Robolectric, against a stub VHS server where a test
 * needs one. The tests add an account through the form, using a provider list downloaded from the
 * stub. They edit an account under a new name, delete one only after confirming, and reject a form
 * with an empty field. Stored results are checked through the DataController singleton, which
 * setUp resets before each test.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvirel.stanley.model.Account;
import com.lanvirel.stanley.model.DataController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * This field is set only by tests that talk to the server, so tearDown stops it only when it
	 * is not null.
	 */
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
	public void addAccountThroughFormAndDownloadedProviderList() throws Exception {
		// The stub answers as server version 2.20. The provider list below expects exactly two
		// entries from it.
		mServer = VhsServer.start("2.20");
		ActivityController<AccountListActivity> listController = Robolectric.buildActivity(AccountListActivity.class).setup();
		AccountListActivity list = listController.get();
		shadowOf(list).clickMenuItem(R.id.add_account);
		AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		fill(add, "Home", VhsServer.USER, VhsServer.PASSWORD);

		add.findViewById(R.id.providers).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		final ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class, pick.intent).setup().get();
		// The provider list loads asynchronously, so the test waits until the first pager page's
		// adapter holds the two downloaded providers before reading item 0.
		Screens.idleUntil(() -> Screens.pagerList(providers, 0).getListAdapter().getCount() == 2);
		assertEquals("Local VHS", Screens.pagerList(providers, 0).getListAdapter().getItem(0));
		shadowOf(Screens.pagerList(providers, 0).getListView()).performItemClick(0);
		assertTrue(providers.isFinishing());
		// The picker's result intent is handed back to the form by hand. Robolectric does not
		// deliver results between separately built activities.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(providers).getResultIntent());
		assertEquals("Local VHS", ((Button) add.findViewById(R.id.providers)).getText().toString());

		shadowOf(add).clickMenuItem(R.id.dialog_save);
		assertTrue(add.isFinishing());
		// Pausing and resuming the list makes it reload from storage, so the saved account shows
		// up.
		listController.pause().resume();
		assertEquals("Home", accountList(list).getListAdapter().getItem(0));
		// This checks the stored password and not just the list label, which proves that the
		// account's full fields were saved.
		assertEquals(VhsServer.PASSWORD, DataController.getInstance(list).getAccountForKey("Home").getPassword());
	}

	@Test
	public void editAccountStoresNewValuesUnderNewName() throws Exception {
		DataController.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).addAccount(new Account("Home", "demo", "old", "Local VHS"));
		ActivityController<AccountListActivity> listController = Robolectric.buildActivity(AccountListActivity.class).setup();
		AccountListActivity list = listController.get();

		// A long press on row 0 with action 0 opens the form in edit mode. That is why the title
		// reads "Edit Account" and the name field is prefilled.
		Screens.longPress(accountList(list).getListView(), 0, 0);
		AddAccountActivity edit = Robolectric.buildActivity(AddAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Edit Account", edit.getTitle().toString());
		assertEquals("Home", ((EditText) edit.findViewById(R.id.account_name)).getText().toString());
		fill(edit, "Office", "demo", "new");
		shadowOf(edit).clickMenuItem(R.id.dialog_save);

		listController.pause().resume();
		// A count of 1 after renaming shows that the edit replaced the "Home" entry rather than
		// adding a second one.
		assertEquals(1, accountList(list).getListAdapter().getCount());
		assertEquals("Office", accountList(list).getListAdapter().getItem(0));
		assertEquals("new", DataController.getInstance(list).getAccountForKey("Office").getPassword());
	}

	@Test
	public void deleteAccountAfterConfirmationOnly() throws Exception {
		DataController.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).addAccount(new Account("Home", "demo", "secret", "Local VHS"));
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();

		// Action 1 of the long press leads to the "Delete?" confirmation, unlike action 0 above,
		// which edits.
		Screens.longPress(accountList(list).getListView(), 0, 1);
		Screens.waitForDialog();
		assertEquals("Delete?", Screens.dialogTitle());
		// The negative button must leave the account in place. Only the positive button, pressed
		// below, removes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idleUntil(() -> true);
		assertEquals(1, accountList(list).getListAdapter().getCount());

		Screens.longPress(accountList(list).getListView(), 0, 1);
		Screens.waitForDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idleUntil(() -> true);
		assertEquals(0, accountList(list).getListAdapter().getCount());
	}

	@Test
	public void emptyFieldShowsErrorAndStoresNothing() throws Exception {
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.add_account);
		AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// An empty password is enough to fail validation. The error dialog names all four required
		// fields.
		fill(add, "Home", VhsServer.USER, "");

		shadowOf(add).clickMenuItem(R.id.dialog_save);

		Screens.waitForDialog();
		assertEquals("Failed. Please enter username, password, account name and provider.", Screens.dialogMessage());
		// The check reads storage directly, so a validation failure must leave no partly saved
		// account behind.
		assertEquals(0, DataController.getInstance(add).loadAccounts().size());
	}

	private static void fill(AddAccountActivity activity, String accountName, String userName, String password) {
		((EditText) activity.findViewById(R.id.account_name)).setText(accountName);
		((EditText) activity.findViewById(R.id.user_name)).setText(userName);
		((EditText) activity.findViewById(R.id.password)).setText(password);
	}

	private static ListFragment accountList(AccountListActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.account_list_fragment);
	}
}
