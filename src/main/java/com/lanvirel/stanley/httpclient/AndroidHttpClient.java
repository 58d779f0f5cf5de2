/*
 * Adapts the turbomanage AsyncHttpClient to Android. The shared factory hands each request to a
 * new DoHttpRequestTask. That task runs the client's tryMany on AsyncTask's thread pool, then
 * calls the callback on the main thread with either the response or the caught
 * HttpRequestException. Responses are rebuilt as the project's HttpResponse type, which the
 * project's AsyncCallback casts to.
 */
package com.lanvirel.stanley.httpclient;

import android.os.AsyncTask;
import android.util.Log;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;

import java.net.HttpURLConnection;

/**
 * Asynchronous HTTP client: each request runs in an AsyncTask, and its callback is called on the
 * main thread.
 */
public class AndroidHttpClient extends AsyncHttpClient {

	private static final String TAG = AndroidHttpClient.class.getSimpleName();

	/**
	 * Makes a new task for each request, because an AsyncTask instance can run only once.
	 */
	private static final AsyncRequestExecutorFactory EXECUTOR_FACTORY = new AsyncRequestExecutorFactory() {
		@Override
		public AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, com.turbomanage.httpclient.AsyncCallback callback) {
			return new DoHttpRequestTask(client, callback);
		}
	};

	public AndroidHttpClient() {
		this("");
	}

	public AndroidHttpClient(String baseUrl) {
		super(EXECUTOR_FACTORY, baseUrl);
		// Requests and responses go to the Android log rather than to standard output
		setRequestLogger(new ConsoleRequestLogger() {
			@Override
			public void log(String message) {
				Log.d(TAG, message);
			}
		});
	}

	@Override
	protected HttpResponse readInputStream(HttpURLConnection urlConnection) throws Exception {
		// Reads the body through the library, then wraps it with the same connection in the
		// project's HttpResponse so that callbacks can cast it.
		return new HttpResponse(urlConnection, super.readInputStream(urlConnection).getBody());
	}

	@Override
	protected HttpResponse readErrorStream(HttpURLConnection urlConnection) throws Exception {
		// Wraps error responses the same way, so callbacks also receive failed statuses in the
		// project's type.
		return new HttpResponse(urlConnection, super.readErrorStream(urlConnection).getBody());
	}

	/**
	 * Runs one request with the client's retries in the background and reports on the main thread.
	 */
	private static class DoHttpRequestTask extends AsyncTask<HttpRequest, Void, com.turbomanage.httpclient.HttpResponse> implements AsyncRequestExecutor {

		private final AsyncHttpClient mClient;
		private final com.turbomanage.httpclient.AsyncCallback mCallback;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
		 * the main thread sees the value.
		 */
		private Exception mException;

		DoHttpRequestTask(AsyncHttpClient client, com.turbomanage.httpclient.AsyncCallback callback) {
			mClient = client;
			mCallback = callback;
		}

		@Override
		public void execute(HttpRequest httpRequest) {
			// The thread pool executor lets requests run in parallel instead of one after another
			// on AsyncTask's default serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
		}

		@Override
		protected com.turbomanage.httpclient.HttpResponse doInBackground(HttpRequest... httpRequests) {
			try {
				return mClient.tryMany(httpRequests[0]);
			} catch (HttpRequestException e) {
				mException = e;
				// Null marks that nothing came back, and mException then decides which callback
				// runs.
				return null;
			}
		}

		@Override
		protected void onPostExecute(com.turbomanage.httpclient.HttpResponse httpResponse) {
			// Only an HttpRequestException lands here; a null response without one still goes to
			// onComplete.
			if (mException != null) {
				mCallback.onError(mException);
			} else {
				mCallback.onComplete(httpResponse);
			}
		}
	}
}
