/*
 * Builds the bottom navigation bar as a row of equal-width cells. Each cell holds a circular icon
 * drawn in code and a rounded label below it. Tapping a cell either runs its special action or
 * asks the activity to switch to its tab index. setActive then highlights the matching cell by
 * recoloring its icon and label background.
 */
package com.bralarel.run;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Dock {
    private final MainActivity act;
    final LinearLayout bar;
    private final List<Item> items = new ArrayList<>();

    Dock(MainActivity act) {
        this.act = act;
        bar = Ui.row();
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(Ui.dp(2), Ui.dp(4), Ui.dp(2), Ui.dp(7));
        add("跑步圈地", "run", 0xFF3FB984, 0xFFFFFFFF, 0, null);
        add("家园", "home", 0xF5FFFFFF, 0xFF2F6B52, 1, null);
        // The reward cell has tab -1 and a special action, so it opens the reward dialog and
        // refreshes the current screen instead of switching tabs. Because of the -1, setActive
        // never highlights it.
        add("奖品兑换", "gift", 0xF2FFE7B0, 0xFF7A5200, -1, new Runnable() { @Override public void run(){ RewardUI.dialog(Dock.this.act, new Runnable(){ @Override public void run(){ Dock.this.act.refreshCurrent(); } }); } });
        add("土地", "land", 0xF5FFFFFF, 0xFF2F6B52, 2, null);
        add("交易行", "shop", 0xF5FFFFFF, 0xFF2F6B52, 3, null);
        add("我的", "me", 0xF5FFFFFF, 0xFF2F6B52, 4, null);
    }

    /**
     * Items are added to both the bar and the list in the same order, which keeps setActive
     * matched to the visible cells.
     */
    private void add(String label, String iconName, int iconBg, int iconFg, final int tab, final Runnable special) {
        final Item item = new Item(); item.tab = tab;
        LinearLayout cell = Ui.col(); cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ if(special != null) special.run(); else act.switchTab(tab); } });
        item.icon = new IconView(act, iconName, iconBg, iconFg);
        item.icon.setElevation(Ui.dp(4));
        cell.addView(item.icon, new LinearLayout.LayoutParams(Ui.dp(42), Ui.dp(42)));
        item.tag = Ui.tv(label, 9.5f, 0xFFFFFFFF, true); item.tag.setGravity(Gravity.CENTER);
        item.tag.setBackground(Ui.round(0xD90B1628, 11)); item.tag.setPadding(Ui.dp(5), Ui.dp(2), Ui.dp(5), Ui.dp(2));
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tagLp.setMargins(0, Ui.dp(3), 0, 0);
        cell.addView(item.tag, tagLp);
        // A width of 0 with weight 1 gives every cell an equal share of the row.
        bar.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        items.add(item);
    }

    void setActive(int tab) {
        for(Item item : items) {
            // The tab >= 0 check means passing -1 clears the highlight from every cell.
            boolean on = item.tab == tab && tab >= 0;
            item.icon.setActive(on); item.tag.setBackground(Ui.round(on ? 0xFF2E8B6A : 0xD90B1628, 11));
        }
    }

    /**
     * Holds each cell's tab index with its icon and label so their look can be updated together.
     */
    static class Item { int tab; IconView icon; TextView tag; }

    /**
     * Draws a filled circle with a thin dark outline and then a glyph chosen by kind. When active,
     * it uses fixed highlight colors instead of the given bg and fg.
     */
    static class IconView extends View {
        private final String kind;
        private final int bg;
        private final int fg;
        private boolean active = false;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        IconView(Context c, String kind, int bg, int fg) { super(c); this.kind = kind; this.bg = bg; this.fg = fg; }
        /**
         * The redraw is only requested when the state actually changes.
         */
        void setActive(boolean on) { if(active != on) { active = on; invalidate(); } }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight(); float cx = w / 2f, cy = h / 2f;
            // The radius leaves 1 dp inside the view bounds. The outline below is inset another
            // half dp so its stroke stays inside the fill.
            float r = Math.min(w, h) / 2f - Ui.dp(1); int circle = active ? 0xFF3FB984 : bg, icon = active ? 0xFFFFFFFF : fg;
            p.setStyle(Paint.Style.FILL); p.setColor(circle); canvas.drawCircle(cx, cy, r, p);
            p.setColor(0x22000000); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Ui.dp(1)); canvas.drawCircle(cx, cy, r - Ui.dp(0.5f), p);
            // The same Paint is reused across every branch, so each branch sets its own style,
            // because the last style otherwise carries over.
            p.setStyle(Paint.Style.FILL); p.setColor(icon); p.setStrokeWidth(Ui.dp(2.2f)); p.setStrokeCap(Paint.Cap.ROUND);
            // Icon geometry is laid out on a 46-unit grid
            float s = w / 46f;
            if(kind.equals("run")) {
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx + 2*s, cy - 9*s, 3*s, p); p.setStyle(Paint.Style.STROKE);
                Path path = new Path(); path.moveTo(cx-7*s, cy-4*s); path.lineTo(cx+s, cy-5*s); path.lineTo(cx-s, cy+5*s); path.lineTo(cx+8*s, cy+12*s);
                path.moveTo(cx-s, cy+5*s); path.lineTo(cx-9*s, cy+13*s); path.moveTo(cx+s, cy-5*s); path.lineTo(cx+10*s, cy+s); canvas.drawPath(path, p);
            } else if(kind.equals("land")) {
                p.setStyle(Paint.Style.FILL);
                // Draws a 2x2 grid of 8s squares spaced 10s apart, leaving a gap of 2s between
                // them.
                for(int x=0;x<2;x++) for(int y=0;y<2;y++) canvas.drawRoundRect(cx-10*s+x*10*s, cy-9*s+y*10*s, cx-2*s+x*10*s, cy-s+y*10*s, 2*s, 2*s, p);
            } else if(kind.equals("veg")) {
                p.setStyle(Paint.Style.FILL); Path leaf = new Path(); leaf.moveTo(cx, cy+12*s); leaf.quadTo(cx-13*s, cy+4*s, cx-11*s, cy-9*s); leaf.quadTo(cx-s, cy-2*s, cx, cy+12*s); leaf.moveTo(cx, cy+12*s); leaf.quadTo(cx+13*s, cy+4*s, cx+11*s, cy-9*s); leaf.quadTo(cx+s, cy-2*s, cx, cy+12*s); canvas.drawPath(leaf, p);
                p.setStrokeWidth(Ui.dp(2)); p.setStyle(Paint.Style.STROKE); canvas.drawLine(cx, cy+12*s, cx, cy+16*s, p);
            } else if(kind.equals("shop")) {
                p.setStyle(Paint.Style.FILL); canvas.drawRoundRect(cx-12*s, cy, cx+12*s, cy+13*s, 3*s, 3*s, p);
                p.setStyle(Paint.Style.STROKE); canvas.drawArc(cx-7*s, cy-11*s, cx+7*s, cy+3*s, 180, 180, false, p);
            } else if(kind.equals("home")) {
                p.setStyle(Paint.Style.STROKE); Path roof = new Path(); roof.moveTo(cx-12*s, cy-s); roof.lineTo(cx, cy-12*s); roof.lineTo(cx+12*s, cy-s); canvas.drawPath(roof, p);
                p.setStyle(Paint.Style.FILL); canvas.drawRoundRect(cx-8*s, cy-s, cx+8*s, cy+12*s, 2*s, 2*s, p);
                // The door is painted in the circle color so it reads as a cut-out in the house
                // body.
                p.setColor(circle); canvas.drawRect(cx-2.5f*s, cy+4*s, cx+2.5f*s, cy+12*s, p);
            } else if(kind.equals("me")) {
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy-6*s, 6.5f*s, p);
                Path body = new Path(); body.moveTo(cx-12*s, cy+15*s); body.quadTo(cx-12*s, cy+3*s, cx, cy+3*s); body.quadTo(cx+12*s, cy+3*s, cx+12*s, cy+15*s); body.close(); canvas.drawPath(body, p);
            } else {
                p.setStyle(Paint.Style.FILL); canvas.drawRoundRect(cx-12*s, cy-3*s, cx+12*s, cy+12*s, 2*s, 2*s, p);
                canvas.drawRect(cx-2*s, cy-3*s, cx+2*s, cy+12*s, p); p.setStyle(Paint.Style.STROKE); canvas.drawArc(cx-9*s, cy-12*s, cx-2*s, cy-1*s, 180, 180, false, p); canvas.drawArc(cx+2*s, cy-12*s, cx+9*s, cy-1*s, 180, 180, false, p);
            }
        }
    }
}
