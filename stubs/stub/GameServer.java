// A stand-in for the game's server ("appapi/api.php" plus map tiles), kept wholly in memory.
// It exists only for tests and to get the app started here; it is not the real server and
// keeps nothing once stopped.
package stub;

import com.bralarel.run.Planting;
import com.bralarel.run.RewardUI;
import com.bralarel.run.Season;
import com.bralarel.run.Store;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Serves the game's form-encoded actions as JSON, and generated one-colour PNG map tiles, from
 * memory on a loopback HTTP server with a free port, so start() must run before port(), apiUrl()
 * or tileTemplate(). Each action goes through call(), which holds the object's lock, maps the
 * token to the current account, dispatches by action name, turns any Refuse into
 * {"ok":false,"msg":...} and, when a user or admin is known, logs the outcome for the audit view.
 * Most account actions reply with that account's whole state under "data". Tests may seed
 * accounts, lands and plantings directly, and may replace random.
 */
public class GameServer {
    static final String[] GRADE_NAME = {"", "普通", "优秀", "稀有", "史诗", "神话"};
    static final String[] SEASON_NAME = {"", "春", "夏", "秋", "冬"};
    static final int DEPOSIT = 10000;      // listing deposit, cents (¥100)
    static final int BOX_COINS = 100;      // price of a bought box, coins
    static final int DAILY_LIMIT = 10;     // run boxes per day

    /** One player. Tests set the public fields directly. */
    public static class Account {
        public String name = "", pass = "", uid = "", ref = "";
        public int coins, balanceCents, totalInCents, totalOutCents, deals;
        public String dayDate = "";
        public int dayCount;
        public double totalMeters, todayMeters;
        public String todayDate = "";
        public double lastRunDist;
        public String lastRunStart = "";
        public List<JSONObject> lands = new ArrayList<>(), plantings = new ArrayList<>(), txns = new ArrayList<>();
        public TreeMap<Integer, Integer> vegs = new TreeMap<>();
        private final GameServer server;

        Account(GameServer server) { this.server = server; }

        /** A new land with the next id; status 0 makes it an unopened box. */
        public JSONObject addLand(int grade, int status, int season, int attr) {
            synchronized (server) {
                try {
                    JSONObject l = server.newLand(grade, status, season, attr, 0, 0, 0, false);
                    lands.add(l);
                    return l;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** A new planting on plot 0 of the given land, ripening by that land's season. */
        public JSONObject addPlanting(String landId, int level, long plantedAt) {
            synchronized (server) {
                try {
                    JSONObject p = server.newPlanting(this, landId, 0, level, plantedAt);
                    plantings.add(p);
                    return p;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A refusal; its message goes back as {"ok":false,"msg":...}. */
    static class Refuse extends RuntimeException {
        Refuse(String msg) { super(msg); }
    }

    public final List<String> tileRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> orders = new ArrayList<>(), listings = new ArrayList<>();
    public Random random = new Random();

    private final Map<String, Account> accounts = new LinkedHashMap<>();  // by name
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> adminTokens = new HashSet<>();
    private final Set<String> depositFromBalance = new HashSet<>();       // listing ids
    private final List<JSONObject> audit = new ArrayList<>(), reviewLogs = new ArrayList<>();
    private int nextUid = 10001, landSeq, plantSeq, listSeq, txnSeq;
    private Account cur;   // the account the action in progress is about (for the audit log)

    private HttpServer http;
    private ExecutorService pool;

    // ------------------------------------------------------------------ start / stop

    public static GameServer start() {
        GameServer g = new GameServer();
        try {
            g.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        g.pool = Executors.newCachedThreadPool();
        g.http.setExecutor(g.pool);
        g.http.createContext("/", g::route);
        g.http.start();
        return g;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String apiUrl() { return "http://127.0.0.1:" + port() + "/appapi/api.php"; }

    public String tileTemplate(int provider) {
        return "http://127.0.0.1:" + port() + "/tiles/" + provider + "/{z}/{x}/{y}.png";
    }

    // ------------------------------------------------------------------ seeding

    public synchronized Account account(String name) { return accounts.get(name); }

    public synchronized Account addAccount(String name, String pass) {
        Account a = new Account(this);
        a.name = name;
        a.pass = pass;
        a.uid = String.valueOf(nextUid++);
        a.dayDate = today();
        a.todayDate = a.dayDate;
        accounts.put(name, a);
        return a;
    }

    // ------------------------------------------------------------------ HTTP

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/appapi/api.php")) api(ex);
            else if (path.startsWith("/tiles/")) tile(ex, path);
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String reply;
        try {
            String ds = form.getOrDefault("d", "");
            JSONObject d = ds.trim().isEmpty() ? new JSONObject() : new JSONObject(ds);
            synchronized (this) {
                reply = call(form.getOrDefault("a", ""), form.get("token"), d).toString();
            }
        } catch (JSONException e) {
            reply = "{\"ok\":false,\"msg\":\"数据格式错误\"}";
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "{\"ok\":false,\"msg\":\"服务器错误\"}";
        }
        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ------------------------------------------------------------------ tiles

    private static final Pattern TILE = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png");

    private void tile(HttpExchange ex, String path) throws IOException {
        Matcher m = TILE.matcher(path);
        if (!m.matches()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        tileRequests.add(path);
        int provider = Integer.parseInt(m.group(1));
        int fill = provider == 0 ? 0xCFE8C6 : provider == 1 ? 0xD3DCE4 : 0xE0E0E0;
        send(ex, 200, "image/png", tilePng(fill));
    }

    /** A 256×256 RGB PNG filled with one colour and a darker 2 px border. */
    static byte[] tilePng(int fill) {
        int size = 256;
        int border = darker(fill);
        byte[] raw = new byte[size * (1 + size * 3)];
        int i = 0;
        for (int y = 0; y < size; y++) {
            raw[i++] = 0;   // filter: none
            for (int x = 0; x < size; x++) {
                boolean edge = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
                int c = edge ? border : fill;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, size);
        putInt(ihdr, 4, size);
        ihdr[8] = 8;    // bit depth
        ihdr[9] = 2;    // colour type: RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static int darker(int c) {
        int r = (c >> 16 & 255) * 6 / 10, g = (c >> 8 & 255) * 6 / 10, b = (c & 255) * 6 / 10;
        return r << 16 | g << 8 | b;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        putInt(head, 0, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] tail = new byte[4];
        putInt(tail, 0, (int) crc.getValue());
        out.writeBytes(head);
        out.writeBytes(data);
        out.writeBytes(tail);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    // ------------------------------------------------------------------ dispatch

    /** Runs one action as if it came over HTTP; tests may call it directly. */
    public synchronized JSONObject call(String act, String token, JSONObject d) {
        try {
            return handle(act, token, d == null ? new JSONObject() : d);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject handle(String act, String token, JSONObject d) throws JSONException {
        if (act == null) act = "";
        cur = token == null ? null : tokens.get(token);
        boolean admin = token != null && adminTokens.contains(token);
        JSONObject res;
        try {
            res = dispatch(act, d, admin);
        } catch (Refuse r) {
            res = fail(r.getMessage());
        } catch (JSONException e) {
            res = fail("数据格式错误");
        }
        String who = cur != null ? cur.uid : (admin || act.equals("admin_login") && res.optBoolean("ok")) ? "admin" : null;
        if (who != null) {
            JSONObject e = new JSONObject();
            e.put("ts", System.currentTimeMillis() / 1000).put("user", who).put("act", act)
                    .put("detail", res.optBoolean("ok") ? "ok " + brief(d) : "拒绝：" + res.optString("msg"));
            audit.add(e);
        }
        return res;
    }

    private static String brief(JSONObject d) throws JSONException {
        JSONObject c = new JSONObject(d.toString());
        c.remove("pass");
        c.remove("device");
        c.remove("snapshot");
        c.remove("poly");
        String s = c.toString();
        return s.length() > 80 ? s.substring(0, 80) + "…" : s;
    }

    private JSONObject dispatch(String act, JSONObject d, boolean admin) throws JSONException {
        switch (act) {
            case "register": return register(d);
            case "login": return login(d);
            case "admin_login": return adminLogin(d);
            case "admin_orders": case "admin_review": case "admin_logs": case "admin_audit":
                if (!admin) throw new Refuse("请先登录管理员账号");
                if (act.equals("admin_orders")) return ok().put("orders", array(newestFirst(orders)));
                if (act.equals("admin_review")) return adminReview(d);
                if (act.equals("admin_logs")) return ok().put("logs", array(reversed(reviewLogs)));
                return adminAudit();
            default:
                break;
        }
        Account a = cur;
        if (a == null) throw new Refuse("请先登录");
        rollDay(a);
        switch (act) {
            case "sync": return sync(a, d);
            case "market": return ok().put("market", market(a));
            case "order_submit": return orderSubmit(a, d);
            case "run_report": return runReport(a, d);
            case "buy_box": return buyBox(a);
            case "open_box": return openBox(a, d);
            case "plant": return plant(a, d);
            case "claim": return claim(a, d);
            case "upgrade_veg": return upgradeVeg(a, d);
            case "recycle_veg": return recycleVeg(a, d);
            case "convert_coins": return convertCoins(a, d);
            case "exchange_stock": return exchangeStock(a);
            case "recycle_land": {
                JSONObject l = ownLand(a, d.optString("id"), 1);
                return withData(a, ok().put("coins", recycleLand(a, l)));
            }
            case "recycle_land_batch": return recycleBatch(a, d);
            case "list_land": return listLand(a, d);
            case "list_veg": return listVeg(a, d);
            case "unlist": return unlist(a, d);
            case "buy": return buy(a, d);
            case "rank": return rank(a);
            default: throw new Refuse("未知操作");
        }
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject register(JSONObject d) throws JSONException {
        String name = d.optString("user").trim(), pass = d.optString("pass");
        if (name.length() < 2) throw new Refuse("用户名至少 2 个字符");
        if (pass.length() < 4) throw new Refuse("密码至少 4 位");
        if (accounts.containsKey(name)) throw new Refuse("用户名已存在");
        Account a = addAccount(name, pass);
        String ref = d.optString("ref").trim();
        for (Account o : accounts.values()) if (o != a && o.uid.equals(ref)) a.ref = ref;
        cur = a;
        return loggedIn(a);
    }

    private JSONObject login(JSONObject d) throws JSONException {
        Account a = accounts.get(d.optString("user").trim());
        if (a == null) throw new Refuse("用户名或密码错误");
        cur = a;
        if (!a.pass.equals(d.optString("pass"))) throw new Refuse("用户名或密码错误");
        rollDay(a);
        return loggedIn(a);
    }

    private JSONObject loggedIn(Account a) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return withData(a, ok().put("token", token).put("uid", a.uid));
    }

    private JSONObject adminLogin(JSONObject d) throws JSONException {
        String user = System.getProperty("stub.admin.user", "admin");
        String pass = System.getProperty("stub.admin.pass", "admin123");
        if (!user.equals(d.optString("user").trim()) || !pass.equals(d.optString("pass")))
            throw new Refuse("管理员账号或密码错误");
        String token = "adm" + UUID.randomUUID().toString().replace("-", "");
        adminTokens.add(token);
        return ok().put("token", token);
    }

    private void rollDay(Account a) {
        String t = today();
        if (!t.equals(a.dayDate)) { a.dayDate = t; a.dayCount = 0; }
        if (!t.equals(a.todayDate)) { a.todayDate = t; a.todayMeters = 0; }
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    // ------------------------------------------------------------------ orders

    private JSONObject sync(Account a, JSONObject d) throws JSONException {
        JSONObject snap = d.optJSONObject("snapshot");
        JSONArray in = snap == null ? null : snap.optJSONArray("orders");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject o = in.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty() || findOrder(o.optString("id")) != null) continue;
            if (o.optInt("kind") == 2) {
                if (a.balanceCents < o.optInt("amountCents")) continue;
                money(a, "提现", -o.optInt("amountCents"), "提现申请 " + o.optString("id"));
            }
            orders.add(newOrder(a, o));
        }
        // keeps the app's "ripe, already notified" marks (Notifier), for the same round of growth
        JSONArray ps = snap == null ? null : snap.optJSONArray("plantings");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject q = ps.optJSONObject(i);
            if (q == null || !q.optBoolean("readyNotified")) continue;
            for (JSONObject p : a.plantings)
                if (p.optString("id").equals(q.optString("id")) && p.optLong("plantedAt") == q.optLong("plantedAt"))
                    p.put("readyNotified", true);
        }
        return withData(a, ok().put("serverTs", System.currentTimeMillis())
                .put("market", market(a)).put("orders", array(newestFirst(ordersOf(a)))));
    }

    private JSONObject orderSubmit(Account a, JSONObject d) throws JSONException {
        String id = d.optString("id");
        if (id.isEmpty()) throw new Refuse("订单号缺失");
        if (findOrder(id) != null) return withData(a, ok());
        int kind = d.optInt("kind"), amount = d.optInt("amountCents");
        if (kind != 1 && kind != 2) throw new Refuse("订单类型错误");
        if (amount <= 0) throw new Refuse("金额无效");
        if (kind == 2) {
            if (a.balanceCents < amount) throw new Refuse("余额不足");
            money(a, "提现", -amount, "提现申请 " + id);
        }
        orders.add(newOrder(a, d));
        return withData(a, ok());
    }

    private JSONObject newOrder(Account a, JSONObject src) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", src.optString("id")).put("kind", src.optInt("kind"))
                .put("amountCents", src.optInt("amountCents")).put("coins", src.optInt("coins"))
                .put("method", src.optString("method")).put("status", 0).put("note", "")
                .put("ts", src.optLong("ts", System.currentTimeMillis())).put("user", a.name);
        return o;
    }

    private JSONObject findOrder(String id) {
        for (JSONObject o : orders) if (o.optString("id").equals(id)) return o;
        return null;
    }

    private List<JSONObject> ordersOf(Account a) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : orders) if (o.optString("user").equals(a.name)) out.add(o);
        return out;
    }

    private JSONObject adminReview(JSONObject d) throws JSONException {
        JSONObject o = findOrder(d.optString("id"));
        if (o == null) throw new Refuse("订单不存在");
        if (o.optInt("status") != 0) throw new Refuse("订单已处理");
        Object av = d.opt("approve");
        boolean approve = av instanceof Boolean ? (Boolean) av : d.optInt("approve") == 1;
        Account owner = accounts.get(o.optString("user"));
        int amount = o.optInt("amountCents");
        boolean recharge = o.optInt("kind") == 1;
        if (approve && recharge && owner != null) {
            money(owner, "充值", amount, "充值到账 " + o.optString("id"));
            Account referrer = byUid(owner.ref);
            if (referrer != null && o.optInt("coins") > 0)
                coins(referrer, o.optInt("coins"), "推荐奖励（" + owner.name + " 充值）");
        } else if (!approve && !recharge && owner != null) {
            money(owner, "提现", amount, "提现未通过，退回");
        }
        o.put("status", approve ? 1 : 2);
        o.put("note", d.optString("note"));
        JSONObject log = new JSONObject();
        log.put("method", o.optString("method")).put("kindText", recharge ? "充值" : "提现")
                .put("amountCents", amount).put("user", o.optString("user")).put("status", approve ? 1 : 2);
        reviewLogs.add(log);
        return ok();
    }

    private JSONObject adminAudit() throws JSONException {
        List<JSONObject> logs = reversed(audit);
        JSONArray risks = new JSONArray();
        for (Account a : accounts.values()) {
            long in = 0, out = 0;
            for (JSONObject o : ordersOf(a)) {
                int st = o.optInt("status");
                if (o.optInt("kind") == 1 && st == 1) in += o.optInt("amountCents");
                if (o.optInt("kind") == 2 && st != 2) out += o.optInt("amountCents");
            }
            if (out > in) risks.put(new JSONObject().put("user", a.name).put("risk", (int) ((out - in) / 100)));
        }
        return ok().put("logs", array(logs.subList(0, Math.min(200, logs.size())))).put("riskUsers", risks);
    }

    private Account byUid(String uid) {
        if (uid == null || uid.isEmpty()) return null;
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    // ------------------------------------------------------------------ runs and boxes

    private JSONObject runReport(Account a, JSONObject d) throws JSONException {
        double dist = d.optDouble("dist", 0);
        // a run is told by its track's first point, the start; a report counts from the run's last one
        JSONArray poly = new JSONArray(d.optString("poly", "[]"));
        String start = poly.length() > 0 ? String.valueOf(poly.opt(0)) : "";
        boolean sameRun = start.equals(a.lastRunStart) && dist >= a.lastRunDist;
        double metres = (sameRun ? dist - a.lastRunDist : dist) * 1000;
        a.lastRunDist = dist;
        a.lastRunStart = start;
        a.totalMeters += metres;
        a.todayMeters += metres;
        JSONObject res = ok();
        if (a.dayCount < DAILY_LIMIT) {
            long now = System.currentTimeMillis();
            JSONObject l = newLand(0, 0, Season.current(now), 0,
                    d.optDouble("area", 0), d.optDouble("lat", 0), d.optDouble("lon", 0), false);
            a.lands.add(l);
            a.dayCount++;
            res.put("landId", l.getString("id"));
        }
        return withData(a, res);
    }

    private JSONObject buyBox(Account a) throws JSONException {
        if (a.coins < BOX_COINS) throw new Refuse("金币不足");
        coins(a, -BOX_COINS, "购买盲盒");
        JSONObject l = newLand(0, 0, Season.current(System.currentTimeMillis()), 0, 0, 0, 0, true);
        a.lands.add(l);
        return withData(a, ok().put("landId", l.getString("id")));
    }

    private JSONObject openBox(Account a, JSONObject d) throws JSONException {
        JSONObject l = ownLand(a, d.optString("id"), 0);
        int grade;
        if (!l.optBoolean("paid")) {
            grade = 1 + random.nextInt(2);
        } else {
            int r = random.nextInt(100);
            grade = r < 50 ? 1 : r < 80 ? 2 : r < 93 ? 3 : r < 98 ? 4 : 5;
        }
        l.put("grade", grade).put("status", 1).put("attr", 1 + random.nextInt(100))
                .put("ts", System.currentTimeMillis());
        return withData(a, ok());
    }

    // ------------------------------------------------------------------ planting and vegs

    private JSONObject plant(Account a, JSONObject d) throws JSONException {
        JSONObject l = ownLand(a, d.optString("landId"), 1);
        int grade = l.optInt("grade"), plotIdx = d.optInt("plotIdx"), level = d.optInt("level");
        if (plots(grade) == 0) throw new Refuse("该土地不能种植");
        if (plotIdx < 0 || plotIdx >= plots(grade)) throw new Refuse("地块编号无效");
        for (JSONObject p : a.plantings)
            if (p.optString("landId").equals(l.optString("id")) && p.optInt("plotIdx") == plotIdx)
                throw new Refuse("这块地已经种上了");
        if (level != Math.max(1, grade - 1)) throw new Refuse("该土地只能种 " + Math.max(1, grade - 1) + " 级蔬菜");
        if (level >= 2) {
            if (veg(a, level) < 1) throw new Refuse("没有该等级蔬菜");
            addVeg(a, level, -1);
        }
        JSONObject p = newPlanting(a, l.optString("id"), plotIdx, level, System.currentTimeMillis());
        a.plantings.add(p);
        return withData(a, ok().put("plantingId", p.getString("id")));
    }

    private JSONObject claim(Account a, JSONObject d) throws JSONException {
        JSONObject p = null;
        for (JSONObject q : a.plantings) if (q.optString("id").equals(d.optString("id"))) p = q;
        if (p == null) throw new Refuse("种植不存在");
        JSONObject l = findLand(a, p.optString("landId"));
        if (l == null) throw new Refuse("土地不存在");
        long now = System.currentTimeMillis();
        int season = l.optInt("season");
        if (now < Season.readyAtFor(p.optLong("plantedAt"), season)) throw new Refuse("还没成熟");
        int level = p.optInt("level");
        int n = Planting.baseYield(level);
        addVeg(a, 1, n);
        String reward = "1 级蔬菜 ×" + n;
        if (random.nextDouble() < Planting.rate(level)) {
            addVeg(a, level, 1);
            reward += "，" + level + " 级蔬菜 ×1";
        }
        p.put("plantedAt", now).put("readyAt", Season.readyAtFor(now, season)).put("readyNotified", false);
        return withData(a, ok().put("reward", reward));
    }

    private JSONObject upgradeVeg(Account a, JSONObject d) throws JSONException {
        int from = d.optInt("from");
        if (veg(a, from) < 1) throw new Refuse("没有可升级的蔬菜");
        long cost = Store.upgradeCost(from);
        if (cost < 0) throw new Refuse("等级不支持");
        if (a.coins < cost) throw new Refuse("金币不足");
        coins(a, (int) -cost, "升级 " + from + " 级蔬菜");
        boolean success = random.nextDouble() < Store.upgradeRate(from);
        if (success) {
            addVeg(a, from, -1);
            addVeg(a, from + 1, 1);
        }
        return withData(a, ok().put("success", success));
    }

    private JSONObject recycleVeg(Account a, JSONObject d) throws JSONException {
        int level = d.optInt("level");
        if (level < 1 || level >= RewardUI.PRICE.length) throw new Refuse("等级不支持");
        if (veg(a, level) < 1) throw new Refuse("没有该等级蔬菜");
        addVeg(a, level, -1);
        coins(a, (int) RewardUI.PRICE[level], "回收 " + level + " 级蔬菜");
        return withData(a, ok());
    }

    private JSONObject convertCoins(Account a, JSONObject d) throws JSONException {
        int cents = d.optInt("cents");
        if (cents <= 0 || a.balanceCents < cents) throw new Refuse("余额不足");
        money(a, "兑换", -cents, "余额兑换金币");
        coins(a, cents, "余额兑换");
        return withData(a, ok());
    }

    private JSONObject exchangeStock(Account a) throws JSONException {
        JSONObject land = null;
        for (JSONObject l : a.lands) if (l.optInt("status") == 1 && l.optInt("grade") == 5) land = l;
        if (land == null || veg(a, 10) < 100) throw new Refuse("需要 1 块神话土地和 100 颗 10 级蔬菜");
        land.put("status", 3);
        land.put("recycled", true);
        removePlantings(a, land.optString("id"));
        addVeg(a, 10, -100);
        txn(a, "股权", 0, "兑换股权");
        return withData(a, ok());
    }

    // ------------------------------------------------------------------ land recycling

    /** Recycles one owned land and returns the coins paid for it. */
    private int recycleLand(Account a, JSONObject l) throws JSONException {
        int grade = l.optInt("grade");
        int price = grade >= 1 && grade < Store.LAND_PRICE.length ? (int) Store.LAND_PRICE[grade] : 0;
        l.put("status", 3);
        l.put("recycled", true);
        removePlantings(a, l.optString("id"));
        coins(a, price, "回收" + GRADE_NAME[Math.min(grade, 5)] + "土地");
        return price;
    }

    private JSONObject recycleBatch(Account a, JSONObject d) throws JSONException {
        JSONArray ids = d.optJSONArray("ids");
        int count = 0, total = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject l = findLand(a, ids.optString(i));
            if (l == null || l.optInt("status") != 1) continue;
            total += recycleLand(a, l);
            count++;
        }
        return withData(a, ok().put("recycled", count).put("coins", total));
    }

    // ------------------------------------------------------------------ market

    private JSONObject listLand(Account a, JSONObject d) throws JSONException {
        JSONObject l = ownLand(a, d.optString("id"), 1);
        int price = d.optInt("priceCents");
        if (price < 100) throw new Refuse("价格至少 ¥1");
        int grade = l.optInt("grade"), season = l.optInt("season");
        String title = name(GRADE_NAME, grade) + "·" + name(SEASON_NAME, season) + "地";
        JSONObject m = newListing(a, 1, grade, season, l.optInt("attr"), l.optDouble("area", 0), title, price);
        m.put("landId", l.optString("id"));
        deposit(a, m);
        l.put("status", 2);
        l.put("priceCents", price);
        removePlantings(a, l.optString("id"));
        listings.add(m);
        return withData(a, ok().put("listingId", m.getString("id")));
    }

    private JSONObject listVeg(Account a, JSONObject d) throws JSONException {
        int level = d.optInt("level"), price = d.optInt("priceCents");
        if (veg(a, level) < 1) throw new Refuse("没有该等级蔬菜");
        if (price < 100) throw new Refuse("价格至少 ¥1");
        addVeg(a, level, -1);
        JSONObject m = newListing(a, 2, level, 0, 0, 0, level + " 级蔬菜", price);
        deposit(a, m);
        listings.add(m);
        return withData(a, ok().put("listingId", m.getString("id")));
    }

    private void deposit(Account a, JSONObject m) throws JSONException {
        if (a.balanceCents >= DEPOSIT) {
            money(a, "上架费", -DEPOSIT, "上架保证金 ¥100（" + m.optString("title") + "）");
            depositFromBalance.add(m.optString("id"));
        } else {
            txn(a, "上架费", 0, "保证金 ¥100 已在外部通道支付");
        }
    }

    private JSONObject unlist(Account a, JSONObject d) throws JSONException {
        JSONObject m = findListing(d.optString("id"));
        if (m == null || !m.optString("sellerId").equals(a.uid)) throw new Refuse("挂牌不存在");
        if (m.optInt("status") != 0) throw new Refuse("挂牌已结束");
        m.put("status", 2);
        if (m.optInt("kind") == 1) {
            JSONObject l = findLand(a, m.optString("landId"));
            if (l != null) { l.put("status", 1); l.put("priceCents", 0); }
        } else {
            addVeg(a, m.optInt("grade"), 1);
        }
        if (depositFromBalance.remove(m.optString("id"))) money(a, "上架费", DEPOSIT, "下架退回保证金");
        return withData(a, ok());
    }

    private JSONObject buy(Account a, JSONObject d) throws JSONException {
        JSONObject m = findListing(d.optString("id"));
        if (m == null || m.optInt("status") != 0) throw new Refuse("挂牌不存在或已售出");
        if (m.optString("sellerId").equals(a.uid)) throw new Refuse("不能购买自己的挂牌");
        int price = m.optInt("priceCents");
        if (a.balanceCents < price) throw new Refuse("余额不足");
        Account seller = byUid(m.optString("sellerId"));
        money(a, "买入", -price, "买入 " + m.optString("title"));
        a.deals++;
        if (seller != null) {
            money(seller, "卖出", (int) Math.round(price * 0.9), "卖出 " + m.optString("title") + "（扣 10% 平台费）");
            seller.deals++;
            if (depositFromBalance.remove(m.optString("id"))) money(seller, "上架费", DEPOSIT, "成交退回保证金");
        }
        if (m.optInt("kind") == 1) {
            JSONObject l = seller == null ? null : findLand(seller, m.optString("landId"));
            if (l != null) {
                seller.lands.remove(l);
                l.put("status", 1);
                l.put("priceCents", 0);
                a.lands.add(l);
            }
        } else {
            addVeg(a, m.optInt("grade"), 1);
        }
        m.put("status", 1);
        return withData(a, ok());
    }

    private JSONObject newListing(Account a, int kind, int grade, int season, int attr, double area, String title, int price) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("id", "M" + (++listSeq)).put("kind", kind).put("grade", grade).put("season", season)
                .put("attr", attr).put("area", area).put("title", title).put("sellerName", a.name)
                .put("sellerId", a.uid).put("priceCents", price).put("status", 0).put("landId", "");
        return m;
    }

    private JSONObject findListing(String id) {
        for (JSONObject m : listings) if (m.optString("id").equals(id)) return m;
        return null;
    }

    /** Open listings of everyone else: the app lists the asker's own from "listings". */
    private JSONArray market(Account a) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : listings) if (m.optInt("status") == 0 && !m.optString("sellerId").equals(a.uid)) out.add(m);
        return array(reversed(out));
    }

    // ------------------------------------------------------------------ rank

    private JSONObject rank(Account me) throws JSONException {
        List<Account> all = new ArrayList<>(accounts.values());
        all.sort((x, y) -> Double.compare(y.totalMeters, x.totalMeters));
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size() && i < 50; i++) {
            Account a = all.get(i);
            list.put(new JSONObject().put("rank", i + 1).put("name", a.name)
                    .put("meters", a.totalMeters).put("today", a.todayMeters));
        }
        JSONObject mine = new JSONObject().put("rank", all.indexOf(me) + 1)
                .put("meters", me.totalMeters).put("today", me.todayMeters);
        return ok().put("list", list).put("me", mine);
    }

    // ------------------------------------------------------------------ helpers

    JSONObject newLand(int grade, int status, int season, int attr, double area, double lat, double lon, boolean paid) throws JSONException {
        JSONObject l = new JSONObject();
        l.put("id", "L" + (++landSeq)).put("grade", grade).put("status", status).put("season", season)
                .put("attr", attr).put("area", area).put("ts", System.currentTimeMillis()).put("lat", lat)
                .put("lon", lon).put("paid", paid).put("recycled", status == 3).put("priceCents", 0);
        return l;
    }

    JSONObject newPlanting(Account a, String landId, int plotIdx, int level, long plantedAt) throws JSONException {
        JSONObject l = findLand(a, landId);
        int season = l != null ? l.optInt("season") : Season.current(plantedAt);
        JSONObject p = new JSONObject();
        p.put("id", "P" + (++plantSeq)).put("landId", landId).put("plotIdx", plotIdx).put("level", level)
                .put("plantedAt", plantedAt).put("readyAt", Season.readyAtFor(plantedAt, season))
                .put("readyNotified", false);
        return p;
    }

    private static int plots(int grade) { return grade <= 1 ? 0 : 1; }

    private static String name(String[] names, int i) { return i >= 0 && i < names.length ? names[i] : ""; }

    private JSONObject findLand(Account a, String id) {
        for (JSONObject l : a.lands) if (l.optString("id").equals(id)) return l;
        return null;
    }

    private JSONObject ownLand(Account a, String id, int status) {
        JSONObject l = findLand(a, id);
        if (l == null) throw new Refuse("土地不存在");
        if (l.optInt("status") != status) throw new Refuse(status == 0 ? "盲盒已打开" : "土地状态不允许该操作");
        return l;
    }

    private void removePlantings(Account a, String landId) {
        a.plantings.removeIf(p -> p.optString("landId").equals(landId));
    }

    private static int veg(Account a, int level) { return a.vegs.getOrDefault(level, 0); }

    private static void addVeg(Account a, int level, int n) {
        int left = veg(a, level) + n;
        if (left > 0) a.vegs.put(level, left); else a.vegs.remove(level);
    }

    private void money(Account a, String type, int cents, String memo) throws JSONException {
        a.balanceCents += cents;
        if (cents > 0) a.totalInCents += cents; else a.totalOutCents -= cents;
        txn(a, type, cents, memo);
    }

    private void coins(Account a, int n, String memo) throws JSONException {
        a.coins += n;
        txn(a, "金币", 0, "金币 " + (n >= 0 ? "+" : "") + n + " · " + memo);
    }

    private void txn(Account a, String type, int cents, String memo) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("id", "T" + (++txnSeq)).put("type", type).put("amountCents", cents).put("memo", memo)
                .put("ts", System.currentTimeMillis());
        a.txns.add(0, t);
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    private static JSONObject fail(String msg) throws JSONException { return new JSONObject().put("ok", false).put("msg", msg); }

    private static JSONArray array(List<JSONObject> list) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        return arr;
    }

    private static List<JSONObject> reversed(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> out = reversed(list);
        out.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        return out;
    }

    /** Adds the account's whole state as "data". */
    private JSONObject withData(Account a, JSONObject res) throws JSONException {
        return res.put("data", data(a));
    }

    private JSONObject data(Account a) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("user", new JSONObject().put("name", a.name).put("uid", a.uid));
        d.put("wallet", new JSONObject().put("balanceCents", a.balanceCents).put("totalInCents", a.totalInCents)
                .put("totalOutCents", a.totalOutCents).put("deals", a.deals));
        d.put("coins", a.coins).put("dayDate", a.dayDate).put("dayCount", a.dayCount)
                .put("lands", array(a.lands)).put("plantings", array(a.plantings));
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject m : listings) if (m.optString("sellerId").equals(a.uid)) own.add(m);
        d.put("listings", array(reversed(own))).put("market", market(a)).put("txns", array(a.txns))
                .put("orders", array(newestFirst(ordersOf(a))));
        JSONObject vegs = new JSONObject();
        for (Map.Entry<Integer, Integer> e : a.vegs.entrySet())
            if (e.getValue() > 0) vegs.put(String.valueOf(e.getKey()), e.getValue());
        d.put("vegs", vegs);
        d.put("lastSyncTs", System.currentTimeMillis());
        return d;
    }
}
