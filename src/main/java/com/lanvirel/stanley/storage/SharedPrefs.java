package com.lanvirel.stanley.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Handles shared preferences for the app.
 */
public class SharedPrefs
{
	// Some vars
	private static final String TAG = SharedPrefs.class.getSimpleName();
	/**
	 * The file is kept in the app's shared preferences, and MODE_PRIVATE limits access to this
	 * app.
	 */
	private static final String PREFS_FILE = "MySharedPrefsFile";
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Constructor.
	 * 
	 * @param context The context of the caller.
	 */
	public SharedPrefs(Context context)
	{
		mContext = context;
		mSharedPrefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// One editor is reused for every put, and each put commits straight away.
		mEditor = mSharedPrefs.edit();
	}
	
	/**
	 * Sets whether to use the swipe direction for movement of the video on the screen or the reverse direction.
	 * If true, swipe right means move the video right.
	 * If false, swipe right means move the video left.
	 * 
	 * @param ptzMoveDirectionEqualsSwipeDirection - whether the PTZ move direction follows the swipe direction.
	 */
	public void putPtzMoveDirectionEqualsSwipeDirection(boolean ptzMoveDirectionEqualsSwipeDirection)
	{
		Log.d(TAG, "putPtzMoveDirectionEqualsSwipeDirection");
		mEditor.putBoolean("ptz_move_direction_equals_swipe_direction", ptzMoveDirectionEqualsSwipeDirection);
		// commit writes synchronously on the calling thread. Its success flag is not used.
		mEditor.commit();
	}
	
	public boolean isPtzMoveDirectionEqualsSwipeDirection() {
		Log.d(TAG, "isPtzMoveDirectionEqualsSwipeDirection");
		// The default is false until a value is stored, so swiping right moves the video left.
		return mSharedPrefs.getBoolean("ptz_move_direction_equals_swipe_direction", false);
	}
	
	public void putRtsp(boolean useRtsp)
	{
		Log.d(TAG, "putRtsp");
		mEditor.putBoolean("use_rtsp", useRtsp);
		mEditor.commit();
	}
	
	public boolean isRtsp() {
		Log.d(TAG, "isRtsp");
		// The default is false if nothing has been stored.
		return mSharedPrefs.getBoolean("use_rtsp", false);
	}
	
	public void putFileSizeWarning(boolean fileSizeWarning)
	{
		Log.d(TAG, "putFileSizeWarning");
		mEditor.putBoolean("show_file_size_warning", fileSizeWarning);
		mEditor.commit();
	}
	
	public boolean isFileSizeWarning() {
		Log.d(TAG, "isFileSizeWarning");
		// The default is false if nothing has been stored.
		return mSharedPrefs.getBoolean("show_file_size_warning", false);
	}
}
