/*
 * Models one season of planting on a plot, with fields set when it is planted and read back
 * through JSON by toJson and from. Readiness and remaining time compare the wall clock against
 * readyAt. Growth progress is delegated to Season.grownMs with a speed multiplier and expressed
 * against the fixed 24-hour ROUND_MS. Yield and harvest-rate values come from static lookups keyed
 * by level and rank.
 */
package com.bralarel.run;

import org.json.JSONObject;

/** 一块正在耕种的地（从某片土地派生出来的一季种植）。 */
public class Planting {
    public static final long ROUND_MS = 24L * 60 * 60 * 1000; // 一季作物的周期 = 24 小时

    /** 基础产量：按蔬菜等级查表，等级超出 1~10 时取边界值。 */
    public static final int[] BASE_YIELD = {0, 1, 2, 4, 6, 8, 16, 32, 64, 128, 256};

    /**
     * The level is clamped into 1..10 before indexing, so level 0 reads index 1 (yield 1) and
     * level 12 reads index 10 (yield 256); index 0 is never reached.
     */
    public static int baseYield(int level) {
        return BASE_YIELD[Math.max(1, Math.min(10, level))];
    }

    public String id = "";
    public String landId = "";
    public int plotIdx = 0;
    public int level = 1;        // 本季蔬菜等级 1~10
    public long plantedAt = 0;   // 种下的时刻
    public long readyAt = 0;     // 成熟时刻
    public boolean readyNotified = false; // 是否已提醒过"可收获"

    public boolean ready() { return System.currentTimeMillis() >= readyAt; }
    public long grownMs(int speedMul) { return Season.grownMs(plantedAt, speedMul, System.currentTimeMillis()); }
    /**
     * The percentage is grown time over ROUND_MS, rounded. For example, 12 hours grown gives
     * 43,200,000 × 100 / 86,400,000 = 50.
     */
    public int progressPct(int speedMul) { return (int) Math.round(grownMs(speedMul) * 100.0 / ROUND_MS); }
    /** 距离成熟还要多少毫秒（已成熟返回 0） */
    public long remainMs() { return Math.max(0, readyAt - System.currentTimeMillis()); }

    /** 按档位查收成倍率；未列出的档位（含第 1 档）返回 0。 */
    public static double rate(int rank) {
        // Only ranks 2 through 10 have a rate, and each higher rank is smaller. Rank 1, zero,
        // negatives and anything above 10 fall to the default of 0.
        switch (rank) {
            case 2: return 0.5;
            case 3: return 0.3;
            case 4: return 0.1;
            case 5: return 0.05;
            case 6: return 0.03;
            case 7: return 0.01;
            case 8: return 0.001;
            case 9: return 0.0001;
            case 10: return 0.00001;
            default: return 0;
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("landId", landId); o.put("plotIdx", plotIdx); o.put("level", level);
            o.put("plantedAt", plantedAt); o.put("readyAt", readyAt); o.put("readyNotified", readyNotified);
        } catch (Exception ignored) {}
        return o;
    }

    public static Planting from(JSONObject o) {
        Planting p = new Planting();
        p.id = o.optString("id"); p.landId = o.optString("landId"); p.plotIdx = o.optInt("plotIdx");
        // Level alone defaults to 1 when the key is absent; the other fields take optX defaults
        // (empty string, 0, false).
        p.level = o.optInt("level", 1);
        p.plantedAt = o.optLong("plantedAt"); p.readyAt = o.optLong("readyAt");
        p.readyNotified = o.optBoolean("readyNotified");
        return p;
    }
}
