/*
 * Holds the base server URL that VolleyRequest puts in front of each request path.
 */
package com.easemob.easeui.utils;

public class Constants {

	
	public final static String SERVER_URL = "http://203.0.113.1:8089/jkyh_app";
	
}
