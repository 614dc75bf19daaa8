/*
 * Holds the whole client-side state of a running-and-farming game in one shared instance: account
 * fields, wallet, coin balance, land plots and blind boxes, growing plantings, listings, market,
 * transactions, vegetable inventory and top-up/withdraw orders. init must run first so the
 * SharedPreferences handle exists; it then restores the last saved JSON blob and derives ripening
 * times. Most game actions go through req, which needs a login token and sends one named action,
 * and then absorb feeds the returned "data" object into applyJson, which replaces nearly every
 * list wholesale before save writes everything back as one JSON string. Local-only helpers such as
 * walletAdd, addVeg, submitRecharge and submitWithdraw change memory directly, and view methods
 * build filtered or sorted lists on demand. Almost every mutator is synchronized on this instance,
 * so they run one at a time.
 */
package com.bralarel.run;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** 全局应用状态（内存缓存 + 本地持久化）。 */
public class Store {
    /**
     * Created on the first get(); every caller then shares this one instance and its lists.
     */
    private static Store I;
    public static Store get() { if (I == null) I = new Store(); return I; }

    /**
     * In cents, like wallet.balanceCents, which payDeposit compares it against: 10000 cents is
     * ¥100.
     */
    public static final int DEPOSIT_CENTS = 10000;     // ¥100 上架保证金
    /**
     * canGetBox compares todayBoxes() with this limit; the counter goes back to zero whenever the
     * local date string changes.
     */
    public static final int DAILY_LIMIT = 10;        // 每个用户每天最多获得 10 个盲盒
    /**
     * isOverflow treats a slot index of 6 or more as overflow. Because slots follow myLands order
     * (newest first), with seven grade-3 lands the oldest one gets index 6 and stops growing.
     */
    public static final int SLOT_LIMIT = 6;          // 每种同等级地块最多可经营 6 块，超出的地无法生长
    public static final double PLATFORM_RATE = 0.1;  // 平台费率

    /**
     * applyJson keeps each of these values when the incoming user object lacks its key, so a
     * partial user object updates only the keys it sends.
     */
    public String userName = "", token = "", uid = ""; public boolean logged = false;
    /** 账户钱包 */ public Wallet wallet = new Wallet();
    /** 农场币余额 */ public int coins = 0;
    /** 今日已获得盲盒计数（用于每日 10 次限制） */
    public String dayDate = ""; public int dayCount = 0;
    /** 我的地块（含盲盒与已开地块） */
    public final List<Land> lands = new ArrayList<>();
    /** 正在/已开始生长的蔬菜 */
    public final List<Planting> plantings = new ArrayList<>();
    /** 我的挂牌（土地/蔬菜） */
    public final List<Listing> myListings = new ArrayList<>();
    /** 公共市场挂牌；由服务端同步 */
    public final List<Listing> market = new ArrayList<>();
    /** 账变流水 */
    public final List<Txn> txns = new ArrayList<>();
    /** 我的蔬菜背包 level -> count */
    public final TreeMap<Integer, Integer> vegs = new TreeMap<>();
    /** 充值/提现申请 */
    public final List<Order> orders = new ArrayList<>();
    /** 服务端同步时戳（毫秒，0=未同步） */
    public long lastSyncTs = 0;
    /** 管理员凭据 */
    public String adminToken = "";

    /**
     * Null until init runs. save returns early in that case, but load reads sp directly, so load
     * must come after init.
     */
    private SharedPreferences sp; private android.content.Context ctx;

    public void init(android.content.Context c) {
        // The application context is kept, so no single screen's context is held for the life of
        // this instance.
        ctx = c.getApplicationContext();
        sp = ctx.getSharedPreferences("bralarel", android.content.Context.MODE_PRIVATE);
        String dev = sp.getString("device", "");
        // A random UUID without hyphens is 32 hex characters, so the substring keeps all of it. It
        // is stored once, so later launches reuse the same device id.
        if (dev.isEmpty()) { dev = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 32); sp.edit().putString("device", dev).apply(); }
        // Published before load, so any request made from here on carries the device id.
        Api.DEVICE = dev;
        load();
        // Runs after load, because readyAt is derived from each planting's land season and the
        // lands must already be in memory.
        recalcAllReady();
    }

    /** 用户凭证码：uid 为数字时补零到 5 位，例如 uid=7 显示 "00007"，uid=12345 显示 "12345"；否则原样返回，空时为 "—" */
    public static String myCode() {
        Store s = get();
        try {
            // An empty or non-numeric uid makes parseInt throw, which falls through to the catch.
            // A negative value still formats: "-3" becomes "-0003".
            int v = Integer.parseInt(s.uid);
            return String.format(java.util.Locale.CHINA, "%05d", v);
        } catch (Exception e) {
            return s.uid != null && !s.uid.isEmpty() ? s.uid : "—";
        }
    }

    /**
     * For guests the device model is used with spaces turned into underscores: a model "AB 12"
     * gives "guest-AB_12".
     */
    public String myId() { return (logged && !uid.isEmpty()) ? uid : ("guest-" + android.os.Build.MODEL.replace(' ', '_')); }

    // ==================== 持久化（本地缓存） ====================
    public synchronized void save() {
        // Does nothing before init, so state changed earlier exists only in memory.
        if (sp == null) return;
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            org.json.JSONObject u = new org.json.JSONObject(); u.put("name", userName); u.put("token", token); u.put("uid", uid); u.put("logged", logged);
            o.put("user", u); o.put("wallet", wallet.toJson()); o.put("coins", coins); o.put("dayDate", dayDate); o.put("dayCount", dayCount);
            org.json.JSONArray la = new org.json.JSONArray(); for (Land l : lands) la.put(l.toJson()); o.put("lands", la);
            org.json.JSONArray pa = new org.json.JSONArray(); for (Planting p : plantings) pa.put(p.toJson()); o.put("plantings", pa);
            org.json.JSONArray ml = new org.json.JSONArray(); for (Listing l : myListings) ml.put(l.toJson()); o.put("listings", ml);
            org.json.JSONArray ma = new org.json.JSONArray(); for (Listing l : market) ma.put(l.toJson()); o.put("market", ma);
            org.json.JSONArray ta = new org.json.JSONArray(); for (Txn t : txns) ta.put(t.toJson()); o.put("txns", ta);
            org.json.JSONObject vg = new org.json.JSONObject(); for (Integer k : vegs.keySet()) vg.put(String.valueOf(k), vegs.get(k)); o.put("vegs", vg);
            org.json.JSONArray od = new org.json.JSONArray(); for (Order or : orders) od.put(or.toJson()); o.put("orders", od);
            o.put("lastSyncTs", lastSyncTs); o.put("adminToken", adminToken);
        } catch (Exception e) { }
        // The whole state lives under the single key "data", so every save rewrites all of it;
        // apply() commits in the background.
        sp.edit().putString("data", o.toString()).apply();
    }
    public synchronized void load() {
        // With nothing stored, the default field values are kept.
        String s = sp.getString("data", ""); if (s.isEmpty()) return;
        // A blob that cannot be parsed leaves memory untouched, because parsing fails before
        // applyJson is entered.
        try { applyJson(new org.json.JSONObject(s)); } catch (Exception e) { /* 损坏则忽略 */ }
    }

    /** 将一个状态 JSON（user、wallet、lands、plantings、listings、market、txns、orders、vegs 等）整体吸收进内存 */
    public synchronized void applyJson(org.json.JSONObject o) {
        org.json.JSONObject u = o.optJSONObject("user"); if (u != null) { userName = u.optString("name", userName); token = u.optString("token", token); uid = u.optString("uid", uid); logged = u.optBoolean("logged", logged); }
        // The wallet is replaced as a whole only when the object is present; otherwise the current
        // one stays.
        org.json.JSONObject w = o.optJSONObject("wallet"); if (w != null) wallet = Wallet.from(w);
        coins = o.optInt("coins", coins); dayDate = o.optString("dayDate", dayDate); dayCount = o.optInt("dayCount", dayCount);
        // Each list is cleared whether or not its key is present: a response carrying only
        // "wallet" empties lands, plantings, listings, market and txns.
        lands.clear(); org.json.JSONArray la = o.optJSONArray("lands");
        // A malformed element is skipped on its own, so the rest of the array still loads.
        if (la != null) for (int i = 0; i < la.length(); i++) try { lands.add(Land.from(la.getJSONObject(i))); } catch (Exception e) { }
        plantings.clear(); org.json.JSONArray pa = o.optJSONArray("plantings");
        if (pa != null) for (int i = 0; i < pa.length(); i++) try { plantings.add(Planting.from(pa.getJSONObject(i))); } catch (Exception e) { }
        myListings.clear(); org.json.JSONArray ml = o.optJSONArray("listings");
        if (ml != null) for (int i = 0; i < ml.length(); i++) try { myListings.add(Listing.from(ml.getJSONObject(i))); } catch (Exception e) { }
        market.clear(); org.json.JSONArray ma = o.optJSONArray("market");
        if (ma != null) for (int i = 0; i < ma.length(); i++) try { market.add(Listing.from(ma.getJSONObject(i))); } catch (Exception e) { }
        txns.clear(); org.json.JSONArray ta = o.optJSONArray("txns");
        if (ta != null) for (int i = 0; i < ta.length(); i++) try { txns.add(Txn.from(ta.getJSONObject(i))); } catch (Exception e) { }
        // 充值/提现申请：仅当返回了非空列表才合并，不清空本地已有申请
        org.json.JSONArray od = o.optJSONArray("orders");
        // Unlike the other lists, orders are never cleared here. A missing or empty array leaves
        // local requests as they are, and entries are matched by id in mergeOrders.
        if (od != null && od.length() > 0) { mergeOrders(od); }
        long sts = o.optLong("lastSyncTs", lastSyncTs);     // 同步时戳（毫秒）
        // Only a positive timestamp moves lastSyncTs forward; 0 or a missing key keeps the old
        // one.
        if (sts > 0) lastSyncTs = sts;
        // Only a non-empty value replaces adminToken, so incoming data can never clear it.
        String at = o.optString("adminToken", ""); if (!at.isEmpty()) adminToken = at;
        vegs.clear(); org.json.JSONObject vg = o.optJSONObject("vegs");
        // Keys are parsed as integer levels and a non-numeric key is skipped. The TreeMap keeps
        // levels in ascending order.
        if (vg != null) { java.util.Iterator<String> it = vg.keys(); while (it.hasNext()) { String k = it.next(); try { vegs.put(Integer.parseInt(k), vg.optInt(k)); } catch (Exception e) { } } }
        // Plantings and lands have just been replaced, so every readyAt is derived again from the
        // new seasons.
        recalcAllReady();
    }

    /** 把当前本地状态打包成 data JSON，结构与 applyJson() 的输入格式一致（不含 market 与 adminToken）。 */
    public org.json.JSONObject snapshot() {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            org.json.JSONObject u = new org.json.JSONObject(); u.put("name", userName); u.put("token", token); u.put("uid", uid); u.put("logged", logged);
            o.put("user", u);
            o.put("wallet", wallet.toJson());
            o.put("coins", coins); o.put("dayDate", dayDate); o.put("dayCount", dayCount);
            org.json.JSONArray la = new org.json.JSONArray(); for (Land l : lands) la.put(l.toJson()); o.put("lands", la);
            org.json.JSONArray pa = new org.json.JSONArray(); for (Planting p : plantings) pa.put(p.toJson()); o.put("plantings", pa);
            org.json.JSONArray ml = new org.json.JSONArray(); for (Listing l : myListings) ml.put(l.toJson()); o.put("listings", ml);
            org.json.JSONArray ta = new org.json.JSONArray(); for (Txn t : txns) ta.put(t.toJson()); o.put("txns", ta);
            org.json.JSONObject vg = new org.json.JSONObject(); for (Integer k : vegs.keySet()) vg.put(String.valueOf(k), vegs.get(k)); o.put("vegs", vg);
            org.json.JSONArray od = new org.json.JSONArray(); for (Order or : orders) od.put(or.toJson()); o.put("orders", od);
            // Same layout as save; applyJson on the far side clears market if it finds no "market"
            // key.
            o.put("lastSyncTs", lastSyncTs);
        } catch (Exception e) { }
        return o;
    }

    // ==================== 服务端动作封装 ====================
    /** 登录后才允许调用的 action；自动附带 token；失败返回 null 并记录 lastError */
    public String lastError = "";
    private org.json.JSONObject req(String action, org.json.JSONObject data) {
        // Refuses without a network call when not logged in or when the token is empty.
        if (!logged || token.isEmpty()) { lastError = "请先登录后再操作"; return null; }
        try {
            // A null payload is sent as an empty object.
            org.json.JSONObject r = Api.action(action, data == null ? new org.json.JSONObject() : data, token);
            // A reply without ok=true stores the server's msg, or a generic text, and yields null.
            if (r.optBoolean("ok")) return r; else { lastError = r.optString("msg", "操作失败"); return null; }
        } catch (Exception e) { lastError = "网络异常，请检查网络后重试"; return null; }
    }

    /** 解析服务端返回的 JSON：如果包含 data 字段，则整体吸收。失败返回 false（用于调用点决定是否提示）。 */
    private boolean absorb(org.json.JSONObject r) {
        // A null reply means req already failed and set lastError.
        if (r == null) return false;
        // Returns true even when the reply has no "data", as long as the request itself succeeded;
        // any data is saved at once.
        org.json.JSONObject d = r.optJSONObject("data"); if (d != null) { applyJson(d); save(); }
        return true;
    }

    // ---------- 盲盒（每天 10 次） ----------
    private String today() { return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date()); }
    /**
     * Resets dayDate and dayCount as a side effect when the day changes, without saving; applyJson
     * may later overwrite both from stored or server data.
     */
    public synchronized int todayBoxes() { String t = today(); if (!t.equals(dayDate)) { dayDate = t; dayCount = 0; } return dayCount; }
    public synchronized boolean canGetBox() { return todayBoxes() < DAILY_LIMIT; }

    // ==================== 跑步成绩回传 ====================
    /** 上传一次跑步成绩（距离、轨迹折线、面积、坐标），并吸收服务端返回的数据 */
    public synchronized org.json.JSONObject reportRun(double totalKm, String polyline,
                                                       double todayAreaNow, double lat, double lng) {
        // Key names differ from the parameters: longitude is sent as "lon" and distance as "dist".
        org.json.JSONObject payload = new org.json.JSONObject();
        try { payload.put("dist", totalKm); payload.put("poly", polyline);
              payload.put("area", todayAreaNow); payload.put("lat", lat); payload.put("lon", lng);
        } catch (Exception e) { }
        // Returns the raw reply so the caller can read extra fields; null means failure, and
        // lastError is set.
        org.json.JSONObject r = req("run_report", payload);
        if (r != null) absorb(r);
        return r;
    }

    /** 开启一个盲盒地块，返回开启后的地块；失败返回 null 并记录 lastError */
    public synchronized Land openBox(Land box) {
        // Only status 0 lands are unopened boxes; anything else is refused without a request.
        if (box == null || box.status != 0) return null;
        try {
            org.json.JSONObject r = Api.openBox(token, box.id);
            if (r.optBoolean("ok")) {
                org.json.JSONObject d = r.optJSONObject("data");
                if (d != null) { applyJson(d); save(); }
                // Looks the land up again in the freshly applied list; null if the returned data
                // no longer holds that id.
                return findLand(box.id);
            } else { lastError = r.optString("msg", "开箱失败"); return null; }
        } catch (Exception e) { lastError = "网络异常，开箱失败"; return null; }
    }

    // ==================== 土地回收 ====================
    /** 土地标准价（本金，分） */
    public static final long[] LAND_PRICE = {0, 1, 100, 1000, 10000, 100000};   // 1=¥0.01 2=¥1 3=¥10 4=¥100 5=¥1000
    /**
     * Grades outside 1..5 give 0, and index 0 of the table is never reached. landPrice(3) is 1000
     * cents, that is ¥10.
     */
    public static long landPrice(int grade) { return grade >= 1 && grade <= 5 ? LAND_PRICE[grade] : 0; }

    public synchronized boolean recycle(Land l) {
        // Only opened, owned lands (status 1) can be recycled.
        if (l == null || l.status != 1) return false;
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("id", l.id); } catch (Exception e) { }
        org.json.JSONObject r = req("recycle_land", data);
        if (!absorb(r)) return false;
        Land after = findLand(l.id);
        // Success is read from the refreshed local state, the land's recycled flag, and not from a
        // field of the reply.
        return after != null && after.recycled;
    }

    /** 仅回收超出 6 块上限的外经营地；额外地块无法种植和生长，但可以由用户主动回收。 */
    public synchronized boolean recycleOverflow(Land l) {
        // Overflow is judged on the current ordering before the request, so only lands at slot 6
        // or later pass.
        if (l == null || l.status != 1 || !isOverflow(l)) return false;
        return recycle(l);
    }

    /** 批量回收：一次请求回收多块地，返回服务端原始响应。 */
    public synchronized org.json.JSONObject recycleBatchNet(java.util.List<Land> overflow) {
        // Same login rule as req, but the reply is handed back raw and is not absorbed.
        if (!logged || token.isEmpty()) { lastError = "请先登录后再操作"; return null; }
        org.json.JSONArray ids = new org.json.JSONArray();
        for (Land l : overflow) ids.put(l.id);
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("ids", ids); } catch (Exception e) { }
        // A reply with ok=false still comes back non-null and lastError is not set. The caller
        // must pass a good reply to applyServer to update local state.
        try { return Api.action("recycle_land_batch", data, token); }
        catch (Exception e) { lastError = "网络异常，请检查网络后重试"; return null; }
    }

    /** 把服务端返回的完整快照吸收 */
    public synchronized boolean applyServer(org.json.JSONObject r) { return absorb(r); }

    /** 钱包账变（含账变流水） */
    public synchronized void walletAdd(int cents, String type, String memo) {
        // Changes memory only and does not save; the caller must save afterwards to keep it.
        wallet.balanceCents += cents;
        // Positive amounts add to totalInCents and negative ones add their size to totalOutCents:
        // +500 raises totalIn by 500, -300 raises totalOut by 300, and 0 touches neither.
        if (cents > 0) wallet.totalInCents += cents; if (cents < 0) wallet.totalOutCents += -cents;
        // The id is "T", the current millis, then a random number from 0 to 899.
        Txn t = new Txn(); t.id = "T" + System.currentTimeMillis() + (int)(Math.random() * 900); t.type = type; t.amountCents = cents; t.memo = memo; t.ts = System.currentTimeMillis();
        // Newest entry goes first, and the list is trimmed from the end to at most 300.
        txns.add(0, t); while (txns.size() > 300) txns.remove(txns.size() - 1);
    }

    // ==================== 蔬菜背包 ====================
    public synchronized int vegCount(int level) { Integer c = vegs.get(level); return c == null ? 0 : c; }
    /** 增加背包蔬菜数量并本地持久化。 */
    public synchronized void addVeg(int level, int n) { vegs.put(level, vegCount(level) + n); save(); }
    public synchronized boolean takeVeg(int level, int n) {
        // Refuses when the inventory holds fewer than n, leaving the count unchanged.
        if (vegCount(level) < n) return false;
        vegs.put(level, vegCount(level) - n); save(); return true;
    }

    // ---------- 升级 ----------
    /** 升级费用（分）：1→2=¥200, 2→3=¥500, 3→4=¥1000, 4→5=¥2000, 5→6=¥5000,
     *  6→7=¥10000, 7→8=¥20000, 8→9=¥50000, 9→10=¥100000 */
    public static long upgradeCost(int fromLevel) {
        // Values are cents: from level 1 the cost is 20000 cents, that is ¥200. Any other level,
        // including 10, gives -1.
        switch (fromLevel) {
            case 1: return 20000L; case 2: return 50000L; case 3: return 100000L; case 4: return 200000L; case 5: return 500000L;
            case 6: return 1000000L; case 7: return 2000000L; case 8: return 5000000L; case 9: return 10000000L;
            default: return -1;
        }
    }
    /** 升级成功率（0~1.0）；不支持的等级返回 -1。 */
    public static double upgradeRate(int from) {
        // From level 4 the rate 0.1 means one success in ten; only levels 1..9 are valid.
        switch (from) {
            case 1: return 1.0;   case 2: return 0.5;   case 3: return 0.3;
            case 4: return 0.1;   case 5: return 0.05;  case 6: return 0.03;
            case 7: return 0.01;  case 8: return 0.001; case 9: return 0.0001;
            default: return -1;
        }
    }

    /** 升级：由服务端处理，返回服务端给出的是否成功。 */
    public synchronized boolean upgradeVeg(int from) {
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("from", from); } catch (Exception e) { }
        org.json.JSONObject r = req("upgrade_veg", data);
        if (!absorb(r)) return false;
        // A false result means either the request failed (absorb false, lastError set) or the
        // server reported a failed upgrade.
        return r.optBoolean("success", false);
    }

    /** 从服务端重新拉取完整状态（同时上传本地快照），并刷新公共市场与申请列表。 */
    public synchronized boolean refreshFromServer() {
        // Returns false at once when not logged in, with no network call.
        if (!logged || token.isEmpty()) return false;
        try {
            // The local snapshot is uploaded with the request, and the reply then replaces local
            // state.
            org.json.JSONObject r = Api.sync(token, snapshot());
            if (r == null || !r.optBoolean("ok", false)) return false;
            org.json.JSONObject d = r.optJSONObject("data");
            // serverTs is applied after applyJson, so it overrides any lastSyncTs carried inside
            // data.
            if (d != null) { applyJson(d); long ts = r.optLong("serverTs", 0); if (ts > 0) lastSyncTs = ts; save(); }
            org.json.JSONArray ma = r.optJSONArray("market");
            // applyJson has already cleared market if data had no "market" key; this top-level
            // array refills it, and when it is absent the market stays as applyJson left it.
            if (ma != null) { market.clear(); for (int i = 0; i < ma.length(); i++) try { market.add(Listing.from(ma.getJSONObject(i))); } catch (Exception e) { } }
            // Top-level orders are merged by id; a null array is ignored inside mergeOrders.
            mergeOrders(r.optJSONArray("orders"));
            // Saves again so the refilled market and merged orders are persisted.
            save();
            return true;
        } catch (Exception e) { return false; }
    }

    // ==================== 种菜（开始生长） ====================
    public synchronized Planting plant(Land land, int plotIdx, int vegLevel) {
        if (land == null) return null;
        // Only owned, opened land (status 1) can be planted; listed or sold land is refused.
        if (land.status != 1) { lastError = "土地已上架/已卖出，不能再种菜"; return null; }
        if (isOverflow(land)) { lastError = "这块地超出 6 块上限，不再生长蔬菜"; return null; }
        // The level must equal the land's maxVegLevel() exactly, not merely be at or below it.
        if (vegLevel != land.maxVegLevel()) { lastError = "这块地本季只能种 " + land.maxVegLevel() + " 级蔬菜"; return null; }
        // 种 ≥2 级蔬菜需背包里有同级蔬菜
        if (vegLevel >= 2 && vegCount(vegLevel) < 1) {
            lastError = "您没有" + vegLevel + "级蔬菜，无法种植，请将1级蔬菜，升级到" + vegLevel + "级再来种植";
            return null;
        }

        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("landId", land.id); data.put("plotIdx", plotIdx); data.put("level", vegLevel); } catch (Exception e) { }
        org.json.JSONObject r = req("plant", data); if (!absorb(r)) return null;
        // 按服务端返回的 plantingId 找到本地植株
        String pid = r.optString("plantingId", "");
        // Returns null when no planting carries the returned id, even though the request
        // succeeded.
        for (Planting p : plantings) if (p.id.equals(pid)) return p;
        return null;
    }

    // ==================== 采摘 ====================
    /** 从本地列表移除植株并持久化。 */
    public synchronized void removePlanting(Planting p) { plantings.remove(p); save(); }

    /** 领取成熟物：调用服务端 `claim` 接口。
     *  @return 服务端返回的到账描述；请求失败时返回以 "!" 开头的错误信息。 */
    public synchronized String claim(Planting p) {
        // Refused before any request unless ready() reports the planting as ripe.
        if (p == null || !p.ready()) return "还没到领取时间";
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("id", p.id); } catch (Exception e) { }
        // The "!" prefix tells failures apart from reward text, which may itself be empty on
        // success.
        org.json.JSONObject r = req("claim", data); if (!absorb(r)) return "!" + lastError;
        return r.optString("reward", "");
    }

    // ==================== 蔬菜回收 ====================
    /** 回收某等级的蔬菜（count 未使用）。
     *  @return 错误信息；返回空字符串表示成功。 */
    public synchronized String recycleVeg(int level, long count) {
        org.json.JSONObject data = new org.json.JSONObject();
        // Only the level is sent; the server decides how many are recycled.
        try { data.put("level", level); } catch (Exception e) { }
        org.json.JSONObject r = req("recycle_veg", data);
        if (!absorb(r)) return lastError;
        return "";
    }

    // ==================== 市场 / 挂牌交易 ====================
    /** 上架土地（价格至少 ¥1），由服务端写入市场。 */
    public synchronized Listing listLand(Land l, int priceCents, String channel) {
        // Price floor is 100 cents, that is ¥1; 99 is rejected before any request.
        if (l == null || l.status != 1) return null;
        if (priceCents < 100) { lastError = "价格至少 1 元"; return null; }
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("id", l.id); data.put("priceCents", priceCents); } catch (Exception e) { }
        org.json.JSONObject r = req("list_land", data);
        if (!absorb(r)) return null;
        // 本地移除该地所有植株并刷新持久化
        for (int i = plantings.size() - 1; i >= 0; i--) if (plantings.get(i).landId.equals(l.id)) plantings.remove(i);
        save();
        String lid = r.optString("listingId", "");
        // Returns null if the new listing id is not in myListings after the reply was applied.
        for (Listing ll : myListings) if (ll.id.equals(lid)) return ll;
        return null;
    }

    /** 上架蔬菜（价格至少 ¥1） */
    public synchronized Listing listVeg(int level, int priceCents, String channel) {
        if (priceCents < 100) { lastError = "价格至少 1 元"; return null; }
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("level", level); data.put("priceCents", priceCents); } catch (Exception e) { }
        org.json.JSONObject r = req("list_veg", data);
        if (!absorb(r)) return null;
        String lid = r.optString("listingId", "");
        for (Listing ll : myListings) if (ll.id.equals(lid)) return ll;
        return null;
    }

    /** 支付上架保证金 ¥100（钱包余额 或 外部通道）。 */
    private boolean payDeposit(String method, String tag) {
        // The literal "余额" selects the wallet; any other method is treated as an outside payment.
        if ("余额".equals(method)) {
            // Too small a balance returns false and records nothing.
            if (wallet.balanceCents < DEPOSIT_CENTS) return false;
            walletAdd(-DEPOSIT_CENTS, "上架费", tag + "（钱包余额）");
            return true;
        } else {
            // Outside payments only log a zero-amount entry: the balance is unchanged, and neither
            // branch saves.
            Txn t = new Txn(); t.id = "T" + System.currentTimeMillis() + (int) (Math.random() * 900);
            t.type = "上架费"; t.amountCents = 0; t.memo = tag + "（" + method + " 在线支付 ¥100，外部通道）";
            t.ts = System.currentTimeMillis(); txns.add(0, t); return true;
        }
    }

    /** 撤回挂牌（下架） */
    public synchronized String unlist(Listing l) {
        if (l == null) return "挂牌不存在";
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("id", l.id); } catch (Exception e) { }
        // An empty string means success; otherwise the error text is returned.
        org.json.JSONObject r = req("unlist", data); if (!absorb(r)) return lastError;
        return "";
    }

    /** 从公共市场购买一份挂牌（需 server 在线校验）。 */
    public synchronized String buy(Listing l, String channel) {
        if (l == null) return "挂牌不存在";
        // Checked here because Api.buy is called directly rather than through req.
        if (!logged || token.isEmpty()) return "请先登录";
        try {
            org.json.JSONObject r = Api.buy(token, l.id);
            if (!r.optBoolean("ok")) return r.optString("msg", "购买失败");
            org.json.JSONObject d = r.optJSONObject("data"); if (d != null) { applyJson(d); save(); }
            // Removes the bought listing in case the applied data still contains an equal entry.
            market.remove(l);
            return "";
        } catch (Exception e) { return "网络异常，购买失败"; }
    }

    /** 根据 id 在 lands 列表中查 Land（仅找已在内存的） */
    public Land findLand(String id) { for (Land j : lands) if (j.id.equals(id)) return j; return null; }

    // ==================== 农事系统 ====================
    /** 生成个人通知列表（最多 3 条收菜提示，另加盲盒与空闲提示） */
    public synchronized java.util.List<String[]> personalMessages() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // 1) 收获提示
        for (Planting p : plantings) if (p.ready()) {
            Land l = findLand(p.landId);
            // plotIdx is zero-based and shown one-based: plotIdx 0 becomes "第 1 块田".
            out.add(new String[]{"蔬菜成熟", ((l != null) ? "「"+l.name()+"」第 "+(p.plotIdx+1)+" 块田" : "农田") + " 的 " + p.level + " 级蔬菜已可收菜，点「收菜」领取", "现在"});
            // At most three ripe entries; the box and idle notices can raise the total to five.
            if (out.size() >= 3) break;
        }
        // 2) 开箱
        int boxes = blindBoxes().size();
        if (boxes > 0) out.add(new String[]{"盲盒待开", "你有 " + boxes + " 个土地盲盒待开启，去「土地」页开箱", "现在"});
        // 3) 空闲提示
        int idleCnt = 0; for (Land l : myLands()) if (PlantUI.canPlant(l)) idleCnt++;
        if (idleCnt > 0) out.add(new String[]{"农田空闲", "有 " + idleCnt + " 块可种菜的土地，去「我的蔬菜」开垦种菜", "现在"});
        return out;
    }


    // ==================== 视图方法 ====================
    /** 待开盲盒列表 */
    public synchronized java.util.List<Land> blindBoxes() {
        java.util.List<Land> r = new java.util.ArrayList<>();
        // Status 0 marks an unopened blind box.
        for (Land l : lands) if (l.status == 0) r.add(l);
        return r;
    }
    /** 已拥有土地列表（等级高的在前，同级新的在前） */
    public synchronized java.util.List<Land> myLands() {
        java.util.List<Land> r = new java.util.ArrayList<>();
        for (Land l : lands) if (l.status == 1) r.add(l);
        // Higher grade first, then larger ts first. Comparing ts explicitly avoids casting a long
        // difference to int: grade 5 sorts before grade 3, and within a grade ts 200 comes before
        // ts 100.
        java.util.Collections.sort(r, new java.util.Comparator<Land>(){public int compare(Land a, Land b){
            if (a.grade != b.grade) return b.grade - a.grade; if (a.ts == b.ts) return 0; return b.ts > a.ts ? 1 : -1;
        }});
        return r;
    }

    /** 按土地等级筛选已拥有土地（与 myLands 同序，最新在前）。 */
    public synchronized java.util.List<Land> landsOfGrade(int grade) {
        java.util.List<Land> r = new java.util.ArrayList<>();
        // Filters myLands, so the newest-first order is kept and the index equals the slot.
        for (Land l : myLands()) if (l.grade == grade) r.add(l);
        return r;
    }
    /** 返回地块在同等级里的位置（0..5 有效，>=6 溢出不可生长）；非已拥有土地返回 -1。 */
    public synchronized int slotOf(Land l) {
        if (l == null || l.status != 1) return -1;
        java.util.List<Land> same = landsOfGrade(l.grade);
        // Example: among three grade-2 lands, the newest is slot 0 and the oldest slot 2.
        for (int i = 0; i < same.size(); i++) if (same.get(i).id.equals(l.id)) return i;
        return -1;
    }
    /**
     * A non-owned land gives -1, which is below the limit and so is never overflow.
     */
    public synchronized boolean isOverflow(Land l) { return slotOf(l) >= SLOT_LIMIT; }
    /** 购买盲盒 —— 调用服务端 buy_box，返回本地对象 */
    public synchronized Land buyBlindBox() {
        // A null payload goes out as an empty object; the new box is then found by the returned
        // landId.
        org.json.JSONObject r = req("buy_box", null); if (!absorb(r)) return null;
        return findLand(r.optString("landId", ""));
    }

    // ==================== 农场币兑换 ====================
    /** 兑换农场币：由服务端处理，客户端只负责本地吸收快照。 */
    public synchronized String convertCoins(int cents) {
        // Zero or negative amounts are refused before any request.
        if (cents <= 0) return "请输入兑换金额";
        org.json.JSONObject data = new org.json.JSONObject();
        try { data.put("cents", cents); } catch (Exception e) { }
        org.json.JSONObject r = req("convert_coins", data);
        if (!absorb(r)) return lastError;
        return "";
    }

    // ==================== 充值 / 提现申请（提交后待审核） ====================
    /** 提交充值申请：本地记录一条待审核订单。 */
    public synchronized Order submitRecharge(int cents, int coins, String method) {
        // Local only: a top-up that is waiting for review. mergeOrders later updates it by id.
        Order o = new Order();
        o.id = "R" + System.currentTimeMillis() + (int) (Math.random() * 900);
        o.kind = Order.KIND_RECHARGE; o.amountCents = cents; o.coins = coins; o.method = method; o.status = Order.ST_PENDING;
        o.ts = System.currentTimeMillis();
        // Guests are recorded as "游客" instead of a user name.
        o.user = logged ? userName : "游客";
        orders.add(0, o); save();
        return o;
    }

    /** 提交提现申请（先从钱包扣款记入流水，再本地记录一条待审核订单） */
    public synchronized Order submitWithdraw(int cents, String method) {
        if (cents <= 0) return null;
        // The withdrawal is refused when the balance cannot cover it, before any change.
        if (wallet.balanceCents < cents) return null;
        // The amount leaves the local balance at once, before any review, and is logged as a
        // negative entry.
        walletAdd(-cents, "提现", "提现申请 " + Ui.money(cents) + "（" + method + "）待审核");
        Order o = new Order();
        o.id = "W" + System.currentTimeMillis() + (int) (Math.random() * 900);
        // The "W" id prefix tells a withdrawal apart from "R" top-ups.
        o.kind = Order.KIND_WITHDRAW; o.amountCents = cents; o.method = method; o.status = Order.ST_PENDING;
        o.ts = System.currentTimeMillis();
        o.user = logged ? userName : "游客";
        // This save also persists the balance and entry written by walletAdd, which does not save
        // itself.
        orders.add(0, o); save();
        return o;
    }

    /** 把服务器返回的申请列表合并进本地 orders：已存在的按 id 更新 status/note，新出现的直接加入
     *   - 时间倒序，最多保留 50 条
     *   - 调用方负责在后续的 save() 里持久化 */
    public synchronized void mergeOrders(org.json.JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            try {
                org.json.JSONObject jo = arr.getJSONObject(i);
                Order o = Order.from(jo);
                Order exist = null;
                // If ids repeat, the last matching local order is the one updated.
                for (Order x : orders) if (x.id.equals(o.id)) exist = x;
                // Status is always overwritten by the incoming copy, but a note is only replaced
                // by a non-empty one.
                if (exist != null) { exist.status = o.status; if (!o.note.isEmpty()) exist.note = o.note; }
                else orders.add(o);
            } catch (Exception e) { }
        }
        // Sorted by ts descending and then cut to the newest 50, so old local requests can drop
        // out.
        java.util.Collections.sort(orders, new java.util.Comparator<Order>(){public int compare(Order a, Order b){if(a.ts==b.ts)return 0;return b.ts>a.ts?1:-1;}});    // 新的在前
        while (orders.size() > 50) orders.remove(orders.size() - 1);                   // 最多保留 50 条
    }

    /** 按所在土地的季节重算所有植株的 readyAt（找不到土地时按季节 1） */
    public synchronized void recalcAllReady() {
        for (Planting p : plantings) {
            Land l = findLand(p.landId);
            // A planting whose land is not in memory is timed as season 1.
            int season = l != null ? l.season : 1;
            p.readyAt = Season.readyAtFor(p.plantedAt, season);
        }
    }

    /** 库存兑换：由服务端处理，客户端吸收返回快照。 */
    public synchronized String exchange(String key) {
        // Only the key "stock" is accepted; anything else returns an error text without a request.
        if (!"stock".equals(key)) return "不支持的兑换项";
        org.json.JSONObject r = req("exchange_stock", null);
        if (!absorb(r)) return lastError;
        return "";
    }

    /** 清空所有本地状态（重置）。不触碰服务端状态。 */
    public synchronized void resetAll() {
        // Orders, user fields, dayDate, lastSyncTs and adminToken survive the reset.
        lands.clear(); plantings.clear(); myListings.clear(); market.clear(); txns.clear(); vegs.clear();
        wallet = new Wallet(); coins = 0; dayCount = 0;
        // Persists the cleared state, so it also holds after the next launch.
        save();
    }
}
