/*
 * Holds a source identifier, its channel names and one on/off flag per video encoder, serialisable
 * with the object.
 */
package com.lanvirel.stanley.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Sources implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mId;
    private ArrayList<String> mChannelNames;
    private boolean [] mVideoEncoderStates;

    /**
     * Only this constructor creates the channel list; the other one leaves it null until
     * setChannelNames is called.
     */
    public Sources() {
        mChannelNames = new ArrayList<String>();
    }

    public Sources(String id, boolean [] videoEncoderStatuses) {
        this.mId = id;
        this.mVideoEncoderStates = videoEncoderStatuses;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up here.
     */
    public ArrayList<String> getChannelNames() {
        return mChannelNames;
    }

    public void setChannelNames(ArrayList<String> channelNames) {
        this.mChannelNames = channelNames;
    }

    public boolean [] getVideoEncoderStates() {
        return mVideoEncoderStates;
    }

    public void setVideoEncoderStates(boolean [] states) {
        // Logs each state before storing the array by reference; a null array throws here.
        for (int i = 0; i < states.length; i++) {
            Log.i("Sources", "state = " + states[i]);
        }
        this.mVideoEncoderStates = states;
    }
}
