package com.lanvirel.stanley.httpclient;

/**
 * Callback of an AndroidHttpClient request, called on the main thread with the project's
 * HttpResponse.
 */
public abstract class AsyncCallback extends com.turbomanage.httpclient.AsyncCallback {

	public abstract void onComplete(HttpResponse httpResponse);

	@Override
	public void onComplete(com.turbomanage.httpclient.HttpResponse httpResponse) {
		// AndroidHttpClient builds every response as the project's type; null means no answer.
		onComplete((HttpResponse) httpResponse);
	}
}
