package com.welmerex.xloc.model;

/**
 * One row of the location table, or of the cell-id cache (cellid, longitude, latitude, address,
 * updatetime, accuracy only).
 */
public class LocItemDetail {
	public String applicationid;
	public String type;
	public int reporttype;
	public String reportid;
	public String cellid;
	public String radiotype;
	public String bssid;
	public String longitude;
	public String latitude;
	public String address;
	public String updatetime;
	public String accuracy;
}
