package com.lanvirel.stanley.httpclient;

import java.net.HttpURLConnection;

/**
 * The response that AndroidHttpClient hands its callbacks: status, body bytes and body text.
 */
public class HttpResponse extends com.turbomanage.httpclient.HttpResponse {

	public HttpResponse(HttpURLConnection urlConnection, byte[] body) {
		super(urlConnection, body);
	}
}
