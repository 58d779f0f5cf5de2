/*
 * Plays a device's live RTSP video on a custom surface view and adds action-bar controls for
 * pause/resume, snapshots, recordings, a light toggle and stream-profile switching, plus
 * pan-tilt-zoom gestures. onCreate works out the stream size from the device's active stream
 * profile or from the "Resolution" extra, loads connection details from DataController, then calls
 * getRtspUrl, which picks a server API call by server version. The response handlers parse the URL
 * and call initVideo. The surface view then reports back through the RTSP state callbacks, where
 * onRtspStateStopped uses mFailedToDecode and mRestartStream to choose between re-initialising,
 * requesting a new URL, or finishing. Progress and error dialogs are fragments under fixed tags,
 * replaced when shown and removed through mHandler.
 */
package com.lanvirel.stanley.rtspclient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lanvirel.stanley.R;
import com.lanvirel.stanley.RecordingListActivity;
import com.lanvirel.stanley.api.VHSApi;
import com.lanvirel.stanley.asynctasks.SaveSnapshotAsyncTask;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.fragments.ProgressDialogFragment;
import com.lanvirel.stanley.httpclient.HttpResponse;
import com.lanvirel.stanley.httpclient.MyHttpsClient;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.StreamProfile;
import com.lanvirel.stanley.storage.SharedPrefs;
import com.lanvirel.stanley.util.OnPanTiltZoomGestureListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RtspVideoViewActivity extends SherlockFragmentActivity implements VHSApi.OnPanTiltZoomListener, SaveSnapshotAsyncTask.OnSaveSnapshotListener, ErrorDialogFragment.OnErrorDialogListener, VHSApi.OnGetLightLedLevelListener, VHSApi.OnSetLightLedLevelListener, RtspVideoSurfaceView.OnRtspStateListener, VHSApi.OnGetRtspUrlListener, VHSApi.OnGetMediaLiveListener {
	private static final String TAG = RtspVideoViewActivity.class.getSimpleName();

	// Light constants.
	private static final int LIGHT_OFF = 0;
	/**
	 * Levels sent by setLightLedLevel and matched in onCreateOptionsMenu; mLightLedLevel is only
	 * ever set to this or LIGHT_OFF.
	 */
	private static final int LIGHT_ON = 100;

	// Constants.
	private final int CHANGE_STREAM_PROFILE = -1;

	// UI elements.
	private Handler mHandler;
	private FragmentManager mFragmentManager;
	private RtspVideoSurfaceView mRtspVideoSurfaceView;

	// Model variables.
	private StreamProfile mStreamProfile;

	// Shared prefs.
	private SharedPrefs mSharedPrefs;

	// Intent variables.
	private Device mDevice;
	/**
	 * Chooses where the stream size comes from: true reads it from the device's stream profiles
	 * and shows the profile submenu, false parses mResolution from the intent.
	 */
	private boolean mIsStreamProfile;
	/**
	 * Expected as "WIDTHxHEIGHT" and split on the first "x". setStreamProfileParams overwrites it
	 * with the profile's resolution.
	 */
	private String mResolution;

	// Remote connection detail variables.
	private String mHost;
	/**
	 * Loaded from DataController in onCreate. parseRtspUrl replaces mUserName and mPassword with
	 * LAN credentials when a LAN URL is present, and later VHSApi instances are built with
	 * whatever these hold at that time.
	 */
	private String mPort;
	private String mUserName;
	private String mPassword;
	private boolean mSsl;

	// Stream variables.
	private String mVideoSource;
	private String mVideoCodec;
	/**
	 * Used both for the splash image and as the video size passed to initVideo.
	 */
	private int mHeight;
	private int mWidth;
	/**
	 * Only the plain v2 URL request sends this; without a profile it is fixed at 3.
	 */
	private int mFrameRate;
	/**
	 * initVideo uses mLanRtspUrl instead whenever mLan is true. Only parseRtspUrl sets mLan;
	 * parseMediaUrl leaves it as it was.
	 */
	private String mRtspUrl;
	private boolean mLan;
	private String mLanRtspUrl;

	// Play control variables.
	private boolean mRestartStream;
	/**
	 * Set when the view reports a decode failure, so the next stop callback re-runs initVideo
	 * instead of finishing. Back and home clear it before stopping.
	 */
	private boolean mFailedToDecode;
	/**
	 * -1 before any pause, 0 when paused by onPause or the pause item, 1 after a resume; the menu
	 * shows the play item only at 0.
	 */
	private int mRtspState;

	// Light control variables.
	private boolean mLightControl;
	/**
	 * Stays 0 (off) until onGetLightLevelComplete or setLightLevel changes it, so the menu starts
	 * by showing the off-state button.
	 */
	private int mLightLedLevel;

	// Pan tilt zoom variables.
	private boolean mPtz;

	// AsyncTasks.
	private SaveSnapshotAsyncTask mSaveSnapshotAsyncTask;

	// Asynchronous API providers.
	private VHSApi mVHSApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rtsp_video_view);

		// Set up the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up UI elements.
		mRtspVideoSurfaceView = (RtspVideoSurfaceView) findViewById(R.id.video_surface_view);
		// Passes the activity, which implements OnRtspStateListener, to the view.
		mRtspVideoSurfaceView.init(this);

		// Initialise shared prefs.
		mSharedPrefs = new SharedPrefs(this);

		// Initialise handler.
		mHandler = new Handler();

		// Initialise fragment manager.
		mFragmentManager = getSupportFragmentManager();

		// Get intent extras.
		if (getIntent().getExtras() != null) {
			// The code below dereferences mDevice, and on the non-profile path mResolution,
			// without checks, so these extras are required.
			mDevice = (Device) getIntent().getExtras().getSerializable("Device");
			mIsStreamProfile = getIntent().getExtras().getBoolean("IsStreamProfile");
			mResolution = getIntent().getExtras().getString("Resolution");
			
			setTitle(mDevice.getName());
		}

		// Set stream profile variables.
		if (mIsStreamProfile) {
			// Set stream profile parameters.
			setStreamProfileParams(mDevice.getActiveStreamProfileId());
		} else {
			// Set width and height.
			mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
			// For "1280x720", indexOf("x") is 4, so the width is substring(0, 4) = "1280" and the
			// height is substring(5) = "720".
			mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));

			// Fixed defaults for the non-profile path; getRtspUrl passes mVideoSource to the v2.10
			// and v2 requests.
			mFrameRate = 3;
			mVideoSource = "1";

			// Set the splash image.
			mRtspVideoSurfaceView.setSplashImage(mWidth, mHeight);
		}

		// Set up the remote connection details.
		mHost = DataController.getInstance(getApplicationContext()).getHost();
		// These values must be in place before getRtspUrl below, which builds its VHSApi from
		// them.
		mPort = DataController.getInstance(getApplicationContext()).getPort();
		mUserName = DataController.getInstance(getApplicationContext()).getUserName();
		mPassword = DataController.getInstance(getApplicationContext()).getPassword();
		mSsl = DataController.getInstance(getApplicationContext()).isSsl();

		// Get the Rtsp url.
		getRtspUrl();

		// Setup light and pan tilt zoom variables.
		mLightControl = false;
		// Both start false. Version-two servers take PTZ and light support from the device
		// capabilities, and light control also triggers an asynchronous level read.
		mPtz = false;
		
		// Check whether we are connected to a v2 server.
		if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
			// Pan-tilt.
			mPtz = mDevice.getCapabilities().isPtz();

			// Light control.
			if (mDevice.getCapabilities().isLight()) {
				// Enable light control.
				mLightControl = true;
				
				// Get light level.
				getLightLevel(mDevice.getId());
			}
		} else {
			// Older servers only expose a PTZ flag on the device, so light control stays disabled.
			mPtz = mDevice.isPtz();
		}

		// Enable pan tilt zoom.
		if (mPtz)
			enablePanTiltZoom();

		// Reset the RTSP state.
		mRtspState = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// With this cleared, a stop callback that arrives later takes the finish branch of
		// onRtspStateStopped instead of requesting the URL again.
		mRestartStream = false;

		// Pause the video.
		mRtspState = 0;
		// Set to 0 even if playback never started, so onResume will call resumePlay and the menu
		// will offer play.
		mRtspVideoSurfaceView.pausePlay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Resume the video..
		if (!mRestartStream) {
			// State 0 also results from the user's pause item, so coming back to the activity
			// resumes a stream the user had paused. While a profile restart is pending, nothing is
			// resumed.
			if (mRtspState == 0) {
				mRtspVideoSurfaceView.resumePlay();
				mRtspState = 1;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(TAG, "onCreateOptionsMenu");

		// Inflate the menu.
		getSupportMenuInflater().inflate(R.menu.video_view, menu);

		// Only in profile mode: the submenu is rebuilt from scratch on every invalidation, so it
		// reflects the current active profile.
		if (mIsStreamProfile) {
			// Set up the list of stream profiles.
			menu.findItem(R.id.action_stream_profile).setVisible(true);
			
			// Sub-menu.
			SubMenu subMenu = menu.findItem(R.id.action_stream_profile).getSubMenu();
			subMenu.clear();
			
			// i counts only the H264 entries, so it is both the item's order and its index for
			// getItem. For example, profiles [h264 A, mjpeg B, h264 C] give item 0 = A and item 1
			// = C.
			int i = 0;
			for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
				// Filter list for H264 only.
				if (streamProfile.getVideoCodec().equals("h264")) {
					// Every profile item shares the id CHANGE_STREAM_PROFILE, so
					// onOptionsItemSelected identifies the chosen profile by its title.
					subMenu.add(0, CHANGE_STREAM_PROFILE, i, streamProfile.getName());
					subMenu.getItem(i).setCheckable(true);

					if (streamProfile.getId().equals(mDevice.getActiveStreamProfileId())) {
						MenuItem item = subMenu.getItem(i);
						item.setChecked(true);
					}

					i++;
				}
			}
		}

		// Show the appropriate light button based on current status.
		if (mLightControl) {
			// The item ids name the current light state, not the action: level 0 shows
			// action_light_off, and tapping it turns the light on. A level that matches neither
			// case leaves the visibility set by the menu resource.
			switch (mLightLedLevel) {
			case LIGHT_OFF:
				menu.findItem(R.id.action_light_off).setVisible(true);
				menu.findItem(R.id.action_light_on).setVisible(false);
				break;

			case LIGHT_ON:
				menu.findItem(R.id.action_light_on).setVisible(true);
				menu.findItem(R.id.action_light_off).setVisible(false);
				break;
			}
		}
		
		// Show the appropriate play button based on current status.
		if (mRtspState == 0) {
			// State -1 (never paused) and state 1 both fall to the else branch and show pause.
			menu.findItem(R.id.action_pause).setVisible(false);
			menu.findItem(R.id.action_play).setVisible(true);
		} else {
			menu.findItem(R.id.action_pause).setVisible(true);
			menu.findItem(R.id.action_play).setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Log.d(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
		// Both flags are cleared before stopPlay so that, if onRtspStateStopped fires, it takes
		// the finish branch.
		case android.R.id.home:
			// Hide progress dialog if showing and finish.
			hideProgressDialog();

			// Stop the video.
			mFailedToDecode = false;
			mRestartStream = false;
			mRtspVideoSurfaceView.stopPlay();

			finish();
			break;
				
		// The title is matched against profile names, so the first profile the map iteration
		// yields with that name wins if names repeat.
		case CHANGE_STREAM_PROFILE:
			// Get the selected stream profile.
			String title = item.getTitle().toString();

			// Set the active stream profile.
			for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
				if (streamProfile.getName().equals(title)) {
					// Set the stream profile id.
					mDevice.setActiveStreamProfileId(streamProfile.getId());

					// Restart the stream using the selected stream profile.
					setStreamProfileParams(mDevice.getActiveStreamProfileId());

					// Need to restart stream.
					mRestartStream = true;

					// Stop the stream for restart.
					Log.i(TAG, mRtspVideoSurfaceView.getPlayStatus());
					// In these two view states the URL is requested at once. Otherwise stopPlay is
					// called, and onRtspStateStopped, seeing mRestartStream set, makes the
					// request.
					if (mRtspVideoSurfaceView.getPlayStatus().equals("STOPPED") || mRtspVideoSurfaceView.getPlayStatus().equals("ALLOCATED"))
						getRtspUrl();
					else
						mRtspVideoSurfaceView.stopPlay();

					// This break only leaves the for loop; the one below leaves the switch.
					break;
				}
			}

			break;

		case R.id.action_camera:
			startSaveSnapshotAsyncTask(mRtspVideoSurfaceView.getCurrentBitmapImage());
			break;

		case R.id.action_recordings:
			// mFailedToDecode is not touched here. If the view later reports onRtspStateStopped
			// with both flags clear, this activity finishes.
			mRtspVideoSurfaceView.stopPlay();
			mRestartStream = false;
			startRecordingListActivity(mDevice);
			break;

		case R.id.action_light_off:
			// Shown while the light is off, so it switches the light to LIGHT_ON. The case below
			// does the reverse.
			setLightLevel(mDevice.getId(), LIGHT_ON);
			break;
		
		case R.id.action_light_on:
			setLightLevel(mDevice.getId(), LIGHT_OFF);
			break;
			
		case R.id.action_pause:
			mRtspVideoSurfaceView.pausePlay();
			// Setting the state and invalidating the menu swaps the pause item for play.
			mRtspState = 0;
			supportInvalidateOptionsMenu();
			break;
		
		case R.id.action_play:
			mRtspVideoSurfaceView.resumePlay();
			mRtspState = 1;
			supportInvalidateOptionsMenu();
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		// Finish on back pressed.
		mFailedToDecode = false;
		mRestartStream = false;
		mRtspVideoSurfaceView.stopPlay();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		Log.d(TAG, "onConfigurationChanged");

		switch (newConfiguration.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}
	}

	/***********************************/
	/* Implementation of RTSP listener */
	/***********************************/

	@Override
	public void onRtspConnectionFailed(String title, String message) {
		Log.d(TAG, "onRtspConnectionFailed");

		// Hide progress dialog and show error dialog.
		hideProgressDialog();
		// Removes any progress dialog first, so the error dialog is the only one left.
		showErrorDialog(title, message);
	}

	@Override
	public void onRtspStateInitialised() {
		Log.d(TAG, "onRtspStateInitialised");
		// initVideo leads here; playback starts only once the view reports that it is initialised.
		mRtspVideoSurfaceView.play();
	}

	@Override
	public void onRtspStatePlaying() {
		Log.d(TAG, "onRtspStatePlaying");

		// Hide progress dialog.
		hideProgressDialog();
	}

	@Override
	public void onRtspFailedToDecode() {
		Log.d(TAG, "onRtspFailedToDecode");

		// Need to restart the stream.
		mFailedToDecode = true;
		// The flag must be set before stopPlay so the resulting stop callback re-runs initVideo
		// with the URL and credentials already held, without asking the server again.
		mRtspVideoSurfaceView.stopPlay();
	}

	@Override
	public void onRtspStateStopped() {
		Log.d(TAG, "onRtspStateStopped");
		
		// Deallocate the video surface.
		mRtspVideoSurfaceView.dealloc();

		// The checks run in order of priority: decode recovery, then a profile restart, then
		// finishing. mRestartStream is not cleared here, so it stays set until onPause, back, home
		// or the recordings item clears it.
		if (mFailedToDecode) {
			// Initialise the video again.
			mFailedToDecode = false;
			initVideo(mLan);
		} else if (mRestartStream) {
			// Get the Rtsp url again to restart the stream.
			getRtspUrl();
		} else {
			// Hide progress dialog and finish.
			hideProgressDialog();
			finish();
		}
	}

	@Override
	public void onRtspStateBye() {
		Log.d(TAG, "onRtspStateBye");
		// Stopping here hands control to onRtspStateStopped, which decides what happens next.
		mRtspVideoSurfaceView.stopPlay();
	}

	/******************************/
	/* Implementation of API call */
	/******************************/

	@Override
	public void onGetRtspUrlComplete(HttpResponse response, org.apache.http.HttpResponse sslResponse) {
		// Only one of the two responses is examined: the plain client's is checked first, then the
		// SSL client's. Other statuses, or servers that are not version two, fall through without
		// any action.
		Log.d(TAG, "onGetRtspUrlComplete");

		// We have a successful response from the HTTP client.
		if ((response != null) && (response.getStatus() == 200)) {
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				try {
					JSONObject jsonData = new JSONObject(response.getBodyAsString());

					// Parse the JSON data.
					parseRtspUrl(jsonData);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				}
			}
		} else if ((sslResponse != null) && (sslResponse.getStatusLine().getStatusCode() == 200)) {
			// We have a successful response from the SSL HTTP client.
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				try {
					// The broader catch covers stream errors from reading the entity content, not
					// only JSON parsing.
					JSONObject jsonData = new JSONObject(MyHttpsClient.getBodyAsString(sslResponse.getEntity().getContent()));

					// Parse the JSON data.
					parseRtspUrl(jsonData);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onGetMediaLiveComplete(HttpResponse response, org.apache.http.HttpResponse sslResponse) {
		// Same shape as onGetRtspUrlComplete, but the body is parsed as a media-live answer.
		Log.d(TAG, "onGetMediaLiveComplete");
		
		// We have a successful response from the HTTP client.
		if ((response != null) && (response.getStatus() == 200)) {
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				try {
					JSONObject jsonData = new JSONObject(response.getBodyAsString());

					// Parse the JSON data.
					parseMediaUrl(jsonData);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				}
			}
		} else if ((sslResponse != null) && (sslResponse.getStatusLine().getStatusCode() == 200)) {
			// We have a successful response from the SSL HTTP client.
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				try {
					JSONObject jsonData = new JSONObject(MyHttpsClient.getBodyAsString(sslResponse.getEntity().getContent()));

					// Parse the JSON data.
					parseMediaUrl(jsonData);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onRequestFailed(String title, String message) {
		Log.d(TAG, "onRequestFailed");
		// Any failed API request clears the progress dialog and shows the given title and message.
		hideProgressDialog();
		showErrorDialog(title, message);
	}

	/**********************************************/
	/* SaveSnapshotAsyncTask implementation. */
	/**********************************************/

	@Override
	public void onSaveSnapshotSuccessful(String title, String message) {
		Log.d(TAG, "onSaveSnapshotSuccessful");

		// Ask the media scanner to rescan external storage.
		MediaScannerConnection.scanFile(this, new String[] {Environment.getExternalStorageDirectory().toString()}, null, null);

		// Cancel AsyncTask.
		cancelSaveSnapshotAsyncTask();

		// Display the error dialog.
		showErrorDialog(title, message);
	}

	@Override
	public void onSaveSnapshotFailed(String title, String message) {
		Log.d(TAG, "onSaveSnapshotFailed");

		// Cancel AsyncTask.
		cancelSaveSnapshotAsyncTask();

		// Display the error dialog.
		showErrorDialog(title, message);
	}

	/*******************************************/
	/* Implementation of the general listener. */
	/*******************************************/

	@Override
	public void onPanTiltZoomComplete(HttpResponse response, org.apache.http.HttpResponse sslResponse) {
		Log.d(TAG, "onPanTiltZoomComplete");

		if ((response != null) && (response.getStatus() == 200)) {

		} else if ((sslResponse != null) && (sslResponse.getStatusLine().getStatusCode() == 200)) {

		}
	}

	@Override
	public void onGetLightLevelComplete(HttpResponse response, org.apache.http.HttpResponse sslResponse) {
		Log.d(TAG, "onGetLightLevelComplete");

		// We have a successful response from the HTTP client.
		if ((response != null) && (response.getStatus() == 200)) {
			// Check the response.
			Log.i(TAG, response.getBodyAsString());
			// The body is matched by substring. "level=0" counts as off; "level=100", "level=50"
			// or a body with no "level=" all count as on.
			if (response.getBodyAsString().contains("level=" + LIGHT_OFF)) {
				mLightLedLevel = LIGHT_OFF;
			} else {
				mLightLedLevel = LIGHT_ON;
			}
		} else if ((sslResponse != null) && (sslResponse.getStatusLine().getStatusCode() == 200)) {
			try {
				if (MyHttpsClient.getBodyAsString(sslResponse.getEntity().getContent()).contains("level=" + LIGHT_OFF)) {
					mLightLedLevel = LIGHT_OFF;
				} else {
					mLightLedLevel = LIGHT_ON;
				}
			} catch (Exception e) {
				// If reading the SSL body fails, the level is unchanged, but the menu below is
				// still refreshed.
				e.printStackTrace();
			}
		}
		
		// Refresh the menu.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSetLightLevelComplete(HttpResponse response, org.apache.http.HttpResponse sslResponse) {
		// The level was already stored by setLightLevel before the request, so the refreshed menu
		// shows it whatever the response says.
		Log.d(TAG, "onSetLightLevelComplete");

		// We have a successful response from the HTTP client.
		if ((response != null) && (response.getStatus() == 200)) {
			
		} else if ((sslResponse != null) && (sslResponse.getStatusLine().getStatusCode() == 200)) {
		
		}
		
		// Refresh the menu.
		supportInvalidateOptionsMenu();
	}

	/**************************/
	/* Error dialog listener. */
	/**************************/

	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	/*******************/
	/* Private methods */
	/*******************/

	private void setStreamProfileParams(String streamProfileId) {
		// streamProfileId must be a key in the device's profile map; otherwise mStreamProfile is
		// null and the next line throws. The frame rate string must be an integer, for example
		// "15" becomes 15.
		Log.d(TAG, "setStreamProfileParams");

		// Set up the active stream profile.
		mStreamProfile = mDevice.getStreamProfiles().get(streamProfileId);

		// Setup stream profile specific parameters.
		mVideoSource = mStreamProfile.getVideoSource();
		mVideoCodec = mStreamProfile.getVideoCodec();
		mResolution = mStreamProfile.getResolution();
		mFrameRate = Integer.parseInt(mStreamProfile.getFrameRate());
		mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
		mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));

		// Set the splash image.
		mRtspVideoSurfaceView.setSplashImage(mWidth, mHeight);
	}

	/**
	 * Shows the progress dialog, builds a new VHSApi, and checks the server version newest first.
	 * v2.20 asks for live media over "rtsp"; v2.10 sends the profile id and video source; older v2
	 * servers get codec "h264", resolution and frame rate explicitly.
	 */
	private void getRtspUrl() {
		Log.d(TAG, "getRtspUrl");

		// Show progress dialog.
		showProgressDialog("Connecting RTSP...");

		// Initialise the API.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60 * 1000);

		// Make the call asynchronously.
		if (DataController.getInstance(getApplicationContext()).isServerVersionTwoTwenty()) {
			String[] protocols = {"rtsp"};
			mVHSApi.getMediaLive(mDevice.getId(), mStreamProfile.getId(), protocols, "false", DataController.getInstance(getApplicationContext()).getSessionId());
		} else {
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwoTen()) {
				mVHSApi.getRtspUrlV210(mDevice.getId(), mStreamProfile.getId(), mVideoSource, "false", "false", DataController.getInstance(getApplicationContext()).getSessionId());
			} else {
				mVHSApi.getRtspUrlV2(mDevice.getId(), "h264", mResolution, mFrameRate, mVideoSource, "false", "false", DataController.getInstance(getApplicationContext()).getSessionId());
			}
		}
	}

	/**
	 * Expects feedback.error[0] and devices.<device id>.rtsp_url, with lan_rtsp_url and
	 * lan_credentials.user/pass optional. If a required key is missing, the exception is only
	 * printed, and neither initVideo nor the error dialog runs.
	 */
	private void parseRtspUrl(JSONObject jsonData) {
		Log.d(TAG, "parseRtspUrl");

		try {
			JSONObject jsonFeedback = jsonData.getJSONObject("feedback");
			String errorMessage = jsonFeedback.getJSONArray("error").getString(0);
			// Success is a substring match on "ERR_NONE". On failure, the message has a leading ["
			// and a trailing "] stripped, so ["Device offline"] becomes Device offline.
			if (errorMessage.contains("ERR_NONE")) {
				JSONObject jsonDevices = jsonData.getJSONObject("devices");
				JSONObject jsonDevice = jsonDevices.getJSONObject(mDevice.getId());

				// Get the RTSP url.
				mRtspUrl = jsonDevice.getString("rtsp_url");
				try
				{
					// This key is optional: if it is absent, the exception is printed and
					// mLanRtspUrl keeps whatever value it held before.
					mLanRtspUrl = jsonDevice.getString("lan_rtsp_url");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				mLan = false;
				// A non-empty LAN URL takes priority, and in that case lan_credentials is
				// required. If it is absent, the outer catch skips initVideo.
				if (mLanRtspUrl != null && mLanRtspUrl.length() > 0) {
					// Set the boolean to LAN.
					mLan = true;

					// Use the LAN credentials.
					JSONObject jsonCredentials = jsonDevice.getJSONObject("lan_credentials");
					mUserName = jsonCredentials.getString("user");
					mPassword = jsonCredentials.getString("pass");
				}

				// Initialize the video.
				initVideo(mLan);
			} else {
				// Hide progress dialog.
				hideProgressDialog();

				// Show the error message.
				showErrorDialog("Get Rtsp Url", jsonFeedback.getString("message").replace("[\"", "").replace("\"]", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads media.rtsp.url and starts the video with the current mLan. Any failure, including one
	 * thrown from initVideo, falls back to a v2.10 URL request on the existing mVHSApi.
	 */
	private void parseMediaUrl(JSONObject jsonData) {
		Log.d(TAG, "parseMediaUrl");

		try {
			// Get the RTSP url.
			mRtspUrl = jsonData.getJSONObject("media").getJSONObject("rtsp").getString("url");
			
			// Initialize the video.
			initVideo(mLan);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Fall back to the v2.10 RTSP url request.
			mVHSApi.getRtspUrlV210(mDevice.getId(), mStreamProfile.getId(), mVideoSource, "false", "false", DataController.getInstance(getApplicationContext()).getSessionId());
		}
	}

	/**
	 * The direction preference is read on each gesture, so changing it takes effect without
	 * re-registering. When true, the camera moves the same way as the swipe; when false, the
	 * opposite way. Zoom and pinch send fixed relative zooms of +1000 and -1000.
	 */
	private void enablePanTiltZoom() {
		Log.d(TAG, "enablePanTiltZoom");

		mRtspVideoSurfaceView.setOnTouchListener(new OnPanTiltZoomGestureListener() {
			@Override
			public void onPanRight() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=right" : "move=left");
			}

			@Override
			public void onPanLeft() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=left" : "move=right");
			}

			@Override
			public void onTiltDown() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=down" : "move=up");
			}

			@Override
			public void onTiltUp() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=up" : "move=down");
			}

			@Override
			public void onZoom() {
				sendPanTiltZoomCommand("rzoom=1000");
			}

			@Override
			public void onPinch() {
				sendPanTiltZoomCommand("rzoom=-1000");
			}
		});
	}

	/**
	 * Replaces mVHSApi with a new instance for each command, using the credentials held at that
	 * moment.
	 */
	private void sendPanTiltZoomCommand(String panTiltZoomQuery) {
		Log.d(TAG, "sendPanTiltZoomCommand");

		// Initialise the API.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60 * 1000);
		mVHSApi.sendPanTiltZoomCommand(mDevice.getId(), panTiltZoomQuery, DataController.getInstance(getApplicationContext()).getSessionId());
	}

	private void getLightLevel(String deviceId) {
		Log.d(TAG, "getLightLevel");

		// Initialise the API.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60 * 1000);
		mVHSApi.getLightLedLevel(deviceId, DataController.getInstance(getApplicationContext()).getSessionId());
	}

	/**
	 * Stores the level before the request, so the menu refresh in onSetLightLevelComplete shows it
	 * regardless of the server's answer.
	 */
	private void setLightLevel(String deviceId, int level) {
		Log.d(TAG, "setLightLevel");

		// Set the light led level.
		mLightLedLevel = level;

		// Initialise the API.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60 * 1000);
		mVHSApi.setLightLedLevel(deviceId, level, DataController.getInstance(getApplicationContext()).getSessionId());
	}

	private void startRecordingListActivity(Device device) {
		Log.d(TAG, "startRecordingListActivity");

		// Passes the device under the same "Device" key that onCreate reads.
		Intent intent = new Intent(getApplicationContext(), RecordingListActivity.class);
		intent.putExtra("Device", device);
		startActivity(intent);
	}

	/**
	 * With lan true, the LAN URL is used together with the LAN credentials that parseRtspUrl put
	 * into mUserName and mPassword.
	 */
	private void initVideo(boolean lan) {
		Log.d(TAG, "initVideo");
		// Setup the RtspVideoSurfaceView.
		mRtspVideoSurfaceView.initVideo(lan ? mLanRtspUrl : mRtspUrl, mUserName, mPassword, 0, mWidth, mHeight, false);
	}

	private void startSaveSnapshotAsyncTask(Bitmap bitmap) {
		Log.d(TAG, "startSaveSnapshotAsyncTask");

		// Start AsyncTask.
		mSaveSnapshotAsyncTask = new SaveSnapshotAsyncTask(this);
		// Runs the save in the background; the result comes back through onSaveSnapshotSuccessful
		// or onSaveSnapshotFailed.
		mSaveSnapshotAsyncTask.execute(bitmap);
	}

	private void cancelSaveSnapshotAsyncTask() {
		Log.d(TAG, "cancelSaveSnapshotAsyncTask");

		// Cancel AsyncTask.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cancels only while the task is still running; a finished task is left alone.
				if (mSaveSnapshotAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
					mSaveSnapshotAsyncTask.cancel(true);
			}
		});
	}

	private void showProgressDialog(String message) {
		Log.d(TAG, "showProgressDialog");

		// Removes any existing "progressDialog" fragment in the same transaction that show
		// commits, so only one progress dialog is attached at a time.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		// Display the progress dialog.
		ProgressDialogFragment.newInstance(message).show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");

		// Posted to mHandler, which was created on the main thread in onCreate, so the removal
		// runs there in a later message whichever thread calls this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
				if (prev != null) {
					// The transaction is committed only when a dialog exists; otherwise it is
					// simply dropped.
					ft.remove(prev).commit();
				}
			}
		});
	}

	private void showErrorDialog(String title, String content) {
		Log.d(TAG, "showErrorDialog");

		// Replaces any existing "errorDialog" fragment, so a new message supersedes the old one.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
		if (frag != null) {
			ft.remove(frag);
		}

		// Display the dialog.
		ErrorDialogFragment.newInstance(title, content).show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");

		// Posted for the same reason as hideProgressDialog, and committed only if the tagged
		// fragment is found.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}
		});
	}
}
