package com.lanvirel.stanley.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.lanvirel.stanley.api.VHSApiDefinitions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for utility methods
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Get the Display size
	 * 
	 * @param display
	 * @return
 	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static Point getDisplaySize(Display display) {
		Log.d(TAG, "getDisplaySize");
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	
	/**
	 * This method URL-encodes the given string
	 * 
	 * @param toEncode
	 * @param encodingScheme
	 * @return
	 */
	public static String encode(String toEncode, String encodingScheme) {
		Log.d(TAG, "encode");
		String encodedString = "";
		
		try {	
			encodedString = URLEncoder.encode(toEncode, encodingScheme);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}
	
	/**
	 * This method base64 encodes the given string
	 * 
	 * @param toEncode
	 * @return
	 */
	public static String base64Encode(String toEncode) {
		Log.d(TAG, "base64Encode");
		byte[] data = null;
		try {
			data = toEncode.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
	/**
	 * Return base url
	 * 
	 * @param serverUrl
	 * @param port
	 * @param ssl
	 * @return
	 */
	public static String buildBaseUrl(final String serverUrl, final String port, final boolean ssl) {
		Log.d(TAG, "buildBaseUrl");
		final StringBuilder baseUrl = new StringBuilder();
		baseUrl.append(ssl ? "https://" : "http://");
		baseUrl.append(serverUrl);
		baseUrl.append(":");
		baseUrl.append(port == null ? (ssl ? "443" : "80") : port);
		Log.i(TAG, baseUrl.toString());
		
		return baseUrl.toString();
	}
	
	/**
	 * Return base url
	 * 
	 * @param serverUrl
	 * @param ssl
	 * @return
	 */
	public static String buildBaseUrl(final String serverUrl, final boolean ssl) {
		Log.d(TAG, "buildBaseUrl");
		final StringBuilder baseUrl = new StringBuilder();
		baseUrl.append(ssl ? "https://" : "http://");
		baseUrl.append(serverUrl);
		Log.i(TAG, baseUrl.toString());
		
		return baseUrl.toString();
	}
	
	/**
	 * Build login url
	 * 
	 * @param ctx
	 * @param serverUrl
	 * @param port
	 * @param username
	 * @param password
	 * @return
	 */
	public static String buildLoginUrl(final Context ctx, final String serverUrl, final String port, 
			final String username, final String password) {
		Log.d(TAG, "buildLoginUrl");
		 
		final StringBuilder loginUrl = new StringBuilder();
		loginUrl.append("http://");
		loginUrl.append(serverUrl);
		loginUrl.append(":");
		loginUrl.append(port == null ? "80" : port);
		String sub = String.format(VHSApiDefinitions.VHS_LOGIN_V1, username, password);
		loginUrl.append(sub);
		
		// Keep the password out of the log
		Log.i(TAG, loginUrl.toString().replace("PASS=" + password, "PASS=***"));
		return loginUrl.toString();
	}	
	
	/**
	 * Build MJPEG url (always plain http, ssl is ignored)
	 * 
	 * @param ssl
	 * @param serverUrl
	 * @param port
	 * @param camNo
	 * @param resolution
	 * @param fps
	 * @param authSuffix
	 * @param cameraId
	 * @return
	 */
	public static String buildMjpegUrl(final boolean ssl, final String serverUrl, final String port, final String camNo, 
				final String resolution, final int fps, final String authSuffix, final String cameraId) {
		Log.d(TAG, "buildMjpegUrl");
		 
		final StringBuilder mjpegUrl = new StringBuilder();
		mjpegUrl.append("http://");
		mjpegUrl.append(serverUrl);
		mjpegUrl.append(":");
		mjpegUrl.append(port);
	
		String sub = String.format(VHSApiDefinitions.VHS_MOTION_JPEG, camNo, resolution, fps, authSuffix, cameraId, System.currentTimeMillis());
		mjpegUrl.append(sub);

		Log.i(TAG, mjpegUrl.toString());
		return mjpegUrl.toString();
	}

	/**
	 * Build Recording url - v1
	 * 
	 * @param ssl
	 * @param serverUrl
	 * @param port
	 * @param camNo
	 * @param authSuffix
	 * @return
	 */
	public static String buildRecordingUrlV1(final boolean ssl, final String serverUrl, final String port, 
			final String camNo, final String authSuffix) {
		Log.d(TAG, "buildRecordingUrlV1");

		final StringBuilder recordingUrl = new StringBuilder();
		recordingUrl.append(ssl ? "https://" : "http://");
		recordingUrl.append(serverUrl);
		recordingUrl.append(":");
		recordingUrl.append(port);
		
		String sub = String.format(VHSApiDefinitions.VHS_GET_RECORDING_V1, camNo, System.currentTimeMillis(), authSuffix);
		recordingUrl.append(sub);

		Log.i(TAG, recordingUrl.toString());
		return recordingUrl.toString();
	}
	
	/**
	 * Build the Recording url - v2
	 * 
	 * @param ssl
	 * @param serverUrl
	 * @param port
	 * @param eventId
	 * @param authSuffix
	 * @return
	 */
	public static String buildRecordingUrlV2(final boolean ssl, final String serverUrl, final String port, 
			final String eventId, final String authSuffix) {
		Log.d(TAG, "buildRecordingUrlV2");
		
		final StringBuilder recordingUrl = new StringBuilder();
		recordingUrl.append(ssl ? "https://" : "http://");
		recordingUrl.append(serverUrl);
		recordingUrl.append(":");
		recordingUrl.append(port);
		
		String sub = String.format(VHSApiDefinitions.VHS_GET_RECORDING_V2, eventId, authSuffix);
		recordingUrl.append(sub);
		
		Log.i(TAG, recordingUrl.toString());
		return recordingUrl.toString();
    }
	
	/**
	 * Split string; every character of separator is a delimiter and empty tokens are skipped
	 * 
	 * @param original
	 * @param separator
	 * @return
	 */
    public static String[] split(String original, String separator) {
    	Log.d(TAG, "split");
        StringBuffer token = new StringBuffer();
        Vector<String> nodes = new Vector<String>();
        char[] chars = original.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            if(separator.indexOf(chars[i]) != -1) {
                if(token.length() > 0) {
                    nodes.addElement( token.toString() );
                    token.setLength(0);
                }
            } else {
                token.append(chars[i]);
            }
        }
        // Get the last node
        if(token.length() > 0) {
            nodes.addElement( token.toString() );
        }
        // Create split string array
        String[] result = new String[ nodes.size() ];
        for(int loop = 0; loop < result.length; loop++)
        {
            result[loop] = nodes.elementAt( loop );
        }
        return result;
    }
 
    /**
     * Get value by tag
     * 
     * @param text
     * @param tag
     * @param iLast
     * @return
     */
    public static String getValueForTag(String text, String tag, boolean iLast) {
    	Log.d(TAG, "getValueForTag");
    	String value = "";
    	
    	int iStart = 0;
    	int iEnd = 0;
    	String token = "";
           	
    	if(iLast == true) {
    		iStart = text.lastIndexOf(tag);
    	} else {
    		iStart = text.indexOf(tag);
    	}
    	if(iStart == -1) {
    		return value;
    	}
    	iEnd = text.indexOf("\n", iStart);
    	if(iEnd == -1) {
    		iEnd = text.length();
    	}

    	token = text.substring(iStart, iEnd);
       	
    	Scanner scn = new Scanner(token);
    	scn.useDelimiter("=");
    	
    	if(scn.hasNext()) {
    		token = scn.next();
    		String tokenValue = scn.hasNext() ? scn.next() : "";
    		
    		if(token.contains(tag)) {
    			value = tokenValue;
    			if(value.contains(">")) {
    				value = value.replaceAll("\\W", "");
    			}
    		}
    	}
    	
    	return value;
  
    }
    
    /**
     * Get the event start date - v1
     * 
     * @return
     */
    public static String getStartDateV1() {   	
    	Log.d(TAG, "getStartDateV1");
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Calendar c = Calendar.getInstance();
    	c.add(Calendar.WEEK_OF_YEAR, -1);
    	String startDate = sdf.format(c.getTime());
 
    	return startDate;
    }
    
    /**
     * Get the event stop date - v1
     * 
     * @return
     */
    public static String getStopDateV1() {
    	Log.d(TAG, "getStopDateV1");
    	Date now = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String stopDate = sdf.format(now);
		
    	return stopDate;
    }
    
    /**
     * Get the start time 
     * 
     * @return
     */
    public static String getStartTimeV1() {
    	Log.d(TAG, "getStartTimeV1");
    	Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String startTime = sdf.format(now);
	
		return startTime;
    }
    
    /**
     * Get the stop time
     * 
     * @return
     */
    public static String getStopTimeV1() {
    	Log.d(TAG, "getStopTimeV1");
    	Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String stopTime = sdf.format(now);
	
		return stopTime;
    }
    
    /**
     * Get the event start time - v2
     * 
     * @return
     */
    public static String getStartTimeV2() {
    	Log.d(TAG, "getStartTimeV2");
    	long micro = 0;
    	Calendar c = Calendar.getInstance();
    	c.add(Calendar.WEEK_OF_YEAR, -1);
    	micro = c.getTimeInMillis() * 1000;
    	
    	return String.valueOf(micro);
    }
    
    /**
     * Get the event stop time - v2
     * 
     * @return
     */
    public static String getStopTimeV2() {
    	Log.d(TAG, "getStopTimeV2");
    	long micro = 0;  	
    	Calendar c = Calendar.getInstance();
    	micro = c.getTimeInMillis() * 1000;

    	return String.valueOf(micro);
    }
    
    /**
     * See if we have recordings for the time period
     * 
     * @param response
     * @return
     */
    public static boolean isRecordings(String response) {
    	Log.d(TAG, "isRecordings");
    	JSONObject jsonObj = null;
    	
    	JSONObject events = null;
    	JSONObject items = null;
    	
    	boolean isRecordings = false;
    	
    	try {
    		
    		if(response.length() == 0) {
    			return false;
    		} else {
    			jsonObj = new JSONObject(response);
    		}
    		
    		events = jsonObj.getJSONObject("events");
    		items = events.getJSONObject("items");
    		
    		if(items.length() > 0) {
    			isRecordings = true;
    		}
    	} catch(JSONException ex) {
    		ex.printStackTrace();
    		isRecordings = false;
    	}
    	
    	return isRecordings;
    }
    
    /**
     * Check if any string is null or empty 
     * 
     * @param params
     * @return
     */
    public static boolean isEmpty(String... params) {
    	Log.d(TAG, "isEmpty");
    	for(String s : params) {
    		if(s == null || s.length() == 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Verify valid Ip address
     * 
     * @param ip
     * @return
     */ 
    public static boolean isValidIpAddress(final String ip) {
    	Log.d(TAG, "isValidIpAddress");
    	final Matcher matcher = Constants.IP_ADDRESS.matcher(ip);
    	return matcher.matches();
    }
    
    /**
     * Return the recording type index for the given type filter
     * 
     * @param type
     * @return
     */
    public static int getRecordingTypeIndex(String type) {
    	Log.d(TAG, "getRecordingTypeIndex");
    	int index = 0;
    	
    	if(type.equals("type[]=a&type[]=mr&type[]=cr")) {
    		index = 0;
    	} else if(type.equals("type[]=a")) {
    		index = 1;
    	} else if(type.equals("type[]=cr")) {
    		index = 2;
    	} else if(type.equals("type[]=mr")) {
    		index = 3;
    	}
    	return index;
    }
}
