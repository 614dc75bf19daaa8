/*
 * Plain data holder for a recharge or withdraw request, shown on the device as pending until
 * reviewed. Its fields round-trip through toJson and from, and statusText and title turn kind and
 * status into the labels shown in lists.
 */
package com.bralarel.run;

import org.json.JSONObject;

/** 充值 / 提现工单：先在设备端展示审核中，并提交到后端/管理端审核。 */
public class Order {
    public static final int KIND_RECHARGE = 1; // 充值
    public static final int KIND_WITHDRAW = 2; // 提现
    public static final int ST_PENDING = 0;    // 审核中
    public static final int ST_OK = 1;         // 通过
    public static final int ST_FAIL = 2;       // 不通过

    /**
     * Money is held in cents to avoid fractions; coins is only meaningful for recharges.
     */
    public String id = "";
    public int kind = KIND_RECHARGE;
    public int amountCents = 0;
    public int coins = 0;          // 充值到账金币
    public String method = "";     // 微信 / 支付宝
    public int status = ST_PENDING;
    public String note = "";
    public long ts = 0;
    public String user = "";

    /**
     * Any status other than OK or FAIL, including unknown values, reads as pending.
     */
    public String statusText() {
        if (status == ST_OK) return kind == KIND_RECHARGE ? "审核成功 · 已到账" : "审核成功 · 已打款";
        if (status == ST_FAIL) return "审核失败 · 未发放";
        return "审核中";
    }

    public String title() {
        return (kind == KIND_RECHARGE ? "充值 " : "提现 ") + Ui.money(amountCents);
    }

    /**
     * JSONObject.put only throws for non-finite doubles, which these fields can't hold, so the
     * catch leaves a complete object in practice.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("kind", kind);
            o.put("amountCents", amountCents);
            o.put("coins", coins);
            o.put("method", method);
            o.put("status", status);
            o.put("note", note);
            o.put("ts", ts);
            o.put("user", user);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Missing keys fall back to a pending recharge with empty strings and zero amounts, so a
     * partial record still loads.
     */
    public static Order from(JSONObject o) {
        Order r = new Order();
        r.id = o.optString("id");
        r.kind = o.optInt("kind", KIND_RECHARGE);
        r.amountCents = o.optInt("amountCents");
        r.coins = o.optInt("coins");
        r.method = o.optString("method");
        r.status = o.optInt("status", ST_PENDING);
        r.note = o.optString("note");
        r.ts = o.optLong("ts");
        r.user = o.optString("user");
        return r;
    }
}
