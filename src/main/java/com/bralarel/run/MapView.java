/*
 * A small slippy map for the run tab. It draws Web-Mercator tiles of the chosen provider (0 高德,
 * 1 OSM) centred on the latest fix at the current zoom, then the lands that have a position and
 * are not recycled as dots in their grade colour, the run route as a polyline and the fix as a blue dot inside its
 * accuracy circle. Missing tiles are fetched on a small pool of daemon threads with
 * HttpURLConnection, decoded with BitmapFactory into an LRU cache of 64 tiles, and the view is
 * redrawn when one arrives. Tiles are drawn at 256 dp, so on screen one tile pixel is one dp.
 */
package com.bralarel.run;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 跑步页地图：瓦片底图 + 土地点 + 轨迹 + 当前位置。 */
public class MapView extends View {
    /** 瓦片地址模板，{z}/{x}/{y} 会被替换；可改（例如指向本地替身服务）。 */
    public static String AMAP_TILES = "https://webrd01.is.autonavi.com/appmaptile?style=8&x={x}&y={y}&z={z}";
    /**
     * tileUrl fills the {z}, {x} and {y} placeholders in whichever template matches the provider.
     */
    public static String OSM_TILES = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";

    /**
     * The maximum number of decoded tiles kept in memory.
     */
    private static final int CACHE_SIZE = 64;
    /**
     * The pool is static, so all MapView instances share three download threads. They are daemon
     * threads, so queued downloads do not keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });

    /** 0 高德，1 OSM。 */
    public int provider = 0;
    /**
     * zoomIn and zoomOut keep zoom within 3..19. The field is public and is read on every draw.
     */
    public int zoom = 16;

    /**
     * Stays false until the first setFix, and until then onDraw shows only the waiting text.
     */
    private boolean hasFix = false;
    private double lat, lon, acc;
    /**
     * setRoute keeps the caller's list itself. onDraw reads this field into a local once per
     * frame.
     */
    private List<double[]> route = new ArrayList<>();
    private List<Land> lands = new ArrayList<>();

    /** LRU 瓦片缓存（按访问顺序），所有访问都锁在它上面。 */
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        // With access order set in the constructor, each get moves its tile to the end of the map.
        // Once a put takes the size past 64, the least recently drawn tile is evicted.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) { return size() > CACHE_SIZE; }
    };
    /**
     * Keys of tiles with a download in flight, guarded by the cache lock. Without this set, every
     * redraw before a tile arrives would queue the same download again.
     */
    private final Set<String> loading = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public MapView(Context c) { super(c); }

    public void setProvider(int p) {
        provider = p;
        // Cache keys include the provider, so clearing only frees the old provider's bitmaps.
        // Downloads for the old provider that are still in flight are dropped when they finish.
        synchronized (cache) { cache.clear(); }
        invalidate();
    }

    public void setFix(double lat, double lon, double acc) {
        this.lat = lat; this.lon = lon; this.acc = acc; hasFix = true;
        invalidate();
    }

    public void setRoute(List<double[]> pts) {
        route = pts == null ? new ArrayList<double[]>() : pts;
        invalidate();
    }

    /** 复制一份，调用方的列表可能在别的线程被替换内容。 */
    public void setLands(List<Land> ls) {
        lands = ls == null ? new ArrayList<Land>() : new ArrayList<>(ls);
        invalidate();
    }

    /**
     * Each step doubles the scale (1 << zoom). At zoom 19 the world is 2^19 tiles wide.
     */
    public void zoomIn() { zoom = Math.min(19, zoom + 1); invalidate(); }
    public void zoomOut() { zoom = Math.max(3, zoom - 1); invalidate(); }

    /** 屏幕上一块瓦片的边长（px）。 */
    private float tilePx() { return 256 * getResources().getDisplayMetrics().density; }

    /** 经纬度 → 当前缩放下的世界像素坐标（Web-Mercator）。 */
    private double worldX(double lo) { return (lo + 180) / 360 * (1 << zoom) * tilePx(); }
    /**
     * The latitude is clamped to ±85.05112878°, where the Mercator world becomes square. Nearer
     * the poles the log grows without bound. For example, latitude 0 gives s = 0, so y = 0.5 ×
     * world height, the middle.
     */
    private double worldY(double la) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, la))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << zoom) * tilePx();
    }

    /** 该纬度、该缩放下每屏幕像素代表的米数。 */
    double metersPerPixel(double la) {
        // The equatorial circumference is shrunk by cos(latitude) and divided by the world width
        // in pixels. At zoom 16 with density 1 that is 40075016.686 / (65536 × 256) ≈ 2.39 m per
        // pixel at the equator.
        return 40075016.686 * Math.cos(Math.toRadians(la)) / ((1 << zoom) * tilePx());
    }

    static String tileUrl(int provider, int z, int x, int y) {
        String t = provider == 1 ? OSM_TILES : AMAP_TILES;
        return t.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The view has no size before layout, so there is nothing to draw.
        if (w == 0 || h == 0) return;
        canvas.drawColor(0xFFE9EFEA);
        float d = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        if (!hasFix) {
            paint.setColor(0xFF6E827A);
            paint.setTextSize(13 * d);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("等待定位…", w / 2f, h / 2f, paint);
            return;
        }
        // The fix sits at the view centre, so the top-left corner is the fix's world position
        // minus half the view size.
        double ox = worldX(lon) - w / 2.0, oy = worldY(lat) - h / 2.0;  // 视图左上角的世界坐标
        float ts = tilePx();
        // Zoom and provider are read once, so every tile in this frame uses the same values even
        // if the fields change during the draw.
        int n = 1 << zoom, z = zoom, p = provider;
        // The column range is not clamped because longitude wraps. Rows are clamped to 0..n-1
        // because there are no tiles above or below the world.
        int tx0 = (int) Math.floor(ox / ts), tx1 = (int) Math.floor((ox + w) / ts);
        int ty0 = (int) Math.max(0, Math.floor(oy / ts)), ty1 = (int) Math.min(n - 1, Math.floor((oy + h) / ts));
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                // The double modulo maps negative columns into range. For example, n = 8 and tx =
                // -1 gives ((-1 % 8) + 8) % 8 = 7.
                int x = ((tx % n) + n) % n;  // 经度方向环绕
                // Screen position uses the unwrapped tx, so a wrapped tile is drawn in its
                // on-screen place rather than at its own world column.
                float l = (float) (tx * ts - ox), t = (float) (ty * ts - oy);
                Bitmap b = tile(p, z, x, ty);
                if (b != null) {
                    // The 256-pixel tile is stretched to tilePx, 256 dp, so one tile pixel covers
                    // one dp.
                    canvas.drawBitmap(b, null, new RectF(l, t, l + ts, t + ts), paint);
                } else {
                    // A missing tile shows a faint outline until its download lands and triggers a
                    // redraw.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    paint.setColor(0x22000000);
                    canvas.drawRect(l, t, l + ts, t + ts, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }

        // 土地：有坐标、未回收的画成彩色圆点
        paint.setStyle(Paint.Style.FILL);
        for (Land ld : lands) {
            // Recycled lands (status 3) are skipped, and so is a land at exactly 0,0, which counts
            // as having no position.
            if (ld == null || ld.status == 3 || (ld.lat == 0 && ld.lon == 0)) continue;
            float x = (float) (worldX(ld.lon) - ox), y = (float) (worldY(ld.lat) - oy);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, 6 * d, paint);
            paint.setColor(ld.color());
            canvas.drawCircle(x, y, 4.5f * d, paint);
        }

        // 轨迹折线
        List<double[]> pts = route;
        // A polyline needs at least two points. pts is the per-frame copy of the route reference.
        if (pts.size() >= 2) {
            Path path = new Path();
            for (int i = 0; i < pts.size(); i++) {
                double[] q = pts.get(i);
                float x = (float) (worldX(q[1]) - ox), y = (float) (worldY(q[0]) - oy);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * d);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFF2694B);
            canvas.drawPath(path, paint);
        }

        // 当前位置：精度圈 + 蓝点
        float cx = w / 2f, cy = h / 2f;
        // Converts accuracy from metres to pixels at the fix's latitude. For example, 24 m at 2.39
        // m/px gives a radius of about 10 px. An accuracy of 0 draws no circle.
        float r = (float) (acc / metersPerPixel(lat));
        if (r > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x332F80ED);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * d);
            paint.setColor(0x882F80ED);
            canvas.drawCircle(cx, cy, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // A white 8 dp disc under a blue 6 dp one draws the position as a blue dot with a white
        // rim.
        canvas.drawCircle(cx, cy, 8 * d, paint);
        paint.setColor(0xFF2F80ED);
        canvas.drawCircle(cx, cy, 6 * d, paint);
    }

    /** 缓存里有就返回；否则（不在下载中）排队下载，返回 null。 */
    private Bitmap tile(final int p, final int z, final int x, final int y) {
        // The key holds provider, zoom and tile coordinates, so tiles from different providers or
        // zooms never collide.
        final String key = p + "/" + z + "/" + x + "/" + y;
        synchronized (cache) {
            Bitmap b = cache.get(key);
            if (b != null) return b;
            // add returns false when the key is already downloading; the caller then gets null
            // without a second download being queued.
            if (!loading.add(key)) return null;
        }
        POOL.execute(() -> {
            Bitmap b = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(tileUrl(p, z, x, y)).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    // Only a 200 response is decoded. decodeStream returns null when the bytes are
                    // not an image.
                    if (c.getResponseCode() == 200) b = BitmapFactory.decodeStream(in);
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignore) {
            }
            synchronized (cache) {
                // The key leaves the loading set even when the download failed, so a later draw
                // asks for the tile again.
                loading.remove(key);
                if (b != null && p == provider) cache.put(key, b);  // 期间切了底图就丢弃
            }
            // postInvalidate is used because this runs on a pool thread. A redraw is requested
            // only when a bitmap was decoded.
            if (b != null) postInvalidate();
        });
        return null;
    }
}
