/*
 * Finds which plots of a Land are unplanted and shows a dialog that sows one. A plot counts as
 * taken when any Planting in Store has the same land id and plot index. canPlant combines that
 * with the land's status and Store's overflow check, while open shows either an overflow notice or
 * one sow button per free plot, calling Store.plant and then the caller's refresh.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 种植对话框：列出空闲农田并播种。 */
public class PlantUI {

    /** 该地块尚未播种的田块索引列表。 */
    public static List<Integer> freePlots(Land l) {
        // For each plot index this scans every planting, so the cost grows with plots times
        // plantings.
        List<Integer> free = new ArrayList<Integer>();
        // A null land has no plots, giving an empty list rather than an exception.
        if (l == null) return free;
        for (int i = 0; i < l.plots(); i++) {
            boolean taken = false;
            for (Planting p : Store.get().plantings)
                if (p.landId.equals(l.id) && p.plotIdx == i) taken = true;
            if (!taken) free.add(i);
        }
        return free;
    }

    /** 该地块能否播种新蔬菜（未开通/无农田/全部播满/超出上限 → false）。 */
    public static boolean canPlant(Land l) {
        // Only status 1 is plantable; freePlots is evaluated only after the cheaper checks pass.
        return l != null && l.status == 1 && l.plots() > 0
                && !freePlots(l).isEmpty() && !Store.get().isOverflow(l);
    }

    /** 弹窗给出能种的田块列表 → 播种。 */
    public static void open(final MainActivity a, final Land l, final Runnable after) {
        LinearLayout box = Ui.col();
        box.setPadding(Ui.dp(18), Ui.dp(8), Ui.dp(18), Ui.dp(4));
        // An overflowed land gets an explanatory dialog instead of buttons, and nothing can be
        // sown.
        if (Store.get().isOverflow(l)) {
            box.addView(Ui.tv("这块「" + l.name() + "」已超出" + Land.GRADE_NAME[l.grade]
                    + "土地 6 块上限，不再生长蔬菜（本季也不长）。\n可回收 +1 金币，或上架交易行卖掉。",
                    13, 0xFFD9382C, true));
            ScrollView sc0 = new ScrollView(a); sc0.addView(box);
            new AlertDialog.Builder(a).setTitle("超出地块上限").setView(sc0)
                    .setNegativeButton("知道了", null).show();
            return;
        }
        // Sowing is fixed at the land's maximum vegetable level; level 1 costs nothing, higher
        // levels consume one vegetable of that level.
        int max = l.maxVegLevel();
        box.addView(Ui.tv("这块「" + l.name() + "」只有 1 块田，本季只能种 1 颗 " + max + " 级蔬菜。"
                + (max == 1 ? "1 级蔬菜直接种，不消耗蔬菜。" : "每种一茬要消耗 1 颗 " + max + " 级蔬菜。"),
                12, 0xFF6E827A, false));
        box.addView(Ui.tv("只在" + Land.SEASON_NAME[l.season] + "季节生长，每天生长 6 小时，4 天成熟。",
                11, 0xFFB07A2B, false));

        List<Integer> free = freePlots(l);
        if (free.isEmpty())
            box.addView(Ui.tv("这块地的农田都种满了，去「蔬菜」页收菜。", 13, 0xFF10251C, false));
        for (final int idx : free) {
            LinearLayout row = Ui.row();
            row.addView(Ui.tv("第 " + (idx + 1) + " 块田：", 12, 0xFF10251C, false));
            // The loop starts and ends at max, so each free plot gets exactly one button.
            for (int lv = max; lv <= max; lv++) {
                final int level = lv;
                String txt = lv == 1 ? "开始种植 · 1 级（不消耗）" : "开始种植 · " + lv + " 级（消耗 1 颗）";
                TextView b = Ui.button(txt, 0xFF17694B, 0xFFFFFFFF, 11);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lp.setMargins(Ui.dp(4), Ui.dp(6), 0, 0);
                b.setLayoutParams(lp);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A null result means Store refused; its lastError explains why, with a
                        // fallback text when it is empty.
                        Planting created = Store.get().plant(l, idx, level);
                        if (created == null) {
                            String err = Store.get().lastError;
                            Ui.toast(err == null || err.isEmpty() ? "种不了这块田" : err);
                            return;
                        }
                        Ui.toast(level == 1 ? "已播种 1 级蔬菜，只在对应季节生长，4 天成熟"
                                : "已播种 " + level + " 级蔬菜，消耗 1 颗 " + level + " 级蔬菜");
                        // The dialog isn't dismissed here, so after must redraw the caller; the
                        // open dialog keeps its old buttons.
                        if (after != null) after.run();
                    }
                });
                row.addView(b);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            rp.setMargins(0, Ui.dp(4), 0, 0);
            box.addView(row, rp);
        }
        ScrollView sc = new ScrollView(a);
        sc.addView(box);
        new AlertDialog.Builder(a).setTitle("开垦农田种菜").setView(sc).setNegativeButton("关闭", null).show();
    }
}
