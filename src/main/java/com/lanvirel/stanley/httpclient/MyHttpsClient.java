package com.lanvirel.stanley.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Blocking HTTPS client with Basic credentials, trusting what the platform trusts. Each answer is
 * read in full before it is returned, so the client is ready for the next request at once.
 */
public class MyHttpsClient {

	private final String mBaseUrl;
	private final UsernamePasswordCredentials mCredentials;
	private final PoolingHttpClientConnectionManager mConnectionManager;
	private final CloseableHttpClient mHttpClient;
	private Exception mException;

	public MyHttpsClient(String baseUrl, String userName, String password) {
		mBaseUrl = baseUrl;
		mCredentials = new UsernamePasswordCredentials(userName, password);
		// TLS over the platform's default socket factory, which checks the host name too
		mConnectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", new LayeredConnectionSocketFactory() {
					@Override
					public Socket createSocket(HttpContext context) throws IOException {
						return new Socket();
					}

					@Override
					public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
							InetSocketAddress localAddress, HttpContext context) throws IOException {
						socket.connect(remoteAddress, connectTimeout);
						return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
					}

					@Override
					public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
						SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
						SSLParameters parameters = sslSocket.getSSLParameters();
						parameters.setEndpointIdentificationAlgorithm("HTTPS");
						sslSocket.setSSLParameters(parameters);
						sslSocket.startHandshake();
						return sslSocket;
					}
				}).build());
		mHttpClient = HttpClients.custom().setConnectionManager(mConnectionManager).build();
	}

	/**
	 * Returns the answer to a GET of the base url plus path, or null with the failure kept for
	 * getExceptionAsString.
	 */
	public HttpResponse doGetRequest(String path) {
		try {
			HttpGet httpGet = new HttpGet(mBaseUrl + path);
			httpGet.addHeader(new BasicScheme().authenticate(mCredentials, httpGet, null));
			HttpResponse httpResponse = mHttpClient.execute(httpGet);
			if (httpResponse.getEntity() != null) {
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
			}
			return httpResponse;
		} catch (Exception e) {
			mException = e;
			return null;
		}
	}

	public String getExceptionAsString() {
		return String.valueOf(mException);
	}

	/**
	 * Closes the pooled connections; the next request opens a new one.
	 */
	public void closeConnection() {
		mConnectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	public static String getBodyAsString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		inputStream.close();
		return body.toString("UTF-8");
	}
}
