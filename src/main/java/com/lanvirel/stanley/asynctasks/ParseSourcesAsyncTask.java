/*
 * Reads per-device video source information from the object under "devices" and stores one Sources
 * record per device in the DataController, then reports to the launching activity. For each device
 * id it collects the names of connected sources and a connected flag for every source.
 * onPostExecute, on the UI thread, calls the complete or error callback.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Sources;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseSourcesAsyncTask extends AsyncTask<String, Void, Boolean> 
{
	private static final String TAG = ParseSourcesAsyncTask.class.getSimpleName();
	
	private Activity mActivity;
	private JSONObject mAllData;
	private JSONObject mDevices;
	private JSONObject mSingleDevice;
	private JSONObject mVideoSources;
	private JSONObject mVideoSource;
	private Sources mSources;
	private Iterator<?> mIterator;
	
	public interface OnParseSourcesListener 
	{
		public void onParseSourcesComplete();
        public void onParseSourcesError(String title, String message);
    }
	
	private OnParseSourcesListener mOnParseSourcesCallback;
	
	/**
	 * An activity that does not implement OnParseSourcesListener makes construction fail with a
	 * ClassCastException naming the activity.
	 */
	public ParseSourcesAsyncTask(Activity activity)
	{
		super();
		
		this.mActivity = activity;
		
		// Ensure that the activity implements the callback interface or exception is thrown
		try
		{
			this.mOnParseSourcesCallback = (OnParseSourcesListener)mActivity;
        }
		catch (final ClassCastException e)
		{
			throw new ClassCastException(mActivity.toString() + " must implement OnParseSourcesListener");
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
				mAllData = new JSONObject(args[0]); //args[0] is the source information
				
				mDevices= mAllData.getJSONObject("devices");
				
				mIterator = mDevices.keys();
				
				while(mIterator.hasNext())
        	    {
					String deviceId = (String) mIterator.next();
					Log.i(TAG, ""+deviceId);
					mSingleDevice = mDevices.getJSONObject(deviceId);
					mSources = new Sources();
					mSources.setId(deviceId);
					
					try
        	        {
						mVideoSources = mSingleDevice.getJSONObject("videosources");
						
						// Source entries are fetched by the keys "1" to n, where n is the number
						// of entries, so enabledSources[i-1] holds the flag for key i. For
						// example, key "1" connected and key "2" not connected yields one channel
						// name and states [true, false]. Keys starting at "0" would make the last
						// lookup fail into the catch below.
						boolean[] enabledSources = new boolean[mVideoSources.length()];
						boolean enabled;
						int index = 0;
						
        	        	for (int i=1; i<=mVideoSources.length(); i++)
        	        	{	
							mVideoSource = mVideoSources.getJSONObject("" + i);

							enabled = mVideoSource.getBoolean("connected");
							Log.i(TAG,"enabled = " + enabled);
							if (enabled) {
								Log.i(TAG,"adding name - " + mVideoSource.getString("name"));
								mSources.getChannelNames().add(mVideoSource.getString("name"));
							}
							// Collect the enabled states
							enabledSources[index] = enabled;
							index++;
        	        	}
						
						// Add the enabled states
						mSources.setVideoEncoderStates(enabledSources);
        	        }
					catch (Exception e){
						// Failures inside one device's sources are only logged. That device's
						// Sources is still stored, with any names added before the failure and
						// without setVideoEncoderStates being called, and parsing moves on to the
						// next device.
						e.printStackTrace();
					}

					DataController.getInstance(mActivity.getApplicationContext()).setSourcesOnDevice(mSources);
				}
				
				parsingComplete = true;
			}
			catch (final JSONException e)
			{
				// Only errors outside the per-device sources block make the task report failure.
				// These include a malformed payload, a missing "devices" object, or a device entry
				// that is not an object.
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
			this.mOnParseSourcesCallback.onParseSourcesComplete();
		}
		else
		{
			// Error callback
			this.mOnParseSourcesCallback.onParseSourcesError("Parse Capabilities", "Failed. Please try again.");
		}
	}

	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled");
	}
}
