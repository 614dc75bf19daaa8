/*
 * Sends every client request to one server endpoint as a form-encoded POST, telling operations
 * apart by the a field. Each public wrapper packs its arguments into a JSONObject and goes through
 * call and action, which add the optional token and device id, URL-encode the JSON into the d
 * field and parse the reply as a JSONObject. post performs the blocking HTTP exchange and throws
 * on any non-200 status, network failure or unreadable body. Callers therefore get either a parsed
 * object or an exception, and must check fields such as ok themselves.
 */
package com.bralarel.run;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** 与 appapi/api.php 通信。动作分发：POST a=xxx */
public class Api {
    /** 接口地址。 */
    public static String BASE = "https://app-server.example/appapi/api.php";
    /**
     * Shared across all calls; while it is empty, neither the device form field nor data.device is
     * sent.
     */
    public static String DEVICE = "";

    /**
     * Blocking call; Android forbids network on the main thread, which is why every caller here
     * runs it in a worker thread.
     */
    private static String post(String body) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE).openConnection();
            // The timeouts are in milliseconds: 10 s to connect and 20 s to read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            // Enabling output is required before getOutputStream can send the form body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("User-Agent", "bralarel-android/1.4");
            OutputStream os = c.getOutputStream();
            // The body is encoded as UTF-8, matching the charset declared in Content-Type.
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            // A non-200 reply is read from the error stream, which may be null, hence the check
            // below.
            InputStream is = (code == 200) ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                // The loop copies 4096-byte chunks until read stops returning a positive count.
                byte[] b = new byte[4096]; int n;
                while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                is.close();
            }
            String resp = bo.toString("UTF-8");
            // For a non-200 reply the body is read but dropped; the exception carries only the
            // status code.
            if (code != 200) throw new Exception("HTTP " + code);
            return resp;
        } finally {
            // The connection is released in finally, so it is also closed when any step above
            // throws.
            if (c != null) c.disconnect();
        }
    }

    /** 通用：a=动作 &token &device &d=json数据 */
    public static JSONObject action(String action, JSONObject data, String token) throws Exception {
        // Builds the form body: a=action, then token and device when present, then d holding the
        // JSON data.
        StringBuilder sb = new StringBuilder();
        sb.append("a=").append(URLEncoder.encode(action, "UTF-8"));
        // A null or empty token is left out, which is how register, login and adminLogin call
        // anonymously.
        if (token != null && !token.isEmpty()) sb.append("&token=").append(URLEncoder.encode(token, "UTF-8"));
        if (DEVICE != null && !DEVICE.isEmpty()) sb.append("&device=").append(URLEncoder.encode(DEVICE, "UTF-8"));
        if (data == null) data = new JSONObject();
        // The device id is also written into the caller's own JSON object unless it already has a
        // device key. For example, with DEVICE "x" an empty object goes out as {"device":"x"}.
        if (!data.has("device") && DEVICE != null && !DEVICE.isEmpty()) data.put("device", DEVICE);
        // The whole JSON object travels as one URL-encoded form value.
        sb.append("&d=").append(URLEncoder.encode(data.toString(), "UTF-8"));
        // A reply that is not a JSON object makes the constructor throw, which callers treat like
        // a network failure.
        return new JSONObject(post(sb.toString()));
    }

    /**
     * Adds no behaviour; every wrapper below goes through it to reach action.
     */
    private static JSONObject call(String action, JSONObject data, String token) throws Exception {
        return action(action, data, token);
    }

    /** 注册：邀请码可选。 */
    public static JSONObject register(String user, String pass, String inviteCode) throws Exception {
        JSONObject d = new JSONObject(); d.put("user", user); d.put("pass", pass);
        // A null or blank invite code sends no ref field; otherwise the code is sent trimmed.
        if (inviteCode != null && !inviteCode.trim().isEmpty()) {
            d.put("ref", inviteCode.trim());
        }
        return call("register", d, null);
    }

    /** 无邀请码注册 */
    public static JSONObject register(String user, String pass) throws Exception { return register(user, pass, ""); }
    public static JSONObject login(String user, String pass) throws Exception {
        JSONObject d = new JSONObject(); d.put("user", user); d.put("pass", pass);
        return call("login", d, null);
    }
    public static JSONObject sync(String token, JSONObject snap) throws Exception {
        // lastSyncTs is copied out of the snapshot to the top level of d, defaulting to 0 when the
        // snapshot lacks it.
        JSONObject d = new JSONObject(); d.put("snapshot", snap); d.put("lastSyncTs", snap.optLong("lastSyncTs", 0)); return call("sync", d, token);
    }
    public static JSONObject market(String token) throws Exception { return call("market", new JSONObject(), token); }
    public static JSONObject submitOrder(String token, Order o) throws Exception {
        JSONObject d = new JSONObject();
        // The order's fields are sent exactly as held in the Order object, and the server reply
        // decides acceptance.
        d.put("id", o.id); d.put("kind", o.kind); d.put("amountCents", o.amountCents);
        d.put("coins", o.coins); d.put("method", o.method); d.put("ts", o.ts); d.put("user", o.user);
        return call("order_submit", d, token);
    }
    public static JSONObject adminLogin(String user, String password) throws Exception {
        JSONObject d = new JSONObject(); d.put("user", user); d.put("pass", password);
        return call("admin_login", d, null);
    }
    public static JSONObject adminOrders(String adminToken) throws Exception { return call("admin_orders", new JSONObject(), adminToken); }
    public static JSONObject adminReview(String adminToken, String orderId, boolean approved, String reason) throws Exception {
        // The decision is sent as 1 or 0, and the note is always included, even when empty.
        JSONObject d = new JSONObject(); d.put("id", orderId); d.put("approve", approved ? 1 : 0); d.put("note", reason);
        return call("admin_review", d, adminToken);
    }
    public static JSONObject adminLogs(String adminToken) throws Exception { return call("admin_logs", new JSONObject(), adminToken); }
    public static JSONObject adminAudit(String adminToken) throws Exception { return call("admin_audit", new JSONObject(), adminToken); }
    public static JSONObject buy(String token, String landId) throws Exception {
        JSONObject d = new JSONObject(); d.put("id", landId); return call("buy", d, token);
    }

    /**
     * polygonJson goes in as a string, so it arrives inside d as an escaped string value, not a
     * nested JSON object.
     */
    public static JSONObject runReport(String token, double distKm, String polygonJson,
                                       double areaKm2, double centerLat, double centerLng) throws Exception {
        JSONObject d = new JSONObject();
        d.put("dist", distKm); d.put("poly", polygonJson); d.put("area", areaKm2);
        d.put("lat", centerLat); d.put("lon", centerLng);
        return call("run_report", d, token);
    }

    public static JSONObject buyBox(String token) throws Exception { return call("buy_box", new JSONObject(), token); }

    public static JSONObject openBox(String token, String boxId) throws Exception {
        JSONObject d = new JSONObject(); d.put("id", boxId); return call("open_box", d, token);
    }

    /**
     * Identifies the target by land id plus plot index, together with the level to plant.
     */
    public static JSONObject plant(String token, String landId, int plotIdx, int level) throws Exception {
        JSONObject d = new JSONObject(); d.put("landId", landId); d.put("plotIdx", plotIdx); d.put("level", level);
        return call("plant", d, token);
    }

    public static JSONObject claim(String token, String invId) throws Exception {
        JSONObject d = new JSONObject(); d.put("id", invId); return call("claim", d, token);
    }

    /**
     * Only the starting level is sent.
     */
    public static JSONObject upgradeVeg(String token, int from) throws Exception {
        JSONObject d = new JSONObject(); d.put("from", from); return call("upgrade_veg", d, token);
    }

    public static JSONObject recycleVeg(String token, int level) throws Exception {
        JSONObject d = new JSONObject(); d.put("level", level); return call("recycle_veg", d, token);
    }

    /**
     * The amount is given in cents.
     */
    public static JSONObject convertCoins(String token, int cents) throws Exception {
        JSONObject d = new JSONObject(); d.put("cents", cents); return call("convert_coins", d, token);
    }

    public static JSONObject exchangeStock(String token) throws Exception {
        return call("exchange_stock", new JSONObject(), token);
    }

    public static JSONObject listLand(String token, String landId, int priceCents) throws Exception {
        JSONObject d = new JSONObject(); d.put("id", landId); d.put("priceCents", priceCents);
        return call("list_land", d, token);
    }

    public static JSONObject unlist(String token, String landId) throws Exception {
        JSONObject d = new JSONObject(); d.put("id", landId); return call("unlist", d, token);
    }

    public static JSONObject rank(String token) throws Exception { return call("rank", new JSONObject(), token); }

    /**
     * Sends the level and an asking price in cents; the server reply decides whether the listing
     * exists.
     */
    public static JSONObject listVeg(String token, int level, int priceCents) throws Exception {
        JSONObject d = new JSONObject(); d.put("level", level); d.put("priceCents", priceCents);
        return call("list_veg", d, token);
    }
}
