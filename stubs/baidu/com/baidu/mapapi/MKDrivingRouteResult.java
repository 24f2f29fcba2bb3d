// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

/**
 * A result type of MKSearchListener; the stand-in has no route or address search.
 */
public class MKDrivingRouteResult {
}
