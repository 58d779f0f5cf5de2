/*
 * Records what a device offers: id and type strings, codec and rotation lists, and resolution
 * lists and frame rates for live, continuous, manual and alarm modes, each in a plain and a NAS
 * variant, plus PTZ, light, PIR, source-count and video-encoder values. An instance is built
 * either nearly empty or with every field at once, then adjusted through plain setters. Two
 * setters derive a second field: setLightValue rewrites the light flag, and setNumberOfSources can
 * switch the video-encoder flag on. The full constructor assigns fields directly, so it performs
 * neither derivation. List fields keep the very objects passed in, shared with the caller.
 */
package com.lanvirel.stanley.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Capabilities implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set directly by the constructors or setVideoEncoder, and also forced to true by
	 * setNumberOfSources when the count exceeds one.
	 */
	private boolean mVideoEncoder;
	private boolean mPtz;
	private String mId;
	private String mType;
	private ArrayList<String> mCodecs;
	private ArrayList<String> mRotations;
	private ArrayList<String> mLiveResolutions;
	private ArrayList<String> mContinuousResolutions;
	private ArrayList<String> mManualResolutions;
	private ArrayList<String> mAlarmResolutions;
	private ArrayList<String> mNasLiveResolutions;
	private ArrayList<String> mNasContinuousResolutions;
	private ArrayList<String> mNasManualResolutions;
	private ArrayList<String> mNasAlarmResolutions;
	/**
	 * Frame rates are plain ints with no range check; the no-argument constructor leaves all of
	 * them at zero.
	 */
	private int mLiveFrameRate;
	private int mContinuousFrameRate;
	private int mManualFrameRate;
	private int mAlarmFrameRate;
	private int mNasLiveFrameRate;
	private int mNasContinuousFrameRate;
	private int mNasManualFrameRate;
	private int mNasAlarmFrameRate;
	private int mLightValue; /* single valued */
	private boolean mLight;
	private int mPir; /* single valued */
	private int mNumberOfSources;

	/**
	 * Only the codec and live-resolution lists start empty here. Rotations and the other seven
	 * resolution lists stay null until their setters run, so callers must check them for null
	 * before iterating.
	 */
	public Capabilities() {

		mCodecs = new ArrayList<String>();
		mLiveResolutions = new ArrayList<String>();

		/* Accounts for device with single video source */
		mVideoEncoder = false;
	}

	/**
	 * Every field is taken by position, and many neighbouring parameters share a type. Swapping
	 * two lists or two frame rates compiles silently, so keep the argument order matched to the
	 * field order. The light and encoder flags are stored exactly as given, not derived from
	 * lightValue or numberOfSources.
	 */
	public Capabilities( String id, String type, ArrayList<String> codecs, ArrayList<String> rotations,
	        ArrayList<String> liveResolutions, ArrayList<String> continuousResolutions,
	        ArrayList<String> manualResolutions, ArrayList<String> alarmResolutions,
	        ArrayList<String> nasLiveResolutions, ArrayList<String> nasContinuousResolutions,
	        ArrayList<String> nasManualResolutions, ArrayList<String> nasAlarmResolutions, int liveFrameRate,
	        int continuousFrameRate, int manualFrameRate, int alarmFrameRate, int nasLiveFrameRate,
	        int nasContinuousFrameRate, int nasManualFrameRate, int nasAlarmFrameRate, int lightValue, int pir,
	        int numberOfSources, boolean ptz, boolean light, boolean videoEncoder ) {

		mId = id;
		mType = type;
		// Lists are assigned by reference, so later changes the caller makes to these lists show
		// up in this object too.
		mCodecs = codecs;
		mRotations = rotations;

		mLiveResolutions = liveResolutions;
		mContinuousResolutions = continuousResolutions;
		mManualResolutions = manualResolutions;
		mAlarmResolutions = alarmResolutions;

		mNasLiveResolutions = nasLiveResolutions;
		mNasContinuousResolutions = nasContinuousResolutions;
		mNasManualResolutions = nasManualResolutions;
		mNasAlarmResolutions = nasAlarmResolutions;

		mLiveFrameRate = liveFrameRate;
		mContinuousFrameRate = continuousFrameRate;
		mManualFrameRate = manualFrameRate;
		mAlarmFrameRate = alarmFrameRate;

		mNasLiveFrameRate = nasLiveFrameRate;
		mNasContinuousFrameRate = nasContinuousFrameRate;
		mNasManualFrameRate = nasManualFrameRate;
		mNasAlarmFrameRate = nasAlarmFrameRate;

		mLightValue = lightValue;
		mPir = pir;
		mNumberOfSources = numberOfSources;
		mPtz = ptz;
		mLight = light;
		mVideoEncoder = videoEncoder;
	}

	public String getId() {

		return mId;
	}

	public void setId( String id ) {

		mId = id;
	}

	public String getType() {

		return mType;
	}

	public void setType( String type ) {

		mType = type;
	}

	/**
	 * Like every list getter here, returns the internal list itself, so adding or removing items
	 * through it changes this object.
	 */
	public ArrayList<String> getCodecs() {

		return mCodecs;
	}

	public void setCodecs( ArrayList<String> codecs ) {

		mCodecs = codecs;
	}

	public ArrayList<String> getRotations() {

		return mRotations;
	}

	public void setRotations( ArrayList<String> rotations ) {

		mRotations = rotations;
	}

	public ArrayList<String> getLiveResolutions() {

		return mLiveResolutions;
	}

	public void setLiveResolutions( ArrayList<String> liveResolutions ) {

		mLiveResolutions = liveResolutions;
	}

	public ArrayList<String> getContinuousResolutions() {

		return mContinuousResolutions;
	}

	public void setContinuousResolutions( ArrayList<String> continuousResolutions ) {

		mContinuousResolutions = continuousResolutions;
	}

	public ArrayList<String> getManualResolutions() {

		return mManualResolutions;
	}

	public void setManualResolutions( ArrayList<String> manualResolutions ) {

		mManualResolutions = manualResolutions;
	}

	public ArrayList<String> getAlarmResolutions() {

		return mAlarmResolutions;
	}

	public void setAlarmResolutions( ArrayList<String> alarmResolutions ) {

		mAlarmResolutions = alarmResolutions;
	}

	public ArrayList<String> getNasLiveResolutions() {

		return mNasLiveResolutions;
	}

	public void setNasLiveResolutions( ArrayList<String> nasLiveResolutions ) {

		mNasLiveResolutions = nasLiveResolutions;
	}

	public ArrayList<String> getNasContinuousResolutions() {

		return mNasContinuousResolutions;
	}

	public void setNasContinuousResolutions( ArrayList<String> nasContinuousResolutions ) {

		mNasContinuousResolutions = nasContinuousResolutions;
	}

	public ArrayList<String> getNasManualResolutions() {

		return mNasManualResolutions;
	}

	public void setNasManualResolutions( ArrayList<String> nasManualResolutions ) {

		mNasManualResolutions = nasManualResolutions;
	}

	public ArrayList<String> getNasAlarmResolutions() {

		return mNasAlarmResolutions;
	}

	public void setNasAlarmResolutions( ArrayList<String> nasAlarmResolutions ) {

		mNasAlarmResolutions = nasAlarmResolutions;
	}

	public int getLiveFrameRate() {

		return mLiveFrameRate;
	}

	public void setLiveFrameRate( int liveFrameRate ) {

		mLiveFrameRate = liveFrameRate;
	}

	public int getContinuousFrameRate() {

		return mContinuousFrameRate;
	}

	public void setContinuousFrameRate( int continuousFrameRate ) {

		mContinuousFrameRate = continuousFrameRate;
	}

	public int getManualFrameRate() {

		return mManualFrameRate;
	}

	public void setManualFrameRate( int manualFrameRate ) {

		mManualFrameRate = manualFrameRate;
	}

	public int getAlarmFrameRate() {

		return mAlarmFrameRate;
	}

	public void setAlarmFrameRate( int alarmFrameRate ) {

		mAlarmFrameRate = alarmFrameRate;
	}

	public int getNasLiveFrameRate() {

		return mNasLiveFrameRate;
	}

	public void setNasLiveFrameRate( int nasLiveFrameRate ) {

		mNasLiveFrameRate = nasLiveFrameRate;
	}

	public int getNasContinuousFrameRate() {

		return mNasContinuousFrameRate;
	}

	public void setNasContinuousFrameRate( int nasContinuousFrameRate ) {

		mNasContinuousFrameRate = nasContinuousFrameRate;
	}

	public int getNasManualFrameRate() {

		return mNasManualFrameRate;
	}

	public void setNasManualFrameRate( int nasManualFrameRate ) {

		mNasManualFrameRate = nasManualFrameRate;
	}

	public int getNasAlarmFrameRate() {

		return mNasAlarmFrameRate;
	}

	public void setNasAlarmFrameRate( int nasAlarmFrameRate ) {

		mNasAlarmFrameRate = nasAlarmFrameRate;
	}

	public boolean isPtz() {

		return mPtz;
	}

	public void setPtz( boolean ptz ) {

		mPtz = ptz;
	}

	public int getLightValue() {

		return mLightValue;
	}

	/**
	 * Both mLightValue and mLight are set here. Only exactly 1 yields true: 1 gives true, while 0
	 * or 2 give false. Any earlier setLight call is overwritten.
	 */
	public void setLightValue( int lightValue ) {

		mLightValue = lightValue;

		if( mLightValue == 1 ) {

			/* Light presence follows the light value */
			setLight( true );
		} else {

			setLight( false );
		}

	}

	public boolean isLight() {

		return mLight;
	}

	/**
	 * Calling this alone can leave mLight disagreeing with mLightValue until the next
	 * setLightValue call.
	 */
	public void setLight( boolean light ) {

		mLight = light;
	}

	public int getPir() {

		return mPir;
	}

	public void setPir( int pir ) {

		mPir = pir;
	}

	public boolean isVideoEncoder() {

		return mVideoEncoder;
	}

	public void setVideoEncoder( boolean videoEncoder ) {

		mVideoEncoder = videoEncoder;
	}

	public int getNumberOfSources() {

		return mNumberOfSources;
	}

	/**
	 * The flag change is one-way. A count of 2 sets mVideoEncoder to true, but 1 or 0 leaves it
	 * unchanged, so a flag raised earlier stays true.
	 */
	public void setNumberOfSources( int numberOfSources ) {

		mNumberOfSources = numberOfSources;

		if( mNumberOfSources > 1 ) {

			mVideoEncoder = true;
		}

	}

}
