package com.bralarel.run;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GeoUtilTest {
    @Test public void distanceOnKnownCoordinates() {
        assertEquals(111195, GeoUtil.distance(0, 0, 0, 1), 1);
        // Beijing Tiananmen to Shanghai People's Square, about 1067 km
        assertEquals(1_067_000, GeoUtil.distance(39.9087, 116.3975, 31.2317, 121.4726), 5_000);
    }

    @Test public void areaOfTheClosedTrack() {
        double d = 0.001; // about 111.2 m at the equator
        assertEquals(12364, GeoUtil.area(Arrays.asList(new double[]{0, 0}, new double[]{0, d}, new double[]{d, d}, new double[]{d, 0})), 20);
        // a triangle is half of that square, whichever way it runs
        assertEquals(6182, GeoUtil.area(Arrays.asList(new double[]{d, 0}, new double[]{0, d}, new double[]{0, 0})), 10);
        assertEquals(0, GeoUtil.area(Arrays.asList(new double[]{0, 0}, new double[]{0, d})), 0);
    }
}
