/*
 * Holds integer request codes and relative URL templates for the server's HTTP API. A caller fills
 * each template with String.format and then sends it to the server. Each %s or %d is filled by
 * position, so arguments must follow placeholder order. Where one operation has two templates
 * (V1/V2, or V2/V210), they use different actions and parameters, so the caller must use the one
 * that matches the server it is talking to.
 */
package com.lanvirel.stanley.api;

/**
 * This class is responsible for externalizing the vhs api
 * 
 */
public class VHSApiDefinitions {

	// Request codes
	public static final int VHS_GET_VERSION_REQUEST						= 1;
	/**
	 * The codes skip 15 and 20, so they are not contiguous and cannot serve as array indices; a
	 * new code must differ from every listed value.
	 */
	public static final int VHS_LOGIN_REQUEST							= 2;
	public static final int VHS_LOGOUT_REQUEST							= 3;
	public static final int VHS_LIST_DEVICES_OLD_SERVER_REQUEST			= 4;
	public static final int VHS_LIST_DEVICES_REQUEST					= 5;
	public static final int VHS_GET_CAPABILITIES_REQUEST				= 6;
	public static final int VHS_GET_STREAM_PROFILES_REQUEST				= 7;
	public static final int VHS_SET_LIGHT_LED_LEVEL_REQUEST				= 8;
	public static final int VHS_GET_LIGHT_LED_LEVEL_REQUEST				= 9;
	public static final int VHS_PAN_TILT_ZOOM_REQUEST					= 10;
	public static final int VHS_RECORDING_REQUEST						= 11;
	public static final int VHS_START_RECORDING_REQUEST					= 12;
	public static final int VHS_STOP_RECORDING_REQUEST					= 13;
	public static final int VHS_LIST_RECORDINGS_REQUEST					= 14;
	public static final int VHS_GET_RECORDING_COUNT_REQUEST				= 16;
	public static final int VHS_GET_RECORDING_FILE_SIZE_REQUEST			= 17;
	public static final int VHS_GET_RTSP_URL_REQUEST					= 18;
	public static final int VHS_MOTION_JPEG_REQUEST						= 19;	
	public static final int VHS_MEDIA_LIVE_REQUEST						= 21;
	
	
	// Server Version
	public static final String VHS_GET_VERSION 		= "/public.php?public_action=version&api=JSON";
	
	// Login APIs
	public static final String VHS_LOGIN_V1 		= "/user_http_api.php?action=login&FORMAT=JSON&USER=%s&PASS=%s";
	/**
	 * Both login templates take the user first and the password second; String.format inserts them
	 * verbatim without URL-encoding, so reserved characters must be encoded beforehand.
	 */
	public static final String VHS_LOGIN_V2 		= "/user.php?user_action=login&api=JSON&USER=%s&PASS=%s";

	// Logout API
	public static final String VHS_LOGOUT 			= "/user_http_api.php?action=logout&FORMAT=JSON";
	
	// List devices old
	public static final String VHS_LIST_DEVICES_OLD   			= "/device.php?device_action=view&API=JSON&%s";
	
	// List devices APIs
	public static final String VHS_LIST_DEVICES_V1 			= "/device.php?device_action=view&api=JSON&%s";
	/**
	 * The trailing %s follows an & directly, so it must receive a ready-made name=value query
	 * fragment rather than a bare value.
	 */
	public static final String VHS_LIST_DEVICES_V2 			= "/device.php?device_action=retrieve&api=JSON&%s";
	
	// Get capabilities
	public static final String VHS_GET_CAPABILITIES			= "/device.php?device_action=capabilities&api=JSON&%s";

	// Get stream profiles
	public static final String VHS_GET_STREAM_PROFILES           		= "/stream_profile.php?stream_profile_action=retrieve&deviceid=%s&%s&api=JSON";
	
	// Get light level
	public static final String VHS_GET_LIGHT_LED_LEVEL					= "/device.php?device_action=get_light_level&deviceid=%s&lightid=1&api=SIMPLE&%s";
	
	// Set light level
	public static final String VHS_SET_LIGHT_LED_LEVEL					= "/device.php?device_action=set_light_level&deviceid=%s&lightid=1&level=%d&%s&api=JSON";

	// Pan tilt zoom
	public static final String VHS_PAN_TILT_ZOOM	  			  	= "/ptz.php?camera=%s&%s&%s";

	// Start Recording
	public static final String VHS_START_RECORDING						= "/device.php?device_action=start_recording&deviceid=%s&api=JSON&%s";
	
	// Stop Recording
	public static final String VHS_STOP_RECORDING						= "/device.php?device_action=stop_recording&deviceid=%s&api=JSON&%s";
	
	// List recordings APIs
	public static final String VHS_LIST_RECORDINGS_V1					= "/event.php?event_action=list&api=JSON&deviceid=%s&%s&type[]=a&%s&startdate=%s&starttime=%s&stopdate=%s&stoptime=%s&page=%d&page_size=100";
	/**
	 * V1 pages by page number while V2 pages by item offset, both with a fixed size of 100; moving
	 * one page forward in V2 therefore adds 100 to the %d offset, e.g. 0, 100, 200.
	 */
	public static final String VHS_LIST_RECORDINGS_V2					= "/event.php?event_action=retrieve&api=JSON&%s&%s&%s&starttime=%s&stoptime=%s&offset=%d&limit=100&v=1";
	
	
	// Get recording APIs
	public static final String VHS_GET_RECORDING_V1						= "/recording.php?cam=%s&time=%s&api=JSON&%s";
	/**
	 * V1 locates a recording by camera and time, while V2 locates it by event id and always
	 * requests mp4.
	 */
	public static final String VHS_GET_RECORDING_V2						= "/event.php?event_action=get_media&format=mp4&eventid=%s&%s";

	// Get motion jpeg
	public static final String VHS_MOTION_JPEG					  		= "/image.php?cam=%s&img=stream&resolution=%s&fps=%s&%s&camnbr=%s&dummy=%s";
	
	
	// Get recording count
	public static final String VHS_GET_RECORDING_COUNT					= "/event.php?event_action=count&api=JSON&deviceid[]=%s&%s&starttime=%s&stoptime=%s";
	
	// Get RTSP URL APIs
	public static final String VHS_GET_RTSP_URL_V2             			= "/device.php?device_action=get_rtsp_url&deviceid=%s&videocodec=%s&resolution=%s&fps=%d&videosource=%s&lan=%s&fallback=%s&%s&api=JSON";
	/**
	 * V2 needs seven placeholders, with fps as an integer (%d), and passing a non-integer throws
	 * IllegalFormatConversionException; V210 replaces codec, resolution, fps and source with a
	 * single stream profile id.
	 */
	public static final String VHS_GET_RTSP_URL_V210					= "/device.php?device_action=get_rtsp_url&v=2&streamprofileid=%s&timeout=20&lan=%s&fallback=%s&%s&api=JSON";

	// Get video source
	public static final String VHS_GET_SOURCES			  				= "/device.php?device_action=retrieve_videosource&api=JSON&v=1&accessdevice=true%s&%s";

	// Get media live url
	public static final String VHS_MEDIA_LIVE							= "/media.php?media_action=get_live&streamprofileid=%s&timeout=20&lan=%s%s&%s&api=JSON";

	
}
