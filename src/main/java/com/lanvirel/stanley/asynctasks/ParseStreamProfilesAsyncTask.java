/*
 * Replaces the stream profiles of one device, named by args[1], with those parsed from the object
 * under "stream_profiles", then reports to the launching activity. doInBackground clears the
 * device's existing profiles and builds a StreamProfile from each entry's nine string fields. It
 * passes to the DataController only the profiles whose frame rate is 15 or less. onPostExecute
 * calls the complete or error callback on the UI thread.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.StreamProfile;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseStreamProfilesAsyncTask extends AsyncTask<String, Void, Boolean> 
{
	private static final String TAG = ParseStreamProfilesAsyncTask.class.getSimpleName();
	
	private Activity mActivity;
	private JSONObject mJsonData;
	private JSONObject mJsonStreamProfiles;
	private JSONObject mKeys;
	private Iterator<?> mIterator;
	private StreamProfile mStreamProfile;
	private String mId;
	private String mName;	
	private String mDeviceId;
	private String mVideoSource;
	private String mResolution;
	private String mFrameRate;
	private String mVideoCodec;
	private String mOverlay;
	private String mAudio;
	
	public interface OnParseStreamProfilesListener 
	{
		public void onParseStreamProfilesComplete();
        public void onParseStreamProfilesError(String title, String message);
    }

	private OnParseStreamProfilesListener mOnParseStreamProfilesCallback;
	
	/**
	 * An activity that does not implement OnParseStreamProfilesListener makes construction fail
	 * with a ClassCastException naming the activity.
	 */
	public ParseStreamProfilesAsyncTask(Activity activity)
	{
		super();
		
		this.mActivity = activity;
		
		// Ensure that the activity implements the callback interface or exception is thrown
		try
		{
			this.mOnParseStreamProfilesCallback = (OnParseStreamProfilesListener)mActivity;
        }
		catch (final ClassCastException e)
		{
             throw new ClassCastException(mActivity.toString() + " must implement OnParseStreamProfilesListener");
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
		
		// Need to clear the stream profiles before populating them
		DataController.getInstance(mActivity.getApplicationContext()).getDeviceForKey(args[1]).getStreamProfiles().clear();
		
		// The clear above runs before this check, so a null or empty payload leaves the device
		// with no stream profiles and reports failure.
		if (args[0] != null && args[0].length() > 0)
		{
			try
			{
				mJsonData = new JSONObject(args[0]);

				mJsonStreamProfiles = mJsonData.getJSONObject("stream_profiles");
		
				mIterator = mJsonStreamProfiles.keys();
		
				while(mIterator.hasNext()) 	
				{
					// Entry keys are used only to reach each entry. The id stored with the device
					// comes from the entry's own "id" field, and it is also the key passed to
					// addStreamProfileToDevice.
					mKeys = mJsonStreamProfiles.getJSONObject((String) mIterator.next());
			        
					mId = mKeys.getString("id");
					mName = mKeys.getString("name");
					mDeviceId = mKeys.getString("deviceid");
					mVideoSource = mKeys.getString("videosource");
					mResolution = mKeys.getString("resolution");
					mFrameRate = mKeys.getString("framerate");
					mVideoCodec = mKeys.getString("videocodec");
					mOverlay = mKeys.getString("overlay");
					mAudio = mKeys.getString("audio");

					mStreamProfile = new StreamProfile(mId, mName, mDeviceId, mVideoSource, mResolution, 
																	mFrameRate, mVideoCodec, mOverlay, mAudio);

					// framerate must be integer text. "12.5" throws NumberFormatException, which
					// fails the parse like a JSON error.
					int frameRate = Integer.parseInt(mFrameRate);
					
					// Check frame rate - ignore if greater than 15
					if (frameRate <= 15)
					{
						// Profiles above 15 are dropped without affecting the result. For example,
						// "25" is skipped while "15" and "10" are kept.
						DataController.getInstance(mActivity.getApplicationContext()).addStreamProfileToDevice(args[1], mId, mStreamProfile);
					}
				}
	
				parsingComplete = true;
			}
			catch (final JSONException | NumberFormatException e)
			{
				// A failing entry stops parsing. Profiles added before it stay on the device,
				// later entries are never read, and the error callback fires.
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
			this.mOnParseStreamProfilesCallback.onParseStreamProfilesComplete();
		}
		else
		{
			// Error callback
			this.mOnParseStreamProfilesCallback.onParseStreamProfilesError("Parse Stream Profiles", "Failed. Please try again.");
		}
	}

	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled");
	}
}
