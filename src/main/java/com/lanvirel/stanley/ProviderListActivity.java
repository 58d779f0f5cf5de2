/*
 * Lets the user pick a provider name and returns it to the calling activity as a "provider" extra
 * with RESULT_OK. A two-tab pager holds the downloaded providers at index 0 and the user's own
 * providers at index 1. If no providers are stored yet, onCreate starts a download task; a 200
 * response is handed to a parse task, and when parsing ends the first tab is rebound. Every dialog
 * is shown through a fragment transaction under a fixed tag, and every hide is posted to the
 * handler. The long-click handlers store the chosen row in myProviderIndex, and the delete
 * confirmation later reads it.
 */
package com.lanvirel.stanley;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.asynctasks.LoadProvidersAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseProvidersAsyncTask;
import com.lanvirel.stanley.fragments.AddProviderDialogFragment;
import com.lanvirel.stanley.fragments.AlertDialogFragment;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.fragments.MyProviderListFragment;
import com.lanvirel.stanley.fragments.ProgressDialogFragment;
import com.lanvirel.stanley.fragments.ProviderListFragment;
import com.lanvirel.stanley.httpclient.HttpResponse;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.MyProvider;
import com.lanvirel.stanley.util.TabsAdapter;

/**
 * The interfaces implemented here are the callbacks that the tab fragments, the dialogs and both
 * async tasks report through; each handler below either changes data through DataController or
 * opens or closes a dialog.
 */
public class ProviderListActivity extends SherlockFragmentActivity implements ProviderListFragment.OnProviderListItemClickListener, MyProviderListFragment.OnMyProviderListItemClickListener, TabsAdapter.OnTabChangedListener, AddProviderDialogFragment.OnAddProviderListener, ErrorDialogFragment.OnErrorDialogListener, LoadProvidersAsyncTask.OnLoadProvidersListener, ParseProvidersAsyncTask.OnParseProvidersListener, MyProviderListFragment.OnMyProviderListItemLongClickListener, AlertDialogFragment.OnAlertDialogListener {

	//
	// Constants
	//

	/**
	 * The tag for this class, used for logging
	 */
	private static final String TAG = ProviderListActivity.class.getSimpleName();

	/**
	 * The string used by the Android system to retrieve the fragment tag using findFragmentByTag
	 */
	private static final String PAGER_ADAPTER_ID = "android:switcher:";

	/**
	 * Shared by every show and hide dialog helper and by the tag lookups that find the two tab
	 * fragments.
	 */
	private FragmentManager mFragmentManager;
	/**
	 * Assigned in onCreate, so posted runnables use this instance's manager and handler.
	 */
	private Handler mHandler;

	//
	// Private fields
	//

	private LoadProvidersAsyncTask mLoadProvidersAsyncTask;
	/**
	 * Created only after a successful download, so it stays null when providers were already
	 * stored and no download ran.
	 */
	private ParseProvidersAsyncTask mParseProvidersAsyncTask;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Looked up again by pager tag in onResume and in setProviderListAdapter, because the pager
	 * builds its fragments itself; it is null until the pager has attached the first page.
	 */
	private ProviderListFragment mProviderListFragment;
	/**
	 * Row of the user's provider that was last long-clicked; both onMyProviderListItemEdit and
	 * onMyProviderListItemDelete set it, and onPositiveButtonAlertDialog reads it to choose what
	 * to delete.
	 */
	private int myProviderIndex;

	//
	// Activity methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Set view
		setContentView(R.layout.activity_provider_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Initialise handler and fragment manager
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();

		// Create pager
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With two pages and a limit of one, the page next to the visible one stays attached, so
		// both tab fragments can be found by tag once the pager has built them.
		mViewPager.setOffscreenPageLimit(1);

		// Set up action bar with tabs
		final ActionBar bar = getSupportActionBar();
		// TabsAdapter reports tab switches through onTabChanged, which rebuilds the options menu
		// for the selected tab.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayHomeAsUpEnabled(true);

		// Add tabs
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// Index 0 holds the downloaded providers and index 1 the user's own.
		mTabsAdapter.addTab(bar.newTab().setText(R.string.tab_title_avhs_providers), ProviderListFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.tab_title_my_providers), MyProviderListFragment.class, null);

		// Load providers if none stored yet
		if (!DataController.getInstance(getApplicationContext()).providerHasRecords()) {
			// When the store already has records, nothing is fetched and no progress dialog is
			// shown.
			startLoadProvidersAsyncTask("http://www.providers.example/list.php");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The fragment is refetched on each resume because its instance can be recreated; the tag
		// has the form built by getFragmentTagForIndex, and the lookup returns null if page 0 is
		// not attached yet.
		mProviderListFragment = (ProviderListFragment) mFragmentManager.findFragmentByTag(getFragmentTagForIndex(0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	//
	// ActionBarSherlock methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		getSupportMenuInflater().inflate(R.menu.provider_list, menu);
		// Adding a provider applies only to the user's own providers, so it shows on their tab.
		menu.findItem(R.id.add_provider).setVisible(getSupportActionBar().getSelectedNavigationIndex() == 1);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {

		// Home
			case android.R.id.home:
				// Finishing without setResult leaves the default cancelled result, and the calling
				// activity acts only on RESULT_OK.
				finish();
				break;

			case R.id.add_provider:
				// Add mode: edit is false, and no existing name, host or secure value is passed to
				// the dialog.
				showAddProviderDialog(false, null, null, null);
				break;
		}

		// Returns true for every item, including ids that this switch does not handle.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
	}

	//
	// OnTabChangedListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvirel.stanley.util.TabsAdapter.OnTabChangedListener#onTabChanged()
	 */
	@Override
	public void onTabChanged() {
		Log.d(TAG, "onTabChanged");
		// Invalidating makes onCreateOptionsMenu run again, so the add-provider item becomes
		// visible only on tab index 1.
		supportInvalidateOptionsMenu();
	}

	//
	// OnProviderListItemClickListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.ProviderListFragment.OnProviderListItemClickListener#onProviderListItemClick
	 * (int)
	 */
	@Override
	public void onProviderListItemClick(int index) {
		Log.d(TAG, "onProviderListItemClick");

		// Get provider
		String provider = DataController.getInstance(getApplicationContext()).getProviderNameAtIndex(index);
		Intent intent = new Intent();
		intent.putExtra("provider", provider);
		// The chosen name travels under the key "provider", which AddAccountActivity reads in
		// onActivityResult and puts on its provider button.
		setResult(RESULT_OK, intent);
		finish();
	}

	//
	// OnMyProviderListItemClickListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.MyProviderListFragment.OnMyProviderListItemClickListener#onMyProviderListItemClick
	 * (int)
	 */
	@Override
	public void onMyProviderListItemClick(int index) {
		Log.d(TAG, "onMyProviderListItemClick");

		// Get provider
		String provider = DataController.getInstance(getApplicationContext()).getMyProviderNameAtIndex(index);
		Intent intent = new Intent();
		intent.putExtra("provider", provider);
		// Uses the same result contract as the downloaded list, but the name comes from the user's
		// own providers at that row.
		setResult(RESULT_OK, intent);
		finish();
	}

	//
	// OnAddProviderListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.AddProviderDialogFragment.OnAddProviderListener#onAddProviderSuccessful(boolean
	 * , java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onAddProviderSuccessful(boolean edit, String providerToUpdate, String name, String host, String secure) {
		Log.d(TAG, "onAddProviderSuccessful");

		// Hide dialog
		hideAddProviderDialog();

		// If edit
		if (edit) {
			// In edit mode, providerToUpdate identifies the stored entry to replace; in add mode,
			// a new MyProvider is built from the values the dialog returned.
			DataController.getInstance(getApplicationContext()).updateMyProvider(providerToUpdate, name, host, secure);

			// Else add
		} else {

			// Add to local data set
			DataController.getInstance(getApplicationContext()).addMyProvider(new MyProvider(name, host, secure));
		}
		
		// Runs after the store has changed, so the reload it performs picks up the added or edited
		// provider for tab 1.
		setMyProviderListAdapter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.AddProviderDialogFragment.OnAddProviderListener#onAddProviderFailed(java.
	 * lang.String, java.lang.String)
	 */
	@Override
	public void onAddProviderFailed(String title, String message) {
		Log.d(TAG, "onAddProviderFailed");

		// Show error dialog
		showErrorDialog(title, message);
	}

	//
	// OnErrorDialogListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvirel.stanley.fragments.ErrorDialogFragment.OnErrorDialogListener#onOkErrorDialog()
	 */
	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	//
	// OnLoadProvidersListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.asynctasks.LoadProvidersAsyncTask.OnLoadProvidersListener#onLoadProvidersComplete(com.lanvirel
	 * .stanley.httpclient.HttpResponse)
	 */
	@Override
	public void onLoadProvidersComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onLoadProvidersComplete");

		// Cancel load providers async task
		cancelLoadProvidersAsyncTask();

		// If success
		if (httpResponse != null && httpResponse.getStatus() == 200) {
			// Only a non-null response with status 200 goes on to parsing, and the progress dialog
			// stays open until the parse task reports back.
			startParseProvidersAsyncTask(httpResponse.getBodyAsString());
		} else {
			// A null response or any status other than 200 only closes the progress dialog;
			// nothing is parsed and no error dialog is shown.
			hideProgressDialog();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.asynctasks.LoadProvidersAsyncTask.OnLoadProvidersListener#onLoadProvidersError(java.lang.String
	 * , java.lang.String)
	 */
	@Override
	public void onLoadProvidersError(String title, String message) {
		Log.d(TAG, "onLoadProvidersError");

		hideProgressDialog();

		// Cancel load providers async task
		cancelLoadProvidersAsyncTask();

		// Show error dialog
		showErrorDialog(title, message);
	}

	//
	// OnParseProvidersListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.asynctasks.ParseProvidersAsyncTask.OnParseProvidersListener#onParseProvidersComplete
	 * ()
	 */
	@Override
	public void onParseProvidersComplete() {
		Log.d(TAG, "onParseProvidersComplete");

		// The progress dialog opened in startLoadProvidersAsyncTask closes here rather than when
		// the download finished, because a successful download leads straight into this parse.
		hideProgressDialog();

		// Cancel parse providers async task
		cancelParseProvidersAsyncTask();

		// Rebinds the first tab to the providers that the parse has just stored.
		setProviderListAdapter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.asynctasks.ParseProvidersAsyncTask.OnParseProvidersListener#onParseProvidersError
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public void onParseProvidersError(String title, String message) {
		Log.d(TAG, "onParseProvidersError");

		hideProgressDialog();

		// Cancel parse providers async task
		cancelParseProvidersAsyncTask();

		// Show error dialog
		showErrorDialog(title, message);
	}

	//
	// OnMyProviderListItemLongClickListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.MyProviderListFragment.OnMyProviderListItemLongClickListener#
	 * onMyProviderListItemEdit(int)
	 */
	@Override
	public void onMyProviderListItemEdit(int index) {
		Log.d(TAG, "onMyProviderListItemEdit");
		// The index is stored in the shared field, but the edit path itself passes the current
		// name, host and secure values straight into the dialog.
		myProviderIndex = index;

		// Get provider details
		String providerName = DataController.getInstance(getApplicationContext()).getMyProviderAtIndex(myProviderIndex).getName();
		String serverAddress = DataController.getInstance(getApplicationContext()).getMyProviderAtIndex(myProviderIndex).getHost();
		String secure = DataController.getInstance(getApplicationContext()).getMyProviderAtIndex(myProviderIndex).getSecure();

		// Show add provider dialog
		showAddProviderDialog(true, providerName, serverAddress, secure);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.stanley.fragments.MyProviderListFragment.OnMyProviderListItemLongClickListener#
	 * onMyProviderListItemDelete(int)
	 */
	@Override
	public void onMyProviderListItemDelete(int index) {
		Log.d(TAG, "onMyProviderListItemDelete");
		// The index must last until the user answers the confirmation, because the positive-button
		// callback carries no index of its own.
		myProviderIndex = index;

		// Show alert dialog
		String title = "Delete?";
		String message = "This provider will be deleted.";
		String positive = "Delete";
		String negative = "Cancel";
		showAlertDialog(title, message, positive, negative);
	}

	//
	// OnAlertDialogListener methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvirel.stanley.fragments.AlertDialogFragment.OnAlertDialogListener#
	 * onPositiveButtonAlertDialog()
	 */
	@Override
	public void onPositiveButtonAlertDialog() {
		Log.d(TAG, "onPositiveButtonAlertDialog");

		// Hide alert dialog
		hideAlertDialog();

		// Delete provider and reload the list
		DataController.getInstance(getApplicationContext()).deleteMyProvider(DataController.getInstance(getApplicationContext()).getMyProviderAtIndex(myProviderIndex).getName());
		// The name was looked up by myProviderIndex before this reload; after the reload, that
		// index can point at another provider or past the end of the list.
		DataController.getInstance(getApplicationContext()).loadMyProviders();
		
		setMyProviderListAdapter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvirel.stanley.fragments.AlertDialogFragment.OnAlertDialogListener#
	 * onNegativeButtonAlertDialog()
	 */
	@Override
	public void onNegativeButtonAlertDialog() {
		Log.d(TAG, "onNegativeButtonAlertDialog");

		// Hide alert dialog
		hideAlertDialog();
	}

	//
	// Private methods
	//

	private String getFragmentTagForIndex(int index) {
		Log.d(TAG, "getFragmentTagForIndex");
		StringBuilder builder = new StringBuilder();
		// For example, index 1 yields "android:switcher:", then the integer id of R.id.pager, then
		// ":1", which matches the tag the pager gives its second page.
		return builder.append(PAGER_ADAPTER_ID).append(R.id.pager).append(":").append(index).toString();
	}

	/**
	 * Shows the progress dialog before the download starts, so the dialog already exists when the
	 * load or parse callbacks post a hide for it; this activity is the task's listener.
	 */
	private void startLoadProvidersAsyncTask(String url) {
		Log.d(TAG, "startLoadProvidersAsyncTask");

		showProgressDialog("Loading providers...");

		// Load providers
		mLoadProvidersAsyncTask = new LoadProvidersAsyncTask(this);
		mLoadProvidersAsyncTask.execute(url);
	}

	/**
	 * Reloads the stored providers into DataController and then asks the first tab's fragment to
	 * rebind; if the pager has not yet created that fragment, only the data reload happens.
	 */
	private void setProviderListAdapter() {
		Log.d(TAG, "setProviderListAdapter");

		// Load providers from database
		DataController.getInstance(getApplicationContext()).loadProviders();

		// Get provider list fragment
		mProviderListFragment = (ProviderListFragment) mFragmentManager.findFragmentByTag(getFragmentTagForIndex(0));

		// If valid
		if (mProviderListFragment != null) {

			// Set list adapter
			mProviderListFragment.setListAdapter();
		}
	}
	
	private void setMyProviderListAdapter() {
		Log.d(TAG, "setMyProviderListAdapter");

		// Load my providers from database and show them on their tab
		DataController.getInstance(getApplicationContext()).loadMyProviders();
		// Index 1 is the tab for the user's own providers; if its fragment is not attached, only
		// the data reload above takes effect.
		MyProviderListFragment myProviderListFragment = (MyProviderListFragment) mFragmentManager.findFragmentByTag(getFragmentTagForIndex(1));
		if (myProviderListFragment != null) {
			myProviderListFragment.setListAdapter();
		}
	}

	/**
	 * The cancel is posted to the handler instead of running inline, so it happens after the
	 * current callback has returned; a null task or one that is no longer RUNNING is left alone.
	 */
	private void cancelLoadProvidersAsyncTask() {
		Log.d(TAG, "cancelLoadProvidersAsyncTask");
		mHandler.post(new Runnable() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				if (mLoadProvidersAsyncTask != null && mLoadProvidersAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					// Passing true allows AsyncTask to interrupt the worker thread if it is still
					// executing.
					mLoadProvidersAsyncTask.cancel(true);
				}
			}
		});
	}

	/**
	 * Receives the downloaded body text; the progress dialog from the load step is still showing,
	 * and this activity receives the parse outcome as the task's listener.
	 */
	private void startParseProvidersAsyncTask(String json) {
		Log.d(TAG, "startParseProvidersAsyncTask");
		mParseProvidersAsyncTask = new ParseProvidersAsyncTask(this);
		mParseProvidersAsyncTask.execute(json);
	}

	/**
	 * Works like cancelLoadProvidersAsyncTask: the cancel is posted and applies only to a task
	 * that is still RUNNING.
	 */
	private void cancelParseProvidersAsyncTask() {
		Log.d(TAG, "cancelParseProvidersAsyncTask");
		mHandler.post(new Runnable() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				if (mParseProvidersAsyncTask != null && mParseProvidersAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mParseProvidersAsyncTask.cancel(true);
				}
			}
		});
	}

	/**
	 * The transaction first removes any dialog that already has the same tag, so a repeated call
	 * replaces it instead of stacking a second one; null values go with add mode.
	 */
	private void showAddProviderDialog(boolean edit, String providerName, String serverAddress, String secure) {
		Log.d(TAG, "showAddProviderDialog");

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment frag = mFragmentManager.findFragmentByTag("addProviderDialog");
		if (frag != null) {
			ft.remove(frag);
		}

		// Create and show dialog
		DialogFragment dialog = AddProviderDialogFragment.newInstance(edit, providerName, serverAddress, secure);
		// DialogFragment.show(ft, tag) adds the dialog and commits the transaction, which also
		// commits the removal queued above.
		dialog.show(ft, "addProviderDialog");
	}

	/**
	 * Like every hide helper here, the removal is posted so it runs after the current callback; if
	 * no fragment has the tag when it runs, nothing is committed.
	 */
	private void hideAddProviderDialog() {
		Log.d(TAG, "hideAddProviderDialog");
		mHandler.post(new Runnable() {
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("addProviderDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}

		});
	}

	/**
	 * Every path through the load and parse callbacks ends in hideProgressDialog, which closes
	 * this dialog by its tag.
	 */
	private void showProgressDialog(String message) {
		Log.d(TAG, "showProgressDialog");

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
		if (frag != null) {
			ft.remove(frag);
		}

		// Create and show dialog
		DialogFragment dialog = ProgressDialogFragment.newInstance(message);
		dialog.show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");
		mHandler.post(new Runnable() {
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}

		});
	}

	/**
	 * Used for failures reported by the add-provider dialog and by either async task;
	 * onOkErrorDialog closes it again.
	 */
	private void showErrorDialog(String title, String message) {
		Log.d(TAG, "showErrorDialog");

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
		if (frag != null) {
			ft.remove(frag);
		}

		// Create and show dialog
		DialogFragment dialog = ErrorDialogFragment.newInstance(title, message);
		dialog.show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");
		mHandler.post(new Runnable() {
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}

		});
	}

	/**
	 * Used only for the delete confirmation; its buttons come back through
	 * onPositiveButtonAlertDialog and onNegativeButtonAlertDialog.
	 */
	private void showAlertDialog(String title, String message, String positiveButton, String negativeButton) {
		Log.d(TAG, "showAlertDialog");

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		// Create and show dialog
		DialogFragment dialog = AlertDialogFragment.newInstance(title, message, positiveButton, negativeButton);
		dialog.show(ft, "alertDialog");
	}

	/**
	 * Because the removal is posted, onPositiveButtonAlertDialog goes on with the delete while the
	 * dialog is still attached, and the dialog closes once the handler runs.
	 */
	private void hideAlertDialog() {
		Log.d(TAG, "hideAlertDialog");
		mHandler.post(new Runnable() {
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}

		});
	}

}
