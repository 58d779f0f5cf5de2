/*
 * Writes an H.264 stream from the Live555 controller into an MP4 file with MediaMuxer, without
 * decoding it. Controller callbacks drive the work. cameraStarted requests play.
 * receiveVideoDetails builds the track format from SPS and PPS, finalizes any earlier muxer and
 * opens a new one on videoPath. receiveFrame adds the track and starts the muxer on the first
 * frame, then writes samples from the first key frame on. cameraStopped removes the client and
 * finalizes the file through stopRecording.
 */
package com.ralvotec.videoedge.live555client;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.ralvotec.videoedge.model.StreamInfo;
import com.ralvotec.videoedge.model.VideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

/**
 * Records a Live555 stream to an MP4 file through MediaMuxer
 */

public class Live555RecDecoder extends Live555CommonDecoder {

    private static String TAG = "com.ralvotec.videoedge.Live555RecDecoder";
    private int key;

    private Activity activity;
    private long sleepTime;
    /**
     * One frame length in microseconds, from fps. It is the step added to presentationTimeUs after
     * each written sample.
     */
    private long presentationTime;
    private Live555State live555State;
    private MediaFormat mediaFormat;
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video

    private static final int TIMEOUT_USEC = 10000;
    private MediaCodec.BufferInfo bufferInfo;
    private Timer timer;
    private MediaMuxer muxer;
    /**
     * Set on the first frame after a muxer is opened, because a MediaMuxer track must be added and
     * the muxer started before any sample is written.
     */
    private boolean muxerStarted;
    private int videoTrackIndex;
    /**
     * Timestamp for the next written sample. It restarts at 0 with each new muxer.
     */
    private long presentationTimeUs;
    private String videoPath;
    /**
     * True until a key frame arrives, so the file begins on a sync frame.
     */
    private boolean waitForkeyFrame;

    public Live555RecDecoder(Activity activity) {
        this.key = generateKey();
        this.activity = activity;
    }

    public boolean configure(String url,
                             String username,
                             String password,
                             boolean forcePalette,
                             int palette) {
        Log.d(TAG, "configure");
        return Live555Controller.addRecClient(url, username, password, forcePalette, palette, key, this);
    }

    public void init(String cameraName) {
    }

    public void startClient() {
        Log.d(TAG, "startClient");
        Live555Controller.startClient(key);
    }

    public void stopClient() {
        Log.d(TAG, "stopClient");
        live555State = Live555State.STOPPING;
        Live555Controller.stopClient(key);
    }

    public void playClient() {
        Log.d(TAG, "playClient");
        live555State = Live555State.PAUSED;
        Live555Controller.playClient(key);
    }


    /**
     * True only in PLAYING, which only the playing callback sets.
     */
    public boolean isRecording() {
        if (live555State == Live555State.PLAYING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stopping the muxer finalizes the MP4. If stop throws IllegalStateException, it is logged and
     * the muxer is released all the same.
     */
    public void stopRecording() {
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
                muxer = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
                muxer.release();
                muxer = null;
            }

        }
    }

    private int generateKey() {
        return new Random().nextInt(1000);
    }

    @Override
    public void cameraStarted(int key) {
        Log.d(TAG, "cameraStarted - " + key);

        live555State = Live555State.STARTED;
        playClient();
    }

    @Override
    public void cameraStopped(int key) {
        Log.d(TAG, "cameraStopped - " + key);
        live555State = Live555State.STOPPED;
        Live555Controller.removeClient(key);
        stopRecording();
    }

    @Override
    public void cameraPlaying(int key) {
        Log.d(TAG, "cameraPlaying - " + key);
        live555State = Live555State.PLAYING;
    }

    @Override
    public void cameraPaused(int key) {
        Log.d(TAG, "cameraPaused - " + key);
        live555State = Live555State.PAUSED;
    }

    @Override
    public void cameraFailed(final int key, int errorCode) {
        Log.d(TAG, "cameraFailed - " + key);
    }

    @Override
    public void receiveVideoDetails(byte[] sps, byte[] pps, final int width, final int height, int fps, final int key) {
        Log.d(TAG, "receiveVideoDetails: " + width + " - " + height);

        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        double frameLengthSeconds = 1.0 / fps;
        double frameLengthMilliseconds = frameLengthSeconds * 1000;
        double frameLengthMicroseconds = frameLengthSeconds * 1000000;
        sleepTime = (long) frameLengthMilliseconds;
        presentationTime = (long) frameLengthMicroseconds;

        // SPS and PPS take the 00 00 00 01 start code and become csd-0 and csd-1 of the track
        // format added to the muxer.
        ByteBuffer spsByteBuffer = ByteBuffer.allocate(sps.length + 4);
        spsByteBuffer.put(new byte[]{0, 0, 0, 1});
        spsByteBuffer.put(sps);
        spsByteBuffer.flip();
        ByteBuffer ppsByteBuffer = ByteBuffer.allocate(pps.length + 4);
        ppsByteBuffer.put(new byte[]{0, 0, 0, 1});
        ppsByteBuffer.put(pps);
        ppsByteBuffer.flip();
        mediaFormat.setByteBuffer("csd-0", spsByteBuffer);
        mediaFormat.setByteBuffer("csd-1", ppsByteBuffer);

        Log.d(TAG, "Format = " + mediaFormat);
        Log.d(TAG, "Sleep = " + sleepTime);
        Log.d(TAG, "Present = " + presentationTime);

        // A muxer of an earlier stream is finalized first.
        stopRecording();
        try {
            try {
                muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                // The IOException is rethrown as a RuntimeException and caught by the outer catch.
                // The muxer then stays null and the per-file fields are not reset.
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }
            bufferInfo = new MediaCodec.BufferInfo();
            muxerStarted = false;
            presentationTimeUs = 0;
            waitForkeyFrame = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveStreamPalette(final ArrayList<StreamInfo> streamInfos, final int key) {
        Log.d(TAG, "receiveStreamPalette");

        for (int i = 0; i < streamInfos.size(); i++) {
            Log.d(TAG, streamInfos.get(i).toString());
        }
    }

    @Override
    public void receiveFrame(byte[] data, boolean incrementScrubber, boolean keyFrame) {
        Log.d(TAG, "receiveFrame.");

        // Any key frame clears the wait, even one that arrives while no muxer exists.
        if (keyFrame) {
            waitForkeyFrame = false;
        }

        // Nothing is written while no muxer could be created for the stream.
        if (live555State != Live555State.STOPPING && muxer != null) {
            Log.d(TAG, "incrementScrubber = " + incrementScrubber);
            Log.d(TAG, "isKeyFrame = " + keyFrame);

            ByteBuffer decoderByteBuffer = ByteBuffer.allocate(data.length + 4);
            decoderByteBuffer.put(new byte[]{0, 0, 0, 1});
            decoderByteBuffer.put(data);
            decoderByteBuffer.flip();

            VideoFrame vFrame = new VideoFrame(
                    decoderByteBuffer,
                    data.length,
                    presentationTime,
                    incrementScrubber,
                    keyFrame,
                    key);

            ByteBuffer outputData = vFrame.getVideoFrame();

            // The muxer is started on the first frame, even one that is then skipped while waiting
            // for a key frame.
            if (!muxerStarted) {
                videoTrackIndex = muxer.addTrack(mediaFormat);
                muxer.start();
                muxerStarted = true;
            }

            if (!waitForkeyFrame) {
                // The sample size counts the 4-byte start code in front of the data. Key frames
                // are flagged as sync frames so that players can seek to them.
                bufferInfo.set(bufferInfo.offset, data.length + 4, presentationTimeUs, keyFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);

                muxer.writeSampleData(videoTrackIndex, outputData, bufferInfo);
                presentationTimeUs += presentationTime;
            }
        }
    }

    @Override
    public void selectedStreamIndex(final int chosenIndex, final int key) {
        Log.d(TAG, "Chosen stream index = " + chosenIndex);
    }

}
