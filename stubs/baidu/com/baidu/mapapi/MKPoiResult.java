// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * The places a search found.
 */
public class MKPoiResult {
    private final ArrayList<MKPoiInfo> pois;

    MKPoiResult(ArrayList<MKPoiInfo> pois) {
        this.pois = pois;
    }

    public int getCurrentNumPois() {
        return pois.size();
    }

    public MKPoiInfo getPoi(int i) {
        return pois.get(i);
    }

    /** Number of other cities suggested for the keyword; the stand-in suggests none. */
    public int getCityListNum() {
        return 0;
    }
}
