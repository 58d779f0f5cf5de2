package com.ralvotec.videoedge.live555client;

import com.ralvotec.videoedge.model.StreamInfo;

import java.util.ArrayList;

/**
 * Live555 client callback - from jni library
 */
public abstract class Live555CommonDecoder {

	/**
	 * Receive frame
	 * @param data
	 * @param isKeyFrame
	 * @param isNewDimension
	 */
	protected abstract void receiveFrame(byte[] data, boolean isKeyFrame, boolean isNewDimension);
	
	/**
	 * Receive video details
	 * @param sps
	 * @param pps
	 * @param width
	 * @param height
	 * @param fps
	 * @param key
	 */
	protected abstract void receiveVideoDetails(byte[] sps, byte[] pps, int width, int height, int fps, int key);
	
	/**
	 * Call failed
	 * 
	 * @param report
	 * @param key
	 */
	protected abstract void cameraFailed(int report, int key);
	
	/**
	 * Call stopped
	 * 
	 * @param key
	 */
	protected abstract void cameraStopped(int key);
	
	/**
	 * Call started
	 * 
	 * @param key
	 */
	protected abstract void cameraStarted(int key);
	
	/**
	 * Call playing
	 * 
	 * @param key
	 */
	protected abstract void cameraPlaying(int key);
	
	/**
	 * Call paused
	 * 
	 * @param key
	 */
	protected abstract void cameraPaused(int key);
	
	/**
	 * Receive stream palette
	 * 
	 * @param streams
	 * @param key
	 */
	protected abstract void receiveStreamPalette(ArrayList<StreamInfo> streams, int key);
	
	protected abstract void selectedStreamIndex(int index, int key);

}
