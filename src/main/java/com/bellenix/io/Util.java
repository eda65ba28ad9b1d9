/*
 * Shared constants: the handler message codes used as what (100 to 106), the connection states
 * sent in arg1, and the digit table whose index is each hex digit's value.
 */
package com.bellenix.io;

public class Util
{

	public static final int WIFI_STATE=100;
	public static final int WIFI_DATA=101;
	public static final int WIFI_DATA_TEMP=102;
	public static final int WIFI_TYPE=103;
	public static final int WIFI_DATA_INPUT=104;
	public static final int WIFI_DATA_RELAY=105;
	public static final int WIFI_DATA_MODE=106;
	
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONFIG = 4;

	
	public static String emptyString="";
	public static String hexDigits="0123456789ABCDEF";
}
