/*
 * Describes one stream profile as text fields tied to a device, serialisable with the object.
 * isAudio is the only method that interprets a value, reading the audio text as a flag.
 */
package com.lanvirel.stanley.model;

import java.io.Serializable;

public class StreamProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private String mDeviceId;
    private String mVideoSource;
    private String mResolution;
    private String mFrameRate;
    private String mVideoCodec;
    private String mOverlay;
    private String mAudio;

    /**
     * Leaves every field null; values then come from the setters.
     */
    public StreamProfile() {

    }

    /**
     * The resolutions argument fills mResolution, which getResolution returns.
     */
    public StreamProfile(String id, String name, String deviceId, String videoSource,
                         String resolutions, String frameRate, String videoCodec, String overlay,
                         String audio) {
        this.mId = id;
        this.mName = name;
        this.mDeviceId = deviceId;
        this.mVideoSource = videoSource;
        this.mResolution = resolutions;
        this.mFrameRate = frameRate;
        this.mVideoCodec = videoCodec;
        this.mOverlay = overlay;
        this.mAudio = audio;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getVideoSource() {
        return mVideoSource;
    }

    public void setVideoSource(String videoSource) {
        this.mVideoSource = videoSource;
    }

    public String getResolution() {
        return mResolution;
    }

    /**
     * Despite the plural name, this sets the single value returned by getResolution.
     */
    public void setResolutions(String resolution) {
        this.mResolution = resolution;
    }

    public String getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(String frameRate) {
        this.mFrameRate = frameRate;
    }

    public String getVideoCodec() {
        return mVideoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.mVideoCodec = videoCodec;
    }

    public String getOverlay() {
        return mOverlay;
    }

    public void setOverlay(String overlay) {
        this.mOverlay = overlay;
    }

    /**
     * Returns the raw text; isAudio gives the boolean reading of it.
     */
    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    /**
     * True only when the text is exactly "true", case included; null, "TRUE", "1" or any other
     * text gives false, so setAudio("True") makes this return false.
     */
    public boolean isAudio() {
        boolean isEnabled = false;
        // The null check keeps equals from being called on a missing value.
        if (mAudio != null) {
            isEnabled = mAudio.equals("true") ? true : false;
        }
        return isEnabled;
    }

}
