package com.lanvirel.stanley.rtspclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanvirel.stanley.R;
import com.ralvotec.videoedge.live555client.Live555Decoder;
import com.ralvotec.videoedge.model.StreamInfo;

import java.util.ArrayList;

/**
 * Every static field below is shared by all instances. The last view to call init owns the
 * listener and state, and the last one constructed owns the holder.
 */
public class RtspVideoSurfaceView extends SurfaceView
		implements SurfaceHolder.Callback, Live555Decoder.OnLive555EventListener {

	private static final String TAG = RtspVideoSurfaceView.class.getSimpleName();

	/**
	 * Set in init and used by the decoder callbacks without a null check, so init must run before
	 * any decoder event.
	 */
	private static OnRtspStateListener mOnRtspStateCallback;

	private Activity mActivity;

	private static int mWidth;
	private static int mHeight;
	private static final Paint mFramePaint = new Paint();

	private static Bitmap mBitmap;
	private Bitmap mSplashImage;

	private static SurfaceHolder mSurfaceHolder;
	private static int mSurfaceWidth,mSurfaceHeight;
	private static int mDrawLeft, mDrawTop;
	private static int mDisplayWidth, mDisplayHeight;
	private static int mVideoCurrentFrame;

	private static RtspState mRtspState;

	private String mRtspUrl;
	private String mUsername;
	private String mPassword;
	private int mPort;
	private boolean mTunnelled;
	private boolean mAudio;

	private Live555Decoder decoder;

	private enum RtspState {
		ALLOCATED,		// CREATED OBJECT
		INITIALIZED,	// INITALIZED PARAMETERS
		PAUSING,		// PAUSING
		PLAYING, 		// DATA ARRIVED, DECODING
		BUFFERING,      // RE-BUFFERING
		STOPPING,		// STOP() FUNCTION CALLED
		STOPPED,		// NATIVE DECODER STOPPED
		PAUSED,			// VIDEO PAUSED
		BYE,            // RTSP CONNECTION FAILED | RTSP PROTOCOL ENDED
		TIMEOUT,        // RTSP TIMEDOUT
		DECODE_FAILED    // VIDEO FAILED TO DECODE
	}

	/**
	 * @ Interface that holds information on Rtsp
	 */
	public interface OnRtspStateListener {

		/** Notifies that the allocating of memory is being re-initialised  **/
		public void onRtspStateInitialised();

		/** Notifies that the live555 decoder has stopped streaming **/
		public void onRtspStateStopped();

		/** Notifies that the live555 decoder has entered the PLAYING state **/
		public void onRtspStatePlaying();

		/** Notifies that the live555 decoder has entered the END state **/
		public void onRtspStateBye();

		/** Notifies that the live555 decoder has entered the FAILED state **/
		public void onRtspConnectionFailed(String message, String errorCode);

		/** Notifies that the live555 native method could not decode the response **/
		public void onRtspFailedToDecode();
	}

	/**
	 * @param playId camera key
	 */
	@Override
	public void onCameraStarted(int playId) {
		mRtspState = RtspState.INITIALIZED;
		// Starting the client leads here, so playback begins on its own after initVideo without a
		// separate play call.
		play();
	}

	/**
	 * @param playId camera key
	 */
	@Override
	public void onCameraStopped(int playId) {
		mRtspState = RtspState.STOPPED;
		mOnRtspStateCallback.onRtspStateStopped();
	}

	/**
	 * @param playId camera key
	 */
	@Override
	public void onCameraPlaying(int playId) {
		mRtspState = RtspState.PLAYING;
		mOnRtspStateCallback.onRtspStatePlaying();
	}

	/**
	 * @param playId camera key
	 */
	@Override
	public void onCameraPaused(int playId) {
		mRtspState = RtspState.PAUSED;
	}

	/**
	 * @param playId camera key
	 */
	@Override
	public void onCameraFailed(int playId, int errorCode) {
		mRtspState = RtspState.DECODE_FAILED;
		mOnRtspStateCallback.onRtspFailedToDecode();
	}

	/**
	 * @ If we need width and height anyways maybe we could down scale at this point?
	 */
	@Override
	public void onReceiveVideoDetails(int width, int height, int fps) {
	}

	@Override
	public void onReceiveStreamPalette(ArrayList<StreamInfo> allStreams, int key) {
	}

	@Override
	public void onSelectedStreamIndex(int index, int key) {
	}

	@Override
	public void onReceiveFrame(boolean complete) {
	}

	public RtspVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public RtspVideoSurfaceView(Context context) {
		super(context);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}

	
	/**
	 * @ Initialise the local memory values and the listener
	 *
	 * @param act
	 */
	public void init(Activity act) {
		Log.d(TAG, "init");
		
		this.mActivity = act;

		mDrawTop = 0;
		mDrawLeft = 0;
		mVideoCurrentFrame = 0;
		mRtspState = RtspState.ALLOCATED;

		try {
			// The listener is assigned before the decoder is created, so no decoder event can
			// arrive while it is still unset.
			mOnRtspStateCallback = (OnRtspStateListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(TAG + " must implement OnRtspStateListener");
		}

		// Every playback method and surfaceDestroyed use this decoder, so calling any of them
		// before init throws NullPointerException.
		decoder = new Live555Decoder(mActivity, this);

	}

	/**
	 * @ Store information needed for Live555 Decoder
	 * 
	 * @param rtspUrl
	 * @param username
	 * @param password
	 * @param port
	 */
	public void initVideo(String rtspUrl, String username, String password, int port, int width, int height, boolean audio) {
		Log.d(TAG, "initVideo");

		mRtspUrl = rtspUrl;
		mUsername = username;
		mPassword = password;
		mPort = port;

		mWidth = width;
		mHeight = height;

		mAudio = audio;

		// The order init, configure, startClient matters. Starting the client fires
		// onCameraStarted, which then calls play.
		decoder.init(this);

		decoder.configure(mRtspUrl, mUsername, mPassword, false, 0);
		decoder.startClient();
	}

	public void setSplashImage(int width, int height) {
		Log.d(TAG, "setSplashImage");
		mWidth = width;
		mHeight = height;

		// if screen is large
		if (this.getWidth() > 480) {
			mSplashImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash_640_480);
		} else {
			mSplashImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash_320_240);
		}
	}

	public void play() {
		Log.d(TAG, "play");
		decoder.playClient();
	}

	public void playFrom(double seekTo) {
		Log.d(TAG, "playFrom");
	}

	public void pausePlay() {
		Log.d(TAG, "pausePlay");
		if (mRtspState == RtspState.PLAYING) {
			decoder.pauseClient();
		}
	}

	public void resumePlay() {
		Log.d(TAG, "resumePlay");

		// PAUSED continues the current session. Any other state, including ALLOCATED, starts the
		// client again. mRtspState is null before init, so this switch would throw.
		switch (mRtspState) {
			case PAUSED:
				decoder.playClient();
				break;
			default:
				decoder.startClient();
				break;
		}
	}

	public void stopPlay() {
		Log.d(TAG, "stopPlay");
		decoder.stopClient();

	}

	public void dealloc() {
		Log.d(TAG, "dealloc");

	}

	public void setVideoCurrentFrame(double seekTo, int frameRate) {
		Log.d(TAG, "setVideoCurrentFrame");
		// Seconds times fps, truncated toward zero: 2.5 s at 30 fps gives frame 75, and 2.55 s at
		// 25 fps gives 63.
		mVideoCurrentFrame = (int) (seekTo * frameRate);
	}

	public Bitmap getCurrentBitmapImage() {
		Log.d(TAG, "getCurrentBitmapImage");
		return mBitmap;
	}

	public int getVideoCurrentFrame() {
		Log.d(TAG, "getVideoCurrentFrame");
		return mVideoCurrentFrame;
	}

	public int getDisplayWidth() {
		Log.d(TAG, "getDisplayWidth");
		return mDisplayWidth;
	}

	public int getDisplayHeight() {
		Log.d(TAG, "getDisplayHeight");
		return mDisplayHeight;
	}

	public String getPlayStatus() {
		Log.d(TAG, "getPlayStatus");
		// Returns the enum constant's name, such as "ALLOCATED". It throws before init, while the
		// state is still null.
		return mRtspState.name();
	}

	/** Handle surface changed events **/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged " + format + ":" + width + ":" + height);
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		
	}

	/** Handle surface created events **/
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// A provisional size, replaced when surfaceChanged reports the actual dimensions.
		mSurfaceWidth = getWidth();
		mSurfaceHeight = getHeight();
		
	}

	/** Handle surface destroyed events **/
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// Streaming stops whenever the surface is destroyed. This needs init to have run first.
		decoder.stopClient();
		
	}

}
