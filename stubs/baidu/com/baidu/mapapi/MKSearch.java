// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Place search. The stand-in answers from places.csv beside this class (lines of
 * city,name,address,latitude,longitude) and calls the listener on the main thread.
 */
public class MKSearch {
    public static final int TYPE_POI_LIST = 11;
    /** Error code when no place matches. */
    public static final int ERROR_RESULT_NOT_FOUND = 100;

    private MKSearchListener listener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /** Looks for places of the city whose name or address holds the keyword; 0 when asked. */
    public int poiSearchInCity(String city, String key) {
        if (listener == null || key == null || key.length() == 0) {
            return -1;
        }
        final ArrayList<MKPoiInfo> found = find(city == null ? "" : city, key);
        final MKSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (found.isEmpty()) {
                    l.onGetPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
                } else {
                    l.onGetPoiResult(new MKPoiResult(found), TYPE_POI_LIST, 0);
                }
            }
        });
        return 0;
    }

    private static ArrayList<MKPoiInfo> find(String city, String key) {
        ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
        InputStream in = MKSearch.class.getResourceAsStream("places.csv");
        if (in == null) {
            return found;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",");
                if (line.startsWith("#") || f.length < 5) {
                    continue;
                }
                // "北京市" and "北京" name the same city.
                boolean inCity = city.startsWith(f[0]) || f[0].startsWith(city);
                if (inCity && (f[1].contains(key) || f[2].contains(key))) {
                    MKPoiInfo poi = new MKPoiInfo();
                    poi.name = f[1];
                    poi.address = f[2];
                    poi.pt = new GeoPoint((int) (Double.parseDouble(f[3]) * 1E6),
                            (int) (Double.parseDouble(f[4]) * 1E6));
                    found.add(poi);
                }
            }
            reader.close();
        } catch (IOException ex) {
            found.clear();
        }
        return found;
    }
}
