package com.lanvirel.stanley;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.lanvirel.stanley.model.Account;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Provider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import vhsstub.VhsServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh DataController and waiting for the app's background work.
 */
final class Screens {

	private Screens() {
	}

	static final String PLAIN = "Local VHS";
	static final String SECURE = "Local VHS Secure";

	/**
	 * The account list with one stored account, "Home", on the given provider.
	 */
	static AccountListActivity accountList(String provider, String password) {
		DataController data = DataController.getInstance(RuntimeEnvironment.getApplication());
		data.openDbAdapter();
		data.addAvhsProvider(new Provider(PLAIN, "localhost", "80", "0", "", "1"));
		data.addAvhsProvider(new Provider(SECURE, "localhost", "443", "1", "", "1"));
		data.closeDbAdapter();
		data.addAccount(new Account("Home", VhsServer.USER, password, provider));
		return Robolectric.buildActivity(AccountListActivity.class).setup().get();
	}

	/**
	 * Taps the first account and waits for the screen that the login opens.
	 */
	static Intent tapAccount(AccountListActivity activity) throws Exception {
		final ShadowActivity shadow = shadowOf(activity);
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.account_list_fragment)).getListView();
		shadowOf(list).performItemClick(0);
		final Intent[] started = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadow.getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * Taps the first account and waits for the dialog that ends the login.
	 */
	static void tapAccountAndWaitForDialog(AccountListActivity activity) throws Exception {
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.account_list_fragment)).getListView();
		shadowOf(list).performItemClick(0);
		waitForDialog();
	}

	/**
	 * Waits for an alert dialog (error, alert or choice) to show.
	 */
	static void waitForDialog() throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
	}

	static String dialogTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Logs in to the stored account "Home" on the plain provider as a user does and builds the
	 * device list that the login opens.
	 */
	static ActivityController<DeviceListActivity> deviceList() throws Exception {
		Intent started = tapAccount(accountList(PLAIN, VhsServer.PASSWORD));
		return Robolectric.buildActivity(DeviceListActivity.class, started).setup();
	}

	/**
	 * Logs in as a user does, taps a device on the device list and returns the player intent.
	 */
	static Intent tapDevice(int device) throws Exception {
		final DeviceListActivity devices = deviceList().get();
		shadowOf(pagerList(devices, 0).getListView()).performItemClick(device);
		final Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(devices).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Builds the options menu as the action bar does and selects the item with that title.
	 */
	static void selectMenuItem(Activity activity, String title) {
		for (MenuItem item : menuItems(activity, false)) {
			if (item.getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * The titles of the options menu's visible items, sub-menu items included.
	 */
	static List<String> menuTitles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : menuItems(activity, true)) {
			titles.add(item.getTitle().toString());
		}
		return titles;
	}

	private static List<MenuItem> menuItems(Activity activity, boolean visibleOnly) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() || !visibleOnly) {
				items.add(item);
			}
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				items.add(item.getSubMenu().getItem(j));
			}
		}
		return items;
	}

	/**
	 * The list fragment on a page of an activity's pager.
	 */
	static ListFragment pagerList(FragmentActivity activity, int page) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	/**
	 * Long-presses a row and picks Edit (0) or Delete (1).
	 */
	static void longPress(ListView listView, int row, int choice) throws Exception {
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idleUntil(() -> true);
	}

	static void freshDataController() throws Exception {
		Field instance = DataController.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, for at most twenty seconds.
	 */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
