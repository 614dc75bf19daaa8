/*
 * The four seasons rotate every 6 hours of local time: 00-06 spring, 06-12 summer, 12-18 autumn,
 * 18-24 winter. A land grows vegetables only inside its own season's daily window, so a round of
 * Planting.ROUND_MS (24 h in season) takes four days.
 */
package com.bralarel.run;

import java.util.Calendar;
import java.util.Locale;

/** 季节：本地时间每 6 小时轮换一次。 */
public class Season {
    public static final String[] NAME = {"", "春季", "夏季", "秋季", "冬季"};
    static final long WINDOW_MS = 6L * 60 * 60 * 1000;

    /** 当前季节 1~4。 */
    public static int current(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        return c.get(Calendar.HOUR_OF_DAY) / 6 + 1;
    }

    /** 距下次换季的毫秒数。 */
    public static long msToNext(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        int next = (c.get(Calendar.HOUR_OF_DAY) / 6 + 1) * 6;
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, next);
        return c.getTimeInMillis() - now;
    }

    /** 毫秒 → "HH:mm:ss"。 */
    public static String hhmmss(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** 本地日 day 上 season 的生长窗口 [start, end)。 */
    private static long[] window(Calendar day, int season) {
        Calendar w = (Calendar) day.clone();
        w.set(Calendar.HOUR_OF_DAY, (Math.max(1, Math.min(4, season)) - 1) * 6);
        long a = w.getTimeInMillis();
        w.add(Calendar.HOUR_OF_DAY, 6);
        return new long[]{a, w.getTimeInMillis()};
    }

    private static Calendar dayOf(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** [plantedAt, now] 落在该季节每日窗口内的时长，最多 ROUND_MS。 */
    public static long grownMs(long plantedAt, int season, long now) {
        long sum = 0;
        for (Calendar d = dayOf(plantedAt); d.getTimeInMillis() <= now && sum < Planting.ROUND_MS; d.add(Calendar.DAY_OF_MONTH, 1)) {
            long[] w = window(d, season);
            sum += Math.max(0, Math.min(w[1], now) - Math.max(w[0], plantedAt));
        }
        return Math.min(sum, Planting.ROUND_MS);
    }

    /** 季节内累计生长满 ROUND_MS 的时刻（每天生长 6 小时，4 天成熟）。 */
    public static long readyAtFor(long plantedAt, int season) {
        long need = Planting.ROUND_MS;
        for (Calendar d = dayOf(plantedAt); ; d.add(Calendar.DAY_OF_MONTH, 1)) {
            long[] w = window(d, season);
            long from = Math.max(w[0], plantedAt);
            if (from >= w[1]) continue;
            if (w[1] - from >= need) return from + need;
            need -= w[1] - from;
        }
    }
}
