/*
 * One entry of the account's transaction list (money in cents).
 */
package com.bralarel.run;

import org.json.JSONObject;

/** 账变流水 */
public class Txn {
    public String id = "";
    public String type = "";
    public int amountCents = 0;
    public String memo = "";
    public long ts = 0;

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try { o.put("id", id); o.put("type", type); o.put("amountCents", amountCents); o.put("memo", memo); o.put("ts", ts); }
        catch (Exception ignored) {}
        return o;
    }

    public static Txn from(JSONObject o) {
        Txn t = new Txn();
        t.id = o.optString("id"); t.type = o.optString("type"); t.amountCents = o.optInt("amountCents");
        t.memo = o.optString("memo"); t.ts = o.optLong("ts");
        return t;
    }
}
