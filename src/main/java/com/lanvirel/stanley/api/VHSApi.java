/*
 * Wraps a video server's query API for an Android Activity. Each public request method casts the
 * Activity to its listener interface, records a callback code and a formatted query path in shared
 * fields, then sends a GET. When the constructor's ssl flag is set, init builds only
 * MyHttpsClient, and each request runs on a fresh Thread that calls the listener directly with the
 * Apache response. Otherwise init builds only AndroidHttpClient, and doGetRequest routes the
 * asynchronous result by the callback code captured at send time. Every request overwrites
 * mCallback, mPath and mDeviceName, so each branch snapshots what it needs before work leaves the
 * calling thread.
 */
package com.lanvirel.stanley.api;

import android.app.Activity;
import android.util.Log;

import com.lanvirel.stanley.httpclient.AndroidHttpClient;
import com.lanvirel.stanley.httpclient.AsyncCallback;
import com.lanvirel.stanley.httpclient.MyHttpsClient;
import com.lanvirel.stanley.httpclient.ParameterMap;
import com.lanvirel.stanley.util.Utils;

import org.apache.http.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import static com.lanvirel.stanley.api.VHSApiDefinitions.*;

/**
 * Builds query paths for the server's PHP endpoints and reports each result through a listener
 * interface that the given Activity must implement. Each request keeps the path and callback code
 * it was sent with, so a later call does not change where an earlier answer goes.
 */
public class VHSApi {
	private static final String TAG = VHSApi.class.getSimpleName();
	
	/**
	 * Each request method casts this to a different listener interface, so the Activity must
	 * implement the interface of every method it calls, or that call throws ClassCastException.
	 */
	private Activity mActivity;
	/**
	 * Read only by init, where it becomes part of the base URL for whichever client is built.
	 */
	private String mHost;
	/**
	 * Used only in plain HTTP mode; init builds the HTTPS base URL from the host and the ssl flag
	 * alone.
	 */
	private String mPort;
	/**
	 * Fixed at construction. It picks which of the two clients init creates and which branch every
	 * request method takes.
	 */
	private boolean mSSL;
	/**
	 * Read by init: for plain HTTP the user name and password build the Basic auth header, for
	 * HTTPS they are handed to MyHttpsClient. login takes its own credentials for the query path.
	 */
	private String mUserName;
	private String mPassword;
	/**
	 * Applied as both the connect and the read timeout, and only to the plain HTTP client.
	 */
	private int mTimeout;
	/**
	 * Path of the latest request, overwritten by every request method. This is why the HTTPS
	 * branches copy it into a final local before starting their thread.
	 */
	private String mPath;
	/**
	 * Tells doGetRequest which listener gets the result. Each request method sets it before
	 * sending, and doGetRequest copies it at send time.
	 */
	private int mCallback;
	/**
	 * Set only by listRecordings. Other requests leave it as it is, and only the list-recordings
	 * case reads it.
	 */
	private String mDeviceName;
	
	/**
	 * Created only when mSSL is true and stays null otherwise. Every HTTPS worker thread shares
	 * this one instance.
	 */
	private MyHttpsClient mHttpsClient;
	/**
	 * Created only when mSSL is false and stays null otherwise, so doGetRequest and doPostRequest
	 * work only in plain HTTP mode.
	 */
	private AndroidHttpClient mHttpClient;
	
	/*
	 * API callbacks.
	 */
	
	// get Version callback
	private OnGetVersionListener mOnGetVersionCallback;
	
	/**
	 * Each listener interface below has this shape. In the shown calls the plain HTTP path passes
	 * its own response first and null second, while the HTTPS path passes null first and a
	 * non-null Apache response second, so a listener has to check which one is set.
	 */
	public interface OnGetVersionListener {
		void onGetVersionComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		/**
		 * On plain HTTP the title names the request and the message is "Request Failed: " plus the
		 * exception message. On HTTPS the title is "Request Failed" and the message is the HTTPS
		 * client's exception text.
		 */
		void onRequestFailed(String title, String msg);
	}
	
	// login callback
	private OnLoginListener mOnLoginCallback;
	
	public interface OnLoginListener {
		void onLoginComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// logout callback
	private OnLogoutListener mOnLogoutCallback;
	
	public interface OnLogoutListener {
		void onLogoutComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// list devices callback
	private OnListDevicesListener mOnListDevicesCallback;
	
	public interface OnListDevicesListener {
		void onListDevicesComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get capabilities callback
	private OnGetCapabilitiesListener mOnGetCapabilitiesCallback;
	
	public interface OnGetCapabilitiesListener {
		void onGetCapabilitiesComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get sources callbacks
	private OnGetSourcesListener mOnGetSourcesCallback;
	
	public interface OnGetSourcesListener {
		void onGetSourcesComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get stream profiles callback
	private OnGetStreamProfilesListener mOnGetStreamProfilesCallback;
	
	public interface OnGetStreamProfilesListener {
		void onGetStreamProfilesComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// set light led level callback
	private OnSetLightLedLevelListener mOnSetLightLedLevelCallback;
	
	public interface OnSetLightLedLevelListener {
		void onSetLightLevelComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get light led level callback
	private OnGetLightLedLevelListener mOnGetLightLedLevelCallback;
	
	public interface OnGetLightLedLevelListener {
		void onGetLightLevelComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// pan tilt zoom callback
	private OnPanTiltZoomListener mOnPanTiltZoomCallback;
	
	public interface OnPanTiltZoomListener {
		void onPanTiltZoomComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// start recording callback
	private OnStartRecordingListener mOnStartRecordingCallback;
	
	public interface OnStartRecordingListener {
		void onStartRecordingComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// stop recording callback
	private OnStopRecordingListener mOnStopRecordingCallback;
	
	public interface OnStopRecordingListener {
		void onStopRecordingComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// list recordings callback
	private OnListRecordingsListener mOnListRecordingsCallback;
	
	public interface OnListRecordingsListener {
		/**
		 * Also returns the device name given to listRecordings, so the listener can tell which
		 * device a list belongs to even when requests overlap.
		 */
		void onListRecordingsComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse, String deviceName);
		void onRequestFailed(String title, String msg);
	}
	
	// get recording count callback
	private OnGetRecordingCountListener mOnGetRecordingCountCallback;
	
	public interface OnGetRecordingCountListener {
		void onGetRecordingCountComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get recording size callback
	private OnGetRecordingSizeListener mOnGetRecordingSizeCallback;
	
	public interface OnGetRecordingSizeListener {
		void onGetRecordingSizeComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get rtsp url callback
	private OnGetRtspUrlListener mOnGetRtspUrlCallback;
	
	public interface OnGetRtspUrlListener {
		void onGetRtspUrlComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// get media live callback
	private OnGetMediaLiveListener mOnGetMediaLiveCallback;
	
	public interface OnGetMediaLiveListener {
		void onGetMediaLiveComplete(com.lanvirel.stanley.httpclient.HttpResponse response, HttpResponse apacheHttpResponse);
		void onRequestFailed(String title, String msg);
	}
	
	// Constructor
	public VHSApi(final Activity activity, final String host, final String port, final String userName, final String password, boolean ssl, int timeout) {
		// The constructor only stores the settings. init reads them once to build a client, so
		// changing these fields afterwards would not rebuild that client.
		mActivity = activity;
		mHost = host;
		mPort = port;
		mUserName = userName;
		mPassword = password;
		mSSL = ssl;
		mTimeout = timeout;
		init();
	}
	
	/*
	 * Initialize client class
	 */
	private void init() {
		Log.d(TAG, "init");
		// Only one of the two clients is built and the other field stays null. Every request
		// method branches on mSSL in the same way, so it always uses the one that exists.
		if (mSSL) {
			// The HTTPS base URL leaves out mPort, and the credentials go to the client itself
			// instead of into a header. mTimeout is not applied on this path.
			mHttpsClient = new MyHttpsClient(Utils.buildBaseUrl(mHost, mSSL), mUserName, mPassword);
		} else {
			mHttpClient = new AndroidHttpClient(Utils.buildBaseUrl(mHost, mPort, mSSL));
			mHttpClient.setConnectionTimeout(mTimeout);
			mHttpClient.setReadTimeout(mTimeout);
			mHttpClient.setMaxRetries(2);
			// HTTP Basic authentication: the value is "Basic " plus the Base64 of user name, colon
			// and password, so user "a" with password "b" encodes the string "a:b". The header
			// goes out with every request from this client.
			mHttpClient.addHeader("Authorization", "Basic " + Utils.base64Encode(mUserName + ":" + mPassword));
		}
	}
	
	/*
	 * Do GET Request
	 */
	public void doGetRequest(String path, ParameterMap params) {
		// Sends the GET asynchronously and routes its result by code. The shown callers always
		// pass null params and reach this only when mSSL is false, the one mode in which
		// mHttpClient exists.
		Log.d(TAG, "doGetRequest");
		// Copied into finals before the request leaves. If another request method then overwrites
		// mCallback or mDeviceName, this answer still reaches its own listener. For example, a
		// getVersion followed at once by login still delivers the version reply to the version
		// listener.
		final int callback = mCallback;
		final String deviceName = mDeviceName;
		// Asynchronous; AndroidHttpClient decides which thread runs onComplete and onError.
		mHttpClient.get(path, params, new AsyncCallback() {
			@Override
			public void onComplete(com.lanvirel.stanley.httpclient.HttpResponse response) {
				Log.d(TAG, "onComplete");
				// Routing uses the callback code as it stood when the request was sent. Each
				// public method sets it just before its request. Codes 4, 11, 15 and 19
				// have no case and fall to default, where the response is dropped.
				switch(callback) {
				case VHS_GET_VERSION_REQUEST:
					// In the shown flows a listener field is set when its case fires, because each
					// request method assigns its listener before setting the code it is routed by.
					mOnGetVersionCallback.onGetVersionComplete(response, null);
					break;
				case VHS_LOGIN_REQUEST:
					mOnLoginCallback.onLoginComplete(response, null);
					break;
				case VHS_LOGOUT_REQUEST:
					mOnLogoutCallback.onLogoutComplete(response, null);
					break;
				case VHS_LIST_DEVICES_REQUEST:
					mOnListDevicesCallback.onListDevicesComplete(response, null);
					break;
				case VHS_GET_CAPABILITIES_REQUEST:
					mOnGetCapabilitiesCallback.onGetCapabilitiesComplete(response, null);
					break;
				case VHS_GET_STREAM_PROFILES_REQUEST:
					mOnGetStreamProfilesCallback.onGetStreamProfilesComplete(response, null);
					break;
				case VHS_SET_LIGHT_LED_LEVEL_REQUEST:
					mOnSetLightLedLevelCallback.onSetLightLevelComplete(response, null);
					break;
				case VHS_GET_LIGHT_LED_LEVEL_REQUEST:
					mOnGetLightLedLevelCallback.onGetLightLevelComplete(response, null);
					break;
				case VHS_PAN_TILT_ZOOM_REQUEST:
					mOnPanTiltZoomCallback.onPanTiltZoomComplete(response, null);
					break;
				case VHS_START_RECORDING_REQUEST:
					mOnStartRecordingCallback.onStartRecordingComplete(response, null);
					break;
				case VHS_STOP_RECORDING_REQUEST:
					mOnStopRecordingCallback.onStopRecordingComplete(response, null);
					break;
				case VHS_LIST_RECORDINGS_REQUEST:
					// Passes the snapshot of mDeviceName taken when this request was sent, not the
					// field's current value.
					mOnListRecordingsCallback.onListRecordingsComplete(response, null, deviceName);
					break;
				case VHS_GET_RECORDING_COUNT_REQUEST:
					mOnGetRecordingCountCallback.onGetRecordingCountComplete(response, null);
					break;
				case VHS_GET_RECORDING_FILE_SIZE_REQUEST:
					mOnGetRecordingSizeCallback.onGetRecordingSizeComplete(response, null);
					break;
				case VHS_GET_RTSP_URL_REQUEST:
					mOnGetRtspUrlCallback.onGetRtspUrlComplete(response, null);
					break;
				// Matches the literal 20 that getSources assigns to mCallback, so both places must
				// change together; the same holds for the case in onError.
				case 20:
					mOnGetSourcesCallback.onGetSourcesComplete(response, null);
					break;
				case VHS_MEDIA_LIVE_REQUEST:
					mOnGetMediaLiveCallback.onGetMediaLiveComplete(response, null);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onError(Exception e) {
				Log.d(TAG, "onError");
				// Same routing as onComplete, with a readable title per request. The message is
				// "Request Failed: " plus the exception message, so an exception with a null
				// message gives "Request Failed: null".
				switch(callback) {
				case VHS_GET_VERSION_REQUEST:
					mOnGetVersionCallback.onRequestFailed("Get Version", "Request Failed: " + e.getMessage());
					break;
				case VHS_LOGIN_REQUEST:
					mOnLoginCallback.onRequestFailed("Login", "Request Failed: " + e.getMessage());
					break;
				case VHS_LOGOUT_REQUEST:
					mOnLogoutCallback.onRequestFailed("Logout", "Request Failed: " + e.getMessage());
					break;
				case VHS_LIST_DEVICES_REQUEST:
					mOnListDevicesCallback.onRequestFailed("List Devices", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_CAPABILITIES_REQUEST:
					mOnGetCapabilitiesCallback.onRequestFailed("Get Capabilities", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_STREAM_PROFILES_REQUEST:
					mOnGetStreamProfilesCallback.onRequestFailed("Get Stream Profiles", "Request Failed: " + e.getMessage());
					break;
				case VHS_SET_LIGHT_LED_LEVEL_REQUEST:
					mOnSetLightLedLevelCallback.onRequestFailed("Set Light Level", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_LIGHT_LED_LEVEL_REQUEST:
					mOnGetLightLedLevelCallback.onRequestFailed("Get Light Level", "Request Failed: " + e.getMessage());
					break;
				case VHS_PAN_TILT_ZOOM_REQUEST:
					mOnPanTiltZoomCallback.onRequestFailed("Pan Tilt Zoom", "Request Failed: " + e.getMessage());
					break;
				case VHS_START_RECORDING_REQUEST:
					mOnStartRecordingCallback.onRequestFailed("Start Recording", "Request Failed: " + e.getMessage());
					break;
				case VHS_STOP_RECORDING_REQUEST:
					mOnStopRecordingCallback.onRequestFailed("Stop Recording", "Request Failed: " + e.getMessage());
					break;
				case VHS_LIST_RECORDINGS_REQUEST:
					mOnListRecordingsCallback.onRequestFailed("List Recordings", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_RECORDING_COUNT_REQUEST:
					mOnGetRecordingCountCallback.onRequestFailed("Get Recording Count", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_RECORDING_FILE_SIZE_REQUEST:
					mOnGetRecordingSizeCallback.onRequestFailed("Get Recording", "Request Failed: " + e.getMessage());
					break;
				case VHS_GET_RTSP_URL_REQUEST:
					mOnGetRtspUrlCallback.onRequestFailed("Get RTSP Url", "Request Failed: " + e.getMessage());
					break;
				case 20:
					mOnGetSourcesCallback.onRequestFailed("Get Sources", "Request Failed: " + e.getMessage());
					break;
				case VHS_MEDIA_LIVE_REQUEST:
					mOnGetMediaLiveCallback.onRequestFailed("Get Media Live Url", "Request Failed: " + e.getMessage());
					break;
				default:
					break;
				}
			}
		});
	}
	
	/*
	 * Do POST Request
	 */
	public void doPostRequest(String path, ParameterMap params) {
		// Completion and errors are only logged. No listener is called and no callback code is
		// read.
		Log.d(TAG, "doPostRequest");
		mHttpClient.post(path, params, new AsyncCallback() {
			@Override
			public void onComplete(com.lanvirel.stanley.httpclient.HttpResponse response) {
				Log.d(TAG, "onComplete");
			}
			
			@Override
			public void onError(Exception e) {
				Log.d(TAG, "onError");
			}
		});
	}
	
	/*
	 * Get Version information
	 */
	public void getVersion() {
		// Every request method below follows the same steps: bind the listener, set the code and
		// the path, then send by mode.
		Log.d(TAG, "getVersion");
		
		try {
			// The listener comes from a cast rather than an argument, so the constructor's
			// Activity must implement this interface. The rethrow keeps the exception type but
			// names the interface that is needed.
			mOnGetVersionCallback = (OnGetVersionListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetVersionListener");
		}
		
		// Set before sending so that doGetRequest can snapshot it; the HTTPS branch does not use
		// it and calls its listener directly.
		mCallback = VHS_GET_VERSION_REQUEST;
		mPath = VHS_GET_VERSION;
		
		if (mSSL) {
			// Copied into a final so the worker sends this path even if another call overwrites
			// mPath before the thread runs.
			final String path = mPath;
			// Starts one new thread per request. mHttpsClient.doGetRequest runs synchronously
			// inside it, and the listener is called on this worker thread, not on the Activity's
			// main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Unlike logout and most of the requests below, this branch has no finally
					// block that calls closeConnection.
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						// A null response means the client failed, and its stored exception text
						// becomes the failure message.
						if (httpsResponse != null) {
							mOnGetVersionCallback.onGetVersionComplete(null, httpsResponse);
						} else {
							mOnGetVersionCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						// Any exception thrown here, including one from the listener, is only
						// printed, so the listener gets neither callback.
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			// doGetRequest reads mCallback as it is now, so the code must be assigned before this
			// call, as it is above.
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Login - serverVersionTwo selects the version 2 login path, otherwise version 1.
	 */
	public void login(String userName, String password, boolean serverVersionTwo) {
		Log.d(TAG, "login");
		
		try {
			mOnLoginCallback = (OnLoginListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnLoginListener");
		}
		
		mCallback = VHS_LOGIN_REQUEST;
		// Both values are URL-encoded and passed in user name, password order. A password such as
		// "a b&c" goes out as "a+b%26c", so it cannot split the query.
		mPath = String.format(serverVersionTwo ? VHS_LOGIN_V2 : VHS_LOGIN_V1,
				encodeQueryValue(userName), encodeQueryValue(password));
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnLoginCallback.onLoginComplete(null, httpsResponse);
						} else {
							mOnLoginCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Encode a single query string value
	 */
	private static String encodeQueryValue(String value) {
		// A null value passes through unchanged, and String.format then prints it as the text
		// "null".
		if (value == null) {
			return null;
		}
		try {
			// Uses form encoding: spaces become "+", and reserved characters such as "&" and "="
			// become percent escapes of their UTF-8 bytes.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this checked exception is turned into an
			// unchecked one rather than declared.
			throw new IllegalStateException(e);
		}
	}
	
	/*
	 * Logout
	 */
	public void logout() {
		Log.d(TAG, "logout");
		
		try {
			mOnLogoutCallback = (OnLogoutListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnLogoutListener");
		}
		
		mCallback = VHS_LOGOUT_REQUEST;
		mPath = VHS_LOGOUT;
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnLogoutCallback.onLogoutComplete(null, httpsResponse);
						} else {
							mOnLogoutCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closes the shared HTTPS connection whether the request returned a
						// response, returned null or threw.
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * List devices
	 */
	public void listDevices(String sessionId, boolean serverVersionTwo) {
		Log.d(TAG, "listDevices");
		
		try {
			mOnListDevicesCallback = (OnListDevicesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnListDevicesListener");
		}
		
		mCallback = VHS_LIST_DEVICES_REQUEST;
		// The flag selects the version 1 or version 2 template. sessionId goes into the path as
		// given, without the encoding that login applies.
		mPath = String.format(serverVersionTwo ? VHS_LIST_DEVICES_V2 : VHS_LIST_DEVICES_V1, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnListDevicesCallback.onListDevicesComplete(null, httpsResponse);
						} else {
							mOnListDevicesCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get device capabilities
	 */
	public void getCapabilities(final String sessionId) {
		Log.d(TAG, "getCapabilities");
		
		try {
			mOnGetCapabilitiesCallback = (OnGetCapabilitiesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetCapabilitiesListener");
		}
		
		mCallback = VHS_GET_CAPABILITIES_REQUEST;
		mPath = String.format(VHS_GET_CAPABILITIES, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetCapabilitiesCallback.onGetCapabilitiesComplete(null, httpsResponse);
						} else {
							mOnGetCapabilitiesCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get device sources - source is appended directly after accessdevice=true
	 */
	public void getSources(String source, String sessionId) {
		Log.d(TAG, "getSources");
		
		try {
			mOnGetSourcesCallback = (OnGetSourcesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetSourcesListener");
		}
		
		// A literal code rather than a named constant. Both switches in doGetRequest match it with
		// case 20.
		mCallback = 20;
		// source fills the first slot and sessionId the second, and both are inserted unencoded.
		mPath = String.format(VHS_GET_SOURCES, source, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetSourcesCallback.onGetSourcesComplete(null, httpsResponse);
						} else {
							mOnGetSourcesCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get Stream Profiles
	 */
	public void getStreamProfiles(String deviceId, String sessionId) {
		Log.d(TAG, "getStreamProfiles");
		
		try {
			mOnGetStreamProfilesCallback = (OnGetStreamProfilesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetStreamProfilesListener");
		}
		
		mCallback = VHS_GET_STREAM_PROFILES_REQUEST;
		mPath = String.format(VHS_GET_STREAM_PROFILES, deviceId, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetStreamProfilesCallback.onGetStreamProfilesComplete(null, httpsResponse);
						} else {
							mOnGetStreamProfilesCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Set light led level
	 */
	public void setLightLedLevel(String deviceId, int level, String sessionId) {
		Log.d(TAG, "setLightLedLevel");
		
		try {
			mOnSetLightLedLevelCallback = (OnSetLightLedLevelListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnSetLightLedLevelListener");
		}
		
		mCallback = VHS_SET_LIGHT_LED_LEVEL_REQUEST;
		mPath = String.format(VHS_SET_LIGHT_LED_LEVEL, deviceId, level, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnSetLightLedLevelCallback.onSetLightLevelComplete(null, httpsResponse);
						} else {
							mOnSetLightLedLevelCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get light led level
	 */
	public void getLightLedLevel(String deviceId, String sessionId) {
		Log.d(TAG, "getLightLedLevel");
		
		try {
			mOnGetLightLedLevelCallback = (OnGetLightLedLevelListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetLightLedLevelListener");
		}
		
		mCallback = VHS_GET_LIGHT_LED_LEVEL_REQUEST;
		mPath = String.format(VHS_GET_LIGHT_LED_LEVEL, deviceId, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetLightLedLevelCallback.onGetLightLevelComplete(null, httpsResponse);
						} else {
							mOnGetLightLedLevelCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Send Pan, Tilt, Zoom commands
	 */
	public void sendPanTiltZoomCommand(String deviceId, String action, String sessionId) {
		Log.d(TAG, "sendPanTiltZoomCommand");
		
		try {
			mOnPanTiltZoomCallback = (OnPanTiltZoomListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnPanTiltZoomListener");
		}
		
		mCallback = VHS_PAN_TILT_ZOOM_REQUEST;
		// action is inserted as given, between deviceId and sessionId. The caller supplies the
		// command word.
		mPath = String.format(VHS_PAN_TILT_ZOOM, deviceId, action, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnPanTiltZoomCallback.onPanTiltZoomComplete(null, httpsResponse);
						} else {
							mOnPanTiltZoomCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Start recording
	 */
	public void startRecording(String deviceId, String sessionId) {
		Log.d(TAG, "startRecording");
		
		try {
			mOnStartRecordingCallback = (OnStartRecordingListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnStartRecordingListener");
		}
		
		mCallback = VHS_START_RECORDING_REQUEST;
		mPath = String.format(VHS_START_RECORDING, deviceId, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnStartRecordingCallback.onStartRecordingComplete(null, httpsResponse);
						} else {
							mOnStartRecordingCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Stop recording
	 */
	public void stopRecording(String deviceId, String sessionId) {
		Log.d(TAG, "stopRecording");
		
		try {
			mOnStopRecordingCallback = (OnStopRecordingListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnStopRecordingListener");
		}
		
		mCallback = VHS_STOP_RECORDING_REQUEST;
		mPath = String.format(VHS_STOP_RECORDING, deviceId, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnStopRecordingCallback.onStopRecordingComplete(null, httpsResponse);
						} else {
							mOnStopRecordingCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * List recordings
	 */
	public void listRecordings(String deviceName, boolean encoder, String deviceId, String sessionId, String type,
			String startDate, String stopDate, String startTime, String stopTime, boolean serverVersionTwo, int offset, int cameraNumber) {
		Log.d(TAG, "listRecordings");
		
		try {
			mOnListRecordingsCallback = (OnListRecordingsListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnListRecordingsListener");
		}
		
		mCallback = VHS_LIST_RECORDINGS_REQUEST;
		// Kept in a field, which doGetRequest reads when it sends the request, so the plain HTTP
		// onComplete hands this name back to the listener.
		mDeviceName = deviceName;
		
		// The two server versions take different inputs. Version 2 uses startTime, stopTime and
		// the device filter built below, while version 1 uses deviceId directly with startDate and
		// stopDate.
		if (serverVersionTwo) {
			String deviceIdParam = "";
			// deviceId must be non-null here, because equals is called on it. An empty id leaves
			// the filter as an empty string, so no device parameter is added.
			if (!deviceId.equals("")) {
				// Plain device filter: deviceId "7" gives "deviceid[]=7".
				deviceIdParam = String.format("deviceid[]=%s", deviceId);
				if (encoder) {
					// For an encoder this replaces the plain filter with a device and video source
					// pair: deviceId "7" with cameraNumber 2 gives "device_videosource[]=7:2".
					deviceIdParam = String.format("device_videosource[]=%s:%d", deviceId, cameraNumber);
				}
			}
			mPath = String.format(VHS_LIST_RECORDINGS_V2, 
					deviceIdParam, sessionId, type, startTime, stopTime, offset);
		} else { // version 1
			// Version 1 takes its start and stop times from Utils rather than from startTime and
			// stopTime, and does not use encoder or cameraNumber.
			mPath = String.format(VHS_LIST_RECORDINGS_V1, 
					deviceId, sessionId, type, startDate, Utils.getStartTimeV1(), stopDate, Utils.getStopTimeV1(), offset);
		}
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							// Uses the deviceName parameter directly, so the HTTPS path returns
							// the same name that the plain path's snapshot does.
							mOnListRecordingsCallback.onListRecordingsComplete(null, httpsResponse, deviceName);
						} else {
							mOnListRecordingsCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get recording count
	 */
	public void getRecordingCount(String deviceId, String sessionId, String startTime, String stopTime) {
		Log.d(TAG, "getRecordingCount");
		
		try {
			mOnGetRecordingCountCallback = (OnGetRecordingCountListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRecordingCountListener");
		}
		
		mCallback = VHS_GET_RECORDING_COUNT_REQUEST;
		mPath = String.format(VHS_GET_RECORDING_COUNT, deviceId, sessionId, startTime, stopTime);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetRecordingCountCallback.onGetRecordingCountComplete(null, httpsResponse);
						} else {
							mOnGetRecordingCountCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get recording size
	 */
	public void getRecordingSize(final String recordingId, String sessionId) {
		Log.d(TAG, "getRecordingSize");
		
		try {
			mOnGetRecordingSizeCallback = (OnGetRecordingSizeListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRecordingSizeListener");
		}
		
		mCallback = VHS_GET_RECORDING_FILE_SIZE_REQUEST;
		// Uses the get-recording template filled with recordingId and sessionId, and the answer is
		// routed under the file-size code.
		mPath = String.format(VHS_GET_RECORDING_V2, recordingId, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetRecordingSizeCallback.onGetRecordingSizeComplete(null, httpsResponse);
						} else {
							mOnGetRecordingSizeCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get RTSP Url by codec, resolution and frame rate
	 */
	public void getRtspUrlV2(String deviceId, String videoCodec, String resolution, int fps, String videoSource, String lan, String fallback, String sessionId) {
		Log.d(TAG, "getRtspUrlV2");
		
		try {
			mOnGetRtspUrlCallback = (OnGetRtspUrlListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRtspUrlListener");
		}
		
		mCallback = VHS_GET_RTSP_URL_REQUEST;
		// The values fill the template in argument order, with fps boxed as an Integer. None of
		// them is URL-encoded.
		mPath = String.format(VHS_GET_RTSP_URL_V2,
				deviceId, videoCodec, resolution, fps, videoSource, lan, fallback, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetRtspUrlCallback.onGetRtspUrlComplete(null, httpsResponse);
						} else {
							mOnGetRtspUrlCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get RTSP Url by stream profile
	 */
	public void getRtspUrlV210(String deviceId, String streamProfileId, String videoSource, String lan, String fallback, String sessionId) {
		Log.d(TAG, "getRtspUrlV210");
		
		try {
			mOnGetRtspUrlCallback = (OnGetRtspUrlListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRtspUrlListener");
		}
		
		// Same code as getRtspUrlV2, so both variants report through the same listener method,
		// which cannot tell which variant answered.
		mCallback = VHS_GET_RTSP_URL_REQUEST;
		// The path is built from streamProfileId, lan, fallback and sessionId alone.
		mPath = String.format(VHS_GET_RTSP_URL_V210,
				streamProfileId, lan, fallback, sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetRtspUrlCallback.onGetRtspUrlComplete(null, httpsResponse);
						} else {
							mOnGetRtspUrlCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
	
	/*
	 * Get media live
	 */
	public void getMediaLive(String deviceId, String streamProfileId, String[] protocols, String lan, String sessionId) {
		Log.d(TAG, "getMediaLive");
		
		try {
			mOnGetMediaLiveCallback = (OnGetMediaLiveListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetMediaLiveListener");
		}
		
		// Builds one "&protocol[]=" pair per entry, so {"rtsp", "hls"} gives
		// "&protocol[]=rtsp&protocol[]=hls". An empty array gives an empty string, and protocols
		// must not be null.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < protocols.length; i++) {
			sb.append(String.format("&protocol[]=%s", protocols[i]));
		}
		
		mCallback = VHS_MEDIA_LIVE_REQUEST;
		// The protocol block, with each pair already led by "&", fills the third slot between lan
		// and sessionId.
		mPath = String.format(VHS_MEDIA_LIVE, streamProfileId, lan, sb.toString(), sessionId);
		
		if (mSSL) {
			final String path = mPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse httpsResponse = mHttpsClient.doGetRequest(path);
						if (httpsResponse != null) {
							mOnGetMediaLiveCallback.onGetMediaLiveComplete(null, httpsResponse);
						} else {
							mOnGetMediaLiveCallback.onRequestFailed("Request Failed", mHttpsClient.getExceptionAsString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHttpsClient.closeConnection();
					}
				}
			}).start();
		} else {
			doGetRequest(mPath, null);
		}
	}
}
