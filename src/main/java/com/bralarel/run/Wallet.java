/*
 * Holds wallet amounts as integer cents, formats them as yuan, and converts them to and from a
 * JSONObject with the same four keys. from uses optInt, so missing or non-numeric keys load as 0.
 */
package com.bralarel.run;

import java.util.Locale;

import org.json.JSONObject;

/** 钱包：余额 / 总进 / 总出 / 交易笔数（分） */
public class Wallet {
    public int balanceCents = 0;
    public int totalInCents = 0;
    public int totalOutCents = 0;
    public int deals = 0;

    /**
     * Divides by 100.0 and keeps two decimals, so 12345 cents gives "123.45".
     */
    public String yuan(int c){ return String.format(Locale.CHINA,"%.2f", c/100.0); }

    /**
     * Exceptions from put are ignored, so an object is always returned.
     */
    public JSONObject toJson(){ JSONObject o=new JSONObject(); try{
        o.put("balanceCents",balanceCents); o.put("totalInCents",totalInCents);
        o.put("totalOutCents",totalOutCents); o.put("deals",deals);
    }catch(Exception e){} return o; }

    public static Wallet from(JSONObject o){ Wallet w=new Wallet();
        w.balanceCents=o.optInt("balanceCents"); w.totalInCents=o.optInt("totalInCents");
        w.totalOutCents=o.optInt("totalOutCents"); w.deals=o.optInt("deals"); return w; }
}
