/*
 * Draws a floating card showing an animated vegetable, the player's current vegetable level, the
 * coin cost of the next upgrade and an upgrade button, and turns taps on that button into upgrade
 * attempts. onDraw lays the card out top to bottom at fixed dp offsets and calls drawVeggie with
 * the seconds elapsed since construction. It also stores the button bounds in btn, which
 * onTouchEvent hit-tests, so the button only responds after at least one draw. doUpgrade reads
 * level, counts and coins from the shared Store singleton and reports the result through Ui.toast.
 */
package com.bralarel.run;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** 悬浮升级蔬菜窗：动画卡片 + 升级按钮 */
public class UpgradeFloat extends View {
    /**
     * Renders this view on a software layer; the constructor does nothing else.
     */
    public UpgradeFloat(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Button bounds, rewritten on every draw and read by touch handling.
     */
    private final RectF btn = new RectF();
    /**
     * Animation clock origin; the seconds elapsed since this instant drive every sway and sparkle.
     */
    private long startTime = System.currentTimeMillis();
    private boolean touchDown = false; // 按下时是否落在按钮内

    private float dp(float v) { return Ui.dp(v); }

    /**
     * Scans levels 1 through 10 upward and returns the first one with a nonzero count, so owning
     * level 3 and level 5 vegetables gives 3; owning none falls back to 1.
     */
    private int curLevel() {
        Store s = Store.get();
        for (int lv = 1; lv <= 10; lv++) if (s.vegCount(lv) > 0) return lv;
        return 1;
    }
    private String rateText(int lv) {
        double r = Planting.rate(lv);
        if (r >= 1.0) return "100%";
        return String.format(Locale.CHINA, "%.4g%%", r * 100);
    }
    /**
     * Counts of ten thousand or more are shown in 万 units with integer division, so 25000 becomes
     * "2万" while 9999 stays "9999".
     */
    private String fmt(long c) { return c >= 10000 ? (c / 10000) + "万" : String.valueOf(c); }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Skips drawing before the view has been laid out.
        if (w == 0 || h == 0) return;
        float t = (System.currentTimeMillis() - startTime) / 1000f;

        // === 卡片背景 + 描边 ===
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xE0121B2E); // 半透明深色卡面
        // Card inset by 4dp on three sides and 6dp at the bottom.
        RectF card = new RectF(dp(4), dp(4), w - dp(4), h - dp(6));
        canvas.drawRoundRect(card, dp(18), dp(18), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(0x88F6C86A);
        canvas.drawRoundRect(card, dp(18), dp(18), paint);
        // Switches back to fill so the text below is drawn solid rather than outlined.
        paint.setStyle(Paint.Style.FILL);

        // 标题
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(dp(19f));
        paint.setColor(0xFFFFF3D6);
        // This shadow stays on every later text and shape until clearShadowLayer near the end of
        // the draw.
        paint.setShadowLayer(dp(6), 0, dp(1), 0x99000000);
        canvas.drawText("蔬菜升级", w / 2f, dp(34), paint);

        // 蔬菜主体
        float vcx = w / 2f, vcy = dp(112);
        drawVeggie(canvas, vcx, vcy, t);
        int lv = curLevel();

        // 当前等级、升级花费与提示
        paint.setTextSize(dp(12));
        paint.setColor(0xFFF6C86A);
        canvas.drawText("当前蔬菜等级", w / 2f, dp(186), paint);
        paint.setTextSize(dp(23));
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(lv >= 10 ? "Lv.10 · 已满级" : "Lv." + lv, w / 2f, dp(212), paint);

        // At level 10 no cost is looked up; the -1 is never shown because every text that uses
        // cost is guarded by the same level check.
        long cost = lv >= 10 ? -1 : Store.upgradeCost(lv);
        paint.setTextSize(dp(10.5f));
        paint.setColor(0xCCDCE6F5);
        canvas.drawText(lv >= 10 ? "已是最高等级" : "升到 Lv." + (lv + 1) + " 需 " + fmt(cost) + " 金币", w / 2f, dp(230), paint);
        paint.setTextSize(dp(9.5f));
        paint.setColor(0x99F6C86A);
        canvas.drawText(lv >= 10 ? "" : "有几率升级成功，升级失败金币扣除", w / 2f, dp(246), paint);

        // 升级按钮（渐变填充，满级置灰）
        btn.set(dp(16), dp(254), w - dp(16), dp(288));
        // At level 10 the button turns grey and its label becomes a max-level notice; taps still
        // reach doUpgrade, which rejects them there.
        boolean can = lv < 10;
        paint.setShader(new LinearGradient(0, btn.top, 0, btn.bottom,
                can ? 0xFFFFD98A : 0xFF59606E, can ? 0xFFE7A63F : 0xFF3E4450, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btn, dp(15), dp(15), paint);
        paint.setShader(null);
        if (can) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x66FFF6DA);
            canvas.drawRoundRect(btn, dp(15), dp(15), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setTextSize(dp(14));
        paint.setColor(can ? 0xFF3A2A05 : 0xFFB9C0CC);
        // Puts the baseline 5dp below the button's vertical centre to roughly centre 14dp text.
        canvas.drawText(can ? "升级  金币" + fmt(cost) : "已满级", w / 2f, btn.centerY() + dp(5), paint);
        // Resets the shared paint so the next frame starts with a known shadow, bold and alignment
        // state.
        paint.clearShadowLayer();
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.LEFT);

        // Requests the next frame unconditionally, so the view redraws continuously while shown.
        invalidate();
    }

    /** 主动画蔬菜：光晕 + 摇摆叶子 + 飘动的亮点 */
    private void drawVeggie(Canvas canvas, float cx, float cy, float t) {
        paint.setShader(new RadialGradient(cx, cy + dp(6), dp(58),
                0x55FFD98A, 0x00FFD98A, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy + dp(6), dp(58), paint);
        paint.setShader(null);

        float yW = dp(11);
        float sway = (float) Math.sin(t * 1.7f) * dp(6);
        float sway2 = (float) Math.sin(t * 1.7f + 0.9f) * dp(8);
        for (int k = -1; k <= 1; k++) {
            canvas.save();
            // Rotates each of the three leaves, k = -1, 0 and 1, by k*24 degrees about a point
            // just above the centre, plus a ±6 degree wobble phase-shifted by k.
            canvas.rotate(k * 24 + (float) Math.sin(t * 1.7f + k) * 6f, cx, cy - dp(2));
            paint.setColor(k == 0 ? 0xFF63C983 : 0xFF4FB86F);
            RectF leaf = new RectF(cx - yW + k * dp(13), cy - dp(44), cx + yW + k * dp(13), cy - dp(4));
            canvas.drawOval(leaf, paint);
            paint.setColor(0x66E9FFEF);
            // The highlight oval is drawn inside the same rotation, so it follows its leaf.
            canvas.drawOval(new RectF(leaf.left + dp(3), leaf.top + dp(4), leaf.left + dp(8), leaf.top + dp(16)), paint);
            canvas.restore();
        }
        paint.setColor(0xFF9BD9A6);
        canvas.drawRect(cx - dp(1.6f), cy - dp(8), cx + dp(1.6f), cy + dp(2), paint);
        paint.setShader(new LinearGradient(cx - dp(20), cy, cx + dp(22), cy + dp(34),
                0xFFFFF7E6, 0xFFF4C98D, Shader.TileMode.CLAMP));
        // The body shifts sideways by 0.3 of sway, at most about 1.8dp.
        RectF body = new RectF(cx - dp(21) + sway * 0.3f, cy - dp(6), cx + dp(21) + sway * 0.3f, cy + dp(34));
        canvas.drawOval(body, paint);
        paint.setShader(null);
        paint.setColor(0x55C98B4E);
        canvas.drawOval(new RectF(body.left + dp(6), body.top + dp(12), body.left + dp(14), body.bottom - dp(4)), paint);
        paint.setColor(0xFF8E5A2B);
        canvas.drawOval(new RectF(cx - dp(2.5f), body.bottom - dp(6), cx + dp(2.5f), body.bottom + dp(2)), paint);

        // Three sparkles circle the centre 26dp out, with phases 2.1 radians apart; each is a
        // cross of two thin rectangles whose half-length fs pulses between 2.2dp and 4.4dp,
        // spinning 40 degrees per second.
        for (int k = 0; k < 3; k++) {
            float fa = t * 1.4f + k * 2.1f;
            float fx = cx + (float) Math.cos(fa) * dp(26);
            float fy = cy - dp(10) + (float) Math.sin(fa * 1.3f) * dp(20) + sway2 * 0.4f;
            float fs = dp(2.2f) + (float) Math.abs(Math.sin(t * 2.4f + k)) * dp(2.2f);
            paint.setColor(0xFFFFE9A8);
            canvas.save();
            canvas.rotate(t * 40 + k * 40, fx, fy);
            canvas.drawRect(fx - fs, fy - fs * 0.24f, fx + fs, fy + fs * 0.24f, paint);
            canvas.drawRect(fx - fs * 0.24f, fy - fs, fx + fs * 0.24f, fy + fs, paint);
            canvas.restore();
        }
        paint.setColor(0xCCFFF6DA);
        canvas.drawCircle(cx - dp(26) + sway2, cy + dp(4), dp(1.6f), paint);
        canvas.drawCircle(cx + dp(28) + sway, cy - dp(18), dp(1.3f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Records whether the press began on the button; only then can the release count.
                touchDown = btn.contains(ev.getX(), ev.getY());
                if (touchDown) invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap fires only when both press and release fall inside the button, so sliding
                // on or off cancels it.
                boolean hit = touchDown && btn.contains(ev.getX(), ev.getY());
                touchDown = false;
                if (hit) doUpgrade();
                invalidate();
                return true;
            default:
                // Consumes every event so this view keeps receiving the rest of the gesture.
                return true;
        }
    }

    /** 检查等级、材料与金币后调用 Store.upgradeVeg，并提示结果 */
    private void doUpgrade() {
        Store s = Store.get();
        int lv = curLevel();
        // The checks run in order: level cap, owned count, then coins; the first that fails shows
        // its message and stops.
        if (lv >= 10) { Ui.toast("已经是最高等级"); return; }
        long cost = Store.upgradeCost(lv);
        // Given curLevel, this is reached only when it fell back to 1 with no vegetables owned at
        // all.
        if (s.vegCount(lv) < 1) { Ui.toast("您拥有 " + lv + " 级蔬菜（0）颗，无法升级，请先种菜攒够 " + lv + " 级蔬菜"); return; }
        if (s.coins < cost) { Ui.toast("金币不足，升级需要 " + fmt(cost) + " 金币"); return; }
        if (s.upgradeVeg(lv)) {
            Ui.toast("升级成功！获得 1 颗 " + (lv + 1) + " 级蔬菜");
        } else {
            // When upgradeVeg returns false, the store's lastError is shown if set; otherwise a
            // generic message with the cost is shown.
            String msg = s.lastError;
            if (msg == null || msg.isEmpty()) msg = "升级失败，消耗 " + fmt(cost) + " 金币";
            Ui.toast(msg);
        }
        // Redraws so the level and cost shown reflect the store's new state.
        invalidate();
    }
}
