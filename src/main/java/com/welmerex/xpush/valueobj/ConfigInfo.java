package com.welmerex.xpush.valueobj;

/**
 * Push client settings: the server address, the device identity and the user.
 */
public class ConfigInfo {
	public String serverIp;
	public int serverPort;
	public boolean finishSetup;
	public String imsi;
	public boolean enablePoll;
	public String esn;
	public String username;
	public String msisdn;
	/** Minutes between polls. */
	public int pollInterval = 5;
}
