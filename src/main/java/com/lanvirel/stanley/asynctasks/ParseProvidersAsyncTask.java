/*
 * Turns a JSON array of provider records into Provider objects, hands each one to the shared
 * DataController, and then tells the launching activity whether it worked. The constructor binds
 * the activity as the listener. doInBackground parses on a worker thread, between opening and
 * closing the controller's database adapter. onPostExecute runs back on the UI thread and picks
 * the complete or error callback from the returned flag. Each pass of the loop overwrites the
 * parsed values held in the instance fields.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseProvidersAsyncTask extends AsyncTask<String, Void, Boolean> 
{
	private static final String TAG = ParseProvidersAsyncTask.class.getSimpleName();

	private Activity mActivity;
	private JSONArray mJsonArray;
	private JSONObject mJsonObject;
	private Provider mProvider;
	private String mName;
	private String mHost;
	private String mPort;
	private String mSecure;
	private String mPath;
	private String mSupported;
	
	public interface OnParseProvidersListener 
	{
		public void onParseProvidersComplete();
        public void onParseProvidersError(String title, String message);
    }
	
	private OnParseProvidersListener mOnParseProvidersCallback;
	
	/**
	 * The activity must implement OnParseProvidersListener. If it does not, construction fails
	 * with a ClassCastException naming the activity, before any work is queued.
	 */
	public ParseProvidersAsyncTask(Activity activity)
	{
		super();
		
		this.mActivity = activity;
		
		// Ensure that the activity implements the callback interface or exception is thrown
		try
		{
			this.mOnParseProvidersCallback = (OnParseProvidersListener)mActivity;
        }
		catch (final ClassCastException e)
		{
             throw new ClassCastException(mActivity.toString() + " must implement OnParseProvidersListener");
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
		
		DataController.getInstance(mActivity.getApplicationContext()).openDbAdapter();
		
		// A null or empty payload skips parsing entirely. The adapter is still closed and false is
		// returned, which triggers the error callback.
		if (args[0] != null && args[0].length() > 0)
		{
			try
			{
				mJsonArray = new JSONArray(args[0]);	
				
				for (int i=0; i<mJsonArray.length(); i++)	
				{
					mJsonObject = mJsonArray.getJSONObject(i);	
					
					// getString throws JSONException when a key is missing. That abandons the
					// remaining records and returns false, and providers already passed to
					// addAvhsProvider are not removed here.
					mName = mJsonObject.getString("name");
					mHost = mJsonObject.getString("host");
					mPort = mJsonObject.getString("port");
					mSecure = mJsonObject.getString("secure");
					mPath = mJsonObject.getString("path");
					mSupported = mJsonObject.getString("supported");
					
					// Check for empty string for port
					if (mPort.length() == 0)
					{
						mPort = "80"; // Default to port 80
					}
					
					mProvider = new Provider(mName, mHost, mPort, mSecure, mPath, mSupported);
					DataController.getInstance(mActivity.getApplicationContext()).addAvhsProvider(mProvider);
				}
				
				parsingComplete = true;
			}
			catch (final JSONException e)
			{
				e.printStackTrace();
				parsingComplete = false;
			}
		}
		
		// This runs after the JSON catch as well, so a malformed payload still closes the adapter
		// opened above.
		DataController.getInstance(mActivity.getApplicationContext()).closeDbAdapter();
		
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
			this.mOnParseProvidersCallback.onParseProvidersComplete();
		}
		else
		{
			// Error callback
			this.mOnParseProvidersCallback.onParseProvidersError("Parse Providers", "Failed. Please refresh.");
		}
	}

	/**
	 * When the task is cancelled, onPostExecute is not invoked, so neither listener callback
	 * fires.
	 */
	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled");
	}
}
