/*
 * Holds one provider's connection settings as strings. DataController builds it from six database
 * columns in name, host, port, secure, path, supported order and keys it by name. The
 * three-argument constructor leaves port, path and supported null.
 */
package com.lanvirel.stanley.model;

import java.io.Serializable;

public class Provider implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mName;
	private String mHost;
	private String mSecure;
	private String mPort;
	private String mPath;
	private String mSupported;

	public Provider(String name, String host, String port, String secure,
			String path, String supported) {
		this.mName = name;
		this.mHost = host;
		this.mPort = port;
		this.mSecure = secure;
		this.mPath = path;
		this.mSupported = supported;
	}

	public Provider(String name, String host, String secure) {
		this.mName = name;
		this.mHost = host;
		this.mSecure = secure;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getHost() {
		return mHost;
	}

	public void setHost(String host) {
		this.mHost = host;
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(String port) {
		this.mPort = port;
	}

	public String getSecure() {
		return mSecure;
	}

	public void setSecure(String secure) {
		this.mSecure = secure;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public String getSupported() {
		return mSupported;
	}

	public void setSupported(String supported) {
		this.mSupported = supported;
	}

	/**
	 * Only the exact string "1" counts as secure, so "true" gives false; a null value throws
	 * NullPointerException.
	 */
	public boolean isSecure() {
		return mSecure.equals("1");
	}

}
