/*
 * Fetches the URL in values[0] with an AndroidHttpClient set to a timeout of 10 and up to 3
 * retries. It hands the response, or a fixed error text, to the hosting Activity through
 * OnLoadProvidersListener. doInBackground returns as soon as get is issued, and the listener is
 * called from the client's callback, not from onPostExecute. Which thread the listener runs on
 * therefore depends on AndroidHttpClient.
 */
package com.lanvirel.stanley.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.stanley.httpclient.AndroidHttpClient;
import com.lanvirel.stanley.httpclient.AsyncCallback;
import com.lanvirel.stanley.httpclient.HttpResponse;

public class LoadProvidersAsyncTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = LoadProvidersAsyncTask.class.getSimpleName();

	private Activity 							mActivity;
	private AndroidHttpClient 					mHttpClient;
	private OnLoadProvidersListener 			mOnLoadProvidersListener;
	
	public interface OnLoadProvidersListener {
		void onLoadProvidersComplete(HttpResponse httpResponse);
        void onLoadProvidersError(String title, String message);
    }

	public LoadProvidersAsyncTask(Activity activity) {
		this.mActivity = activity;

		try {
			this.mOnLoadProvidersListener = (OnLoadProvidersListener) mActivity;
		} catch(final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLoadProvidersListener");
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "onPreExecute");
	}

	@Override
	protected Void doInBackground(String... values) {
		Log.d(TAG, "doInBackground");

		mHttpClient = new AndroidHttpClient();
		mHttpClient.setConnectionTimeout(10);
		mHttpClient.setMaxRetries(3);

		mHttpClient.get(values[0], null, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {
				Log.d(TAG, "onComplete");
				mOnLoadProvidersListener.onLoadProvidersComplete(httpResponse);
			}
			@Override
			public void onError(Exception ex) {
				Log.d(TAG, "onError");
				// The exception is dropped; the listener always receives the same title and
				// message regardless of the cause.
				mOnLoadProvidersListener.onLoadProvidersError("Load Providers", "Failed. Please resfresh.");
			}
		});
		
		return null;
	}

	@Override
	protected void onPostExecute(Void success) {
		super.onPostExecute(success);
		Log.d(TAG, "onPostExecute");
	}

	@Override 
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
	}
}
