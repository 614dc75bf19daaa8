package com.bralarel.run;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SeasonTest {
    static final long H = 3600_000L;
    private TimeZone saved;

    @Before public void zone() { saved = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); }
    @After public void restore() { TimeZone.setDefault(saved); }

    /** Local time on 2026-03-02 plus the given day and hour. */
    static long at(int day, double hour) {
        Calendar c = Calendar.getInstance();
        c.clear(); c.set(2026, Calendar.MARCH, 2 + day);
        return c.getTimeInMillis() + (long) (hour * H);
    }

    @Test public void currentWindowAndCountdown() {
        assertEquals(1, Season.current(at(0, 3)));
        assertEquals(2, Season.current(at(0, 6)));
        assertEquals(3, Season.current(at(0, 13)));
        assertEquals(4, Season.current(at(0, 23.99)));
        assertEquals(H / 2, Season.msToNext(at(0, 5.5)));
        assertEquals(6 * H, Season.msToNext(at(0, 18)));
        assertEquals("01:30:05", Season.hhmmss(H + H / 2 + 5000));
    }

    @Test public void growsOnlyInsideTheLandsWindow() {
        // summer land (06-12): planted at 05:00, by 08:00 it has grown 2 h
        assertEquals(2 * H, Season.grownMs(at(0, 5), 2, at(0, 8)));
        // planted 13:00, by 07:00 next day only the next morning's hour counts
        assertEquals(H, Season.grownMs(at(0, 13), 2, at(1, 7)));
        // winter land grows nothing in the morning
        assertEquals(0, Season.grownMs(at(0, 1), 4, at(0, 17)));
        // capped at one round
        assertEquals(Planting.ROUND_MS, Season.grownMs(at(0, 0), 1, at(9, 0)));
    }

    @Test public void readyAfterTwentyFourHoursInSeason() {
        assertEquals(at(3, 12), Season.readyAtFor(at(0, 6), 2));
        assertEquals(at(4, 9), Season.readyAtFor(at(0, 9), 2));
        assertEquals(at(4, 6), Season.readyAtFor(at(0, 20), 1));
        assertEquals(Planting.ROUND_MS, Season.grownMs(at(0, 9), 2, Season.readyAtFor(at(0, 9), 2)));
    }
}
