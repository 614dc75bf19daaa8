/*
 * One market listing, a land (kind 1) or a vegetable (kind 2), as the server sends it. Strings are
 * never null after from.
 */
package com.bralarel.run;

import org.json.JSONObject;

/** 交易行挂牌 */
public class Listing {
    /**
     * Server id of the listing; from leaves it "" when the key is missing.
     */
    public String id = "";
    public int kind = 1;          // 1 土地，2 蔬菜
    /**
     * For kind 1 this indexes Land.GRADE_NAME; for kind 2 it is a vegetable level.
     */
    public int grade = 0;         // 土地品级或蔬菜等级
    public int season = 1;
    public int attr = 0;
    public double area = 0;
    public String title = "";
    public String sellerName = "";
    public String sellerId = "";
    public int priceCents = 0;
    public int status = 0;        // 0 在售，1 已售，2 已下架

    /**
     * toJson writes the same keys that from reads, so a listing survives a round trip.
     * JSONObject.put rejects NaN or infinite doubles; the catch then skips the key that failed and
     * every key after it.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("kind", kind); o.put("grade", grade); o.put("season", season);
            o.put("attr", attr); o.put("area", area); o.put("title", title); o.put("sellerName", sellerName);
            o.put("sellerId", sellerId); o.put("priceCents", priceCents); o.put("status", status);
        } catch (Exception ignored) {}
        return o;
    }

    public static Listing from(JSONObject o) {
        Listing l = new Listing();
        // When keys are missing, kind and season default to 1 (land, spring), the other numbers to
        // 0 and the strings to "", so no field is left null.
        l.id = o.optString("id"); l.kind = o.optInt("kind", 1); l.grade = o.optInt("grade");
        l.season = o.optInt("season", 1); l.attr = o.optInt("attr"); l.area = o.optDouble("area", 0);
        l.title = o.optString("title"); l.sellerName = o.optString("sellerName"); l.sellerId = o.optString("sellerId");
        // priceCents is a whole number of cents.
        l.priceCents = o.optInt("priceCents"); l.status = o.optInt("status");
        return l;
    }
}
