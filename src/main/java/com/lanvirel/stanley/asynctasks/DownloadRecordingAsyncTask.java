/*
 * Downloads a file from a URL to a "VHS Viewer" folder on external storage, off the UI thread, and
 * reports the saved path or an error to the hosting Activity. The arguments are values[0], the
 * URL, and values[1], the base file name, to which ".mp4" is appended. doInBackground leaves
 * mMessage and mRecordingFilePath set, and onPostExecute reads them once the background work has
 * returned.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadRecordingAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private static final String TAG = DownloadRecordingAsyncTask.class.getSimpleName();

	private Activity 							mActivity;
	private OnDownloadRecordingListener 		mOnDownloadRecordingCallback;
	private String 								mMessage;
	private File 								mRecordingFilePath;

	public interface OnDownloadRecordingListener {
		void onDownloadRecordingComplete(String filePath);
		void onDownloadRecordingFailed(String title, String message);
	}

	/**
	 * The Activity doubles as the result listener; if it does not implement
	 * OnDownloadRecordingListener, construction fails with a ClassCastException naming the
	 * Activity.
	 */
	public DownloadRecordingAsyncTask(Activity activity) {
		this.mActivity = activity;

		try {
			this.mOnDownloadRecordingCallback = (OnDownloadRecordingListener) mActivity;
		} catch(final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDownloadRecordingListener");
		}
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
	}

	@Override
	protected Boolean doInBackground(String... values) {
		Log.d(TAG, "doInBackground");
		Boolean success = false;

		// Only the MEDIA_REMOVED state is rejected here; any other storage state proceeds, and a
		// write failure is reported through the exception message instead.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			mMessage = "Please ensure the SD card is inserted.";

		} else {
			try {
				String recordingUrl = values[0].trim();
				URL url = new URL(recordingUrl); 
				URLConnection ucon = url.openConnection();
				File recordingFileDirectory = new File(Environment.getExternalStorageDirectory().toString()+ "/VHS Viewer");
				if (!recordingFileDirectory.exists()) {
					// The mkdir result is ignored, so if the folder cannot be created, the failure
					// shows up when FileOutputStream opens the file.
					recordingFileDirectory.mkdir();
				}
				mRecordingFilePath = new File(recordingFileDirectory.toString() + "/" + values[1] + ".mp4");

				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 23552);

				FileOutputStream fos = new FileOutputStream(mRecordingFilePath);
				
				byte[] buffer = new byte[23552];
				int actual = 0;
				// Each pass writes the previous read before reading again; the first pass writes 0
				// bytes, and the -1 end marker is never written. A 30000-byte body reads 23552,
				// then 6448, then -1.
				while (actual != -1) {
					fos.write(buffer, 0, actual);
					actual = bis.read(buffer, 0, 23552);
				}
				fos.close();
				bis.close();
				success = true;

			} catch (Exception e) {
				e.printStackTrace();
				// If the exception has no message, mMessage stays null and the failure callback
				// receives a null message.
				if (e != null && e.getMessage() != null) {
					mMessage = e.getMessage();
				}
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d(TAG, "onProgressUpdate");
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		Log.d(TAG, "onPostExecute");

		// mRecordingFilePath is assigned before success can become true, so it is non-null on this
		// path.
		if (success == true) {
			mOnDownloadRecordingCallback.onDownloadRecordingComplete(mRecordingFilePath.toString());

		} else {
			mOnDownloadRecordingCallback.onDownloadRecordingFailed("Download Recording", mMessage);
		}
	}

	@Override 
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
	}
}
