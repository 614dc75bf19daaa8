/*
 * Distances between GPS fixes and the area that a run's track encloses.
 */
package com.bralarel.run;

import java.util.List;

/** 经纬度计算：距离（米）与轨迹围合面积（㎡）。 */
public class GeoUtil {
    /**
     * Mean Earth radius in metres. Both methods scale by it, so distance comes out in metres and
     * area in square metres.
     */
    static final double R = 6371000.0;

    /** 两点间球面距离（haversine，米）。 */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        // dp is the latitude difference and dl the longitude difference, both in radians, as the
        // haversine formula needs.
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // h is at most 1 in exact arithmetic, but rounding can push it just above 1 for nearly
        // opposite points; the min keeps asin defined.
        return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** 轨迹首尾相连围成的多边形面积（㎡），不足 3 点为 0。 */
    public static double area(List<double[]> pts) {
        int n = pts.size();
        if (n < 3) return 0;
        double lat0 = Math.toRadians(pts.get(0)[0]), lon0 = Math.toRadians(pts.get(0)[1]);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // The index (i + 1) % n pairs the last point with the first, so the track is closed
            // into a polygon even if the run did not end where it started.
            double[] a = pts.get(i), b = pts.get((i + 1) % n);
            // Each point is projected onto a flat plane centred on the first point: x is the east
            // offset (longitude difference × cos of the first latitude × R) and y is the north
            // offset (latitude difference × R). This holds well for areas the size of a run.
            double ax = (Math.toRadians(a[1]) - lon0) * Math.cos(lat0) * R, ay = (Math.toRadians(a[0]) - lat0) * R;
            double bx = (Math.toRadians(b[1]) - lon0) * Math.cos(lat0) * R, by = (Math.toRadians(b[0]) - lat0) * R;
            sum += ax * by - bx * ay;
        }
        // Shoelace formula: the sum is twice the signed area. Taking abs gives the same result
        // whether the track runs clockwise or anticlockwise.
        return Math.abs(sum) / 2;
    }
}
