package com.lanvirel.stanley.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanvirel.stanley.R;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Recording;

import java.util.ArrayList;
import java.util.List;

/**
 * Recordings with device name, date/time and type; a tap plays the recording of that row.
 */
public class RecordingListFragment extends SherlockListFragment {

	private static final String[] TYPES = {"Alarm", "Scheduled", "Manual"};

	public interface OnRecordingListItemClickListener {
		void onRecordingListItemClick(int index);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnRecordingListItemClickListener) getActivity()).onRecordingListItemClick(position);
	}

	/**
	 * Shows the recordings of all devices.
	 */
	public void setListAdapter() {
		showRecordings(DataController.getInstance(getActivity().getApplicationContext()).getAllRecordings());
	}

	/**
	 * Shows one device's recordings: after a search those stored on the device (keyed by its id),
	 * else those of all devices filtered by its name.
	 */
	public void setListAdapterForDevice(boolean fromSearch, String device) {
		DataController dataController = DataController.getInstance(getActivity().getApplicationContext());
		if (fromSearch) {
			showRecordings(new ArrayList<Recording>(dataController.getRecordingsForDeviceKey(device).values()));
		} else {
			showRecordings(dataController.filterRecordingsForDevice(device));
		}
	}

	private void showRecordings(List<Recording> recordings) {
		setListAdapter(new ArrayAdapter<Recording>(getActivity(), R.layout.recording_list_item, new ArrayList<Recording>(recordings)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getActivity().getLayoutInflater().inflate(R.layout.recording_list_item, parent, false);
				Recording recording = getItem(position);
				((TextView) row.findViewById(R.id.recording_device_name)).setText(recording.getDeviceName());
				((TextView) row.findViewById(R.id.recording_date_time)).setText(recording.getDateTime());
				((TextView) row.findViewById(R.id.recording_type)).setText(TYPES[recording.getType()]);
				return row;
			}
		});
	}
}
