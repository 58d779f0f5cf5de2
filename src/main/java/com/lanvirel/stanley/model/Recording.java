/*
 * Holds one recording's metadata as text fields and can be serialised. Most accessors store and
 * return values unchanged. setFileSize is the exception: it parses a byte count and keeps a
 * megabyte figure rounded up to two decimals.
 */
package com.lanvirel.stanley.model;

import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;

public class Recording implements Serializable {

    /**
     * Log tag used by setFileSize to record the raw and converted size.
     */
    private static final String TAG = Recording.class.getSimpleName();

    /**
     * Explicit serialisation version, checked when a stored instance is read back.
     */
    private static final long serialVersionUID = 1L;

    private String mDeviceName;
    private String mDeviceId;
    private String mRecordingId;
    private String mStartTime;
    private String mEndTime;
    private String mFormat;
    private String mFrames;
    private String mFrameRate;
    private int mType;
    private String mDateTime;
    private String mDuration;
    private String mServerId;
    private String mFileSize;

    /**
     * Scratch values from the last conversion; each setFileSize call overwrites them, and they are
     * serialised with the rest of the object.
     */
    private double mSizeInBytes;
    private double mSizeInMegbytes;
    private double mRounded;
    
    private BigDecimal mBigDecimal;
    private BigDecimal mBigDecimalRounded;

    public String getDeviceName() {
        return mDeviceName;
    }
    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }
    public String getDeviceId() {
        return mDeviceId;
    }
    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }
    public String getRecordingId() {
        return mRecordingId;
    }
    public void setRecordingId(String recordingId) {
        this.mRecordingId = recordingId;
    }
    public String getStartTime() {
        return mStartTime;
    }
    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }
    public String getEndTime() {
        return mEndTime;
    }
    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    //extras
    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        this.mFormat = format;
    }

    public String getFrames() {
        return mFrames;
    }

    public void setFrames(String frames) {
        this.mFrames = frames;
    }

    public String getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(String frameRate) {
        this.mFrameRate = frameRate;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        this.mDateTime = dateTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

    /**
     * Returns the megabyte text produced by setFileSize, not the byte count that was passed in.
     */
    public String getFileSize() {
        return mFileSize;
    }

    /**
     * Logs the raw text, then stores its megabyte form; a parse failure propagates before
     * mFileSize is assigned.
     */
    public void setFileSize(String fileSize) {
        Log.i(TAG, "Bytes " + fileSize);
        this.mFileSize = bytesToMegabytes(fileSize);
        Log.i(TAG, "Megabytes " + mFileSize);
    }

    /** Converts a byte count to megabytes, rounded to two decimals **/
    private String bytesToMegabytes(String fileSize) {
        // Long.parseLong throws NumberFormatException for null, empty or non-numeric text. In
        // that case mFileSize keeps its previous value.
        mSizeInBytes = Long.parseLong(fileSize);
        // Divides by 1024 twice, so 1048576 bytes gives 1.0 and 1000000 bytes gives
        // 0.95367431640625.
        mSizeInMegbytes = (mSizeInBytes / 1024.0) / 1024.0;
        // ROUND_UP rounds away from zero at the third decimal, so 0.95367… becomes 0.96 rather
        // than 0.95.
        mRounded = round(mSizeInMegbytes, 2, BigDecimal.ROUND_UP);
        // Double formatting drops trailing zeros, so exactly one megabyte reads "1.0", not "1.00".
        return String.valueOf(mRounded);
    }

    private double round(double unrounded, int precision, int roundingMode) {
        // The BigDecimal holds the exact binary value of the double, and setScale rounds that
        // value with the given mode.
        mBigDecimal = new BigDecimal(unrounded);
        mBigDecimalRounded  = mBigDecimal.setScale(precision, roundingMode);
        return mBigDecimalRounded.doubleValue();
    }
}
