/*
 * Keeps the app's shared in-memory model. Accounts, providers and user-added providers are loaded
 * from the database through DBAdapter, while devices, recordings and session/server settings are
 * filled in by callers. getInstance hands out one lazily created instance, so every caller that
 * uses it reads the same maps. Database methods open the adapter, run one query or write, then
 * close it; addAvhsProvider is the exception and needs the adapter already open. Data lives in
 * TreeMaps keyed by name, id or start time, so the position-based getters and the key lists share
 * one sorted order.
 */
package com.lanvirel.stanley.model;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lanvirel.stanley.storage.DBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataController {

	private static final String TAG = DataController.class.getSimpleName();

	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static DataController mInstance = null;
	private DBAdapter mDbAdapter;

	/**
	 * Recordings added outside the search screen, kept in insertion order with duplicates;
	 * filterRecordingsForDevice reads from this list.
	 */
	private ArrayList<Recording> mAllRecordings;

	/**
	 * Keyed by account name; keys use natural String order, so getAccountAtIndex(0) is the
	 * alphabetically first name.
	 */
	private TreeMap<String, Account> mAccounts;
	private TreeMap<String, Provider> mAvhsProviders;
	private TreeMap<String, MyProvider> mMyProviders;
	/**
	 * Keyed by device id, except entries stored through setDeviceForKey, whose key may differ from
	 * the device's id.
	 */
	private TreeMap<String, Device> mDevices;
	/**
	 * Reverse key order puts the greatest start-time string first; a second recording with the
	 * same start time replaces the first.
	 */
	private TreeMap<String, Recording> mFilteredRecordings;
	
	
	/**
	 * Scratch references that the load loops overwrite for each row; after a load they hold the
	 * last row built.
	 */
	private Account mAccount;
	private Provider mProvider;
	private MyProvider mMyProvider;

	/**
	 * Session and server settings exist only in memory here; nothing in this class writes them to
	 * the database.
	 */
	private String mUserName;
	private String mPassword;
	private String mSessionId;
	private String mHost;
	private String mPort;
	private boolean mSsl;
	private boolean mServerVersionTwo;
	private boolean mServerVersionTwoTen;
	private boolean mServerVersionTwoTwenty;
	private boolean mOldServerWithNoVersion;
	private Context mContext;

	/**
	 * Builds the adapter without opening it; each database method opens and closes it around its
	 * own work.
	 */
	public DataController(Context context) {
		
		mContext = context;	

		mDbAdapter = new DBAdapter(mContext);
		mAccounts = new TreeMap<String, Account>();
		mAvhsProviders = new TreeMap<String, Provider>();
		mMyProviders = new TreeMap<String, MyProvider>();
		mDevices = new TreeMap<String, Device>();
		mFilteredRecordings = new TreeMap<String, Recording>(
				Collections.reverseOrder());
		mAllRecordings = new ArrayList<Recording>();
		
	}

	/**
	 * Synchronized so two threads cannot each create an instance; only the first caller's context
	 * is kept, and later arguments are ignored.
	 */
	public synchronized static DataController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataController(context);
		}
		return mInstance;
	}

	/**
	 * Wifi is checked before mobile. getNetworkInfo returns null for a network type the device
	 * lacks, hence the null checks before each call.
	 */
	public boolean isNetworkAvailable() {
		Log.d(TAG, "isNetworkAvailable");
		final ConnectivityManager connectivityManager = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Stays false when neither network type exists on the device. A connecting network also
		// counts, so true does not guarantee traffic can flow yet.
		boolean connected = false;

		if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
			connected = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (connected) {
			return true;
		} else {
			if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				connected = connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			if (connected) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same wifi test as isNetworkAvailable without the mobile fallback; false when the device has
	 * no wifi network type.
	 */
	public boolean isWifi() {
		Log.d(TAG, "isWifi");
		final ConnectivityManager connectivityManager = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		boolean wifi = false;
		if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
			wifi = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (wifi) {
			return true;
		} else {
			return false;
		}
	}

	public DBAdapter getDbAdapter() {
		Log.d(TAG, "getDbAdapter");
		return mDbAdapter;
	}

	public void openDbAdapter() {
		Log.d(TAG, "openDbAdapter");
		mDbAdapter.open();
	}

	public void closeDbAdapter() {
		Log.d(TAG, "closeDbAdapter");
		mDbAdapter.close();
	}

	/**
	 * Writes only to the database; mAccounts does not show the new account until loadAccounts runs
	 * again.
	 */
	public void addAccount(Account account) {
		Log.d(TAG, "addAccount");
		this.openDbAdapter();
		mDbAdapter.insertAccount(account.getAccountName(),
				account.getUserName(), account.getPassword(),
				account.getProvider());
		this.closeDbAdapter();
	}

	/**
	 * accountName selects the existing row, and the Account's own name is written as the new
	 * value, so this can also rename it.
	 */
	public void updateAccount(String accountName, Account account) {
		Log.d(TAG, "updateAccount");
		this.openDbAdapter();
		mDbAdapter.updateAccount(accountName, account.getAccountName(),
				account.getUserName(), account.getPassword(),
				account.getProvider());
		this.closeDbAdapter();
	}

	/**
	 * Does not open or close the adapter, so the caller must have called openDbAdapter first and
	 * close it afterwards.
	 */
	public void addAvhsProvider(Provider provider) {
		Log.d(TAG, "addAvhsProvider");
		mDbAdapter.insertProvider(provider.getName(), provider.getHost(),
				provider.getPort(), provider.getSecure(), provider.getPath(),
				provider.getSupported());

	}

	public void addMyProvider(MyProvider myProvider) {
		Log.d(TAG, "addMyProvider");
		this.openDbAdapter();
		mDbAdapter.insertMyProvider(myProvider.getName(), myProvider.getHost(),
				myProvider.getSecure());
		this.closeDbAdapter();

	}

	public void updateMyProvider(String providerToUpdate, String name,
			String host, String secure) {
		Log.d(TAG, "updateMyProvider");
		this.openDbAdapter();
		mDbAdapter.updateMyProvider(providerToUpdate, name, host, secure);
		this.closeDbAdapter();
	}

	/**
	 * A device with an id already in the map replaces the earlier entry.
	 */
	public void addDevice(Device device) {
		Log.d(TAG, "addDevice " + device.getName());
		mDevices.put(device.getId(), device);
	}

	/**
	 * Clears and refills the shared map, passing cursor columns 0 to 3 positionally to Account.
	 * Rows with the same name collapse to the last one read. The live map is returned, not a copy.
	 */
	public TreeMap<String, Account> loadAccounts() {
		Log.d(TAG, "loadAccounts");
		this.openDbAdapter();
		Cursor accountCursor = mDbAdapter.getAllAccounts();
		mAccounts.clear();
		// moveToFirst is false on an empty result, leaving the map empty.
		if (accountCursor.moveToFirst()) {
			do {
				mAccount = new Account(accountCursor.getString(0),
						accountCursor.getString(1),
						accountCursor.getString(2),
						accountCursor.getString(3));
				mAccounts.put(mAccount.getAccountName(), mAccount);
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		this.closeDbAdapter();
		return mAccounts;
	}

	/**
	 * Same rebuild as loadAccounts with six columns; a null cursor leaves the map empty, and the
	 * adapter is still closed.
	 */
	public TreeMap<String, Provider> loadProviders() {
		Log.d(TAG, "loadProviders");
		this.openDbAdapter();
		Cursor providerCursor = mDbAdapter.getAllProviders();
		mAvhsProviders.clear();
		if (providerCursor != null) {
			if (providerCursor.moveToFirst()) {
				do {
					mProvider = new Provider(providerCursor.getString(0),
							providerCursor.getString(1),
							providerCursor.getString(2),
							providerCursor.getString(3),
							providerCursor.getString(4),
							providerCursor.getString(5));
					mAvhsProviders.put(mProvider.getName(), mProvider);
				} while (providerCursor.moveToNext());
			}
			providerCursor.close();
		}
		this.closeDbAdapter();
		return mAvhsProviders;
	}

	/**
	 * Same rebuild pattern with three columns, keyed by provider name.
	 */
	public TreeMap<String, MyProvider> loadMyProviders() {
		Log.d(TAG, "loadMyProviders");
		this.openDbAdapter();
		Cursor providerCursor = mDbAdapter.getAllMyProviders();
		mMyProviders.clear();
		if (providerCursor != null) {
			if (providerCursor.moveToFirst()) {
				do {
					mMyProvider = new MyProvider(providerCursor.getString(0),
							providerCursor.getString(1),
							providerCursor.getString(2));
					mMyProviders.put(mMyProvider.getName(), mMyProvider);
				} while (providerCursor.moveToNext());
			}
			providerCursor.close();
		}
		this.closeDbAdapter();
		return mMyProviders;
	}

	public TreeMap<String, Account> getAccounts() {
		Log.d(TAG, "getAccounts");
		return mAccounts;
	}

	/**
	 * Swaps the map reference, so a later loadAccounts clears and refills the map passed in here.
	 */
	public void setAccounts(TreeMap<String, Account> accounts) {
		Log.d(TAG, "setAccounts");
		this.mAccounts = accounts;
	}

	public void setDevices(TreeMap<String, Device> devices) {
		Log.d(TAG, "setDevices");
		this.mDevices = devices;
	}

	public TreeMap<String, Device> getDevices() {
		Log.d(TAG, "getDevices");
		return mDevices;
	}

	/**
	 * Copies all values into a new array on each call, in ascending key order: with accounts "b"
	 * and "a", position 0 is "a". A position outside the range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Account getAccountAtIndex(int position) {
		Log.d(TAG, "getAccountAtIndex");
		return (Account) mAccounts.values().toArray()[position];
	}

	public Provider getProviderAtIndex(int position) {
		Log.d(TAG, "getProviderAtIndex");
		return (Provider) mAvhsProviders.values().toArray()[position];
	}

	public MyProvider getMyProviderAtIndex(int position) {
		Log.d(TAG, "getMyProviderAtIndex");
		return (MyProvider) mMyProviders.values().toArray()[position];
	}

	/**
	 * Position follows device-id order, not name order.
	 */
	public Device getDeviceAtIndex(int position) {
		Log.d(TAG, "getDeviceAtIndex");
		return (Device) mDevices.values().toArray()[position];
	}

	public void setDeviceForKey(String globalId, Device device) {
		Log.d(TAG, "setDeviceForKey");
		mDevices.put(globalId, device);
	}

	public Account getAccountForKey(String accountName) {
		Log.d(TAG, "getAccountForKey");
		return mAccounts.get(accountName);
	}

	public Provider getAvhsProviderForKey(String providerName) {
		Log.d(TAG, "getAvhsProviderForKey");
		return mAvhsProviders.get(providerName);
	}

	public MyProvider getMyProviderForKey(String name) {
		Log.d(TAG, "getMyProviderForKey");
		return mMyProviders.get(name);
	}

	public Device getDeviceForKey(String globalId) {
		Log.d(TAG, "getDeviceForKey");
		return mDevices.get(globalId);
	}

	/**
	 * Each key list is a fresh copy in the same order as the matching AtIndex getter, so index i
	 * in the list and getXAtIndex(i) refer to the same entry.
	 */
	public List<String> getAccountKeys() {
		Log.d(TAG, "getAccountKeys");
		return new ArrayList<String>(mAccounts.keySet());
	}

	public List<String> getProviderKeys() {
		Log.d(TAG, "getProviderKeys");
		return new ArrayList<String>(mAvhsProviders.keySet());
	}

	public List<String> getMyProviderKeys() {
		Log.d(TAG, "getMyProviderKeys");
		return new ArrayList<String>(mMyProviders.keySet());
	}

	public List<String> getDeviceKeys() {
		Log.d(TAG, "getDeviceKeys");
		return new ArrayList<String>(mDevices.keySet());
	}

	public ArrayList<Device> getDevicesValues() {
		Log.d(TAG, "getDevicesValues");
		return new ArrayList<Device>(mDevices.values());
	}

	/**
	 * Names come out in device-id order; two devices with the same name both appear.
	 */
	public List<String> getDeviceNames() {
		Log.d(TAG, "getDeviceNames");
		ArrayList<String> deviceNames = new ArrayList<String>();
		for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
			deviceNames.add(entry.getValue().getName());
		}
		return deviceNames;
	}

	public List<String> getConnectedDeviceNames() {
		Log.d(TAG, "getConnectedDeviceNames");
		ArrayList<String> connectedDeviceNames = new ArrayList<String>();
		for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
			if (entry.getValue().isConnected()) {
				connectedDeviceNames.add(entry.getValue().getName());
			}
		}
		return connectedDeviceNames;
	}

	/**
	 * From the search screen the recording goes into its device's own map, keyed by start time.
	 * That device must already be in mDevices under recording.getDeviceId(), or get returns null
	 * and this throws NullPointerException. Otherwise the recording is appended to mAllRecordings.
	 */
	public void addRecording(boolean fromSearchScreen, Recording recording) {
		Log.d(TAG, "addRecording");
		if (fromSearchScreen) {
			mDevices.get(recording.getDeviceId()).getRecordings()
					.put(recording.getStartTime(), recording);
		} else {
			mAllRecordings.add(recording);
		}
	}

	public ArrayList<Recording> getAllRecordings() {
		Log.d(TAG, "getAllRecordings");
		return mAllRecordings;
	}

	public Recording getRecordingAtIndex(int index) {
		Log.d(TAG, "getRecordingAtIndex");
		return mAllRecordings.get(index);
	}

	/**
	 * Indexes the map built by the last filterRecordingsForDevice call, newest start time first.
	 */
	public Recording getFilteredRecordingAtIndex(int position) {
		Log.d(TAG, "getFilteredRecordingAtIndex");
		return (Recording) mFilteredRecordings.values()
				.toArray()[position];
	}

	/**
	 * Returns the device's live map; throws NullPointerException when no device is stored under
	 * deviceKey.
	 */
	public TreeMap<String, Recording> getRecordingsForDeviceKey(
			String deviceKey) {
		Log.d(TAG, "getRecordingsForDeviceKey");
		return mDevices.get(deviceKey).getRecordings();
	}

	/**
	 * Rebuilds mFilteredRecordings from mAllRecordings using exact device-name matches. For
	 * example, start times "09:00", "11:00", "10:00" come back as 11:00, 10:00, 09:00. Matches
	 * sharing a start time keep only the last one seen.
	 */
	public ArrayList<Recording> filterRecordingsForDevice(
			String currentDeviceName) {
		Log.d(TAG, "filterRecordingsForDevice");
		mFilteredRecordings.clear();
		for (Recording recording : mAllRecordings) {
			if (recording.getDeviceName().equals(currentDeviceName)) {
				mFilteredRecordings.put(recording.getStartTime(), recording);
			}
		}

		return new ArrayList<Recording>(mFilteredRecordings.values());
	}

	/**
	 * Returns the first match in device-id order, or null when no name is equal.
	 */
	public Device getDeviceForName(String deviceName) {
		Log.d(TAG, "getDeviceForName");
		Device device = null;
		for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
			if (entry.getValue().getName().equals(deviceName)) {
				device = entry.getValue();
				break;
			}
		}
		return device;
	}

	/**
	 * Removes the database row only; mAccounts keeps the entry until the next loadAccounts.
	 */
	public void deleteAccount(String accountKey) {
		Log.d(TAG, "deleteAccount");
		openDbAdapter();
		mDbAdapter.deleteAccount(accountKey);
		closeDbAdapter();
	}

	public void deleteMyProvider(String providerKey) {
		Log.d(TAG, "deleteMyProvider");
		openDbAdapter();
		mDbAdapter.deleteMyProvider(providerKey);
		closeDbAdapter();
	}

	public void deleteAllProviders() {
		Log.d(TAG, "deleteAllProviders");
		openDbAdapter();
		mDbAdapter.deleteAllProviders();
		closeDbAdapter();
	}

	public boolean providerHasRecords() {
		Log.d(TAG, "providerHasRecords");
		openDbAdapter();
		boolean hasRecords = mDbAdapter.providerHasRecords();
		closeDbAdapter();
		return hasRecords;
	}

	/**
	 * The position is resolved against the provider map in name order.
	 */
	public String getProviderNameAtIndex(int selectedPosition) {
		Log.d(TAG, "getProviderNameAtIndex");
		return this.getProviderAtIndex(selectedPosition).getName();
	}

	public String getMyProviderNameAtIndex(int selectedPosition) {
		Log.d(TAG, "getMyProviderNameAtIndex");
		return this.getMyProviderAtIndex(selectedPosition).getName();
	}


	public String getSessionId() {
		Log.d(TAG, "getSessionId");
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		Log.d(TAG, "setSessionId");
		this.mSessionId = sessionId;
	}

	public String getHost() {
		Log.d(TAG, "getHost");
		return mHost;
	}

	public void setHost(String host) {
		Log.d(TAG, "setHost");
		this.mHost = host;
	}

	public String getPort() {
		Log.d(TAG, "getPort");
		return mPort;
	}

	public void setPort(String port) {
		Log.d(TAG, "setPort");
		this.mPort = port;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public boolean isSsl() {
		Log.d(TAG, "isSsl");
		return mSsl;
	}

	public void setSsl(boolean ssl) {
		Log.d(TAG, "setSsl");
		this.mSsl = ssl;
	}

	public void setServerVersionTwo(boolean mIsServerVersionTwo) {
		Log.d(TAG, "setServerVersionTwo");
		this.mServerVersionTwo = mIsServerVersionTwo;
	}

	public boolean isServerVersionTwo() {
		Log.d(TAG, "isServerVersionTwo");
		return mServerVersionTwo;
	}

	public boolean isServerVersionTwoTen() {
		return mServerVersionTwoTen;
	}

	public void setServerVersionTwoTen(boolean mIsServerVersionTwoTen) {
		this.mServerVersionTwoTen = mIsServerVersionTwoTen;
	}

	public boolean isServerVersionTwoTwenty() {
		return mServerVersionTwoTwenty;
	}

	public void setServerVersionTwoTwenty(boolean mIsServerVersionTwoTwenty) {
		this.mServerVersionTwoTwenty = mIsServerVersionTwoTwenty;
	}

	public void setOldServerWithNoVersion(boolean mOldServerWithNoVersion) {
		Log.d(TAG, "setOldServerWithNoVersion");
		this.mOldServerWithNoVersion = mOldServerWithNoVersion;
	}

	public boolean isOldServerWithNoVersion() {
		Log.d(TAG, "isOldServerWithNoVersion");
		return mOldServerWithNoVersion;
	}

	/**
	 * Dropping the devices also drops the recordings stored inside them by addRecording from the
	 * search screen; mAllRecordings is left as is.
	 */
	public void clearDeviceList() {
		Log.d(TAG, "clearDeviceList");
		mDevices.clear();
	}

	public void clearRecordingList() {
		Log.d(TAG, "clearRecordingList");
		mAllRecordings.clear();
	}

	/**
	 * Scans all entries instead of looking up one key, so every stored device whose id matches
	 * gets the capabilities. That can be several entries when devices were stored under other keys
	 * with setDeviceForKey.
	 */
	public void setCapabilitiesOnDevice(Capabilities capabilities) {
		Log.d(TAG, "setCapabilitiesOnDevice");
		for (Device device : mDevices.values()) {
			if (device.getId().equals(capabilities.getId())) {
				device.setCapabilities(capabilities);
			}
		}
	}

	public void setSourcesOnDevice(Sources sources) {
		Log.d(TAG, "setSourcesOnDevice");
		for (Device device : mDevices.values()) {
			if (device.getId().equals(sources.getId())) {
				device.setSources(sources);
			}
		}
	}

	/**
	 * Throws NullPointerException when deviceId is not a key. The profile is kept only when its
	 * video source string equals the device's camera number: camera "1" with source "2" is
	 * ignored.
	 */
	public void addStreamProfileToDevice(String deviceId,
			String streamProfileId, StreamProfile streamProfile) {
		Log.d(TAG, "addStreamProfileToDevice");
		Device dev = mDevices.get(deviceId);
		if (dev.getCameraNumber().equals(streamProfile.getVideoSource())) {
			dev.getStreamProfiles().put(streamProfileId, streamProfile);
		}
	}

	/**
	 * Sorts the caller's list in place, newest first, comparing start times without regard to
	 * case: "b", "A", "c" become c, b, A.
	 */
	public void sortRecordings(ArrayList<Recording> recordings) {
		Log.d(TAG, "sortRecordings");
		Collections.sort(recordings,
				Collections.reverseOrder(new Comparator<Recording>() {
					// The sort method needs a list to sort and a comparator
					// to compare the objects inside of it
					public int compare(Recording currentRecording,
							Recording nextRecording) {
						return currentRecording.getStartTime()
								.compareToIgnoreCase(nextRecording.getStartTime());
					}
				}));
	}

}
