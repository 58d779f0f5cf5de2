/*
 * Lifecycle states that the decoders set from their own calls and from controller callbacks.
 */
package com.ralvotec.videoedge.live555client;

/**
 * Live555 States
 */

public enum Live555State {
    INITIALISED,
    STARTED,
    STOPPING,
    STOPPED,
    READY,
    BUFFERING,
    PLAYING,
    PAUSED;
}
