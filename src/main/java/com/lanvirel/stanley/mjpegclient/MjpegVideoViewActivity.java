/*
 * Shows a device's live MJPEG stream in a surface view and lets the user control the camera from
 * the action bar and from touch gestures. onCreate reads the device and video parameters from the
 * intent and the connection settings from DataController. It then starts the stream through
 * initVideo, which either builds the URL locally or asks the server API for it and continues in
 * onGetMediaLiveComplete and parseMediaUrl. Action-bar items pause, resume, take a snapshot,
 * switch stream profile, toggle the light and open recordings; server replies arrive through the
 * VHSApi listener callbacks, which mostly end by rebuilding the menu. Switching profile stops the
 * stream and relies on onMjpegConnectionClosed to start it again with the new parameters.
 */
package com.lanvirel.stanley.mjpegclient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lanvirel.stanley.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity receives every asynchronous result through these listener interfaces, so the
 * VHSApi, the snapshot task and the surface view are all given this as their callback.
 */
public class MjpegVideoViewActivity extends SherlockFragmentActivity implements VHSApi.OnPanTiltZoomListener, 
																		SaveSnapshotAsyncTask.OnSaveSnapshotListener, 
																		ErrorDialogFragment.OnErrorDialogListener, 
																		VHSApi.OnGetLightLedLevelListener,
																		VHSApi.OnSetLightLedLevelListener,
																		MjpegVideoSurfaceView.OnMjpegConnectionListener,
																		VHSApi.OnGetMediaLiveListener {

	private static final String TAG = MjpegVideoViewActivity.class.getSimpleName();
	
	/**
	 * Light levels sent to the device and matched in its reply text; only these two values select
	 * a light icon in the menu.
	 */
	private static final int LIGHT_OFF = 0;
	private static final int LIGHT_ON = 100;
	
	private FragmentManager mFragmentManager;
	private Handler mHandler;
	
	// views
	private MjpegVideoSurfaceView mMjpegVideoSurfaceView;
	
	// data
	private Device mDevice;
	private StreamProfile mStreamProfile;
	/**
	 * True when video parameters come from the device's active stream profile; false when they
	 * come from the "Resolution" intent extra with a fixed frame rate and video source.
	 */
	private boolean mIsStreamProfile;
	private boolean mLightControl;
	private int mLightLedLevel;
	private boolean mPtz;
	private String mResolution;
	private int mWidth;
	private int mHeight;
	private int mFrameRate;
	private String mVideoSource;
	
	// shared prefs
	private SharedPrefs mSharedPrefs;
	
	// connection
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private boolean mSsl;
	private String mMjpegUrl;
	
	// api
	private VHSApi mVHSApi;
	/**
	 * Menu item id shared by every stream profile entry in the submenu; the chosen profile is
	 * later found by its title, not by this id.
	 */
	private final int CHANGE_STREAM_PROFILE = -1;
	
	// mjpeg (-1 = not started, 0 = stopped, 1 = started)
	private int mMjpegState;
    /**
     * Only onCreate (-1), onPause (0) and onResume (1) write mMjpegState. mRestartStream is set
     * only when a stream profile change stops the stream, so that onMjpegConnectionClosed knows to
     * call initVideo again; every other stop clears it.
     */
    private boolean mRestartStream; 

    // async tasks
	private SaveSnapshotAsyncTask mSaveSnapshotAsyncTask;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mjpeg_video_view);
		
        // enable up navigation on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // find the video surface view
		mMjpegVideoSurfaceView = (MjpegVideoSurfaceView) findViewById(R.id.video_surface_view);
		mMjpegVideoSurfaceView.init(this);
		
		// main handler
		mHandler = new Handler();
		
		// fragment manager
		mFragmentManager = getSupportFragmentManager();
		
		// shared prefs
		mSharedPrefs = new SharedPrefs(this);
				
		// parse intent data
		if(getIntent().getExtras() != null) {	
			// The rest of onCreate reads mDevice and, when mIsStreamProfile is false, mResolution,
			// so the intent is expected to carry these extras.
			mDevice = (Device) getIntent().getExtras().getSerializable("Device");
			mIsStreamProfile = getIntent().getExtras().getBoolean("IsStreamProfile");
			mResolution = getIntent().getExtras().getString("Resolution");
			setTitle(mDevice.getName());
		}
		
		// set video params
		if(mIsStreamProfile) {
			// Loads resolution, frame rate and source from the profile whose id the device marks
			// as active.
			setStreamProfileParams(mDevice.getActiveStreamProfileId());
		} else {
			// resolution
			mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
			// Resolution is split at the first "x": "640x480" gives width 640 and height 480; a
			// value without "x" or with non-digits makes substring or parseInt throw.
			mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));

			// frame rate
			mFrameRate = 3;
				
			// video source
			mVideoSource = "1";
		}
		Log.i(TAG, "Width = " + mWidth);
		Log.i(TAG, "Height = " + mHeight);

		// Connection settings are copied once here; every later API call and the locally built URL
		// use these copies.
		mHost = DataController.getInstance(getApplicationContext()).getHost();
		mPort = DataController.getInstance(getApplicationContext()).getPort();
		mUserName = DataController.getInstance(getApplicationContext()).getUserName();
		mPassword = DataController.getInstance(getApplicationContext()).getPassword();
		mSsl = DataController.getInstance(getApplicationContext()).isSsl();
				
		// initialize video
		initVideo();
		
		// initialize the light control and ptz booleans
		mLightControl = false;
		mPtz = false;
		// Version-two servers report PTZ and light support through device capabilities, and the
		// light state stays unknown until getLightLevel's reply sets mLightLedLevel and rebuilds
		// the menu. Other servers use the device's own PTZ flag and never show light control.
		if(DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
			// check if ptz is supported using the capabilities
			mPtz = mDevice.getCapabilities().isPtz();
			
			// check the light control icon since this is visible/dynamic
			if(mDevice.getCapabilities().isLight()) {
				mLightControl = true;
				// request the light led state separately
				getLightLevel(mDevice.getId());	
			}
		} else {
			// check if ptz is supported using the controls
			mPtz = mDevice.isPtz();
		}
		
		// if ptz needs to be enabled then enable it
		if(mPtz) { 
			// Installs the swipe and pinch listener on the surface view; without it, touches on
			// the video send no commands.
			enablePanTiltZoom();	
		}	
		
		// -1 keeps the first onResume from starting the thread, because initVideo or parseMediaUrl
		// already starts it.
		mMjpegState = -1;
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
		Log.d(TAG, "onPause");        
		// Clearing the restart flag keeps a pending profile switch from re-initializing the stream
		// while paused; state 0 tells onResume to restart the thread.
		mRestartStream = false;
        mMjpegState = 0;
        mMjpegVideoSurfaceView.stopThread();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		Log.d(TAG, "onResume");   
        // Restarts only when onPause stopped the stream; right after onCreate the state is -1 and
        // the stream is already starting.
        if (!mRestartStream && mMjpegState == 0) {
        	showProgressDialog("Connecting MJPEG...");
        	mMjpegVideoSurfaceView.startThread();
        	mMjpegState = 1;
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
        getSupportMenuInflater().inflate(R.menu.video_view, menu);
        
        // set the stream profile menu items
        if(mIsStreamProfile) {	
	        // The submenu is rebuilt on every menu invalidation, so clear() keeps entries from
	        // being added twice.
	        menu.findItem(R.id.action_stream_profile).setVisible(true);
	        SubMenu subMenu = menu.findItem(R.id.action_stream_profile).getSubMenu();
	        subMenu.clear();
	        // count serves as both the item order and the position passed to getItem, which match
	        // because items are added in order after clear. Only "jpeg" profiles are listed, and
	        // the active one is checked.
	        int count = 0;
	        for(StreamProfile sp : mDevice.getStreamProfiles().values()) {
				// we only allow change to mjpeg type stream profiles
				if(sp.getVideoCodec().equals("jpeg")) {
					subMenu.add(0, CHANGE_STREAM_PROFILE, count, sp.getName());
					subMenu.getItem(count).setCheckable(true);
					if(sp.getId().equals(mDevice.getActiveStreamProfileId())) {
						MenuItem mi = subMenu.getItem(count);
						mi.setChecked(true);
					}
					count++;
				}
			}
        }
        
        // check if we need to change the light icon
        if(mLightControl) {
	        // The icon shown names the current state: level 0 shows the off icon and 100 the on
	        // icon; any other level leaves the inflated defaults.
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
        
        // check if we need to change the transport controls icon
        switch(mMjpegVideoSurfaceView.getMjpegState()) {
	        case 0: // stopped
				menu.findItem(R.id.action_play).setVisible(true);
				menu.findItem(R.id.action_pause).setVisible(false);
	        	break;
	        case 1: // started
				menu.findItem(R.id.action_pause).setVisible(true);
				menu.findItem(R.id.action_play).setVisible(false);
	        	break;
	     }
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Log.d(TAG, "onOptionsItemSelected"); 
	    switch (item.getItemId()) {
        // Stops the stream and dismisses any pending progress dialog before leaving, the same
        // teardown as onBackPressed.
        case android.R.id.home:
        	mRestartStream = false;
        	hideProgressDialog();
        	mMjpegVideoSurfaceView.stopThread();
	        finish();
	        break;
        case R.id.action_camera:
        	// Saves whatever frame the surface view currently holds; the result comes back through
        	// onSaveSnapshotSuccessful or onSaveSnapshotFailed.
        	startSaveSnapshotAsyncTask(mMjpegVideoSurfaceView.getCurrentBitmapImage());
	        break;
        case R.id.action_play:
        	mMjpegVideoSurfaceView.startThread();
        	showProgressDialog("Connecting MJPEG...");
	        // Rebuilds the menu so the play/pause icon follows the new stream state.
	        supportInvalidateOptionsMenu();
	        break;
        case R.id.action_pause:
        	mMjpegVideoSurfaceView.stopThread();
        	// Clearing the flag keeps onMjpegConnectionClosed from reconnecting after a user
        	// pause.
        	mRestartStream = false;
        	supportInvalidateOptionsMenu();
	        break;
        case R.id.action_light_on:
        	// The light items act as a toggle: the on icon means the light is on, so tapping it
        	// sends LIGHT_OFF, and tapping the off icon sends LIGHT_ON.
        	setLightLevel(mDevice.getId(), LIGHT_OFF);
	        break;
        case R.id.action_light_off:
        	setLightLevel(mDevice.getId(), LIGHT_ON);
	        break;
        case R.id.action_recordings:
        	mMjpegVideoSurfaceView.stopThread();
        	mRestartStream = false;
        	startRecordingListActivity(mDevice);
	        break;
        case CHANGE_STREAM_PROFILE:
			// With a single profile there is nothing to switch to. The tapped title is matched
			// against profile names, and the first match becomes active with its parameters
			// loaded. Stopping the thread with mRestartStream set then lets
			// onMjpegConnectionClosed start the stream again.
			if(mDevice.getStreamProfiles().size() > 1) {
				String title = item.getTitle().toString();
				for(final StreamProfile sp : mDevice.getStreamProfiles().values()) {
					if(sp.getName().equals(title)) {
						mDevice.setActiveStreamProfileId(sp.getId());
						setStreamProfileParams(mDevice.getActiveStreamProfileId());
						mRestartStream = true;
						mMjpegVideoSurfaceView.stopThread();
						break;
					}
				}
			}
        	break;
    	}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Same teardown as the up button, so neither the stream thread nor the progress dialog
		// outlives the activity.
		hideProgressDialog();
		mRestartStream = false;
		mMjpegVideoSurfaceView.stopThread();
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		Log.d(TAG, "onConfigurationChanged"); 
		switch (newConfiguration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				break;				
			}
	}
	
	// ===========================================================
    // OnRequestListener 
    // ===========================================================
	
	@Override
	public void onRequestFailed(String title, String message) {
		// Also called directly by parseMediaUrl; it replaces the progress dialog with an error
		// dialog.
		Log.d(TAG, "onRequestFailed");
		hideProgressDialog();
		showErrorDialog(title, message);
	}
	
    // ===========================================================
    // OnGetMediaLiveListener 
    // ===========================================================
	
	@Override
	public void onGetMediaLiveComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onGetMediaLiveComplete");
		
		// The plain client's response is checked first and the Apache https response second. Only
		// version-two or 2.20 servers have their body parsed as JSON, and JSON errors here are
		// only printed.
		if(httpResponse != null && httpResponse.getStatus() == 200) {
			// process the result
			if(DataController.getInstance(getApplicationContext()).isServerVersionTwo() || 
					DataController.getInstance(getApplicationContext()).isServerVersionTwoTwenty()) {
				try {
					JSONObject json = new JSONObject(httpResponse.getBodyAsString());
					parseMediaUrl(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if(httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
			// process the result
			if(DataController.getInstance(getApplicationContext()).isServerVersionTwo() || 
					DataController.getInstance(getApplicationContext()).isServerVersionTwoTwenty()) {
				try {
					JSONObject json = new JSONObject(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()));
					parseMediaUrl(json);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    // ===========================================================
    // OnSaveSnapshotListener 
    // ===========================================================
	
	@Override
	public void onSaveSnapshotSuccessful(String title, String message) {
		Log.d(TAG, "onSaveSnapshotSuccessful"); 
		// kill the async task
		cancelSaveSnapshotAsyncTask();
		// show success error dialog
		showErrorDialog(title, message);
	}
	
	@Override
	public void onSaveSnapshotFailed(String title, String message) {
		Log.d(TAG, "onSaveSnapshotFailed"); 
		// kill the async task
		cancelSaveSnapshotAsyncTask();
		// show failure error dialog
		showErrorDialog(title, message);
	}

    // ===========================================================
    // OnPanTiltZoomListener 
    // ===========================================================
	
	@Override
	public void onPanTiltZoomComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onPanTiltZoomComplete");
		
		// Replies to PTZ commands are only logged, whatever their status.
		if(httpResponse != null && httpResponse.getStatus() == 200) {
		} else if(httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
		}
	}

    // ===========================================================
    // OnGetLightLedLevelListener 
    // ===========================================================
	
	@Override
	public void onGetLightLevelComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onGetLightLevelComplete");

		// Any 200 body containing "level=0" means off; every other body, such as "level=50",
		// counts as on. If neither response is a 200 the level is unchanged, but the menu is still
		// rebuilt.
		if(httpResponse != null && httpResponse.getStatus() == 200) {
			// process the result
			if(httpResponse.getBodyAsString().contains("level=" + LIGHT_OFF)) {
				mLightLedLevel = LIGHT_OFF;
			} else {
				mLightLedLevel = LIGHT_ON;
			}
		} else if(httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
			// process the result
			try {
				if(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()).contains("level=" + LIGHT_OFF)) {
					mLightLedLevel = LIGHT_OFF;
				} else {
					mLightLedLevel = LIGHT_ON;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// update the options menu to show the proper light icon
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onSetLightLevelComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onSetLightLevelComplete");

		// Both branches are empty, so the icon reflects the level that setLightLevel stored before
		// the request, whatever the status.
		if(httpResponse != null && httpResponse.getStatus() == 200) {
		} else if(httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
		}
		
		// update the options menu to show the proper light icon
		supportInvalidateOptionsMenu();
	}
	
    // ===========================================================
    // OnErrorDialogListener 
    // ===========================================================
	
	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog"); 
		hideErrorDialog();
	}
	
    // ===========================================================
    // OnMjpegConnectionListener 
    // ===========================================================
	
	@Override
	public void onMjpegConnectionSuccessful() {
		Log.d(TAG, "onMjpegConnectionSuccessful");
		// Dismisses the "Connecting MJPEG..." dialog shown by initVideo, onResume or the play
		// action.
		hideProgressDialog();
	}
	
	@Override
	public void onMjpegConnectionClosed() {
		Log.d(TAG, "onMjpegConnectionClosed");
		// Only a profile switch sets the flag; it is cleared first so a later close does not
		// reconnect again.
		if(mRestartStream) {
			mRestartStream = false;
			initVideo();
		}
	}
	
	@Override
	public void onMjpegConnectionFailed(String title, String message) {
		Log.d(TAG, "onMjpegConnectionFailed");
		hideProgressDialog();
		// Dismisses the progress dialog and stops the stream thread before reporting the failure.
		mMjpegVideoSurfaceView.stopThread();
		showErrorDialog(title, message);
	}
	
    // ===========================================================
    // Private 
    // ===========================================================
	
	private void setStreamProfileParams(String streamProfileId) {
		Log.d(TAG, "setStreamProfileParams");
		
		// Looks the profile up by id in the device's map; its frame rate must be a decimal string
		// and its resolution "WxH", as in onCreate.
		mStreamProfile = mDevice.getStreamProfiles().get(streamProfileId);
		mVideoSource = mStreamProfile.getVideoSource();
		mResolution = mStreamProfile.getResolution();
		mFrameRate = Integer.parseInt(mStreamProfile.getFrameRate());
		mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
		mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));
	}
	
	/**
	 * Parse the MJPEG URL JSON
	 */
	private void parseMediaUrl(JSONObject json) { 
		Log.d(TAG, "parseMediaUrl"); 
		
		try {	
			// parse the json
			mMjpegUrl = json.getJSONObject("media").getJSONObject("http").getString("url");

			// remove the ":443" port from the URL if it is present
			int index = mMjpegUrl.indexOf(":443");
			if(index != -1) {
				String s1 = mMjpegUrl.substring(0, index);
				String s2 = mMjpegUrl.substring(index + 4);
				mMjpegUrl = s1 + s2;
				Log.d(TAG, mMjpegUrl);
			}
			// Starts streaming with the current width and height, so for a profile switch
			// setStreamProfileParams must have run before this.
			mMjpegVideoSurfaceView.initVideo(mMjpegUrl, mUserName, mPassword, mWidth, mHeight);
			mMjpegVideoSurfaceView.startThread();

		} catch (Exception e) {
			e.printStackTrace();
			onRequestFailed("Get Media Live Url", "Request Failed: " + e.getMessage());
		}
	}
	
	private void initVideo() {
		Log.d(TAG, "initVideo");
		
		// This dialog is dismissed by onMjpegConnectionSuccessful, onMjpegConnectionFailed or
		// onRequestFailed.
		showProgressDialog("Connecting MJPEG...");
		// 2.20 servers hand out the stream URL through getMediaLive, and the stream starts later
		// in parseMediaUrl; this path reads mStreamProfile, which only setStreamProfileParams
		// sets. Other servers get a URL built locally and start at once.
		if(DataController.getInstance(getApplicationContext()).isServerVersionTwoTwenty()) {
			Log.d(TAG, "using 2.20 api");
			
			String[] protocols = {"http"};	
			mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
			mVHSApi.getMediaLive(mDevice.getId(), mStreamProfile.getId(), protocols, "false", 
					DataController.getInstance(getApplicationContext()).getSessionId());		
		} else {

			mMjpegUrl = Utils.buildMjpegUrl(mSsl, mHost, mPort, mDevice.getId(), mResolution, 
					mFrameRate, DataController.getInstance(getApplicationContext()).getSessionId(), mVideoSource);
			mMjpegVideoSurfaceView.initVideo(mMjpegUrl, mUserName, mPassword, mWidth, mHeight);
			mMjpegVideoSurfaceView.startThread();
		}
	}
	
	private void enablePanTiltZoom() {
		Log.d(TAG, "enablePanTiltZoom");
		
		// gesture touch listener for pan/tilt/zoom
		mMjpegVideoSurfaceView.setOnTouchListener(new OnPanTiltZoomGestureListener() {	
			@Override
			public void onPanRight() {	
				// When the preference says the camera moves the way the finger swipes, each
				// direction is sent as is; otherwise it is inverted, so a right swipe sends
				// "move=left".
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
				// Zoom and pinch send opposite rzoom values and ignore the direction preference.
				sendPanTiltZoomCommand("rzoom=1000");
			}

			@Override
			public void onPinch() {
				sendPanTiltZoomCommand("rzoom=-1000");
			}
		});
	}
	
	private void sendPanTiltZoomCommand(String command) {
		Log.d(TAG, "sendPanTiltZoomCommand");
		// Each request builds a new VHSApi that replaces mVHSApi; replies arrive on this
		// activity's listener methods.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		mVHSApi.sendPanTiltZoomCommand(mDevice.getId(), command, 
				DataController.getInstance(getApplicationContext()).getSessionId());
	}
	
	/**
	 * Send request to get light led level
	 */
	private void getLightLevel(String deviceId) {
		Log.d(TAG, "getLightLevel");
		
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		mVHSApi.getLightLedLevel(deviceId, DataController.getInstance(getApplicationContext()).getSessionId());
	}
	
	/**
	 * Send HTTP request to set light led level
	 */
	private void setLightLevel(String deviceId, int level) {
		Log.d(TAG, "setLightLevel");
		
		// Stores the level before the request so the rebuilt menu shows the new icon without
		// waiting for the device.
		mLightLedLevel = level;
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		mVHSApi.setLightLedLevel(deviceId, level, 
				DataController.getInstance(getApplicationContext()).getSessionId());
	}
	
	/**
	 * Start the RecordingListActivity
	 */
	private void startRecordingListActivity(Device device) {
		Log.d(TAG, "startRecordingListActivity"); 
		Intent intent = new Intent(getApplicationContext(), RecordingListActivity.class);
		// The device goes in the same "Device" extra this activity reads, including any active
		// profile change made here.
		intent.putExtra("Device", device);
		startActivity(intent);
	}
	
	/**
	 * Start the save snapshot asynctask
	 */
	private void startSaveSnapshotAsyncTask(Bitmap bitmap) {
		Log.d(TAG, "startSaveSnapshotAsyncTask"); 
		mSaveSnapshotAsyncTask = new SaveSnapshotAsyncTask(this);
		// The task is kept in a field so the snapshot callbacks can cancel it.
		mSaveSnapshotAsyncTask.execute(bitmap);
	}
	
	/**
	 * Cancel the save snapshot asynctask
	 */
	private void cancelSaveSnapshotAsyncTask() {
		Log.d(TAG, "cancelSaveSnapshotAsyncTask"); 
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                // Runs on the UI thread; only a task still RUNNING is cancelled, and a finished
                // one is left alone.
                if(mSaveSnapshotAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                	mSaveSnapshotAsyncTask.cancel(true);
                }
            }
        });
	}
	
	/**
	 * Show the progress dialog
	 */
	private void showProgressDialog(String message) {
		Log.d(TAG, "showProgressDialog"); 
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Removing any existing "progressDialog" fragment in the same transaction keeps at most
		// one such dialog; show commits the transaction.
		Fragment fragment = mFragmentManager.findFragmentByTag("progressDialog");
		if(fragment != null) {
			ft.remove(fragment);
		}
		ProgressDialogFragment.newInstance(message).show(ft, "progressDialog");
	}
	
	/**
	 * Hide the progress dialog
	 */
	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog"); 
		// Posted to the handler created in onCreate, so the removal runs on the main thread; if no
		// dialog is found, nothing is committed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}
	
	/**
	 * Show the error dialog
	 */
	private void showErrorDialog(String title, String message) {
		Log.d(TAG, "showErrorDialog"); 
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment fragment = mFragmentManager.findFragmentByTag("errorDialog");
		if(fragment != null) {
			ft.remove(fragment);
		}
		ErrorDialogFragment.newInstance(title, message).show(ft, "errorDialog");
	}
	
	/**
	 * Hide the error dialog
	 */
	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog"); 
		// Same pattern as hideProgressDialog for the "errorDialog" tag; called when the user
		// confirms the dialog.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment fragment = mFragmentManager.findFragmentByTag("errorDialog");
				if(fragment != null) {
					ft.remove(fragment).commit();
				}
			}
		});
	}
}
