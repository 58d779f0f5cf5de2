/*
 * Shows three checkboxes bound to stored preferences: whether the PTZ move direction matches the
 * swipe direction, whether RTSP is used, and whether a file size warning shows. Each box is first
 * set from SharedPrefs and then given a listener that writes every change back at once, so there
 * is no separate save step.
 */
package com.lanvirel.stanley;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.storage.SharedPrefs;

/**
 * The app's three settings, each a checkbox kept in SharedPrefs as soon as it changes.
 */
public class SettingsActivity extends SherlockActivity {

	/**
	 * Created in onCreate and used by all three listeners to write changes.
	 */
	private SharedPrefs mSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSharedPrefs = new SharedPrefs(this);

		CheckBox ptzDirection = (CheckBox) findViewById(R.id.ptz_direction);
		// The stored state is set before the listener is attached, so loading it does not write
		// the same value back.
		ptzDirection.setChecked(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection());
		ptzDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSharedPrefs.putPtzMoveDirectionEqualsSwipeDirection(isChecked);
			}
		});

		CheckBox useRtsp = (CheckBox) findViewById(R.id.use_rtsp);
		useRtsp.setChecked(mSharedPrefs.isRtsp());
		useRtsp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSharedPrefs.putRtsp(isChecked);
			}
		});

		CheckBox fileSizeWarning = (CheckBox) findViewById(R.id.file_size_warning);
		fileSizeWarning.setChecked(mSharedPrefs.isFileSizeWarning());
		fileSizeWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSharedPrefs.putFileSizeWarning(isChecked);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for any item, so every menu selection counts as handled, though only Home
		// finishes the activity.
		return true;
	}
}
