/*
 * Runs a two-tab screen of devices and recordings that share one ViewPager, and drives the server
 * requests behind each tab. onCreate copies the connection settings from the DataController
 * singleton and asks for the recording list. Each server answer comes back through a listener
 * callback, which starts a background parse task; mParseIndex counts the parse tasks still
 * running, and the recording tab is refreshed once it drops to zero. A device click fetches and
 * parses stream profiles, then getStreamProfileParams picks the RTSP or MJPEG viewer. A recording
 * click may check the file size first, then downloads the file, which is deleted when the activity
 * resumes.
 */
package com.lanvirel.stanley;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.api.VHSApi;
import com.lanvirel.stanley.asynctasks.DownloadRecordingAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseRecordingsAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseStreamProfilesAsyncTask;
import com.lanvirel.stanley.fragments.AlertDialogFragment;
import com.lanvirel.stanley.fragments.DeviceListFragment;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.fragments.ProgressDialogFragment;
import com.lanvirel.stanley.fragments.RecordingListFragment;
import com.lanvirel.stanley.httpclient.HttpResponse;
import com.lanvirel.stanley.httpclient.MyHttpsClient;
import com.lanvirel.stanley.mjpegclient.MjpegVideoViewActivity;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.Recording;
import com.lanvirel.stanley.model.StreamProfile;
import com.lanvirel.stanley.rtspclient.RtspVideoViewActivity;
import com.lanvirel.stanley.storage.SharedPrefs;
import com.lanvirel.stanley.util.MediaScannerNotifier;
import com.lanvirel.stanley.util.TabsAdapter;
import com.lanvirel.stanley.util.Utils;

import java.io.File;

/**
 * Acts as the single listener for the tab adapter, both list fragments, every VHSApi request, the
 * three async tasks and the dialogs. Callbacks therefore share state through the fields below,
 * such as mDevice, mRecording and mRecordingUrl, which a click sets and a later callback reads.
 */
public class DeviceListActivity extends SherlockFragmentActivity
	implements TabsAdapter.OnTabChangedListener, 
			DeviceListFragment.OnDeviceListItemClickListener,
			RecordingListFragment.OnRecordingListItemClickListener,
			VHSApi.OnListRecordingsListener,
			ParseRecordingsAsyncTask.OnParseRecordingsListener,
			VHSApi.OnGetStreamProfilesListener,
			ParseStreamProfilesAsyncTask.OnParseStreamProfilesListener,
			VHSApi.OnGetRecordingSizeListener,
			DownloadRecordingAsyncTask.OnDownloadRecordingListener,
			ErrorDialogFragment.OnErrorDialogListener,
			AlertDialogFragment.OnAlertDialogListener {
	/**
	 * Prefix of the tags the pager's fragments are found by; getFragmentTagForIndex appends the
	 * pager id and the page index to it.
	 */
	private static final String PAGER_ADAPTER_ID = "android:switcher:";
	/**
	 * One menu item id shared by every device-filter entry, so onOptionsItemSelected tells the
	 * entries apart by their title.
	 */
	private static final int FILTER_DEVICES = -1;

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	/**
	 * Each task field holds the task started most recently of its kind; the matching cancel method
	 * reads it when its posted Runnable runs.
	 */
	private DownloadRecordingAsyncTask mDownloadRecordingAsyncTask;
	private ParseStreamProfilesAsyncTask mParseStreamProfilesAsyncTask;
	private ParseRecordingsAsyncTask mParseRecordingsAsyncTask;
	private FragmentManager mFragmentManager;
	private RecordingListFragment mRecordingListFragment;		
	private Handler mHandler;
	private SharedPrefs mSharedPrefs;
	private VHSApi mVHSApi;
	/**
	 * Built in onRecordingListItemClick and read by every path that starts a download: the direct
	 * start, the size check and the alert's Yes button.
	 */
	private String mRecordingUrl;
	private Device mDevice;	
	private Recording mRecording;
	private String mHost;
	private String mUserName;
	private String mPassword;
	private String mPort;
	private boolean mSsl;
	/**
	 * Chooses which DataController list a recording-row index refers to: all recordings when true,
	 * the device-filtered list when false.
	 */
	private boolean mAllRecordings;
	private String mRecordingFilePath;
	/**
	 * Set once a download finishes; while it is true, each onResume deletes the file at
	 * mRecordingFilePath.
	 */
	private boolean mDeleteRecording;
	private int mDeviceIndex;
	/**
	 * Number of recording parse tasks started and not yet reported complete.
	 */
	private int mParseIndex;

	private static final String TAG = DeviceListActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_device_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The handler and fragment manager of this instance.
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();
		mSharedPrefs = new SharedPrefs(this);

		// Create tabs
		mViewPager = (ViewPager)findViewById(R.id.pager);
		// A limit of one page each side keeps both tab fragments alive, so the recording fragment
		// can still be found by its tag while the device tab is showing.
		mViewPager.setOffscreenPageLimit(1);

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayHomeAsUpEnabled(true);

		mTabsAdapter = new TabsAdapter(this, mViewPager);

		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_activity_device_list),
				DeviceListFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_activity_recording_list),
				RecordingListFragment.class, null);

		// Counters start at zero; mParseIndex must be zero before any listRecordings answer
		// arrives, or the refresh in onParseRecordingsComplete never runs.
		mDeviceIndex = 0;	
		mParseIndex = 0;
		
		// Settings are copied once here; every later VHSApi in this class is built from these
		// copies.
		mHost = DataController.getInstance(getApplicationContext()).getHost();
		mPort = DataController.getInstance(getApplicationContext()).getPort();
		mUserName = DataController.getInstance(getApplicationContext()).getUserName();
		mPassword = DataController.getInstance(getApplicationContext()).getPassword();
		mSsl = DataController.getInstance(getApplicationContext()).isSsl();
		
		String startDate = Utils.getStartDateV1();
		String stopDate = Utils.getStopDateV1();
		String startTime = Utils.getStartTimeV2();
		String stopTime = Utils.getStopTimeV2();

		Log.d(TAG, "Start date = " + startDate);
		Log.d(TAG, "Stop date = " + stopDate);

		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		// The answer arrives in onListRecordingsComplete with the device name; the type filter and
		// date and time range are sent exactly as built above.
		mVHSApi.listRecordings("Device", false, "", 
				DataController.getInstance(getApplicationContext()).getSessionId(),
				"type[]=a&type[]=mr&type[]=cr",
				startDate, stopDate,
				startTime, stopTime,
				DataController.getInstance(getApplicationContext()).isServerVersionTwo(),
				1, 1);

		// The first list shown holds every recording, so row indexes refer to the full list.
		mAllRecordings = true;
		Toast.makeText(getApplicationContext(), "Loading recordings...", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();	
		Log.d(TAG, "onResume");

		// The fragment is looked up again on each resume, because the instance held from before
		// may have been replaced.
		mRecordingListFragment = (RecordingListFragment)mFragmentManager.findFragmentByTag(getFragmentTagForIndex(1));

		// The flag is not cleared here; it is cleared only by the next recording click, so until
		// then every resume retries the delete.
		if(mDeleteRecording) {
			deleteRecordingFromFile(mRecordingFilePath);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// The device and recording lists live in the shared singleton, so they are emptied here so
		// that a later instance starts with no stale entries.
		DataController.getInstance(getApplicationContext()).clearDeviceList();
		DataController.getInstance(getApplicationContext()).clearRecordingList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");

		getSupportMenuInflater().inflate(R.menu.tabs_adapter, menu);
		// Filter entries are added only when more than one device exists and the recording tab
		// (index 1) is selected.
		if(DataController.getInstance(getApplicationContext()).getDevices().size() > 1) {
			switch(getSupportActionBar().getSelectedNavigationIndex()) {
			case 1:
				menu.add(0, FILTER_DEVICES, 0, "All");
				// The order value grows for every device, connected or not, so each entry keeps
				// its position in the map: with A connected, B disconnected and C connected, the
				// orders are All 0, A 1, C 3.
				int order = 1;
				for(Device device : DataController.getInstance(getApplicationContext()).getDevices().values()) {
					if(device.isConnected()) {
						menu.add(0, FILTER_DEVICES, order, device.getName());
					}
					order++;
				}
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
		case FILTER_DEVICES:
			// Entries are matched on the title text: "All" restores the full list, and any other
			// title is read as a device name.
			if(item.getTitle().equals("All")) {
				mAllRecordings = true;
				setRecordingListAdapter();
			} else {
				mAllRecordings = false;
				// The chosen device is kept in mDevice, and the filtered list is built for its
				// name.
				mDevice = DataController.getInstance(getApplicationContext()).getDeviceForName(item.getTitle().toString());
				setRecordingListAdapterForDevice(mDevice.getName());
			}
			setTitle("Recordings - " + item.getTitle().toString());
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
	}

	/*
	 * TabsAdapter.OnTabChangedListener
	 */	
	@Override
	public void onTabChanged() {
		Log.d(TAG, "onTabChanged");
		// Invalidating the menu makes onCreateOptionsMenu run again, so the filter entries appear
		// only on the recording tab.
		supportInvalidateOptionsMenu();
		switch(getSupportActionBar().getSelectedNavigationIndex()) {
		case 0:		
			setTitle(R.string.title_activity_device_list);
			break;
		case 1:
			setTitle(R.string.title_activity_recording_list);
			break;
		}
	}

	/*
	 * DeviceListFragment.OnDeviceListItemClickListener
	 */	
	@Override
	public void onDeviceListItemClick(int index) {
		Log.d(TAG, "onDeviceListItemClick");
		if(DataController.getInstance(getApplicationContext()).isNetworkAvailable()) {
			mDeviceIndex = index;
			mDevice = DataController.getInstance(getApplicationContext()).getDeviceAtIndex(mDeviceIndex);
			if(mDevice.isConnected()) {
				// The progress dialog is hidden later, by getStreamProfileParams or by a failure
				// callback.
				showProgressDialog("Loading...");
				// On these two server versions the stream profiles are fetched and parsed first.
				// Any other version goes straight to getStreamProfileParams(false), which picks a
				// resolution from the screen width.
				if(DataController.getInstance(getApplicationContext()).isServerVersionTwoTen() ||
						DataController.getInstance(getApplicationContext()).isServerVersionTwoTwenty()) {
					mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
					mVHSApi.getStreamProfiles(mDevice.getId(), 
								DataController.getInstance(getApplicationContext()).getSessionId());
				} else {
					getStreamProfileParams(false);
				}
			} else {
				showErrorDialog("Cannot Connect", "This device is disabled or disconnected.");
			}
		} else {
			showErrorDialog("View Device", "No Internet or WIFI connection available.");
		}
	}

	@Override
	public void onDeviceRecordingItemClick(int index) {
		Log.d(TAG, "onDeviceRecordingItemClick");
		mDevice = DataController.getInstance(getApplicationContext()).getDeviceAtIndex(index);
		startRecordingListActivity(index);
	}

	/*
	 * RecordingListFragment.OnRecordingListItemClickListener
	 */	
	@Override
	public void onRecordingListItemClick(int index) {
		Log.d(TAG, "onRecordingListItemClick");
		if(DataController.getInstance(getApplicationContext()).isNetworkAvailable()) {
			// Clearing the flag means the file from an earlier download is no longer deleted on
			// resume.
			mDeleteRecording = false;
			showProgressDialog("Loading...");
			// The clicked index is resolved against the same list the fragment is showing, full or
			// filtered.
			if(mAllRecordings) {
				mRecording = DataController.getInstance(getApplicationContext()).getRecordingAtIndex(index);
			} else {
				mRecording = DataController.getInstance(getApplicationContext()).getFilteredRecordingAtIndex(index);
			}

			// The URL is built only for servers of version two; otherwise mRecordingUrl keeps
			// whatever value it already had.
			if(DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				mRecordingUrl = Utils.buildRecordingUrlV2(mSsl, mHost, mPort, mRecording.getRecordingId(),
									DataController.getInstance(getApplicationContext()).getSessionId());
			}
				
			// With the size warning turned on, the download waits for onGetRecordingSizeComplete,
			// which either starts it or asks the user first.
			if(mSharedPrefs.isFileSizeWarning()) {				
				mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
				mVHSApi.getRecordingSize(mRecording.getRecordingId(), 
						DataController.getInstance(getApplicationContext()).getSessionId());
			} else {
				startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
			}
		} else {
			showErrorDialog("View Recording", "No Internet or WIFI connection available.");
		}
	}

	/*
	 * VHSApi.OnListRecordingsListener
	 */	
	@Override
	public void onListRecordingsComplete(HttpResponse response, 
			org.apache.http.HttpResponse responseHttps, String deviceName) {
		Log.d(TAG, "onListRecordingsComplete " + deviceName);
		// The plain client's response is checked first, then the Apache one. If neither has status
		// 200, nothing further happens, and no parse task is started or counted.
		if(response != null && response.getStatus() == 200) {
			// A body that does not pass Utils.isRecordings starts no task, so the counter stays
			// unchanged.
			if(Utils.isRecordings(response.getBodyAsString())) {
				startParseRecordingsAsyncTask(response.getBodyAsString(), deviceName, false);
				// The counter is raised once for each task started; onParseRecordingsComplete
				// lowers it.
				++mParseIndex;
			} 
		} else if(responseHttps != null && responseHttps.getStatusLine().getStatusCode() == 200) {
			try {
				// If reading the HTTPS body throws, the failure is shown and no parse task is
				// started or counted.
				String body = MyHttpsClient.getBodyAsString(responseHttps.getEntity().getContent());
				if(Utils.isRecordings(body)) {
					startParseRecordingsAsyncTask(body, deviceName, false);
					++mParseIndex;
				}
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("List Recordings", "Request Failed: " + e.getMessage());
			}
		}
	}

	/*
	 * ParseRecordingsAsyncTask.OnParseRecordingsListener
	 */	
	@Override
	public void onParseRecordingsComplete() {
		Log.d(TAG, "onParseRecordingsComplete");
		
		// For example, answers for two devices start two tasks and raise the counter to 2. The
		// first completion brings it to 1, and the second brings it to 0, which sorts the
		// recordings and refreshes the list once.
		--mParseIndex;
		if(mParseIndex == 0) {
			// The cancel is posted to the handler and takes effect only if the task still reports
			// RUNNING.
			cancelParseRecordingsAsyncTask();
			DataController.getInstance(getApplicationContext())
				.sortRecordings(DataController.getInstance(getApplicationContext()).getAllRecordings());		
			setRecordingListAdapter();			
		}
	}

	/*
	 * ParseRecordingsAsyncTask.OnParseRecordingsListener
	 */		
	@Override
	public void onParseRecordingsError(String title, String message) {
		Log.d(TAG, "onParseRecordingsError");
		// The counter is left unchanged here; only the error dialog is shown.
		showErrorDialog(title, message);
	}

	/*
	 * VHSApi.OnGetStreamProfilesListener
	 */		
	@Override
	public void onGetStreamProfilesComplete(HttpResponse response, org.apache.http.HttpResponse responseHttps) {
		Log.d(TAG, "onGetStreamProfilesComplete");
		if(response != null && response.getStatus() == 200) {			
			// Parses the profiles for mDevice, the device set in onDeviceListItemClick.
			startParseStreamProfilesAsyncTask(response.getBodyAsString(), mDevice.getId());					
		} else if(responseHttps != null && responseHttps.getStatusLine().getStatusCode() == 200) {
			try {
				startParseStreamProfilesAsyncTask(MyHttpsClient.getBodyAsString(responseHttps.getEntity().getContent()), mDevice.getId());
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("Get Stream Profiles", "Request Failed: " + e.getMessage());
			}
		}
	}

	/*
	 * ParseStreamProfilesAsyncTask.OnParseStreamProfilesListener
	 */		
	@Override
	public void onParseStreamProfilesComplete() {
		Log.d(TAG, "onParseStreamProfilesComplete");
		cancelParseStreamProfilesAsyncTask();
		// True tells getStreamProfileParams to choose among the parsed profiles rather than pick a
		// resolution.
		getStreamProfileParams(true);
	}

	/*
	 * ParseStreamProfilesAsyncTask.OnParseStreamProfilesListener
	 */	
	@Override
	public void onParseStreamProfilesError(String title, String message) {
		Log.d(TAG, "onParseStreamProfilesError");
		// Hides the progress dialog from the device click before the error appears.
		hideProgressDialog();
		cancelParseStreamProfilesAsyncTask();
		showErrorDialog(title, message);
	}

	/* 
	 * VHSApi.OnGetRecordingSizeListener
	 */
	@Override
	public void onGetRecordingSizeComplete(HttpResponse response, org.apache.http.HttpResponse responseHttps) {
		Log.d(TAG, "onGetRecordingSizeComplete");
		// Minus one marks that no size could be read.
		long kilobytes = -1;
		if(response != null && response.getStatus() == 200) {
			// The size is the length of the response body: a byte count here, and a character
			// count on the HTTPS path below.
			kilobytes = response.getBody().length;
		} else if(responseHttps != null && responseHttps.getStatusLine().getStatusCode() == 200) {
			try {
				String body = MyHttpsClient.getBodyAsString(responseHttps.getEntity().getContent());
				kilobytes = body.length();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// kilobytes stays -1 when neither response was 200 or reading the body threw. In that case
		// no alert and no download is started, and the failure is shown.
		if(kilobytes != -1) {
			// Integer division by 1000, then compared with 10240: a body of 12,000,000 gives
			// 12000, so the alert is shown, while 5,000,000 gives 5000 and the download starts at
			// once.
			kilobytes = kilobytes / 1000;
			Log.i(TAG, "Content Length Kilobytes " + kilobytes);
			if(kilobytes >= 10240L) {
				showAlertDialog("Play recording", 
						"Video file is greater than 10 Megabytes and may take a little time to download, do you wish to continue?",
						"Yes", "No");
			} else {
				startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
			}
		} else {
			onRequestFailed("Get Recording", "Request Failed");
		}
	}

	/*
	 * DownloadRecordingAsyncTask.OnDownloadRecordingListener
	 */	
	@Override
	public void onDownloadRecordingComplete(String filePath) {
		Log.d(TAG, "onDownloadRecordingComplete");
		hideProgressDialog();
		cancelDownloadRecordingAsyncTask();		
		// The media scanner is told about the new file. The progress dialog is hidden first, since
		// the download has ended.
		new MediaScannerNotifier(getApplicationContext(), filePath, null);
		mRecordingFilePath = filePath;
		// The file is deleted by the next onResume.
		mDeleteRecording = true;
	}

	/*
	 * DownloadRecordingAsyncTask.OnDownloadRecordingListener
	 */	
	@Override
	public void onDownloadRecordingFailed(String title, String message) {
		Log.d(TAG, "onDownloadRecordingFailed");
		hideProgressDialog();
		cancelDownloadRecordingAsyncTask();
		showErrorDialog(title, message);
	}

	/*
	 * ErrorDialogFragment.OnErrorDialogListener
	 */	
	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	/*
	 * AlertDialogFragment.OnAlertDialogListener
	 */	
	@Override
	public void onPositiveButtonAlertDialog() {
		Log.d(TAG, "onPositiveButtonAlertDialog");
		hideAlertDialog();
		// The download reuses the recording and URL stored by the click that led to this alert.
		startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
	}

	/*
	 * AlertDialogFragment.OnAlertDialogListener
	 */	
	@Override
	public void onNegativeButtonAlertDialog() {
		Log.d(TAG, "onNegativeButtonAlertDialog");
		// The progress dialog shown by the recording click is still up when No is pressed, so it
		// is hidden along with the alert.
		hideProgressDialog();
		hideAlertDialog();		
	}

	/*
	 * VHSApi.OnListRecordingsListener, 
	 * VHSApi.OnGetStreamProfilesListener, 
	 * VHSApi.OnGetRecordingSizeListener
	 */		
	@Override
	public void onRequestFailed(String title, String message) {		
		Log.d(TAG, "onRequestFailed");
		// Used both by VHSApi failures and by the local catch blocks; it hides any progress dialog
		// and then shows the error.
		hideProgressDialog();
		showErrorDialog(title, message);
	}

	private String getFragmentTagForIndex(int index) {
		Log.d(TAG, "getFragmentTagForIndex");
		StringBuilder sb = new StringBuilder();
		sb.append(PAGER_ADAPTER_ID);
		// For index 1 the tag is "android:switcher:", then the numeric value of R.id.pager, then
		// ":1".
		return sb.append(R.id.pager).append(":").append(index).toString();
	}

	private void setRecordingListAdapter() {
		Log.d(TAG, "setRecordingListAdapter");
		mRecordingListFragment = (RecordingListFragment)mFragmentManager.findFragmentByTag(getFragmentTagForIndex(1));			
		// The fragment may not exist yet, for example before the pager has created it; the refresh
		// is then skipped.
		if(mRecordingListFragment != null)
			mRecordingListFragment.setListAdapter();
	}

	private void setRecordingListAdapterForDevice(String deviceName) {
		Log.d(TAG, "setRecordingListAdapterForDevice");
		mRecordingListFragment = (RecordingListFragment)mFragmentManager.findFragmentByTag(getFragmentTagForIndex(1));			
		if(mRecordingListFragment != null) {
			mRecordingListFragment.setListAdapterForDevice(false, deviceName);
		}
	}

	private void getStreamProfileParams(boolean isStreamProfile) {
		Log.d(TAG, "getStreamProfileParams");
		boolean rtsp = false;
		String resolution = null;

		// The device is fetched again by id, so the profiles the parse task stored in
		// DataController are visible here.
		mDevice = DataController.getInstance(getApplicationContext()).getDeviceForKey(mDevice.getId());

		if(isStreamProfile) {	
			// Only profiles whose video source equals the camera number and whose resolution is in
			// the live-resolution list are considered.
			for(StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
				if(mDevice.getCameraNumber().equals(streamProfile.getVideoSource()) 
						&& mDevice.getCapabilities().getLiveResolutions().contains(streamProfile.getResolution())) {

					if(mSharedPrefs.isRtsp()) {
						// With RTSP preferred, the first matching h264 profile whose name does not
						// contain "torage" wins and ends the loop. A jpeg match only records its
						// id and the loop goes on, so the last jpeg is kept unless an h264 is
						// found later. If no profile matches, rtsp stays false and the MJPEG
						// viewer opens.
						if(streamProfile.getVideoCodec().equals("h264")) {
							if(!(streamProfile.getName().indexOf("torage") != -1)) {
								mDevice.setActiveStreamProfileId(streamProfile.getId());
								rtsp = true;
								break;
							}
						} else if(streamProfile.getVideoCodec().equals("jpeg")) {
							mDevice.setActiveStreamProfileId(streamProfile.getId());
						}
					} else {
						// Without RTSP, the first matching jpeg profile is chosen.
						if(streamProfile.getVideoCodec().equals("jpeg")) {
							mDevice.setActiveStreamProfileId(streamProfile.getId());
							break;
						}
					}
				}
			}
		} else {
			// Without profiles, the preference alone selects RTSP, and the resolution is the
			// device's best live resolution for the display width in pixels.
			if(mSharedPrefs.isRtsp()) {
				rtsp = true;
			}
			int width = Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x;
			resolution = mDevice.getBestLiveResolution(width);
		}

		hideProgressDialog();
		startVideoViewActivity(rtsp, isStreamProfile, resolution);
	}

	private void startVideoViewActivity(boolean isRtsp, boolean isStreamProfile, String resolution) {
		Log.d(TAG, "startVideoViewActivity");
		Intent intent;
		if(isRtsp) {
			intent = new Intent(getApplicationContext(), RtspVideoViewActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), MjpegVideoViewActivity.class);
		}
		intent.putExtra("Device", mDevice);
		intent.putExtra("IsStreamProfile", isStreamProfile);
		// Resolution is null whenever profiles were used, since only the width-based branch sets
		// it.
		intent.putExtra("Resolution", resolution);
		startActivity(intent);
	}

	private void startRecordingListActivity(int index) {
		Log.d(TAG, "startRecordingListActivity");
		hideProgressDialog();			
		Intent intent = new Intent(getApplicationContext(), RecordingListActivity.class);
		intent.putExtra("Device", mDevice);
		startActivity(intent);			
	}

	private void startParseStreamProfilesAsyncTask(String response, String id) {
		Log.d(TAG, "startParseStreamProfilesAsyncTask");
		mParseStreamProfilesAsyncTask = new ParseStreamProfilesAsyncTask(this);
		mParseStreamProfilesAsyncTask.execute(response, id);
	}

	private void cancelParseStreamProfilesAsyncTask() {		
		Log.d(TAG, "cancelParseStreamProfilesAsyncTask");
		// Posting defers the check to the handler's thread. The field is read when the Runnable
		// runs, so a task started in between is the one checked, and a task not RUNNING is left
		// alone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mParseStreamProfilesAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mParseStreamProfilesAsyncTask.cancel(true);
				}
			}
		});	
	}
	
	private void startParseRecordingsAsyncTask(String response, String deviceName, boolean searchEvent) {
		Log.d(TAG, "startParseRecordingsAsyncTask");
		mParseRecordingsAsyncTask = new ParseRecordingsAsyncTask(this, searchEvent);
		mParseRecordingsAsyncTask.execute(response, deviceName);
	}
	
	private void cancelParseRecordingsAsyncTask() {
		Log.d(TAG, "cancelParseRecordingsAsyncTask");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mParseRecordingsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mParseRecordingsAsyncTask.cancel(true);
				}
			}
		});	
	}

	private void startDownloadRecordingAsyncTask(String url, String recordingId) {
		Log.d(TAG, "startDownloadRecordingAsyncTask");
		mDownloadRecordingAsyncTask = new DownloadRecordingAsyncTask(this);
		mDownloadRecordingAsyncTask.execute(url, recordingId);			
	}

	private void cancelDownloadRecordingAsyncTask() {
		Log.d(TAG, "cancelDownloadRecordingAsyncTask");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mDownloadRecordingAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mDownloadRecordingAsyncTask.cancel(true);
				}
			}
		});	
	}

	private void showProgressDialog(String text) {
		Log.d(TAG, "showProgressDialog");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Any dialog already under the same tag is removed in the same transaction that shows the
		// new one, so at most one progress dialog is attached.
		Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ProgressDialogFragment.newInstance(text).show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");
		// Removal is posted, so it runs after the current callback returns; nothing is committed
		// when no dialog with the tag is found.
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

	private void showErrorDialog(String title, String message) {
		Log.d(TAG, "showErrorDialog");
		// Same replace-then-show pattern as the progress dialog, under its own tag, so an error
		// dialog and a progress dialog can be attached at once.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ErrorDialogFragment.newInstance(title, message).show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Called from the OK button; removes the dialog by its tag.
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});		
	}

	private void showAlertDialog(String title, String message, String positiveButton, String negativeButton) {
		Log.d(TAG, "showAlertDialog");

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		// Create and show the dialog.
		AlertDialogFragment.newInstance(title, 
				message,
				positiveButton, 
				negativeButton).show(ft, "alertDialog");
	}

	private void hideAlertDialog() {
		Log.d(TAG, "hideAlertDialog");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removes the alert after either button; the Yes path has already started the
				// download by the time this posted removal runs.
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});		
	}

	public void deleteRecordingFromFile(String filePath) {
		Log.d(TAG, "deleteRecordingFromFile");
		File file = new File(filePath);
		if(file != null) {
			// Deletes only an existing file; the result of delete() is not checked, and the log
			// line is written either way.
			if (file.exists()) {
				file.delete();
				Log.i(TAG, "Recording deleted: " + filePath);
			}    
		}
	}
}
