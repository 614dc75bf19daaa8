/*
 * One plot of land a player holds: an unopened blind box (grade 0, status 0) until opened, then a
 * graded land that can be farmed, listed on the market or recycled. Fields round-trip through
 * toJson and from under their own names; from tolerates missing keys like Order.from.
 */
package com.bralarel.run;

import org.json.JSONObject;

/** 土地 / 土地盲盒 */
public class Land {
    public static final String[] GRADE_NAME = {"", "普通", "优秀", "稀有", "史诗", "神话"};
    /** 品级颜色，下标 = grade（0 为未开盲盒）。 */
    public static final int[] GRADE_COLOR = {0xFF8D6E63, 0xFF9E9E9E, 0xFF2E9E5B, 0xFF2D7FF9, 0xFF8E44AD, 0xFFE6A100};
    public static final String[] SEASON_NAME = {"", "春", "夏", "秋", "冬"};

    public String id = "";
    public int grade = 0;        // 0 未开盲盒，1 普通 … 5 神话
    public int status = 0;       // 0 未开盲盒，1 已拥有，2 交易行挂牌中，3 已回收
    public int season = 1;       // 1 春 … 4 冬
    public int attr = 0;         // 属性 1~100
    public double area = 0;      // ㎡
    public long ts = 0;          // 获得时刻
    public double lat = 0, lon = 0;
    public boolean paid = false; // 金币购买的盲盒
    public boolean recycled = false;
    public int priceCents = 0;   // 挂牌价

    /** 例如 "优秀·春地"；未开盲盒时只有季节。 */
    public String name() {
        String g = grade > 0 && grade < GRADE_NAME.length ? GRADE_NAME[grade] + "·" : "";
        return g + SEASON_NAME[Math.max(1, Math.min(4, season))] + "地";
    }

    public int color() { return GRADE_COLOR[Math.max(0, Math.min(5, grade))]; }

    /** 可开垦的农田块数：普通地只能回收。 */
    public int plots() { return grade >= 2 ? 1 : 0; }

    /** 本季唯一可种的蔬菜等级：优秀 1 … 神话 4。 */
    public int maxVegLevel() { return Math.max(1, grade - 1); }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("grade", grade); o.put("status", status); o.put("season", season);
            o.put("attr", attr); o.put("area", area); o.put("ts", ts); o.put("lat", lat); o.put("lon", lon);
            o.put("paid", paid); o.put("recycled", recycled); o.put("priceCents", priceCents);
        } catch (Exception ignored) {}
        return o;
    }

    public static Land from(JSONObject o) {
        Land l = new Land();
        l.id = o.optString("id"); l.grade = o.optInt("grade"); l.status = o.optInt("status");
        l.season = o.optInt("season", 1); l.attr = o.optInt("attr"); l.area = o.optDouble("area", 0);
        l.ts = o.optLong("ts"); l.lat = o.optDouble("lat", 0); l.lon = o.optDouble("lon", 0);
        l.paid = o.optBoolean("paid"); l.recycled = o.optBoolean("recycled"); l.priceCents = o.optInt("priceCents");
        return l;
    }
}
