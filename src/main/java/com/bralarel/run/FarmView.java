/*
 * Draws the home farm: the home_camp picture stretched as the ground, then a grid of 4 rows ×
 * Store.SLOT_LIMIT columns. Row 0 holds 神话 (grade 5) lands, row 1 史诗, row 2 稀有, row 3 优秀;
 * column c is slot c of that grade (Store.landsOfGrade), drawn in the land's colour with its name,
 * or an empty translucent plot. The grid spans 5 %–95 % of the width and 30 %–85 % of the height, so
 * a tap maps back to its cell and is reported through TileTap. While active, a gentle pulse is
 * animated by redrawing about 15 times a second.
 */
package com.bralarel.run;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/** 家园农场画布：营地底图 + 按等级/槽位排列的地块。 */
public class FarmView extends View {
    /** 点击格子回调；空格子 land 为 null。 */
    public interface TileTap { void onTile(int row, int col, Land land); }

    static final int ROWS = 4;

    private TileTap tap;
    private boolean active = false;
    private Bitmap ground;
    private boolean groundTried = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final long t0 = SystemClock.uptimeMillis();

    public FarmView(Context c) { super(c); }

    public void setOnTile(TileTap t) { tap = t; }

    /** 可见时动画，隐藏时停。 */
    public void setActive(boolean a) {
        active = a;
        if (a) invalidate();
    }

    /** row → 等级：5/4/3/2（同 HomeScreen.rowGrade）。 */
    static int rowGrade(int row) { return row == 0 ? 5 : row == 1 ? 4 : row == 2 ? 3 : 2; }

    private float left() { return getWidth() * 0.05f; }
    private float top() { return getHeight() * 0.30f; }
    private float cellW() { return getWidth() * 0.90f / Store.SLOT_LIMIT; }
    private float cellH() { return getHeight() * 0.55f / ROWS; }

    /** 格子的矩形（含间隙）。 */
    RectF cellRect(int row, int col) {
        float x = left() + col * cellW(), y = top() + row * cellH();
        return new RectF(x, y, x + cellW(), y + cellH());
    }

    /** 坐标所在格子 {row, col}；不在网格内返回 null。 */
    int[] cellAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) return null;
        int col = (int) Math.floor((x - left()) / cellW());
        int row = (int) Math.floor((y - top()) / cellH());
        if (row < 0 || row >= ROWS || col < 0 || col >= Store.SLOT_LIMIT) return null;
        return new int[]{row, col};
    }

    private static Land landAt(int row, int col) {
        List<Land> same = Store.get().landsOfGrade(rowGrade(row));
        return col < same.size() ? same.get(col) : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        if (!groundTried) {
            groundTried = true;
            try { ground = BitmapFactory.decodeResource(getResources(), R.drawable.home_camp); } catch (Exception ignore) {}
        }
        paint.setStyle(Paint.Style.FILL);
        if (ground != null) canvas.drawBitmap(ground, null, new RectF(0, 0, w, h), paint);
        else canvas.drawColor(0xFF8CC98A);

        // 0..1 的呼吸系数，周期 2 秒
        float pulse = active ? (float) (0.5 + 0.5 * Math.sin((SystemClock.uptimeMillis() - t0) / 2000.0 * 2 * Math.PI)) : 0.5f;
        float gap = Ui.dp(3), rad = Ui.dp(8);
        for (int r = 0; r < ROWS; r++) {
            List<Land> same = Store.get().landsOfGrade(rowGrade(r));
            for (int c = 0; c < Store.SLOT_LIMIT; c++) {
                RectF rc = cellRect(r, c);
                rc.inset(gap, gap);
                Land l = c < same.size() ? same.get(c) : null;
                paint.setStyle(Paint.Style.FILL);
                if (l == null) {
                    // 空地：半透明，描边随呼吸明暗
                    paint.setColor(0x40FFFFFF);
                    canvas.drawRoundRect(rc, rad, rad, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Ui.dp(1));
                    paint.setColor(((int) (60 + 60 * pulse) << 24) | 0xFFFFFF);
                    canvas.drawRoundRect(rc, rad, rad, paint);
                    continue;
                }
                paint.setColor(l.color());
                canvas.drawRoundRect(rc, rad, rad, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Ui.dp(1.5f));
                paint.setColor(((int) (90 + 120 * pulse) << 24) | 0xFFFFFF);
                canvas.drawRoundRect(rc, rad, rad, paint);
                // 地名：白色小字，放不下时缩小
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                paint.setFakeBoldText(true);
                String name = l.name();
                paint.setTextSize(Ui.dp(10));
                float tw = paint.measureText(name), room = rc.width() - Ui.dp(4);
                if (tw > room && tw > 0) paint.setTextSize(paint.getTextSize() * room / tw);
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = paint.getFontMetrics();
                canvas.drawText(name, rc.centerX(), rc.centerY() - (fm.ascent + fm.descent) / 2, paint);
                paint.setFakeBoldText(false);
            }
        }
        if (active) postInvalidateDelayed(66);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() == MotionEvent.ACTION_UP) {
            int[] rc = cellAt(e.getX(), e.getY());
            if (rc != null && tap != null) tap.onTile(rc[0], rc[1], landAt(rc[0], rc[1]));
            performClick();
            return true;
        }
        return super.onTouchEvent(e);
    }
}
