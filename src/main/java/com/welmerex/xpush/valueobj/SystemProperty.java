package com.welmerex.xpush.valueobj;

/**
 * Device identifiers shared by the push client.
 */
public class SystemProperty {
	public static String imsi;
	public static String esn;
}
