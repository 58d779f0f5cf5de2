/*
 * Plays an H.264 stream from the Live555 controller on a SurfaceView through a MediaCodec decoder.
 * configure registers this object with the controller under a random key, and init must run before
 * any frame or video details arrive, because both use the queue and the surface view it sets.
 * receiveVideoDetails builds and starts the codec and sets READY. receiveFrame queues
 * start-code-prefixed frames and switches between PLAYING and BUFFERING by queue depth. The thread
 * started by startClient runs run, which feeds queued frames to the codec and renders its output
 * until stopClient ends the loop, joins the thread, and the codec is released. Controller events
 * are passed to the listener, most of them on the UI thread.
 */
package com.ralvotec.videoedge.live555client;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.ralvotec.videoedge.model.BufferQueue;
import com.ralvotec.videoedge.model.StreamInfo;
import com.ralvotec.videoedge.model.VideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decodes a Live555 stream onto a SurfaceView
 */

public class Live555Decoder extends Live555CommonDecoder implements Runnable {

    private static String TAG = "com.ralvotec.videoedge.Live555Decoder";
    /**
     * Random number from 0 to 999 that identifies this client in every controller call and
     * callback.
     */
    private int key;
    private Thread decoderThread;

    private SurfaceView surfaceView;
    private MediaCodec codec;

    private Surface surface;
    private Activity activity;
    /**
     * Length of one frame in milliseconds, derived from fps in receiveVideoDetails; the run loop
     * sleeps this long before each rendered frame.
     */
    private long sleepTime;
    /**
     * Length of one frame in microseconds, derived from fps; it is stored on each queued
     * VideoFrame.
     */
    private long presentationTime;
    // Volatile: the decoder thread's loop reads them while the controller's callbacks set them.
    private volatile boolean endOfStream;
    private volatile Live555State live555State;
    private MediaFormat mediaFormat;
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int TIMEOUT_USEC = 10000;
    private MediaCodec.BufferInfo bufferInfo;
    private BufferQueue bufferQueue;
    // Atomic: receiveFrame counts up on the callback thread and the decoder thread counts down.
    private final AtomicInteger bufferCount = new AtomicInteger();
    private OnLive555EventListener mOnLive555EventListener;
    private Timer timer;
    /**
     * Frame taken from the queue that the codec had no input buffer for; run retries it before
     * anything else.
     */
    private VideoFrame heldFrame;

    public Live555Decoder(Activity activity, OnLive555EventListener onLive555EventListener) {
        this.key = generateKey();
        this.activity = activity;
        this.mOnLive555EventListener = onLive555EventListener;
    }

    public boolean configure(String url,
                             String username,
                             String password,
                             boolean forcePalette,
                             int palette) {
        Log.d(TAG, "configure");
        return Live555Controller.addClient(url, username, password, forcePalette, palette, key, this);
    }

    /**
     * Resets endOfStream and creates a fresh frame queue, so frames queued before a re-init are
     * dropped.
     */
    public void init(SurfaceView surfaceView) {
        endOfStream = false;
        this.surfaceView = surfaceView;
        bufferQueue = new BufferQueue();
    }

    public void startClient() {
        Log.d(TAG, "startClient");

        // Any earlier thread reference is dropped and a new decoder thread is always started. This
        // does not wait for an old loop; stopClient is what waits for it.
        if (decoderThread != null) {
            decoderThread = null;
        }

        if (decoderThread == null) {
            decoderThread = new Thread(this);
            decoderThread.start();
        }
        Live555Controller.startClient(key);
    }

    /**
     * Cancels the keepalive timer and sets STOPPING, so receiveFrame stops queueing and the run
     * loop sends end of stream to the codec, then ends the loop and waits for the thread.
     */
    public void stopClient() {
        Log.d(TAG, "stopClient");

        if (timer != null) {
            timer.cancel();
        }

        endOfStream = true;
        live555State = Live555State.STOPPING;
        // Waits until the decoder thread has left its loop, so a start that follows cannot run a
        // second loop beside it.
        if (decoderThread != null && decoderThread != Thread.currentThread()) {
            try {
                decoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void playClient() {
        Log.d(TAG, "playClient");

        // State becomes PAUSED before the controller is asked to play. Later the playing callback
        // sets BUFFERING, and receiveFrame raises it to PLAYING once more than five frames are
        // queued.
        live555State = Live555State.PAUSED;
        Live555Controller.playClient(key);

    }

    public void playClientFrom(String startTime, String endTime) {
        Log.d(TAG, "playClientFrom");

        live555State = Live555State.PAUSED;
        Live555Controller.playClientFrom(startTime, endTime, key);
    }

    public void pauseClient() {
        Log.d(TAG, "pauseClient");

        live555State = Live555State.PAUSED;
        Live555Controller.pauseClient(key);
    }

    /**
     * True for PLAYING, PAUSED and BUFFERING. False for every other state, including READY and a
     * state not yet set.
     */
    public boolean isStreaming() {
        if (live555State == Live555State.PLAYING || live555State == Live555State.PAUSED || live555State == Live555State.BUFFERING) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        if (live555State == Live555State.PLAYING) {
            return true;
        } else {
            return false;
        }
    }

    private int generateKey() {
        return new Random().nextInt(1000);
    }

    /**
     * Decoder thread body. Each pass refreshes the codec's buffer arrays while READY and feeds and
     * drains the codec only while PLAYING or STOPPING. After the loop, the codec is stopped and
     * released, and the controller is told to stop this key.
     */
    public void run() {
        Log.d(TAG, "Run started");
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers;

        bufferInfo = new MediaCodec.BufferInfo();

        // Per-run state is cleared so that a restarted loop begins with an empty count and no held
        // frame.
        bufferCount.set(0);
        heldFrame = null;

        endOfStream = false;
        live555State = Live555State.INITIALISED;
        while (!endOfStream) {

            if (live555State == Live555State.READY) {
                codecInputBuffers = codec.getInputBuffers();
                codecOutputBuffers = codec.getOutputBuffers();
            }

            if (live555State == Live555State.PLAYING || live555State == Live555State.STOPPING) {
                int inputBufferId;

                // A frame held back when the codec had no free input buffer goes first.
                VideoFrame inFrame = heldFrame != null ? heldFrame : bufferQueue.retrieve();

                // With no frame queued, the pass restarts at once and polls again.
                if (inFrame == null) {
                    continue;
                } else if (inFrame != heldFrame) {
                    bufferCount.decrementAndGet();
                }
                heldFrame = null;

                if (codec != null) {
                    inputBufferId = codec.dequeueInputBuffer(TIMEOUT_USEC);

                    if (inputBufferId >= 0) {
                        // While stopping, the frame's data is discarded and an empty buffer
                        // flagged END_OF_STREAM is queued instead. The codec can then report end
                        // of stream on a later output buffer.
                        if (live555State == Live555State.STOPPING) {
                            Log.d(TAG, "Stopping");

                            codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                        } else {
                            Log.d(TAG, "Populating input buffer");

                            if (codecInputBuffers != null) {
                                if (codecInputBuffers[inputBufferId] != null) {
                                    ByteBuffer inputBuffer = codecInputBuffers[inputBufferId];
                                    inputBuffer.clear();
                                    inputBuffer.put(inFrame.getVideoFrame());
                                    inputBuffer.flip();

                                    // Size is the whole frame buffer, data plus its 4-byte start
                                    // code, since the buffer was allocated to exactly that length.
                                    // The presentation time passed is 0.
                                    codec.queueInputBuffer(
                                            inputBufferId,
                                            0,
                                            inFrame.getVideoFrame().capacity(),
                                            0,
                                            0);
                                }
                            }
                        }
                    } else {
                        // No free input buffer within the timeout: the frame is kept for the next
                        // pass.
                        heldFrame = inFrame;
                    }

                    int outputBufferId;
                    outputBufferId = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

                    // Negative values are MediaCodec status codes and are only logged, apart from
                    // refreshing the output buffer array. Any other value is a decoded buffer
                    // index.
                    switch (outputBufferId) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            codecOutputBuffers = codec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.i(TAG, "Try again");
                            break;
                        default:
                            try {
                                // Pacing: waiting one frame length before rendering holds display
                                // to the stream rate, e.g. about 33 ms at 30 fps. If interrupted,
                                // that buffer is not released on this pass.
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            Log.d(TAG, "Display Buffer");
                            // Passing true renders the decoded buffer to the configured surface as
                            // it is released.
                            codec.releaseOutputBuffer(outputBufferId, true);
                            break;
                    }

                    // Resets the frame buffer's position and limit; it does not erase its bytes.
                    inFrame.getVideoFrame().clear();

                    // Are we there yet
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "Flag end of stream");
                        break;
                    }
                }
            }

        }

        // Failures from stop or release are ignored, and the field is nulled either way.
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
            }

            codec = null;
        }

        Live555Controller.stopClient(key);
        Log.d(TAG, "run finished");
    }

    @Override
    public void cameraStarted(final int key) {
        Log.d(TAG, "cameraStarted - " + key);

        // Each event callback records the new state here, then runs the listener call on the UI
        // thread through the activity.
        live555State = Live555State.STARTED;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onCameraStarted(key);
            }
        });
    }

    @Override
    public void cameraStopped(final int key) {
        Log.d(TAG, "cameraStopped - " + key);
        live555State = Live555State.STOPPED;
        // The client is removed from the controller before the listener hears of the stop.
        Live555Controller.removeClient(key);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onCameraStopped(key);
            }
        });
    }

    @Override
    public void cameraPlaying(final int key) {
        Log.d(TAG, "cameraPlaying - " + key);
        live555State = Live555State.BUFFERING;
        // Sends a keepalive for this key at once and then every 10,000 ms, until stopClient
        // cancels the timer. A timer from an earlier playing callback is cancelled first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "timer - " + Live555Decoder.this.key);
                Live555Controller.keepalive(Live555Decoder.this.key);
            }
        },0,10000);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onCameraPlaying(key);
            }
        });
    }

    @Override
    public void cameraPaused(final int key) {
        Log.d(TAG, "cameraPaused - " + key);
        live555State = Live555State.PAUSED;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onCameraPaused(key);
            }
        });
    }

    @Override
    public void cameraFailed(final int key, final int errorCode) {
        // The failure is only passed on; the state is left as it was.
        Log.d(TAG, "cameraFailed - " + key);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onCameraFailed(key, errorCode);
            }
        });
    }

    @Override
    public void receiveVideoDetails(byte[] sps, byte[] pps, final int width, final int height, final int fps, final int key) {
        Log.d(TAG, "receiveVideoDetails: " + width + " - " + height);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onReceiveVideoDetails(width, height, fps);
            }
        });

        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // At 30 fps: 1/30 s, giving a sleepTime of 33 ms (truncated) and a presentationTime of
        // 33333 µs. An fps of 0 gives Infinity, which the casts turn into Long.MAX_VALUE.
        double frameLengthSeconds = 1.0 / fps;
        double frameLengthMilliseconds = frameLengthSeconds * 1000;
        double frameLengthMicroseconds = frameLengthSeconds * 1000000;
        sleepTime = (long) frameLengthMilliseconds;
        presentationTime = (long) frameLengthMicroseconds;

        // SPS and PPS get the 4-byte Annex B start code 00 00 00 01 and become csd-0 and csd-1,
        // the H.264 codec-specific data MediaCodec reads at configure.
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

        // READY is set only after the codec has started. If any step throws, the exception is
        // printed and the state stays as it was, so the run loop never fetches the codec's
        // buffers.
        try {
            surface = surfaceView.getHolder().getSurface();
            codec = MediaCodec.createDecoderByType(MIME_TYPE);
            codec.configure(mediaFormat, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.start();
            live555State = Live555State.READY;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveStreamPalette(final ArrayList<StreamInfo> streamInfos, final int key) {
        Log.d(TAG, "receiveStreamPalette");

        for (int i = 0; i < streamInfos.size(); i++) {
            Log.d(TAG, streamInfos.get(i).toString());
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLive555EventListener.onReceiveStreamPalette(streamInfos, key);
            }
        });
    }

    @Override
    public void receiveFrame(byte[] data, boolean incrementScrubber, boolean keyFrame) {
        Log.d(TAG, "receiveFrame ");
        if (live555State != Live555State.STOPPING) {

            mOnLive555EventListener.onReceiveFrame(incrementScrubber);

            Log.d(TAG, "Buffer Frame");
            // Each frame is copied with a 00 00 00 01 start code in front, so the codec receives
            // Annex B NAL units.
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

            bufferQueue.add(vFrame);
            int queued = bufferCount.incrementAndGet();

            // Thresholds with a gap: the sixth queued frame starts PLAYING, and a count below 3
            // seen while PLAYING returns to BUFFERING. While BUFFERING, run takes nothing from the
            // queue, so the count climbs back to 6.
            if (queued > 5 && live555State != Live555State.PLAYING) {
                live555State = Live555State.PLAYING;
                Log.d(TAG, "Playing");
            }

            if (queued < 3 && live555State == Live555State.PLAYING) {
                live555State = Live555State.BUFFERING;
                Log.d(TAG, "Buffering");
            }

        } else {
            Log.d(TAG, "Stopping so dont bufffer");
        }
    }

    @Override
    public void selectedStreamIndex(final int chosenIndex, final int key) {
        Log.d(TAG, "Chosen stream index = " + chosenIndex);
        // Passed to the listener on the calling thread, not posted to the UI thread.
        mOnLive555EventListener.onSelectedStreamIndex(chosenIndex, key);
    }

    /**
     * Receiver of this decoder's events. All methods except onReceiveFrame and
     * onSelectedStreamIndex are called on the UI thread.
     */
    public interface OnLive555EventListener {
        void onCameraStarted(int key);

        void onCameraStopped(int key);

        void onCameraPaused(int key);

        void onCameraPlaying(int key);

        void onCameraFailed(int key, int errorCode);

        void onReceiveVideoDetails(int width, int height, int fps);

        void onReceiveStreamPalette(ArrayList<StreamInfo> streamInfos, int key);

        void onReceiveFrame(boolean showScrubber);

        void onSelectedStreamIndex(int chosenIndex, int key);
    }
}
