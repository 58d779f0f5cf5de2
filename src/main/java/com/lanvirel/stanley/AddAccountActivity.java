package com.lanvirel.stanley;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.model.Account;
import com.lanvirel.stanley.model.DataController;

/**
 * Form for creating an account or editing an existing one. Edit mode is chosen by the "Edit"
 * boolean extra, with "AccountIndex" naming the stored account to load.
 */
public class AddAccountActivity extends SherlockFragmentActivity implements ErrorDialogFragment.OnErrorDialogListener {

	//
	// Constants
	//

	/**
	 * The tag for this class, used for logging
	 */
	private static final String TAG = AddAccountActivity.class.getSimpleName();

	//
	private FragmentManager mFragmentManager;
	/**
	 * Assigned in onCreate, so they hold this instance's manager and handler.
	 */
	private Handler mHandler;

	//
	// Private fields
	//

	private Account mAccount;
	private EditText mUserNameView;
	private EditText mPasswordView;
	private EditText mAccountNameView;
	private boolean mEdit;
	/**
	 * Name the account had when editing began. updateAccount is keyed by it, so the stored record
	 * is still found after the name field is changed.
	 */
	private String mAccountToUpdate;
	private int mAccountIndex;
	private Button mProviderView;

	/**
	 * Request code for activity startActivityForResult
	 */
	private static final int SELECT_PROVIDER_REQUEST_CODE = 1;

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

		setContentView(R.layout.activity_add_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Initialise handler and fragment manager
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();

		// Get views references
		mUserNameView = (EditText) findViewById(R.id.user_name);
		mPasswordView = (EditText) findViewById(R.id.password);
		mAccountNameView = (EditText) findViewById(R.id.account_name);
		mProviderView = (Button) findViewById(R.id.providers);

		// Set listeners
		mProviderView.setOnClickListener(new View.OnClickListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), ProviderListActivity.class), SELECT_PROVIDER_REQUEST_CODE);
			}

		});

		// Initialise member fields
		mEdit = false;

		// If edit get args
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("Edit")) {

			// Set title
			setTitle("Edit Account");

			// Get account to edit in local data set, set it and update views
			mEdit = true;
			// Bundle.getInt gives 0 when the extra is absent, so a missing index selects the first
			// account.
			mAccountIndex = getIntent().getExtras().getInt("AccountIndex");
			mAccount = DataController.getInstance(getApplicationContext()).getAccountAtIndex(mAccountIndex);
			// Captured before the user can change the account name field.
			mAccountToUpdate = mAccount.getAccountName();
			mAccountNameView.setText(mAccount.getAccountName());
			mUserNameView.setText(mAccount.getUserName());
			mPasswordView.setText(mAccount.getPassword());
			mProviderView.setText(mAccount.getProvider());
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
		getSupportMenuInflater().inflate(R.menu.add_account, menu);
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
				finish();
				break;

			// Add or save settings
			case R.id.dialog_save:

				// If valid details
				if (isValidDetails()) {

					// Create account
					mAccount = new Account(mAccountNameView.getText().toString().trim(), mUserNameView.getText().toString().trim(), mPasswordView.getText().toString().trim(), mProviderView.getText().toString().trim());

					// If edit
					if (mEdit) {

						// Update in local data set
						DataController.getInstance(getApplicationContext()).updateAccount(mAccountToUpdate, mAccount);

						// Else add
					} else {
						DataController.getInstance(getApplicationContext()).addAccount(mAccount);
					}

					finish();
				} else {
					String title = "Add Account";

					// If edit
					if (mEdit) {
						title = "Edit Account";
					}

					String message = "Failed. Please enter username, password, account name and provider.";
					showErrorDialog(title, message);
				}
				break;
		}

		// Returns true for every item, including ids not handled above.
		return true;
	}

	//
	// Activity methods
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");

		// If success
		if (requestCode == SELECT_PROVIDER_REQUEST_CODE && resultCode == RESULT_OK) {
			// ProviderListActivity puts the chosen provider name under the "provider" key. A
			// cancelled pick never reaches here, so the button keeps its current label.
			String provider = data.getExtras().getString("provider");
			mProviderView.setText(provider);
		}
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
	// Private methods
	//

	private boolean isValidDetails() {
		Log.d(TAG, "isValidDetails");

		// Stops at the first failing check. The error message lists all four fields either way.
		boolean valid = true;

		// If username empty
		if (mUserNameView.getText().toString().trim().length() == 0) {
			valid = false;

			// If password empty
		} else if (mPasswordView.getText().toString().trim().length() == 0) {
			valid = false;

			// If account name empty
		} else if (mAccountNameView.getText().toString().trim().length() == 0) {
			valid = false;

			// If no provider chosen
		} else if (mProviderView.getText().equals("Choose AVHS Provider")) {
			valid = false;
		}

		// Return  result
		return valid;
	}

	/**
	 * Any dialog already under "errorDialog" is removed in the same transaction, so at most one
	 * error dialog is shown.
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
		// Posted to the handler, so the removal runs after the dialog's OK callback has returned
		// rather than inside it.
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

}
