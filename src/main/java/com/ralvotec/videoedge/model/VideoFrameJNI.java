package com.ralvotec.videoedge.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoFrameJNI {
	private ByteBuffer videoFrame;
	private int frameSize;
	private long presentationTime;
	private boolean incrementScrubber;
	private boolean isKeyFrame;
	private int key;
	
	public VideoFrameJNI(byte[] videoFrame, boolean incrementScrubber, boolean isKeyFrame) {

		// Prefix the frame data with a 00 00 00 01 start code
		// Four extra bytes for the start code, e.g. a 1000-byte frame gives a 1004-byte buffer.
		ByteBuffer frameDataExtended = ByteBuffer.allocate(videoFrame.length + 4);
		frameDataExtended.put(new byte[] { 0, 0, 0, 1 });
		frameDataExtended.put(videoFrame);
		((Buffer) frameDataExtended).flip();
		
		// After the flip, position is 0 and limit is length + 4, so readers get the start code
		// first.
		this.videoFrame = frameDataExtended;
		// Payload length only, excluding the 4 prefix bytes.
		this.frameSize = videoFrame.length;
        this.incrementScrubber = incrementScrubber;
		this.isKeyFrame = isKeyFrame;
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
