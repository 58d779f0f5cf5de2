/*
 * Parses a device-list JSON string into Device objects and adds them to DataController, then
 * notifies the hosting Activity. DataController.isServerVersionTwo() selects the schema. One
 * branch reads flat connected/enabled fields and filters by id prefix and model. The other reads a
 * nested "states" object plus optional light and PTZ ids, and filters by type. A JSONException in
 * a required field ends the parse with the error callback, but devices added before it remain in
 * DataController.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseDevicesAsyncTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = ParseDevicesAsyncTask.class.getSimpleName();

	private Activity 									mActivity;
	private JSONObject 									mAllData;
	private JSONObject 									mDevices;
	private JSONObject 									mDevice;
	private JSONObject 									mStates;
	private JSONObject 									mControls;
	private JSONObject 									mLightControl;
	private JSONObject 									mPtzControl;
	private String 										mConnected;
	private String 										mEnabled;
	private String 										mLight;
	private String 										mPtz;
	private String 										mName;
	private String 										mDeviceId;
	private String 										mType;
	private OnParseDevicesListener 						mOnParseDevicesCallback;
	private Iterator<?> 								mIterator;
	
	public interface OnParseDevicesListener {
		void onParseDevicesComplete();
		void onParseDevicesError(String title, String message);

	}

	public ParseDevicesAsyncTask(Activity activity) {
		this.mActivity = activity;

		try {
			this.mOnParseDevicesCallback = (OnParseDevicesListener) mActivity;
		} catch(final ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnParseDevicesListener");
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

		// Null or empty input returns false without touching DataController.
		if (values[0] != null && values[0].length() > 0) {

			try {				
				mAllData = new JSONObject(values[0]);
				mDevices = mAllData.getJSONObject("devices"); 
				mIterator = mDevices.keys();

				// The server version must already be known to DataController before this task
				// runs, because it decides which field layout is read.
				if (DataController.getInstance(mActivity.getApplicationContext()).isServerVersionTwo()) {
					/*
					 *  Parse devices for Server Version Two
					 */
					while (mIterator.hasNext()) {
						mDevice = mDevices.getJSONObject((String) mIterator.next());		
						mName = mDevice.getString("name");
						mDeviceId = mDevice.getString("id");
						// The device id replaces a blank name or the literal text "null"; a name
						// "" with id "ABC" gives "ABC".
						if (mName.length() == 0 || mName.equals("") || mName.equals("null")) {
							mName = mDeviceId;
						}
						mConnected = mDevice.getString("connected");
						mEnabled = mDevice.getString("enabled");
						// Every device here must have a "model" key; a missing one throws and
						// stops the whole parse.
						String model = mDevice.getString("model");
						
						// Skip devices whose id starts with 00D0 and devices of model A1001
						if (!mDeviceId.startsWith("00D0") && !model.equalsIgnoreCase("A1001")) {
							// These devices use the six-argument Device constructor, with false
							// and null in the last two places, instead of light and PTZ values.
							DataController.getInstance(mActivity.getApplicationContext()).addDevice(new Device(mName, mDeviceId, mConnected, mEnabled, false, null));
						}
					}
					
				} else {
					/*
					 *  Parse devices for other server versions
					 */
					while (mIterator.hasNext()) {
						mDevice = mDevices.getJSONObject((String) mIterator.next());		
						mName = mDevice.getString("name");
						mDeviceId = mDevice.getString("id");
						mType = mDevice.getString("type");
						if (mName.length() == 0 || mName.equals("") || mName.equals("null")) {
							mName = mDeviceId;
						}

						// Filter out NAS and PACS devices
						if (!mType.equalsIgnoreCase("NAS") && !mType.equalsIgnoreCase("pacs")) {
							mStates = mDevice.getJSONObject("states");
							mConnected = mStates.getString("connected");
							mEnabled = mStates.getString("enabled");

							// Aux light and PTZ control ids are read from "LightControl" and "PTZ"
							// in the "parameters" object.
							mLight = null;
							mPtz = null;
							// Light and PTZ end up in one of three states: null when that control
							// is absent, "" when "parameters" or a control value is missing or
							// malformed, or the control's value string.
							try {
								mControls = mDevice.getJSONObject("parameters");
								if (mControls.has("LightControl")) {
									mLightControl = mControls.getJSONObject("LightControl");
									mLight = mLightControl.getString("value");
								}
								if (mControls.has("PTZ")) {
									mPtzControl = mControls.getJSONObject("PTZ");
									mPtz = mPtzControl.getString("value");
								}
							} catch (JSONException e) {
								mLight = "";	
								mPtz = "";
							}
							DataController.getInstance(mActivity.getApplicationContext()).addDevice(new Device(mName, mDeviceId, mConnected, mEnabled, false, mLight, mPtz, false));
						}
					}

				}
				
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
		// The listener decides what to do after the call; this task only reports success or a
		// fixed error text.
		if (success) {
			mOnParseDevicesCallback.onParseDevicesComplete();
		} else {
			mOnParseDevicesCallback.onParseDevicesError(
					"Device List Error",
					"Unable to load device list. Please check your account settings and try again.");
		}
	}

	@Override 
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
	}
}
