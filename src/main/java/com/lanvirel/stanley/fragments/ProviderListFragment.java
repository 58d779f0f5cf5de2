/*
 * Lists downloaded provider names from DataController and reports the position of a tapped row to
 * the hosting activity through onProviderListItemClick. The adapter is built in onActivityCreated,
 * and setListAdapter() rebuilds it from the current keys when called again.
 */
package com.lanvirel.stanley.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanvirel.stanley.model.DataController;

/**
 * The downloaded providers by name; a tap picks one.
 */
public class ProviderListFragment extends SherlockListFragment {

	public interface OnProviderListItemClickListener {
		void onProviderListItemClick(int index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnProviderListItemClickListener) getActivity()).onProviderListItemClick(position);
	}

	public void setListAdapter() {
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				DataController.getInstance(getActivity().getApplicationContext()).getProviderKeys()));
	}
}
