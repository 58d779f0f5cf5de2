/*
 * Lists the user's own provider names and passes taps on to the hosting activity by position. It
 * fills its adapter in onActivityCreated. setListAdapter() can be called again to rebuild the
 * adapter from DataController's current keys. A long press opens an Edit/Delete chooser, and the
 * activity must implement both listener interfaces.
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
import com.lanvirel.stanley.model.DataController;

/**
 * The user's own providers by name. A tap picks one; a long press offers Edit and Delete.
 */
public class MyProviderListFragment extends SherlockListFragment {

	public interface OnMyProviderListItemClickListener {
		void onMyProviderListItemClick(int index);
	}

	public interface OnMyProviderListItemLongClickListener {
		void onMyProviderListItemEdit(int index);
		void onMyProviderListItemDelete(int index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter();
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity())
						.setItems(new String[] {"Edit", "Delete"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OnMyProviderListItemLongClickListener listener = (OnMyProviderListItemLongClickListener) getActivity();
								// Index 0 is Edit; any other index is Delete.
								if (which == 0) {
									listener.onMyProviderListItemEdit(position);
								} else {
									listener.onMyProviderListItemDelete(position);
								}
							}
						})
						.show();
				// Returning true consumes the long press so that it does not also fire as a tap.
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnMyProviderListItemClickListener) getActivity()).onMyProviderListItemClick(position);
	}

	public void setListAdapter() {
		// Callback positions are indexes into the list that getMyProviderKeys returns here.
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				DataController.getInstance(getActivity().getApplicationContext()).getMyProviderKeys()));
	}
}
