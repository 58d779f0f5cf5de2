/*
 * Carries one video frame's data buffer with its size, presentation time, key-frame flag, scrubber
 * flag and key, all fixed at construction since no setters exist.
 */
package com.ralvotec.videoedge.model;

import java.nio.ByteBuffer;

public class VideoFrame {
	private ByteBuffer videoFrame;
	private int frameSize;
	private long presentationTime;
	private boolean incrementScrubber;
	private boolean isKeyFrame;
	private int key;
	
	public VideoFrame(ByteBuffer videoFrame, int frameSize, long presentationTime,
			boolean incrementScrubber, boolean isKeyFrame, int key) {
		// Keeps the caller's buffer itself rather than a copy, so its position, limit and contents
		// stay shared with the caller.
		this.videoFrame = videoFrame;
		this.frameSize = frameSize;
		this.presentationTime = presentationTime;
		this.incrementScrubber = incrementScrubber;
		this.isKeyFrame = isKeyFrame;
		this.key = key;
	}
	
	public ByteBuffer getVideoFrame() {
		return videoFrame;
	}
	
	public int getFrameSize() {
		return frameSize;
	}
	
	public long getPresentationTime() {
		return presentationTime;
	}
	
	public boolean getIncrementScrubber() {
		return incrementScrubber;
	}
	
	public boolean getIsKeyFrame() {
		return isKeyFrame;
	}

	public int getKey() {
		return key;
	}
}
