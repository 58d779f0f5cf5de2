/*
 * Bridges Java to the native Live555 libraries, which are loaded once when the class is first
 * used. init() creates the id-to-decoder map and starts the native controller; each client
 * operation then forwards its integer id to a matching native method. init() must run before
 * addClient, addRecClient or removeClient, because these use the map, which is null before init()
 * and again after shutdown().
 */
package com.ralvotec.videoedge.live555client;

import android.util.Log;

import java.util.HashMap;

/**
 * Controller for Live555
 */
public class Live555Controller {

	private static String TAG = "com.ralvotec.videoedge.Live555Controller";
	
	/**
	 * Keys are client ids; each live or recording decoder is stored under the id it was added
	 * with.
	 */
	private static HashMap<Integer, Live555CommonDecoder> clients;

	static {
		// A missing library is only logged, so the failure surfaces later as an
		// UnsatisfiedLinkError on the first native call.
		try {
			System.loadLibrary("Live555");
			System.loadLibrary("Live555Client");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, ule.getMessage());
		}
	}

	/**
	 * Live555 JNI methods
	 */
	public static native void naInitController();
	
	public static native void naStopController();
	
	public static native void naAddClient(String url, String user, String psw, boolean tcp, int maxWidth, boolean reconnectAutomatically, int id, Live555Decoder decoder);
	
	public static native void naAddRecClient(String url, String user, String psw, boolean tcp, int maxWidth, boolean reconnectAutomatically, int id, Live555RecDecoder decoder);
	
	public static native void naRemoveClient(int id);
	
	public static native void naStartClient(int id);
	
	public static native void naStopClient(int id);
	
	public static native void naPlayClient(int id);
	
	public static native void naPauseClient(int id);
	
	public static native void naPlayClientFrom(String start, String end, int id);
	
	public static native void naPlayClientFromTime(double from, double end, int id);
	
	public static native void naKeepalive(int id);
	
	public static void init() {
		Live555Controller.clients = new HashMap<Integer, Live555CommonDecoder>();
		naInitController();
	}
	
	public static void shutdown() {
		if(clients != null) {
			clients.clear();
		}
		clients = null;
		// The Java map is emptied before the native controller is stopped.
		naStopController();
	}

	public static boolean addClient(String url, String user, String psw, boolean tcp, int maxWidth, int id, Live555Decoder decoder) {
		boolean added = false;
		// A duplicate id returns false and changes neither the map nor the native side, so one id
		// never holds two decoders.
		if(!clients.containsKey(id)) {
			clients.put(id, decoder);
			// Automatic reconnection is always passed as false here.
			naAddClient(url, user, psw, tcp, maxWidth, false, id, decoder);
			added = true;
		}
		return added;
	}
	
	public static boolean addRecClient(String url, String user, String psw, boolean tcp, int maxWidth, int id, Live555RecDecoder decoder) {
		boolean added = false;
		if(!clients.containsKey(id)) {
			clients.put(id, decoder);
			naAddRecClient(url, user, psw, tcp, maxWidth, false, id, decoder);
			added = true;
		}
		return added;
	}

	public static void startClient(int id) {
		naStartClient(id);
	}
	
	public static void stopClient(int id) {
		naStopClient(id);	
	}
	
	/**
	 * Removes the Java entry first, then releases the native client.
	 */
	public static void removeClient(int id) {
		clients.remove(id);
		naRemoveClient(id);
	}
	
	public static void playClient(int id) {
		naPlayClient(id);
	}
	
	public static void pauseClient(int id) {
		naPauseClient(id);
	}
	
	public static void playClientFrom(String start, String end, int id) {
		naPlayClientFrom(start, end, id);
	}
	
	public static void playClientFromTime(double from, double end, int id) {
		naPlayClientFromTime(from, end, id);
	}
	
	/**
	 * Perform keepalive
	 * 
	 * @param id
	 */
	public static void keepalive(int id) {
		naKeepalive(id);
	}
}
