/*
 * Lets the user pick a start date and time, an end date and time, and a recording type, then
 * returns them as an activity result. onCreate finds the pickers and fills them through setPickers
 * with one week ago and now. It also presets a cancelled result. The search action reads the
 * pickers back through getCalendar, formats the values as dates and times, and sets RESULT_OK
 * before finishing. Leaving by Home or Back keeps the cancelled result.
 */
package com.lanvirel.stanley;

import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks the period and type of a recording search, at first the last week and all types, and
 * returns them to the recording list.
 */
public class SearchRecordingActivity extends SherlockActivity {

	/**
	 * In the order of the recording_types array and of Utils.getRecordingTypeIndex.
	 */
	private static final String[] RECORDING_TYPES = {"type[]=a&type[]=mr&type[]=cr", "type[]=a", "type[]=cr", "type[]=mr"};

	/**
	 * The four pickers and the spinner are found once in onCreate and read only when the search
	 * action is chosen.
	 */
	private DatePicker mStartDate;
	private TimePicker mStartTime;
	private DatePicker mEndDate;
	private TimePicker mEndTime;
	private Spinner mRecordingType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_recording);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mStartDate = (DatePicker) findViewById(R.id.start_date);
		mStartTime = (TimePicker) findViewById(R.id.start_time);
		mEndDate = (DatePicker) findViewById(R.id.end_date);
		mEndTime = (TimePicker) findViewById(R.id.end_time);
		mRecordingType = (Spinner) findViewById(R.id.recording_type);

		Calendar end = Calendar.getInstance();
		Calendar start = Calendar.getInstance();
		// Goes back seven days at the same clock time, so a start picked at 10:15 shows 10:15
		// seven days earlier.
		start.add(Calendar.WEEK_OF_YEAR, -1);
		setPickers(mStartDate, mStartTime, start);
		setPickers(mEndDate, mEndTime, end);
		// Preset so that leaving by Home or Back reports a cancellation, because only the search
		// action replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_recording, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_search:
				Calendar start = getCalendar(mStartDate, mStartTime);
				Calendar end = getCalendar(mEndDate, mEndTime);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Intent data = new Intent();
				data.putExtra("StartDate", dateFormat.format(start.getTime()));
				data.putExtra("EndDate", dateFormat.format(end.getTime()));
				// Milliseconds times 1000 give microseconds, sent as text, so 1,500 ms becomes
				// "1500000".
				data.putExtra("StartTime", String.valueOf(start.getTimeInMillis() * 1000));
				data.putExtra("EndTime", String.valueOf(end.getTimeInMillis() * 1000));
				// The spinner position indexes RECORDING_TYPES directly, so the spinner's entries
				// must match that array in order and count. Position 0 sends all three types.
				data.putExtra("RecordingType", RECORDING_TYPES[mRecordingType.getSelectedItemPosition()]);
				setResult(RESULT_OK, data);
				finish();
				break;
		}
		// Any item counts as handled, including one that neither case matches.
		return true;
	}

	private static void setPickers(DatePicker datePicker, TimePicker timePicker, Calendar calendar) {
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// The 24-hour view makes the hour set below from HOUR_OF_DAY show as 0 to 23.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	private static Calendar getCalendar(DatePicker datePicker, TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();
		// Clears the seconds and milliseconds left by getInstance, so the result falls on a whole
		// minute: a picked 14:30 becomes 14:30:00.000.
		calendar.clear();
		// DatePicker months are zero-based like Calendar months, so getMonth is passed on
		// unchanged.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return calendar;
	}
}
