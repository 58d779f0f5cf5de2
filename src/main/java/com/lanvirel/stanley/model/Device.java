/*
 * Holds one device's state: name, string-valued enabled and connected flags, control strings,
 * capabilities, sources, stream profiles keyed by id, and recordings keyed by start time with the
 * greatest first. DataController stores devices by id and attaches capabilities, sources, profiles
 * and recordings after construction. getBestLiveResolution picks a size from the capability list
 * based on screen width. clone builds a per-camera copy that shares its maps with the original.
 */
package com.lanvirel.stanley.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.TreeMap;

public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mName;
	private String mId;
	private String mConnected;
	private String mEnabled;
	private String mLightControl;
	private String mPtzControl;
	private boolean mHasRecordings;
	private boolean mNas;
	private Capabilities mCapabilities;
	private Sources mSources;
	private TreeMap<String, StreamProfile> mStreamProfiles;
	private TreeMap<String, Recording> mRecordings;
	private String mCameraNumber;
	private String mActiveStreamProfileId;

	/**
	 * Leaves every field null, including both maps; clone fills them through setters.
	 */
	public Device() {
	};

	/**
	 * Camera number defaults to "1"; capabilities and sources stay null until their setters run.
	 */
	public Device(String name, String id, String connected, String enabled,
			boolean hasRecordings, String lightControl, String ptzControl, boolean nas) {
		mName = name;
		mId = id;
		mConnected = connected;
		mEnabled = enabled;
		mHasRecordings = hasRecordings;
		mLightControl = lightControl;
		mPtzControl = ptzControl;
		mNas = nas;
		mCameraNumber = "1";
		mStreamProfiles = new TreeMap<String, StreamProfile>();
		mRecordings = new TreeMap<String, Recording>(
				Collections.reverseOrder());
	}

	/**
	 * Leaves light and PTZ control null, so isPtz on a device built here needs setPtzControl
	 * first.
	 */
	public Device(String name, String id, String connected, String enabled,
			boolean hasRecordings,Capabilities capabilities) {
		mName = name;
		mId = id;
		mConnected = connected;
		mEnabled = enabled;
		mHasRecordings = hasRecordings;
		mCapabilities = capabilities;
		mCameraNumber = "1";
		mStreamProfiles = new TreeMap<String, StreamProfile>();
		mRecordings = new TreeMap<String, Recording>(
				Collections.reverseOrder());

	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getConnected() {
		return mConnected;
	}

	public void setConnected(String connected) {
		this.mConnected = connected;
	}

	public String getEnabled() {
		return mEnabled;
	}

	public void setEnabled(String enabled) {
		this.mEnabled = enabled;
	}

	public String getLightControl() {
		return mLightControl;
	}

	public void setLightControl(String lightControl) {
		this.mLightControl = lightControl;
	}

	public String getPtzControl() {
		return mPtzControl;
	}

	public void setPtzControl(String ptzControl) {
		this.mPtzControl = ptzControl;
	}

	public boolean hasRecordings() {
		return mHasRecordings;
	}

	public void setHasRecordings(boolean mHasRecordings) {
		this.mHasRecordings = mHasRecordings;
	}

	public boolean isNas() {
		return mNas;
	}

	public void setNas(boolean nas) {
		this.mNas = nas;
	}

	/**
	 * True unless either string is exactly "false": enabled "true" and connected "1" give true,
	 * and "False" also counts as connected. A null string throws NullPointerException.
	 */
	public boolean isConnected() {
		return !mEnabled.equals("false") && !mConnected.equals("false");
	}

	/**
	 * Any non-empty PTZ control string marks the device as PTZ.
	 */
	public boolean isPtz() {
		return (mPtzControl.length() != 0);
	}

	public Capabilities getCapabilities() {
		return mCapabilities;
	}

	public void setCapabilities(Capabilities mCapabilities) {
		this.mCapabilities = mCapabilities;
	}

	public Sources getSources() {
		return mSources;
	}

	public void setSources(Sources mSources) {
		this.mSources = mSources;
	}

	public TreeMap<String, StreamProfile> getStreamProfiles() {
		return mStreamProfiles;
	}

	public void setStreamProfiles(TreeMap<String, StreamProfile> streamProfiles) {
		this.mStreamProfiles = streamProfiles;
	}

	public String getCameraNumber() {
		return mCameraNumber;
	}

	public void setCameraNumber(String cameraNumber) {
		this.mCameraNumber = cameraNumber;
	}

	public String getActiveStreamProfileId() {
		return mActiveStreamProfileId;
	}

	public void setActiveStreamProfileId(String mActiveStreamProfileId) {
		this.mActiveStreamProfileId = mActiveStreamProfileId;
	}

	public TreeMap<String, Recording> getRecordings() {
		return mRecordings;
	}

	public void setRecordings(TreeMap<String, Recording> recordings) {
		this.mRecordings = recordings;
	}

	/**
	 * Position counts in descending start-time order.
	 */
	public Recording getRecordingAtIndex(int position) {
		return (Recording) mRecordings.values().toArray()[position];
		
	}

	/**
	 * Starts from the first listed resolution, so an empty list throws IndexOutOfBoundsException.
	 * Matching is by substring, and the bare size is returned. 320x240 or 640x480 wins whenever
	 * present because only they break the loop. Other matches overwrite each other, so the last
	 * one listed wins: with ["352x288", "176x120"] and width 320, the result is 176x120.
	 */
	public String getBestLiveResolution(int screenWidth) {
		String bestResolution = mCapabilities.getLiveResolutions().get(0);
		if (screenWidth < 480) {
			for (String key : mCapabilities.getLiveResolutions()) {
				if (key.contains("320x240")) {
					bestResolution = "320x240";
					break;
				} else if (key.contains("352x240")) {
					bestResolution = "352x240";
				} else if (key.contains("352x288")) {
					bestResolution = "352x288";
				} else if (key.contains("320x180")) {
					bestResolution = "320x180";
				} else if (key.contains("240x180")) {
					bestResolution = "240x180";
				} else if (key.contains("176x120")) {
					bestResolution = "176x120";
				}
			}
		} else {
			for (String key : mCapabilities.getLiveResolutions()) {
				if (key.contains("640x480")) {
					bestResolution = "640x480";
					break;
				} else if (key.contains("704x480")) {
					bestResolution = "704x480";
				} else if (key.contains("720x480")) {
					bestResolution = "720x480";
				} else if (key.contains("480x360")) {
					bestResolution = "480x360";
				} else if (key.contains("704x240")) {
					bestResolution = "704x240";
				}
			}
		}
		return bestResolution;
	}

	/**
	 * The copy gets the name prefix "Video N - " and the same id. Capabilities, stream profiles
	 * and recordings are shared by reference, so anything added through one device shows up in the
	 * other. Sources and the active stream profile id are not copied.
	 */
	public Device clone(Device device, String cameraNumber) {
		Device newDevice = new Device();
		newDevice.setName("Video " + cameraNumber + " - " + mName);
		newDevice.setId(mId);
		newDevice.setConnected(mConnected);
		newDevice.setEnabled(mEnabled);
		newDevice.setHasRecordings(mHasRecordings);
		newDevice.setLightControl(mLightControl);
		newDevice.setPtzControl(mPtzControl);
		newDevice.setNas(mNas);
		newDevice.setCameraNumber(cameraNumber);
		newDevice.setCapabilities(mCapabilities);
		newDevice.setStreamProfiles(mStreamProfiles);
		newDevice.setRecordings(mRecordings);
		return newDevice;
	}

}
