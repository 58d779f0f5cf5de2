/*
 * Passes video frames first-in first-out through a thread-safe linked queue whose add and retrieve
 * calls never block.
 */
package com.ralvotec.videoedge.model;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferQueue {

	private static String TAG = BufferQueue.class.getName();

	private BlockingQueue<VideoFrame> inBuffer = new LinkedBlockingQueue<>();
	
	public boolean add(VideoFrame buf) {
		return inBuffer.offer(buf);
	}
	
	public VideoFrame retrieve() {
		// Returns null rather than waiting when no frame is queued.
		return inBuffer.poll();
	}
	
	public int bufferCount() {
		return inBuffer.size();
	}
}
