/*
 * Converts the recordings found under events.items into Recording objects, stores each through the
 * DataController, and then tells the launching activity whether it worked. doInBackground resolves
 * each item's device against the controller's device map to build a display name, maps the type
 * code to a number, and formats the start time. It then adds the recording to the search or event
 * set chosen at construction. onPostExecute runs on the UI thread and calls the complete or error
 * callback from the returned flag.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.Recording;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseRecordingsAsyncTask extends AsyncTask<String, Void, Boolean> 
{
	private static final String TAG = ParseRecordingsAsyncTask.class.getSimpleName();
	
	private Activity mActivity;
	private JSONObject mAllData;
	private JSONObject mEvents;
	private JSONObject mItem;
	private JSONObject mItems;
	private Recording mRecording;
	private SimpleDateFormat mSimpleDateFormat;
	private Iterator<?> mIterator;
	private Date mDate;
	private String mDeviceName;
	private boolean mSearchEvent; // Controls whether search or event recording
	
	public interface OnParseRecordingsListener 
	{
		public void onParseRecordingsComplete();
        public void onParseRecordingsError(String title, String message);
    }
	
	private OnParseRecordingsListener mOnParseRecordingsCallback;
	
	/**
	 * searchEvent is passed unchanged to addRecording for every item, so it decides which
	 * collection receives all recordings from this run. An activity that does not implement
	 * OnParseRecordingsListener makes construction fail with a ClassCastException.
	 */
	public ParseRecordingsAsyncTask(Activity activity, boolean searchEvent)
	{
		super();
		
		this.mActivity = activity;
		this.mSearchEvent = searchEvent;
		
		// Ensure that the activity implements the callback interface or exception is thrown
		try
		{
			this.mOnParseRecordingsCallback = (OnParseRecordingsListener)mActivity;
        }
		catch (final ClassCastException e)
		{
             throw new ClassCastException(mActivity.toString() + " must implement OnParseRecordingsListener");
        }
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		Log.d(TAG, "onPreExecute");
 	}
	
	@Override
	protected Boolean doInBackground(final String... args) 
	{ 
		Log.d(TAG, "doInBackground");
		
		boolean parsingComplete = false;
		
		if (args[0] != null && args[0].length() > 0)
		{
			try
			{
				mAllData = new JSONObject(args[0]);
				// args[1] is overwritten for every item before it is used, so it never reaches a
				// Recording.
				mDeviceName = args[1];
				
				mEvents = mAllData.getJSONObject("events");
				mItems= mEvents.getJSONObject("items");
		
				mIterator = mItems.keys();
		
				String key;

				Device device;
				TreeMap<String, Device> devices = DataController.getInstance(mActivity.getApplicationContext()).getDevices();
        	
				Log.d(TAG, "Devices count = " + devices.size());

				while(mIterator.hasNext()) 	
				{
					key = (String) mIterator.next();
					mItem = mItems.getJSONObject(key);
					
					// Initialise instance for object
					mRecording = new Recording();
					
					// From here on, key holds the item's device id rather than its items key. It
					// is used both for the device lookup and for setDeviceId below.
					key = mItem.getString("deviceid");
					
					device = devices.get(key);
					if (device != null)
					{
						// A null or empty device name falls back to the device id, and video
						// encoders get the video source appended. For example, id "7" with no name
						// and source "2" gives "7: 2". Items whose device id is not in the map get
						// the literal text "null".
						mDeviceName = device.getName();
						if (mDeviceName == null || mDeviceName.equals(""))
						{
							mDeviceName = device.getId();
						}
						if (device.getCapabilities().isVideoEncoder())
						{
							mDeviceName += ": " + mItem.getString("videosource");
						}
					}
					else
					{
						mDeviceName = "null";
					}
					
					mRecording.setDeviceName(mDeviceName);

					mRecording.setRecordingId(mItem.getString("id"));
					
					mRecording.setStartTime(mItem.getString("starttime"));
					
					mRecording.setEndTime(mItem.getString("endtime"));
					
					mRecording.setFrames(mItem.getString("frames"));
					
					mRecording.setFrameRate(mItem.getString("framerate"));
					
					mRecording.setDeviceId(key);
					
					// Type codes map "a" to 0 and "cr" to 1. Any other value falls through to 2.
					if (mItem.getString("type").equals("a"))
					{
						mRecording.setType(0);
					}
					else if (mItem.getString("type").equals("cr"))
					{
						mRecording.setType(1);
					}
					else
					{
						mRecording.setType(2);
					}	
					
					// Format and server id are read only when the controller reports a server that
					// is not version two. For version two, those keys may be absent without
					// failing the parse.
					if (!DataController.getInstance(mActivity.getApplicationContext()).isServerVersionTwo())
					{
						// Set attributes specific to server version 1
						mRecording.setFormat(mItem.getString("format"));
						
						mRecording.setServerId(mItem.getString("serverid"));
					}
					
					// The start time is divided by 1000 before it is used as the Date's
					// milliseconds, so "1500000000000000" becomes 1500000000000. The result is
					// formatted as time then month and day in the device's default time zone and
					// locale.
					long current = (Long.parseLong(mRecording.getStartTime())/1000);
			        mDate = new Date(current);
			        
			        // Format the date / time to remove unnecessary characters
			        mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss MMM dd");
			        mRecording.setDateTime(mSimpleDateFormat.format(mDate).trim());
		       
					DataController.getInstance(mActivity.getApplicationContext()).addRecording(mSearchEvent, mRecording);
				}

				parsingComplete = true;
			}
			catch (final JSONException e)
			{
				// A JSONException from any item stops the loop and returns false. Recordings added
				// before it remain in the controller.
				e.printStackTrace();
				parsingComplete = false;
			}
		}
		return parsingComplete;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		Log.d(TAG, "onPostExecute");
		if (result)
		{
			// Complete callback
			this.mOnParseRecordingsCallback.onParseRecordingsComplete();
		}
		else
		{
			// Error callback
			this.mOnParseRecordingsCallback.onParseRecordingsError("Parse Recordings", "Failed. Please try again.");
		}
	}

	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled");
	}
}
