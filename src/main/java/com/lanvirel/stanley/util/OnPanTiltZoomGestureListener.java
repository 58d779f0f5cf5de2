package com.lanvirel.stanley.util;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class allows the caller to perform some action based on the given gesture.
 */
public abstract class OnPanTiltZoomGestureListener implements View.OnTouchListener
{
	// Some vars
	private static final String TAG = OnPanTiltZoomGestureListener.class.getSimpleName();
	private final int NONE = 0;
	private final int PAN_TILT = 1;
	private final int PINCH_ZOOM = 2;
	private float mDownX, mDownY, mUpX, mUpY;
	private float mOldDistance, mNewDistance;
	private int mode = NONE;
	/**
	 * This threshold is in the same pixel units as getX/getY, and movements of 50 or less are
	 * ignored. It applies to each swipe axis and to the change in pinch distance.
	 */
	private static final int MIN_DISTANCE = 50;
	
	/**
	 * Gets called when panning the video to the left.
	 */
	public abstract void onPanLeft();
	
	/**
	 * Gets called when panning the video to the right.
	 */
	public abstract void onPanRight();
	
	/**
	 * Gets called when tilting the video up.
	 */
	public abstract void onTiltUp();
	
	/**
	 * Gets called when tilting the video down.
	 */
	public abstract void onTiltDown();
	
	/**
	 * Gets called when pinching the video inwards.
	 */
	public abstract void onPinch();
	
	/**
	 * Gets called when zooming the video outwards.
	 */
	public abstract void onZoom();
	
	/**
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch");
		// Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger caused them.
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				mode = PAN_TILT;
				mDownX = event.getX();
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger switches the mode, so the final ACTION_UP of a pinch does not
				// also fire a pan or tilt.
				mode = PINCH_ZOOM;
				mOldDistance = distanceBetweenPoints(event);
				break;
			case MotionEvent.ACTION_UP:
				if(mode == PAN_TILT)
				{
					mUpX = event.getX();
		            mUpY = event.getY();
		            // The delta is down minus up. For example, down at x=100 and up at x=200 gives
		            // -100, a rightward swipe, which calls onPanRight.
		            float deltaX = mDownX - mUpX;
		            float deltaY = mDownY - mUpY;
		            if(Math.abs(deltaX) > MIN_DISTANCE) 
		            {
		                if (deltaX < 0)
		                {
		                    this.onPanRight();
		                }
		                if (deltaX > 0)
		                {
		                    this.onPanLeft();
		                }
		            }
		            // Both axes are checked independently, so a diagonal swipe can fire both a pan
		            // and a tilt.
		            if(Math.abs(deltaY) > MIN_DISTANCE) 
		            {
		                if (deltaY < 0)
		                {
		                    // Screen y grows downward, so a negative deltaY means the finger moved
		                    // down.
		                    this.onTiltDown();
		                }
		                if (deltaY > 0)
		                {
		                    this.onTiltUp();
		                }
		            }
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// At ACTION_POINTER_UP the lifting pointer is still in the event, so both index 0
				// and index 1 are present.
				mNewDistance = distanceBetweenPoints(event);
				if(mNewDistance > mOldDistance)
                {
					if(Math.abs(mNewDistance - mOldDistance) > MIN_DISTANCE)
					{
						this.onZoom();
					}
                }
                else
                {
                	// Equal distances land here, but the threshold prevents a callback.
                	if(Math.abs(mOldDistance - mNewDistance) > MIN_DISTANCE)
					{
						this.onPinch();
					}
                }
				break;
		}
		// Returning true consumes every event, so this view keeps receiving the rest of the
		// gesture.
		return true;
	}

	/**
	 * Gets the distance in the x and y planes between the two pointers used for a pinch or zoom gesture.
	 * 
	 * @param event - the event to get the points from.
	 * 
	 * @return the distance in the x and y planes between the two pointers used for a pinch or zoom gesture.
	 */
	private float distanceBetweenPoints(MotionEvent event)
	{
		Log.d(TAG, "distanceBetweenPoints");
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Euclidean distance. For example, offsets of 30 and 40 give 50.
        return (float) Math.sqrt(x * x + y * y);
	}
}
