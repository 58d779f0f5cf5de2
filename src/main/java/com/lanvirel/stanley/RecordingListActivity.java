package com.lanvirel.stanley;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.api.VHSApi;
import com.lanvirel.stanley.asynctasks.DownloadRecordingAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseRecordingsAsyncTask;
import com.lanvirel.stanley.fragments.AlertDialogFragment;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.fragments.ProgressDialogFragment;
import com.lanvirel.stanley.fragments.RecordingListFragment;
import com.lanvirel.stanley.httpclient.HttpResponse;
import com.lanvirel.stanley.httpclient.MyHttpsClient;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.Recording;
import com.lanvirel.stanley.storage.SharedPrefs;
import com.lanvirel.stanley.util.MediaScannerNotifier;
import com.lanvirel.stanley.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingListActivity extends SherlockFragmentActivity implements RecordingListFragment.OnRecordingListItemClickListener,
						VHSApi.OnGetRecordingCountListener, VHSApi.OnListRecordingsListener, ParseRecordingsAsyncTask.OnParseRecordingsListener, 
						VHSApi.OnGetRecordingSizeListener, DownloadRecordingAsyncTask.OnDownloadRecordingListener, AlertDialogFragment.OnAlertDialogListener,
						ErrorDialogFragment.OnErrorDialogListener {
		
	private static final String TAG = RecordingListActivity.class.getSimpleName();
	private static final int SEARCH_RECORDINGS_REQUEST_CODE = 1;
	/**
	 * Page size shared by getOffset, updatePagingTitle and the arrow visibility check.
	 */
	private static final int PAGE_LIMIT = 100;
	
	private Device mDevice;
	private Recording mRecording;
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private boolean mSsl;
	private String mStartDate;
	private String mStopDate;
	private String mStartTime;
	private String mStopTime;
	private String mType;
	private int mTotalNumberOfPages;
	private int mPageIndex;
	private int mTotalRecordings;
	
	private String mRecordingUrl;
	private String mRecordingFilePath;

	private Handler mHandler;
	private SharedPrefs mSharedPrefs;
	private VHSApi mVHSApi;
	private ParseRecordingsAsyncTask mParseRecordingsAsyncTask;
	private DownloadRecordingAsyncTask mDownloadRecordingAsyncTask;
	private FragmentManager mFragmentManager;
	private RecordingListFragment mRecordingListFragment;
	
	private boolean mActivityResultNewSearch;
	private boolean mDeleteRecording;
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        setContentView(R.layout.activity_recording_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Posted runnables use this instance's handler and fragment manager.
		mHandler = new Handler();
        mFragmentManager = getSupportFragmentManager();
        mSharedPrefs = new SharedPrefs(this);
        
        if (getIntent().getExtras() != null) {
        	mDevice = (Device) getIntent().getExtras().getSerializable("Device");
			setTitle(mDevice.getName());
        }
        
        mRecordingListFragment = (RecordingListFragment) mFragmentManager.findFragmentById(R.id.recording_list_fragment);
        
        mPageIndex = 1;
        mTotalNumberOfPages = 1;
        
		mHost = DataController.getInstance(getApplicationContext()).getHost();
        mPort = DataController.getInstance(getApplicationContext()).getPort();
        mUserName = DataController.getInstance(getApplicationContext()).getUserName();
        mPassword = DataController.getInstance(getApplicationContext()).getPassword();
        mSsl = DataController.getInstance(getApplicationContext()).isSsl();
        
        mStartDate = Utils.getStartDateV1();
        mStopDate = Utils.getStopDateV1();
        mStartTime = Utils.getStartTimeV2();
        mStopTime = Utils.getStopTimeV2();
        
        // Search all recordings by default
        mType = "type[]=a&type[]=mr&type[]=cr";
	
        // Default search on startup
        startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getOffset());
    }
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
		// onActivityResult runs before onResume, so a flag set there is seen by the resume that
		// follows. Clearing it here limits the progress dialog to that one resume.
		mActivityResultNewSearch = false;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// startSearch reads mDevice, so the activity needs the "Device" extra to be present.
		if (mActivityResultNewSearch) {
			showProgressDialog("Loading...");
		}
		
		if (mDeleteRecording) {
			// The flag is not cleared after deleting, so every later resume tries again until the
			// next item click. The exists() check makes these repeats do nothing.
			deleteRecordingFromFile(mRecordingFilePath);
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(TAG, "onDestroy");
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		
		switch (requestCode) {
			case SEARCH_RECORDINGS_REQUEST_CODE: {
				switch (resultCode) {
					case RESULT_OK:
						// On RESULT_OK, data must be non-null and carry all five extras; the
						// search parameters are read from them.
						mActivityResultNewSearch = true;
						// Paging restarts at page 1 because the new filters give a different
						// result set.
						mPageIndex = 1;					// New recording search, reset paging info
						mTotalNumberOfPages = 1;
						mTotalRecordings = 0;
						mStartDate = data.getExtras().getString("StartDate");
						mStopDate = data.getExtras().getString("EndDate");
						mStartTime = data.getExtras().getString("StartTime");
						mStopTime = data.getExtras().getString("EndTime");
						mType = data.getExtras().getString("RecordingType");
						
						if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
							// Get a total count of recordings to determine how many pages in paging info
			    			getRecordingCount(mDevice.getId(),
			    					DataController.getInstance(getApplicationContext()).getSessionId(),
			    					mStartTime, mStopTime);
			    		}
						
						startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getOffset());
						break;
					case RESULT_CANCELED:
						mActivityResultNewSearch = false;
						break;
				}
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
        getSupportMenuInflater().inflate(R.menu.recording_list, menu);
        
        // Arrows appear only when more than PAGE_LIMIT recordings are counted. mTotalRecordings
        // changes only through a count response, and a count is requested only after a search
        // returns from SearchRecordingActivity on a version two server. Until then the startup
        // search shows no arrows.
        if (mTotalRecordings > PAGE_LIMIT) { 
			// Because the arrows show only inside the page range, mPageIndex stays between 1 and
			// mTotalNumberOfPages when the previous and next items are used.
			if (mPageIndex < mTotalNumberOfPages) {
				// Display next page arrow if current page index is less than total pages
				menu.findItem(R.id.action_navigation_next).setVisible(true);
			}
			if (mPageIndex > 1) {
				// Display previous page arrow if current page index is greater than 1
				menu.findItem(R.id.action_navigation_previous).setVisible(true);
			}
		} else {
			// If only 1 page, don't display page navigation
			menu.findItem(R.id.action_navigation_next).setVisible(false);
			menu.findItem(R.id.action_navigation_previous).setVisible(false);
		}
		
        return true;
    }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_navigation_previous:
				mPageIndex--;
				startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getOffset());
				break;
			case R.id.action_navigation_next:
				mPageIndex++;
				startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getOffset());
				break;
			case R.id.action_search:
				startActivityForResult(new Intent(getApplicationContext(), 
	        			SearchRecordingActivity.class), SEARCH_RECORDINGS_REQUEST_CODE);
				break;
		}
		
		return true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Log.d(TAG, "onBackPressed");
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.fragments.RecordingListFragment.OnRecordingListItemClickListener#onRecordingListItemClick
	 */
	@Override
	public void onRecordingListItemClick(final int index) {
        Log.d(TAG, "onRecordingListItemClick");
		
        if (DataController.getInstance(getApplicationContext()).isNetworkAvailable()) {
			// Clear the flag so that onResume does not try to delete the previous file while this
			// recording is loading.
			mDeleteRecording = false;
			
        	showProgressDialog("Loading...");
        	
        	mRecording = mDevice.getRecordingAtIndex(index);
        	
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				// mRecordingUrl is assigned only for version two servers; otherwise it keeps the
				// value it held before. The download and the alert dialog callbacks read this
				// field later.
				mRecordingUrl = Utils.buildRecordingUrlV2(mSsl, mHost, mPort, mRecording.getRecordingId(),
						DataController.getInstance(getApplicationContext()).getSessionId());
	    	}
			
			if (mSharedPrefs.isFileSizeWarning()) {
				// This is only a size check. The download itself starts from
				// onGetRecordingSizeComplete or from the alert dialog's positive button.
				mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
				mVHSApi.getRecordingSize(mRecording.getRecordingId(),
						DataController.getInstance(getApplicationContext()).getSessionId());
			} else {
				startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
			}
        } else {
        	// Display error message
        	showErrorDialog("View Recording", "No Internet or WIFI connection available.");
        }
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.api.VHSApi.OnGetRecordingCountListener#onGetRecordingCountComplete
	 */
	@Override
	public void onGetRecordingCountComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onGetRecordingCountComplete");
		
		// parseRecordingCountResponse adds to mTotalRecordings with +=, so the total is zeroed
		// first. Without this, one search's count would pile onto the last one. A failed or
		// non-200 response leaves the total at 0.
		mTotalRecordings = 0;
		
		if (httpResponse != null && httpResponse.getStatus() == 200) {
			parseRecordingCountResponse(httpResponse.getBodyAsString());
		} else if (httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
			try {
				parseRecordingCountResponse(
						MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.api.VHSApi.OnListRecordingsListener#onListRecordingsComplete
	 */
	@Override
	public void onListRecordingsComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse,
			String deviceName) {
		Log.d(TAG, "onListRecordingsComplete");
		
		// The count request and the list request both run after a new search, in either order.
		// Both call updatePagingTitle, so the title is right once both have answered.
		updatePagingTitle();
		hideProgressDialog();
		
		// Important, before parsing remove all previous recordings from the device
		DataController.getInstance(getApplicationContext()).getDeviceForKey(
				mDevice.getId()).getRecordings().clear();
		
		// For a non-200 response, the stored recordings are already cleared and the progress
		// dialog hidden, but the list fragment is not refreshed.
		if (httpResponse != null && httpResponse.getStatus() == 200) {
			// Parse recordings 
			if (Utils.isRecordings(httpResponse.getBodyAsString())) {
				startParseRecordingsAsyncTask(httpResponse.getBodyAsString(), deviceName, true);
			} else {
				// No recordings to parse
				mRecordingListFragment.setListAdapterForDevice(true, mDevice.getId());
			}
		} else if (httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
			// Parse recordings
			try {
				String body = MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent());
				
		        if (Utils.isRecordings(body)) {
		        	startParseRecordingsAsyncTask(body, deviceName, true);
		        } else {
		        	// No recordings to parse
		        	mRecordingListFragment.setListAdapterForDevice(true, mDevice.getId());
		        }
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("List Recordings", "Request Failed: " + e.getMessage());
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.asynctasks.ParseRecordingsAsyncTask.OnParseRecordingsListener#onParseRecordingsComplete
	 */
	@Override
	public void onParseRecordingsComplete() {
		Log.d(TAG, "onParseRecordingsComplete");
		
		cancelParseRecordingsAsyncTask();
		
		// Get updated device with newly parsed recordings
		mDevice = DataController.getInstance(getApplicationContext()).getDeviceForKey(mDevice.getId());
       	mRecordingListFragment.setListAdapterForDevice(true, mDevice.getId());
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.asynctasks.ParseRecordingsAsyncTask.OnParseRecordingsListener#onParseRecordingsError
	 */
	@Override
	public void onParseRecordingsError(String alertTitle, String alertMessage) {
		Log.d(TAG, "onParseRecordingsError");
		
		cancelParseRecordingsAsyncTask();
		showErrorDialog(alertTitle, alertMessage);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.api.VHSApi.OnGetRecordingSizeListener#onGetRecordingSizeComplete
	 */
	@Override
	public void onGetRecordingSizeComplete(HttpResponse httpResponse, org.apache.http.HttpResponse httpsResponse) {
		Log.d(TAG, "onGetRecordingSizeComplete");
		
		long contentLength = -1;
		
		if (httpResponse != null && httpResponse.getStatus() == 200) {
			contentLength = httpResponse.getBody().length;
		} else if (httpsResponse != null && httpsResponse.getStatusLine().getStatusCode() == 200) {
			try {
				contentLength = MyHttpsClient.getBodyAsString(
						httpsResponse.getEntity().getContent()).length();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A contentLength of -1 means the response failed or was not 200. In that case neither the
		// warning nor the download is started, and the failure is shown.
		if (contentLength != -1) {
			// Bytes are divided by 1000, not 1024. For example, 10,240,000 bytes becomes 10240 KB
			// and reaches the warning threshold, while 10,239,999 bytes becomes 10239 and plays at
			// once. On the https path the length is counted in characters of the body string.
			contentLength = contentLength / 1000;
			Log.i(TAG, "Content Length Kilobytes " + contentLength);
			
			// Content length is now in kilobytes
			// If greater than 10MB (10240KB), display warning of large file size and options
			if (contentLength >= 10240) {
				showAlertDialog("Play recording", 
						"Video file is greater than 10 Megabytes and may take a little time to download, do you wish to continue?", 
						"Yes", "No");
			} else {
				// Play video
				startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
			}
		} else {
			onRequestFailed("Get Recording", "Request Failed");
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.asynctasks.DownloadRecordingAsyncTask.OnDownloadRecordingListener#onDownloadRecordingComplete
	 */
	@Override
	public void onDownloadRecordingComplete(String recordingFilePath) {
		Log.d(TAG, "onDownloadRecordingComplete");
		
		hideProgressDialog();
		cancelDownloadRecordingAsyncTask();
		
		new MediaScannerNotifier(getApplicationContext(), recordingFilePath, null);
		
		// Store the path so the next onResume deletes the downloaded file.
		mRecordingFilePath = recordingFilePath;
		
		// Confirm that flag is set so the recording can be deleted onResume
		mDeleteRecording = true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.asynctasks.DownloadRecordingAsyncTask.OnDownloadRecordingListener#onDownloadRecordingFailed
	 */
	@Override
	public void onDownloadRecordingFailed(String alertTitle, String alertMessage) {
		Log.d(TAG, "onDownloadRecordingFailed");

		hideProgressDialog();
		cancelDownloadRecordingAsyncTask();
		showErrorDialog(alertTitle, alertMessage);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.fragments.ErrorDialogFragment.OnErrorDialogListener#onOkErrorDialog
	 */
	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		
		hideErrorDialog();
	}


	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.fragments.AlertDialogFragment.OnAlertDialogListener#onPositiveButtonAlertDialog
	 */
	@Override
	public void onPositiveButtonAlertDialog() {
		Log.d(TAG, "onPositiveButtonAlertDialog");
		
		hideAlertDialog();
		
		// Play video
		startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.lanvirel.stanley.fragments.AlertDialogFragment.OnAlertDialogListener#onNegativeButtonAlertDialog
	 */
	@Override
	public void onNegativeButtonAlertDialog() {
		Log.d(TAG, "onNegativeButtonAlertDialog");
		
		// Declining the warning starts no download, so the progress dialog shown on item click is
		// closed here.
		hideProgressDialog();
		hideAlertDialog();
	}
	

	@Override
	public void onRequestFailed(String alertTitle, String alertMessage) {
		Log.d(TAG, "onRequestFailed");
		
		// This closes the progress dialog that startSearch or the item click opened, when a
		// request fails.
		hideProgressDialog();
		showErrorDialog(alertTitle, alertMessage);
	}
	

	/**
	 * Updates the title to display paging information 
	 */
	private void updatePagingTitle() {
		Log.d(TAG, "updatePagingTitle");
		
		// Number of pages needed for the total recordings at the page limit
		mTotalNumberOfPages = (mTotalRecordings % PAGE_LIMIT == 0) ? mTotalRecordings / PAGE_LIMIT
				: mTotalRecordings / PAGE_LIMIT + 1;
		
		// Prevent 0 of 0 pages display
		if (mTotalNumberOfPages == 0) {
			mTotalNumberOfPages = 1;
		}
		
		//Must be run on UI thread
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle("Recordings" + " - Page " + mPageIndex + " of " + mTotalNumberOfPages);
				// This re-runs onCreateOptionsMenu, so the next and previous arrows follow the new
				// page count.
				supportInvalidateOptionsMenu();
			}
		});
	}
	
	
	/**
	 * Returns the calculated offset used in searching recordings
	 * @return offset
	 */
	private int getOffset() {
		Log.d(TAG, "getOffset");
		
		// The first page always starts at offset 1
		int offset = 1;
		if (mPageIndex > 1) {
			// Page 1 asks for offset 1; later pages ask for (page - 1) * PAGE_LIMIT + 1. For
			// example, page 2 gives 101 and page 3 gives 201.
			offset = (mPageIndex - 1) * PAGE_LIMIT + 1;
		} 
		
		return offset;
	}
	
	
	/**
	 * Method used to get total recordings 
	 * 
	 * Gets a count of all the recordings types: scheduled, manual and alarm recordings
	 * 
	 * @param deviceId
	 * @param sessionId
	 * @param startTime
	 * @param stopTime
	 */
	private void getRecordingCount(final String deviceId, final String sessionId, final String startTime, 
			final String stopTime) {
    	Log.d(TAG, "getRecordingCount");

    	mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		mVHSApi.getRecordingCount(deviceId, sessionId, startTime, stopTime);
	}
	
	
	/**
	 * Search for recordings using the provided parameters
	 * 
	 * @param type
	 * @param startDate
	 * @param stopDate
	 * @param startTime
	 * @param stopTime
	 * @param offset
	 */
	private void startSearch(String type, String startDate, String stopDate, String startTime,
			String stopTime, int offset) {
		Log.d(TAG, "startSearch");
		
    	showProgressDialog("Loading...");
    	
    	mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, mSsl, 60000);
		mVHSApi.listRecordings(mDevice.getName(), mDevice.getCapabilities().isVideoEncoder(),
				mDevice.getId(), DataController.getInstance(getApplicationContext()).getSessionId(),
				type, startDate, stopDate, startTime, stopTime,
				DataController.getInstance(getApplicationContext()).isServerVersionTwo(), offset, 
				Integer.parseInt(mDevice.getCameraNumber()));
	}
	
	
	/**
	 * Parses the JSON response from getRecordingCount()
	 * 
	 * @param body
	 */
	private void parseRecordingCountResponse(String body) {
		Log.d(TAG, "parseRecordingCountResponse");
		
		try {
			JSONObject json = new JSONObject(body);
			JSONObject v2Events;
			
			String alarmEvents = "0";
			String scheduledEvents = "0";
			String manualEvents = "0";
			
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				v2Events = json.getJSONObject("events").getJSONObject("statistics").getJSONObject("filtered");
				
				// The count lives under events.statistics.filtered, keyed by the device id. A
				// missing level throws JSONException and is caught by the outer catch, which skips
				// updatePagingTitle.
				v2Events = v2Events.getJSONObject(mDevice.getId());
				
				// Only devices that are not video encoders add to the total. For an encoder,
				// mTotalRecordings stays 0 and the list shows as a single page.
				if (!mDevice.getCapabilities().isVideoEncoder()) {
					try {
						// Each missing count key falls back to "0" on its own, so one absent type
						// does not drop the other two.
						alarmEvents = v2Events.getString("a"); // Alarm
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						scheduledEvents = v2Events.getString("cr"); // Scheduled
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						manualEvents = v2Events.getString("mr"); // Manual
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Check to see if only want a partial value of total recordings
					switch (Utils.getRecordingTypeIndex(mType)) {
						case 0: // All			(a
								// 				 mr
								// 				 cr)
							mTotalRecordings += Integer.parseInt(alarmEvents);
							mTotalRecordings += Integer.parseInt(scheduledEvents);
							mTotalRecordings += Integer.parseInt(manualEvents);
							
							break;
						
						case 1: // Alarm 	 	(a)
							mTotalRecordings += Integer.parseInt(alarmEvents);
							break;
						
						case 2: // Scheduled 	(cr)
							mTotalRecordings += Integer.parseInt(scheduledEvents);
							break;
						
						case 3: // Manual 		(mr)
							mTotalRecordings += Integer.parseInt(manualEvents);
							break;
					}
				}
			} 
			
			Log.i(TAG, "total recordings " + mTotalRecordings);
			
			updatePagingTitle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Start the AsyncTask to parse the recordings response
	 * 
	 * @param json the raw response to parse
	 * @param deviceName used to identify the device
	 * @param searchEvent
	 */
	private void startParseRecordingsAsyncTask(String json, String deviceName, boolean searchEvent) {
		Log.d(TAG, "startParseRecordingsAsyncTask");
		
		mParseRecordingsAsyncTask = new ParseRecordingsAsyncTask(this, searchEvent);
		mParseRecordingsAsyncTask.execute(json, deviceName);
	}
	
	
	/**
	 * Stops the AsyncTask to parse the recordings
	 */
	private void cancelParseRecordingsAsyncTask() {
		Log.d(TAG, "cancelParseRecordingsAsyncTask");
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Time to cancel our AsyncTask
				if (mParseRecordingsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mParseRecordingsAsyncTask.cancel(true);
				}
			}
		});
	}
	
	
	/**
	 * Start the AsyncTask to download the recording
	 * 
	 * @param recordingUrl
	 * @param recordingId
	 */
	private void startDownloadRecordingAsyncTask(String recordingUrl, String recordingId) {
		Log.d(TAG, "startDownloadRecordingAsyncTask");
		
		mDownloadRecordingAsyncTask = new DownloadRecordingAsyncTask(this);
		mDownloadRecordingAsyncTask.execute(recordingUrl, recordingId);
	}
	
	
	/**
	 * Stops the AsyncTask to download the recording
	 */
	private void cancelDownloadRecordingAsyncTask() {
		Log.d(TAG, "cancelDownloadRecordingAsyncTask");
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Time to cancel our AsyncTask
				if (mDownloadRecordingAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mDownloadRecordingAsyncTask.cancel(true);
				}
			}
		});
	}
	
	
	/**
	 * Shows the ProgressDialog fragment
	 */
	private void showProgressDialog(final String message) {
		Log.d(TAG, "showProgressDialog");
		
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Removing any dialog already under this tag in the same transaction keeps only one
		// progress dialog showing.
		Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment frag = ProgressDialogFragment.newInstance(message);
		frag.show(ft, "progressDialog");
	}
	
	
	/**
	 * Hides the ProgressDialog fragment
	 */
	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");
		
		// Posting lets callers on any thread hide the dialog. The fragment transaction then
		// commits on mHandler's thread, and only if a dialog with the tag exists.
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
	 * Show the ErrorDialog fragment 
	 */
	private void showErrorDialog(final String title, final String message) {
		Log.d(TAG, "showErrorDialog");
		
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment frag = ErrorDialogFragment.newInstance(title, message);
		frag.show(ft, "errorDialog");
	}
	
	
	/**
	 * Hide the ErrorDialog fragment
	 */
	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}
	
	
	/**
	 * Shows the AlertDialog fragment
	 */
	private void showAlertDialog(String title, String message, String positiveButton,
			String negativeButton) {
		Log.d(TAG, "showAlertDialog");
		
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment frag = AlertDialogFragment.newInstance(title, message, positiveButton, 
				negativeButton);
		frag.show(ft, "alertDialog");
	}
	
	
	/**
	 * Hides the AlertDialog fragment
	 */
	private void hideAlertDialog() {
		Log.d(TAG, "hideAlertDialog");
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}
	
	
	/**
	 * Method used to delete the recording that has been downloaded
	 * to local storage
	 * 
	 * @param recordingFilePath
	 */
	public void deleteRecordingFromFile(final String recordingFilePath) {
		Log.d(TAG, "deleteRecordingFromFile");
		
		File file = new File(recordingFilePath);
		// new File never returns null, so only the exists() check decides whether anything is
		// deleted.
		if (file != null) {
			if (file.exists()) { // Get rid of the temporary media file
				file.delete();
				Log.i(TAG, "Recording deleted");
			}
		}
	}
}
