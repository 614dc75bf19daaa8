/*
 * A transparent overlay for the chest dialog. burst() throws 60 particles from the centre in random
 * directions and colours; each flies outward, sinks a little and fades over 1.2–1.6 s. Positions are
 * computed from the time since the burst (SystemClock.uptimeMillis), and the view keeps redrawing
 * on the animation clock only while some particle is alive. reset() clears them all.
 */
package com.bralarel.run;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 开箱烟花。 */
public class FireworksView extends View {
    private static final int[] COLORS = {0xFFFFD54F, 0xFFFF7043, 0xFFEF5350, 0xFFAB47BC,
            0xFF42A5F5, 0xFF66BB6A, 0xFFFFFFFF, 0xFFFFA726};

    /** 一颗粒子：速度（dp/秒）、寿命（毫秒）、颜色、出生时间。 */
    private static final class P { float vx, vy; long born, life; int color; }

    private final List<P> parts = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();

    public FireworksView(Context c) { super(c); }

    public void reset() {
        parts.clear();
        invalidate();
    }

    public void burst() {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 60; i++) {
            P p = new P();
            double a = rnd.nextDouble() * 2 * Math.PI;
            float speed = 70 + rnd.nextFloat() * 170;
            p.vx = (float) Math.cos(a) * speed;
            p.vy = (float) Math.sin(a) * speed;
            p.born = now;
            p.life = 1200 + rnd.nextInt(400);
            p.color = COLORS[rnd.nextInt(COLORS.length)];
            parts.add(p);
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (parts.isEmpty()) return;
        float d = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        boolean alive = false;
        for (int i = parts.size() - 1; i >= 0; i--) {
            P p = parts.get(i);
            float k = (now - p.born) / (float) p.life;  // 0..1 的生命进度
            if (k >= 1) { parts.remove(i); continue; }
            alive = true;
            float t = (now - p.born) / 1000f;
            float x = cx + p.vx * t * d, y = cy + (p.vy * t + 60 * t * t) * d;  // 轻微下坠
            paint.setColor(p.color);
            paint.setAlpha((int) (255 * (1 - k)));
            canvas.drawCircle(x, y, (4.5f - 2.5f * k) * d, paint);
        }
        if (alive) postInvalidateOnAnimation();
    }
}
