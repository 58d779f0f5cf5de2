/*
 * Lists the account's devices by name, each row with its own Recordings button. The adapter is
 * built once in onActivityCreated from DataController's device values. A row tap calls
 * onDeviceListItemClick and the button calls onDeviceRecordingItemClick, both with the row
 * position, on the hosting activity, which must implement the interface.
 */
package com.lanvirel.stanley.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanvirel.stanley.R;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;

/**
 * The account's devices in index order. A row tap opens the device; its Recordings button lists
 * the device's recordings.
 */
public class DeviceListFragment extends SherlockListFragment {

	public interface OnDeviceListItemClickListener {
		void onDeviceListItemClick(int index);
		void onDeviceRecordingItemClick(int index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<Device>(getActivity(), R.layout.device_list_item,
				DataController.getInstance(getActivity().getApplicationContext()).getDevicesValues()) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when one is given, and otherwise inflates a new one.
				View row = convertView != null ? convertView
						: getActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
				((TextView) row.findViewById(R.id.device_name)).setText(getItem(position).getName());
				// Set again on every bind, replacing the old listener, so a recycled row reports
				// its current position rather than the one it first showed.
				row.findViewById(R.id.device_recordings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((OnDeviceListItemClickListener) getActivity()).onDeviceRecordingItemClick(position);
					}
				});
				return row;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnDeviceListItemClickListener) getActivity()).onDeviceListItemClick(position);
	}
}
