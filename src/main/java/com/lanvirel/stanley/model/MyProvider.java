package com.lanvirel.stanley.model;

import java.io.Serializable;

/**
 * A provider the user added: name, server host and secure flag ("1" for HTTPS).
 */
public class MyProvider implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mName;
	private String mHost;
	private String mSecure;

	public MyProvider(String name, String host, String secure) {
		this.mName = name;
		this.mHost = host;
		this.mSecure = secure;
	}

	public String getName() {
		return mName;
	}

	public String getHost() {
		return mHost;
	}

	public String getSecure() {
		return mSecure;
	}

	/**
	 * Only the exact string "1" means secure, as for Provider.
	 */
	public boolean isSecure() {
		return mSecure.equals("1");
	}
}
