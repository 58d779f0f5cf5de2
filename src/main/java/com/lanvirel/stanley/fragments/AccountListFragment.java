/*
 * Lists account names and passes taps on to the hosting activity by list position. A tap calls
 * onAccountListItemClick. A long press opens an Edit/Delete chooser, and the choice calls the
 * matching method of the long-click interface. Each callback casts getActivity(), so the activity
 * must implement both interfaces. onActivityCreated sets no adapter, so no rows appear until
 * setListAdapter() is called.
 */
package com.lanvirel.stanley.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanvirel.stanley.R;
import com.lanvirel.stanley.model.DataController;

/**
 * The stored accounts by name. A tap logs in; a long press offers Edit and Delete.
 */
public class AccountListFragment extends SherlockListFragment {

	public interface OnAccountListItemClickListener {
		void onAccountListItemClick(int index);
	}

	public interface OnAccountListItemLongClickListener {
		void onAccountListItemEdit(int index);
		void onAccountListItemDelete(int index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shown when the adapter holds no accounts.
		setEmptyText(getString(R.string.no_accounts));
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity())
						.setItems(new String[] {"Edit", "Delete"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OnAccountListItemLongClickListener listener = (OnAccountListItemLongClickListener) getActivity();
								// Index 0 is Edit; any other index is Delete.
								if (which == 0) {
									listener.onAccountListItemEdit(position);
								} else {
									listener.onAccountListItemDelete(position);
								}
							}
						})
						.show();
				// Returning true consumes the long press so that it does not also count as a tap.
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnAccountListItemClickListener) getActivity()).onAccountListItemClick(position);
	}

	/**
	 * Shows the account names that DataController holds, in key order.
	 */
	public void setListAdapter() {
		// Callback positions are indexes into the key list that getAccountKeys returns here.
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				DataController.getInstance(getActivity().getApplicationContext()).getAccountKeys()));
	}
}
