/*
 * Parses a JSON string whose "devices" object holds one entry per device. For each device of type
 * "camera" it builds a Capabilities with codecs, light level, encoder source count, live
 * resolutions and PTZ, and stores it in DataController. The JSON fields are scratch state reused
 * by each loop pass. A JSONException in a required part aborts the whole parse and produces the
 * error callback, yet devices stored before the abort remain. Failures in the optional encoder,
 * resolution and PTZ part affect only that device.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.Capabilities;
import com.lanvirel.stanley.model.DataController;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCapabilitiesAsyncTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = ParseCapabilitiesAsyncTask.class.getSimpleName();

	private Activity 									mActivity;
	private JSONObject 									mAllData;
	private JSONObject 									mDevices;
	private JSONObject 									mSingleDevice;
	private JSONArray 									mCodecs;
	private JSONArray 									mLight;
	private JSONObject 									mVideo;
	private JSONObject 									mVideoSources;
	private JSONObject 									mVideoSourceProperties;
	private JSONObject 									mResolutions;
	private JSONObject 									mSystem;
	private JSONArray 									mLiveResolutions;
	private JSONObject 									mPtzProperties;
	private Capabilities 								mCapabilities;
	private OnParseCapabilitiesListener 				mOnParseCapabilitiesCallback;
	private Iterator<?> 								mIterator;
	
	public interface OnParseCapabilitiesListener {
		void onParseCapabilitiesComplete();
		void onParseCapabilitiesError(String title, String message);
	}

	public ParseCapabilitiesAsyncTask(Activity activity) {
		this.mActivity = activity;

		try {
			this.mOnParseCapabilitiesCallback = (OnParseCapabilitiesListener) mActivity;
		} catch(final ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnParseCapabilitiesListener");
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "onPreExecute");
	}

	@Override
	protected Boolean doInBackground(String... values) {
		Log.d(TAG, "doInBackground");
		Boolean success = false;

		// A null or empty string skips parsing, so success stays false and the listener gets the
		// error callback.
		if (values[0] != null && values[0].length() > 0) {

			try {				
				mAllData = new JSONObject(values[0]);
				mDevices = mAllData.getJSONObject("devices"); 
				mIterator = mDevices.keys();

				while (mIterator.hasNext()) {
					mSingleDevice = mDevices.getJSONObject((String) mIterator.next());
					mCapabilities = new Capabilities();
					mCapabilities.setId(mSingleDevice.getString("id"));
					mCapabilities.setType(mSingleDevice.getString("type"));

					// Devices of any other type are never stored in DataController.
					if (mCapabilities.getType().equals("camera")) {
						// Codecs
						mVideo = mSingleDevice.getJSONObject("video");
						// A missing "video" or "codecs" throws JSONException, which ends the loop
						// for all remaining devices.
						mCodecs = mVideo.getJSONArray("codecs");
						for (int i = 0; i < mCodecs.length(); i++) {
							mCapabilities.getCodecs().add(mCodecs.getString(i));
							Log.i(TAG,"codec added: " + mCapabilities.getCodecs().get(i));
						}
						
						// Light
						mLight = mSingleDevice.getJSONArray("light");
						if (mLight.length() > 0) {
							// Only the first element of the "light" array is read; further entries
							// are ignored.
							mCapabilities.setLightValue(mLight.getInt(0));  // The current implementation only allows for one light
							Log.i(TAG,"light: " + mCapabilities.getLightValue());
						}
				
						// Everything in this try is optional. Any exception, including the
						// NullPointerException raised when "videosources" is absent and
						// mVideoSources is still null at the lookup of source "1", leaves the
						// later fields at their defaults while the device is still stored.
						try {
							// Encoder
							mVideoSources = null;
							Object videoSources = mVideo.opt("videosources");		
							// opt returns null for a missing key, and only the object form is
							// accepted; an array value leaves mVideoSources null.
							if (videoSources != null && videoSources instanceof JSONObject) {
								mVideoSources = mVideo.getJSONObject("videosources");
								// A device with more than one source counts as an encoder; keys
								// "1" and "2" give an encoder with 2 sources, while a single
								// source leaves the defaults.
								if (mVideoSources != null && mVideoSources.length() > 1) {
									mCapabilities.setVideoEncoder(true);
									mCapabilities.setNumberOfSources(mVideoSources.length());
									Log.i(TAG,"is video encoder");
								}
							}

							// Live Resolutions - get available resolutions from first video source
							mVideoSourceProperties = mVideoSources.getJSONObject("1");
							// Resolutions come only from source "1", under
							// resolutions.system.live, even when an encoder has several sources.
							mResolutions = mVideoSourceProperties.getJSONObject("resolutions");
							mSystem = mResolutions.getJSONObject("system");
							mLiveResolutions = mSystem.getJSONArray("live");
							for (int i = 0; i < mLiveResolutions.length(); i++) {
								mCapabilities.getLiveResolutions().add(mLiveResolutions.getString(i));
							}
							
							// Pan Tilt Zoom
							mPtzProperties = mVideoSourceProperties.getJSONObject("ptz");
							// getBoolean throws when either flag is missing, so PTZ stays unset
							// unless both keys are present.
							boolean mechanical = mPtzProperties.getBoolean("mechanical");
							boolean digital = mPtzProperties.getBoolean("digital");
							if (mechanical || digital) {
								mCapabilities.setPtz(true);
								Log.i(TAG,"is ptz");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The device is stored here even when the optional block above failed
						// part-way.
						DataController.getInstance(mActivity.getApplicationContext()).setCapabilitiesOnDevice(mCapabilities);

					}
				}

				// Reached only after every device parsed without a JSONException.
				success = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return success;		
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		Log.d(TAG, "onPostExecute");
		if (success == true) {
			mOnParseCapabilitiesCallback.onParseCapabilitiesComplete();
		} else {
			mOnParseCapabilitiesCallback.onParseCapabilitiesError("Parse Capabilities", "Failed. Please try again.");
		}
	}

	@Override 
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
	}
}
