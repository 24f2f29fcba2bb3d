// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

/**
 * A place: its position, name and address.
 */
public class MKPoiInfo {
    public GeoPoint pt;
    public String name;
    public String address;
}
