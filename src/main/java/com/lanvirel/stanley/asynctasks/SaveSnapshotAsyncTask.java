package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves the first bitmap as a JPEG in the "Stanley" folder of external storage and reports success
 * or failure with a message.
 */
public class SaveSnapshotAsyncTask extends AsyncTask<Bitmap, Void, Boolean> 
{
	private static final String TAG = SaveSnapshotAsyncTask.class.getSimpleName();

	private Activity mActivity;
	private String mMessage;
	
	public interface OnSaveSnapshotListener 
	{
		public void onSaveSnapshotSuccessful(String title, String message);
        public void onSaveSnapshotFailed(String title, String message);
    }
	
	private OnSaveSnapshotListener mOnSaveSnapshotCallback;
	
	public SaveSnapshotAsyncTask(Activity activity)
	{
		super();
		
		this.mActivity = activity;
		
		// Ensure that the activity implements the callback interface or exception is thrown
		try
		{
			this.mOnSaveSnapshotCallback = (OnSaveSnapshotListener)mActivity;
        }
		catch (final ClassCastException e)
		{
             throw new ClassCastException(activity.toString() + " must implement OnSaveSnapshotListener");
        }
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		Log.d(TAG, "onPreExecute");
 	}
	
	@Override
	protected Boolean doInBackground(final Bitmap... image) 
	{ 
		Log.d(TAG, "doInBackground");

		// Check if external storage available
		String state = Environment.getExternalStorageState();
		// Only MEDIA_REMOVED is rejected here. Other states go on to the write attempt, and an I/O
		// failure there returns false with its message.
		if (state.equals(Environment.MEDIA_REMOVED))  
		{
			mMessage = "Please ensure the SD card is inserted.";
			return false;
		}
		
		if (image[0] != null)
		{
			// Write the incoming bitmap data to the output stream  used for storing the snapshot
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality 90 on the 0 to 100 scale.
			image[0].compress(Bitmap.CompressFormat.JPEG, 90, baos);
			final byte[] imageData = baos.toByteArray();

			// Write the Snapshot to the SD card
			final File sdDirectory = Environment.getExternalStorageDirectory();
			final String myDirectory = "/Stanley";
			final File imageDirectory = new File (sdDirectory.toString() + myDirectory);   
			
			// mkdir creates only the last directory level and its result is not checked. A failure
			// surfaces as FileNotFoundException when opening the file.
			if (!imageDirectory.exists()) 
			{ 
				// If the directory does not exist, create it
				imageDirectory.mkdir();      
			}
			
			// The filename to make unique with current date/time.
			final Date myDate = new Date();    
			// Second resolution only. Two saves in the same second get the same name, and the
			// later one overwrites the earlier.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");     
			final String myDateString = sdf.format(myDate);            
			// The colon is replaced, so "yyyy-MM-dd:HH-mm-ss" becomes "yyyy-MM-dd_HH-mm-ss".
			final String fileName = myDateString.replace(":", "_"); // No ":" in the file name
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The JPEG bytes are decoded back at full size (inSampleSize 1) and compressed again
			// at 90 when written, so the image is encoded twice.
			final Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options); 
			final String path = imageDirectory.toString() + "/" + fileName + ".jpg"; 
			
			try 
			{        
				final FileOutputStream fileOutputStream = new FileOutputStream(path);
				final BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
				myImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				bos.flush();
				bos.close();
				
				mMessage = "Snapshot has been successfully saved to the photo gallery.";
				return true; // Success!
			} 
			catch (final FileNotFoundException e) 
			{   
			    e.printStackTrace();
			    mMessage = "Snapshot has not been saved. " + e.getMessage();
			} 
			catch (final IOException e) 
			{
			    e.printStackTrace();
			    mMessage = "Snapshot has not been saved. " + e.getMessage();
			}
		}
		else
		{
			mMessage = "Snapshot has not been saved. No image returned. Please try again.";
		}
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		Log.d(TAG, "onPostExecute");
		if (result)
		{
			// Complete callback
			this.mOnSaveSnapshotCallback.onSaveSnapshotSuccessful("Save Snapshot", mMessage);
		}
		else
		{
			// Error callback
			this.mOnSaveSnapshotCallback.onSaveSnapshotFailed("Save Snapshot", mMessage);
		}
	}

	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled");
	}
}
