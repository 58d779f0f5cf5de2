/*
 * Fetches MJPEG frames on a background thread and paints each one, scaled and centred, onto this
 * view's surface. The host Activity calls init first, which casts the Activity to the connection
 * listener. It then calls initVideo with the URL, credentials and expected frame size, and finally
 * startThread. stopThread switches the shared volatile state so the run loop ends, after which the
 * stream is closed. The surface callbacks and the worker thread share the offsets and display size
 * computed by scaleVideoDisplay, and both lock on the SurfaceHolder while drawing.
 */
package com.lanvirel.stanley.mjpegclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanvirel.stanley.R;

/**
 * @class MjpegVideoSurfaceView
 *
 * @description delivers url & user credentials to MjpegInputStream for connection - sets up SurfaceView
 */

public class MjpegVideoSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    private static final String TAG = MjpegVideoSurfaceView.class.getSimpleName();

    /**
     * Set only in init; run invokes it on the worker thread, not the UI thread.
     */
    private OnMjpegConnectionListener mOnMjpegConnectionCallback;

    public interface OnMjpegConnectionListener {
        public void onMjpegConnectionSuccessful();
        public void onMjpegConnectionFailed(String reason, String message);
        public void onMjpegConnectionClosed();
    }

    private enum MjpegState {
        RUNNING,
        NOT_RUNNING
    }

    private Activity mActivity;
    private SurfaceHolder mSurfaceHolder;
    private Thread mThread;
    /**
     * Volatile because startThread, stopThread and setMjpegState write it from the caller's thread
     * while the run loop reads it before every frame.
     */
    private volatile MjpegState mMjpegState;
    private String mMjpegUrl;
    private String mUsername;
    private String mPassword;
    private MjpegInputStream mMjpegInputStream;
    private Paint mFramePaint;
    private Bitmap mSplashImage;
    /**
     * Holds the latest decoded frame. The worker thread replaces it and stopThread clears it,
     * while getCurrentBitmapImage and the surface callbacks read it.
     */
    private volatile Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    /**
     * mDrawLeft, mDrawTop, mDisplayWidth and mDisplayHeight are written only by scaleVideoDisplay
     * and are used by every draw.
     */
    private int mDrawLeft;
    private int mDrawTop;
    private int mDisplayWidth;
    private int mDisplayHeight;

    public MjpegVideoSurfaceView(Context context) {
        super(context);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }

    public MjpegVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }


    /**
     * Must run before startThread, because run uses the listener. An Activity that does not
     * implement OnMjpegConnectionListener causes a ClassCastException naming this class.
     */
    public void init(Activity activity) {
        Log.d(TAG, "init");
        mActivity = activity;
        mDrawTop = 0;
        mDrawLeft = 0;
        mFramePaint = new Paint();
        mFramePaint.setFilterBitmap(true);
        try {
            mOnMjpegConnectionCallback = (OnMjpegConnectionListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(TAG + " must implement OnMjpegConnectionListener");
        }
    }

    public void initVideo(String mjpegUrl, String username, String password, int width, int height) {
        Log.d(TAG, "initVideo");
        mMjpegUrl = mjpegUrl;
        mUsername = username;
        mPassword = password;
        mWidth = width;
        mHeight = height;
        Log.d(TAG, mMjpegUrl + " - " + mWidth + "x" + mHeight);
        // A blank bitmap of the configured size gives surfaceChanged and surfaceCreated dimensions
        // before the first frame arrives; surfaceCreated draws the splash only while this is
        // non-null.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        // Uses the view's current size; surfaceChanged recomputes the layout with the real surface
        // size later.
        scaleVideoDisplay(mBitmap.getWidth(), mBitmap.getHeight(), getWidth(), getHeight());

        // Views wider than 480 px get the larger splash resource.
        if (getWidth() > 480) {
            mSplashImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash_640_480);
        } else {
            mSplashImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash_320_240);
        }

    }

    public void startThread() {
        Log.d(TAG, "startThread");
        // Set before the thread starts so that the loop's first check sees RUNNING.
        mMjpegState = MjpegState.RUNNING;
        mThread = new Thread(this);
        mThread.start();
    }

    public void stopThread() {
        Log.d(TAG, "stopThread");
        mMjpegState = MjpegState.NOT_RUNNING;
        if (mThread != null) {
            // The loop ends at its next state check, which happens only after the current
            // readFrame call returns.
            mThread.interrupt();
            mThread = null;
            mBitmap = null;
        }
    }

    public Bitmap getCurrentBitmapImage() {
        Log.d(TAG, "getCurrentBitmapImage");
        return mBitmap;
    }

    /**
     * 0 maps to NOT_RUNNING and 1 to RUNNING; any other value leaves the state unchanged.
     */
    public void setMjpegState(int state) {
        Log.d(TAG, "setMjpegState");
        switch(state) {
            case 0: {
                mMjpegState = MjpegState.NOT_RUNNING;
                break;
            }
            case 1: {
                mMjpegState = MjpegState.RUNNING;
                break;
            }
        }
    }

    public int getMjpegState() {
        Log.d(TAG, "getMjpegState");
        // Also returns 0 while the state is still null, before startThread has run.
        return (mMjpegState == MjpegState.RUNNING)? 1 : 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged " + format + ":" + w + ":" + h);
        // Before initVideo there is no bitmap, so the layout is left as it is.
        if (mBitmap != null) {
            scaleVideoDisplay(mBitmap.getWidth(), mBitmap.getHeight(), w, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated");

        if (mBitmap != null) {
            scaleVideoDisplay(mBitmap.getWidth(), mBitmap.getHeight(), this.getWidth(), this.getHeight());
            // Shares the lock with the run loop, so the splash and a frame are never drawn at the
            // same time.
            synchronized (mSurfaceHolder) {
                Canvas c = mSurfaceHolder.lockCanvas(null);
                if (c != null && mSplashImage != null) {
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The splash is scaled with filtering; frames in run are scaled without it.
                    Bitmap scaledImage = Bitmap.createScaledBitmap(mSplashImage, mDisplayWidth, mDisplayHeight, true);
                    c.drawBitmap(scaledImage, mDrawLeft, mDrawTop, mFramePaint);
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        } else {
            // Fitting the view against itself gives scale 1 and zero offsets, and the size is
            // rounded down to 16: a 1000x700 view yields 992x688.
            scaleVideoDisplay(this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void run() {
        Log.d(TAG, "run");

        try {
            // Opens the connection; any exception here skips the success callback and goes to
            // onMjpegConnectionFailed.
            mMjpegInputStream = MjpegInputStream.read(mMjpegUrl, mUsername, mPassword);
            mOnMjpegConnectionCallback.onMjpegConnectionSuccessful();
            while (mMjpegState == MjpegState.RUNNING) {
                // Every pass overwrites mBitmap; a null frame is only logged and the loop
                // continues.
                mBitmap = mMjpegInputStream.readFrame();

                if (mBitmap != null) {

                    // frame size differs from the configured one, so recompute the layout
                    if (mBitmap.getWidth() != mWidth || mBitmap.getHeight() != mHeight) {
                        scaleVideoDisplay(mBitmap.getWidth(), mBitmap.getHeight(), this.getWidth(), this.getHeight());
                    }

                    synchronized (mSurfaceHolder) {
                        // lockCanvas can return null when the surface is unavailable, and the
                        // frame is then skipped.
                        Canvas c = mSurfaceHolder.lockCanvas(null);
                        if (c != null && mBitmap != null) {
                            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // A new scaled copy is created for each frame.
                            Bitmap scaledImage = Bitmap.createScaledBitmap(mBitmap, mDisplayWidth, mDisplayHeight, false);
                            c.drawBitmap(scaledImage, mDrawLeft, mDrawTop, mFramePaint);
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        } else if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                } else {
                    Log.d(TAG, "bitmap is null");
                }
            }

            // On a normal exit the listener is told the stream closed before the stream itself is
            // closed.
            if (mMjpegInputStream != null) {
                mBitmap = null;
                mOnMjpegConnectionCallback.onMjpegConnectionClosed();
                mMjpegInputStream.close();
                mMjpegInputStream = null;
                Log.i(TAG, "stream closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stream could not be opened or broke off
            if (mMjpegInputStream != null) {
                try {
                    mMjpegInputStream.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
                mMjpegInputStream = null;
            }
            // The reason is always "MJPEG" and the message is the exception's text.
            mOnMjpegConnectionCallback.onMjpegConnectionFailed("MJPEG", e.toString());
        }
    }

    /**
     * Fits the bitmap to the surface. Example: a 640x480 bitmap on a 1080x1920 surface gives
     * ratios 0.593 and 0.25, so width limits and scale is 0.593. Then dx is 0 and dy is
     * (1920-810)/2 = 555. Rounding gives a display size of 1072x800.
     */
    private void scaleVideoDisplay(int bitmapWidth, int bitmapHeight, int surfaceWidth, int surfaceHeight) {
        Log.d(TAG, "scaleVideoDisplay");

        Log.i(TAG, "Resolution: width " + bitmapWidth + "; height " + bitmapHeight);

        int viewWidth = surfaceWidth;
        int viewHeight = surfaceHeight;

        Log.i(TAG, "SurfaceView: width " + viewWidth + "; height " + viewHeight);

        int dx;
        int dy;
        float scale;
        int resultWidth;
        int resultHeight;

        // fit the bitmap inside the view keeping its aspect ratio, centred on the free axis
        if ((float) bitmapWidth / (float) viewWidth > (float) bitmapHeight / (float) viewHeight) {
            scale = (float) bitmapWidth / (float) viewWidth;
            dx = 0;
            dy = (viewHeight - (int) (bitmapHeight / scale)) / 2;
        } else {
            scale = (float) bitmapHeight / (float) viewHeight;
            dx = (viewWidth - (int) (bitmapWidth / scale)) / 2;
            dy = 0;
        }
        // Both display sizes are rounded down to multiples of 16. The offsets come from the
        // unrounded size, so the picture can sit a few pixels off centre.
        resultWidth = ((int) (bitmapWidth / scale) / 16) * 16;
        resultHeight = ((int) (bitmapHeight / scale) / 16) * 16;
        Log.i(TAG, "DrawLeft: " + dx + "; DrawTop: " + dy + "; Scale: " + scale + "; Display: width " + resultWidth + "; height " + resultHeight);
        mDrawLeft = dx;
        mDrawTop = dy;
        mDisplayWidth = resultWidth;
        mDisplayHeight = resultHeight;

    }
}
