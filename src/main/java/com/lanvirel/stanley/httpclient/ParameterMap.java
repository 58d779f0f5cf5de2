package com.lanvirel.stanley.httpclient;

/**
 * Query or form parameters for AndroidHttpClient requests.
 */
public class ParameterMap extends com.turbomanage.httpclient.ParameterMap {
}
