/*
 * Offers start and stop writing, init and save calls for a recording built from a start-time
 * string.
 */
package com.ralvotec.videoedge.model;

public class VideoRecording {

	private int clientIndex;
	private String tag;
	
	public VideoRecording(String startTime) {
		
	}
	
	public void startWriting() {
		
	}
	
	public void stopWriting() {
		
	}
	
	public void init(){
		
	}
	
	public void saveMovie(){
		
	}
}
