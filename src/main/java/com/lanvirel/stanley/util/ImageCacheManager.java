package com.lanvirel.stanley.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;

/**
 * Caches drawables by resource ID, so each one is loaded once per instance. Every caller gets the
 * same Drawable object, so changes made to it are shared.
 */
public class ImageCacheManager
{
	// Some vars.
	private static final String TAG = ImageCacheManager.class.getSimpleName();
	private HashMap<Integer, Drawable> mDrawables;
	private Context mContext;
	private boolean mActive;
	
	/**
	 * Constructor.
	 * 
	 * @param ctx The context of the caller.
	 */
	public ImageCacheManager(Context ctx)
	{
		Log.d(TAG, "ImageCacheManager");
		mDrawables = new HashMap<Integer, Drawable>();
		mContext = ctx;
		mActive = true;
	}
	
	/**
	 * Get the drawable associated with a certain resource ID.
	 * 
	 * @param resId - resource ID of the drawable we are going to fetch.
	 * 
	 * @return Drawable, or null if the cache is not active.
	 */
	public Drawable getDrawable(int resId)
	{
		Log.d(TAG, "getDrawable");
		if(mActive == true)
		{
			if(mDrawables.containsKey(resId) == false)
			{
				// A resource is loaded only on its first request.
				mDrawables.put(resId, mContext.getResources().getDrawable(resId));
			}
			return mDrawables.get(resId);
		}
		// While the cache is inactive nothing is loaded or returned, but entries already cached
		// are kept.
		return null;
	}
	
	/**
	 * Sets the active state for the drawable cache.
	 * 
	 * @param mode - the active mode we are going to set.
	 */
	public void setActive(boolean mode)
	{
		Log.d(TAG, "setActive");
		mActive = mode;
	}
	
	/**
	 * Get the current active state of the drawable cache.
	 * 
	 * @return boolean.
	 */
	public boolean isActive()
	{
		Log.d(TAG, "isActive");
		return mActive;
	}
}
