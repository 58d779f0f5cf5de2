package com.ralvotec.videoedge.model;

/**
 * One stream of the palette that the Live555 client reports for a camera.
 */
public class StreamInfo {
}
