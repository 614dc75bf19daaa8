/*
 * Builds the vegetable page into a caller-supplied LinearLayout. render reads the shared Store
 * singleton and appends sections in a fixed order: owned vegetables by level, plantable farmland,
 * lands over the plot limit, then active plantings. Every button handler calls into Store and then
 * asks MainActivity.refreshCurrent to refresh. Planting cards register their views in timers. A
 * main-looper handler calls tick every second, which restyles those stored views from current
 * Store state. render clears timers first, so tick only ever touches views from the latest render.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 蔬菜页：我的蔬菜 + 我的农田 + 停耕地块 + 正在种的农田 + 上架出售 */
public class VegScreen {
    /**
     * Serves as the Context for dialogs and views, and as the target of refreshCurrent after each
     * state change.
     */
    final MainActivity act;
    VegScreen(MainActivity a){this.act=a;}

    /**
     * Builds match-width, wrap-height params with only a top margin of t dp.
     */
    private LinearLayout.LayoutParams full(int t){
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        p.setMargins(0,Ui.dp(t),0,0); return p;
    }

    /** 蔬菜等级颜色（0..10 共 11 档） */
    static int levelColor(int lv){
        // Eleven entries, one per level from 0 to 10.
        int[] c={0xFF9E9E9E,0xFF9E9E9E,0xFF2E9E5B,0xFF2D7FF9,0xFFD9A21B,0xFFD9382C,0xFF8E44AD,0xFF12A5A5,0xFFE91E63,0xFFEF6C00,0xFFB71C1C};
        // Clamps the level into 0..10 so out-of-range values map to the nearest end; -3 uses index
        // 0 and 15 uses index 10.
        return c[Math.max(0,Math.min(10,lv))];
    }

    void render(LinearLayout parent){
        Store st=Store.get();
        // Emptied before the cards are rebuilt; otherwise tick would keep iterating views from
        // earlier renders.
        timers.clear();
        // 我的蔬菜
        parent.addView(title("我的蔬菜"));
        boolean any=false;
        // Only levels 1..10 are scanned, so level 0 never gets a card even though levelColor
        // accepts it.
        for(int lv=1;lv<=10;lv++){
            int n=st.vegCount(lv);
            if(n>0){parent.addView(vegCard(lv,n)); any=true;}
        }
        if(!any) parent.addView(hint("还没有蔬菜。在下方「我的农田」开垦种菜，累计 24 小时生长（约 4 天）后可收菜。"));

        // 我的农田（可种地块）
        List<Land> farmable=new ArrayList<Land>();
        // A land counts as farmland only when PlantUI.canPlant accepts it.
        for(Land l:st.myLands()) if(PlantUI.canPlant(l)) farmable.add(l);
        parent.addView(title("我的农田 · "+farmable.size()+" 块可种"));
        for(Land l:farmable) parent.addView(farmlandRow(l));
        if(farmable.isEmpty()) parent.addView(hint("暂时没有可开垦的土地。优秀及以上土地才能开垦农田。四季每 6 小时轮换，蔬菜只在自己季节生长。"));

        // 超出地块上限：这些地停耕，本季也不生长
        List<Land> ofl=new ArrayList<Land>();
        // The overflow scan is separate from the farmable scan, so one land can appear in both
        // sections.
        for(Land l:st.myLands()) if(st.isOverflow(l)) ofl.add(l);
        if(!ofl.isEmpty()){
            parent.addView(title("超出地块上限 · "+ofl.size()+" 块停耕"));
            for(Land l:ofl) parent.addView(overflowRow(l));
        }

        // 正在种植的地块
        if(!st.plantings.isEmpty()){
            parent.addView(title("正在种的农田 · "+st.plantings.size()+" 块"));
            for(Planting p:st.plantings) parent.addView(plotCard(p));
        }
        // Runs one refresh right away so new planting cards show real values instead of "--:--:--"
        // until the first scheduled tick.
        tick();
    }

    private TextView title(String s){
        TextView t=Ui.tv(s,13,0xFF10251C,true);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        p.setMargins(Ui.dp(2),Ui.dp(10),0,Ui.dp(6)); t.setLayoutParams(p); return t;
    }
    private TextView hint(String s){
        TextView t=Ui.tv(s,12,0xFF6E827A,false);
        t.setBackground(Ui.round(0xFFF0F4F2,12));
        t.setPadding(Ui.dp(12),Ui.dp(12),Ui.dp(12),Ui.dp(12));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,0,0,Ui.dp(8)); t.setLayoutParams(p); return t;
    }

    // ===== 蔬菜：按等级展示 + 升级 =====
    private LinearLayout vegCard(int lv,int n){
        LinearLayout c=Ui.card();
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,0,0,Ui.dp(8)); c.setLayoutParams(cp);

        LinearLayout r=Ui.row();
        r.addView(Ui.chip(lv+" 级蔬菜",levelColor(lv)));
        TextView cnt=Ui.tv("× "+n,13,0xFF10251C,true);
        // Zero width with weight 1 lets the count take the rest of the row, and right gravity pins
        // the text to the far edge.
        LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); cnt.setGravity(Gravity.RIGHT);
        r.addView(cnt,np);
        c.addView(r);

        c.addView(Ui.tv("必得 "+Planting.baseYield(lv)+" 颗 1 级蔬菜，另有机会得同级；只在对应季节生长",10,0xFF6E827A,false),full(5));

        // 升级按钮（10 级除外）
        if(lv<10){
            TextView up=Ui.button("升级 "+lv+"→"+(lv+1)+" · "+fmtCost(Store.upgradeCost(lv))+"金币",0xFFE9F6F0,0xFF17694B,10.5f);
            // lv is captured by the anonymous listener, which Java allows because the parameter is
            // never reassigned.
            up.setOnClickListener(new View.OnClickListener(){public void onClick(View v){upgrade(lv);}});
            c.addView(up,full(8));
        }
        // 上架出售（押金 ¥100）
        TextView lst=Ui.button("上架售卖 · 押金 ¥100",0xFFFFF1EE,0xFFF2694B,10.5f);
        lst.setOnClickListener(new View.OnClickListener(){public void onClick(View v){listVegDialog(lv);}});
        c.addView(lst,full(5));
        return c;
    }

    /**
     * At 10000 or more, integer division into 万 drops the remainder: 25000 shows "2万", while 9999
     * stays "9999".
     */
    static String fmtCost(long c){ return c>=10000? (c/10000)+"万": String.valueOf(c); }
    /** 产率展示：满额显示 100%，否则保留 4 位有效数字 */
    static String rateText(int lv){
        double r=Planting.rate(lv);
        if(r>=1.0) return "100%";
        // 4 位有效数字
        return String.format(Locale.CHINA,"%.4g%%",r*100.0);
    }

    private void upgrade(int lv){
        Store st=Store.get(); long cost=Store.upgradeCost(lv);
        // The count and coin checks run before Store.upgradeVeg so each common refusal gets its
        // own message. A false result from upgradeVeg is then reported as a failed upgrade that
        // still cost the coins.
        if(st.vegCount(lv)<1){ Ui.toast("没有 "+lv+" 级蔬菜可升级"); return; }
        if(st.coins<cost){ Ui.toast("金币不足，需要 "+fmtCost(cost)+" 金币"); return; }
        boolean ok=st.upgradeVeg(lv);
        if(ok) Ui.toast("升级成功！获得 1 颗 "+(lv+1)+" 级蔬菜");
        else Ui.toast("升级失败，消耗 "+fmtCost(cost)+" 金币");
        // Refreshes after both success and failure, since the failure message also reports coins
        // spent.
        act.refreshCurrent();
    }

    // ===== 超出地块上限：回收换金币 =====
    private LinearLayout overflowRow(final Land l){
        LinearLayout c=Ui.card();
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,0,0,Ui.dp(8)); c.setLayoutParams(cp);
        c.addView(Ui.chip(l.name(),l.color()));
        c.addView(Ui.tv("该品级已有 6 块，这块停耕 · 本季也不生长",10.5f,0xFFD9382C,true),full(5));
        TextView rc=Ui.button("回收 +1 金币",0xFFE9F6F0,0xFF17694B,10.5f);
        rc.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Recycling happens only after confirmation. On failure, Store.lastError is shown and
            // the page is not refreshed.
            new AlertDialog.Builder(act)
                .setTitle("确认回收这块土地？").setMessage(l.name()+"\n\n超出 6 块上限，回收只返还 1 金币，回收后不可恢复。\n也可以到左侧「已开启的土地」上架交易行卖掉。")
                .setPositiveButton("确认回收",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                    if(Store.get().recycleOverflow(l)){Ui.toast("已回收，获得 1 金币");act.refreshCurrent();}
                    else Ui.toast(Store.get().lastError);
                }}).setNegativeButton("再想想",null).show();
        }});
        c.addView(rc,full(6));
        return c;
    }

    // ===== 农田行：本季可种等级 + 空地数 + 开垦按钮 =====
    private LinearLayout farmlandRow(final Land l){
        LinearLayout c=Ui.card();
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,0,0,Ui.dp(8)); c.setLayoutParams(cp);
        c.addView(Ui.chip(l.name(),l.color()));
        // The free count is the size of PlantUI.freePlots and the planted count is the total minus
        // that; 4 plots with 1 free shows "空地 1/4 块 · 已种 3 块".
        int free=PlantUI.freePlots(l).size(), total=l.plots();
        c.addView(Ui.tv("空地 "+free+"/"+total+" 块 · 已种 "+(total-free)+" 块",11,0xFF6E827A,false),full(5));
        c.addView(Ui.tv("本季可种 "+l.maxVegLevel()+" 级蔬菜 · 1 颗",10,0xFF6E827A,false),full(3));
        TextView op=Ui.button("开垦农田种菜",0xFF17694B,0xFFFFFFFF,11.5f);
        op.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The Runnable handed to PlantUI.open refreshes this page when invoked.
            PlantUI.open(act,l,new Runnable(){public void run(){act.refreshCurrent();}});
        }});
        c.addView(op,full(7));
        return c;
    }

    // ===== 正在种植：时间 + 进度 + 领取（重复循环） =====
    final List<Object[]> timers=new ArrayList<Object[]>(); // {planting, tvTime, tvBtn, card, tvHint}
    /**
     * Bound to the main looper, so the repeating runnable runs tick on the UI thread. The instance
     * initializer below starts it once per VegScreen, and it reposts itself every 1000 ms until
     * MainActivity.onDestroy removes it.
     */
    final Handler handler=new Handler(Looper.getMainLooper());
    {
        // 每秒刷新一次倒计时
        handler.postDelayed(new Runnable(){public void run(){
            // Any exception from tick is swallowed, so the repost on the next line still runs and
            // the loop keeps going.
            try{ tick(); }catch(Exception e){}
            handler.postDelayed(this,1000);
        }},1000);
    }

    private LinearLayout plotCard(final Planting p){
        LinearLayout c=Ui.card();
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,0,0,Ui.dp(8)); c.setLayoutParams(cp);

        // findLand may return null; the label then falls back to the generic "土地".
        Land host=Store.get().findLand(p.landId);
        LinearLayout r=Ui.row();
        r.addView(Ui.chip(p.level+" 级蔬菜",levelColor(p.level)));
        TextView time=Ui.tv("--:--:--",14,0xFF10251C,true);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); time.setGravity(Gravity.RIGHT);
        r.addView(time,tp);
        c.addView(r);

        // 所在农田 + 格子
        c.addView(Ui.tv((host==null?"土地":host.name())+" · 第 "+(p.plotIdx+1)+" 块田",11,0xFF10251C,true),full(5));

        final TextView hint=Ui.tv("",10.5f,0xFF6E827A,false);
        c.addView(hint,full(4));

        final TextView btn=Ui.button("领取",0xFF17694B,0xFFFFFFFF,11.5f);
        btn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // 超出地块上限：停耕不生长，不可领取（等腾出名额或回收）
            Land hl=Store.get().findLand(p.landId);
            if(hl!=null && Store.get().isOverflow(hl)){
                Ui.toast("超出 6 块上限，这块地停耕，腾出名额或回收后才能收菜");
                return;
            }
            if(!p.ready()){ Ui.toast("还没到时间，倒计时归零后才能领取"); return; }
            // Store.claim returns a string. A leading "!" marks an error, shown without the
            // marker; otherwise the text names the reward. Both paths refresh the page.
            String res=Store.get().claim(p);
            if(res.startsWith("!")){ Ui.toast(res.substring(1)); act.refreshCurrent(); return; }
            Ui.toast("领取成功：获得 "+res+"，已自动开始下一轮");
            act.refreshCurrent();
        }});
        c.addView(btn,full(8));

        // 把时间、按钮引用存进 timers，刷新用
        timers.add(new Object[]{p,time,btn,c,hint});
        return c;
    }

    void tick(){
        if(timers.isEmpty()) return;
        // 页面不可见时不刷新
        if(!((LinearLayout)timers.get(0)[3]).isShown()) return;
        for(Object[] t:timers){
            Planting p=(Planting)t[0]; TextView time=(TextView)t[1]; TextView btn=(TextView)t[2]; LinearLayout card=(LinearLayout)t[3]; TextView hint=(TextView)t[4];
            Land hl=Store.get().findLand(p.landId);
            // An unknown land falls back to season 1, which is then compared with Season.current
            // for the present time.
            int s=(hl!=null)?hl.season:1;
            boolean inSeason=(Season.current(System.currentTimeMillis())==s);
            boolean off=(hl!=null && Store.get().isOverflow(hl));
            // The stopped state takes precedence and skips the growth, countdown and ready styling
            // entirely.
            if(off){
                hint.setText("超出该品级 6 块上限 · 停耕（本季也不生长）");
                hint.setTextColor(0xFFD9382C);
                time.setText("停耕"); time.setTextColor(0xFFD9382C);
                btn.setText("停耕"); btn.setBackground(Ui.round(0xFFBFBFBF,999));
                card.setBackground(Ui.roundStroke(0xFFFFF3EF,0xFFD9382C,16,1.5f));
                continue;
            }
            // Integer division by 3600000 shows whole hours only; 9,000,000 ms grown shows 2 of 24
            // hours.
            hint.setText((inSeason?"本季生长中":"非本季，暂停生长")+" · 已生长 "+(p.grownMs(s)/3600000L)+"/24 小时 · "+p.progressPct(s)+"%");
            hint.setTextColor(inSeason?0xFF17694B:0xFFB07A2B);
            long ms=p.remainMs();
            if(ms<=0){
                time.setText("产出已就绪 · 点「领取」"); time.setTextColor(0xFFF2694B);
                btn.setText("领取产出"); btn.setBackground(Ui.round(0xFFF2694B,999));
                card.setBackground(Ui.roundStroke(0xFFFFF3EF,0xFFF2694B,16,1.5f));
            }else{
                // Splits seconds into h:m:s; 3,725,000 ms is 3725 s and shows 01:02:05. Hours are
                // not wrapped, so 90000 s shows 25:00:00.
                long s2=ms/1000; time.setText(String.format(Locale.CHINA,"%02d:%02d:%02d",s2/3600,(s2%3600)/60,s2%60));
                time.setTextColor(0xFF10251C);
                btn.setText("领取");
                btn.setBackground(Ui.round(0xFF17694B,999));
                card.setBackground(Ui.round(0xFFFFFFFF,16));
            }
        }
    }

    // ===== 蔬菜上架：付押金挂到交易行 =====
    private void listVegDialog(final int lv){
        LinearLayout box=Ui.col(); box.setPadding(Ui.dp(18),Ui.dp(8),Ui.dp(18),Ui.dp(4));
        box.addView(Ui.tv("挂牌价（元，最低 1 元）",12,0xFF6E827A,false));
        // Numeric input with the decimal flag, so the keyboard allows a decimal point.
        final EditText et=new EditText(act); et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); et.setHint("例如 50");
        box.addView(et);
        box.addView(Ui.tv("押金 ¥100.00（卖出后退还）",12,0xFF6E827A,false));
        final RadioGroup rg=new RadioGroup(act); rg.setOrientation(LinearLayout.VERTICAL);
        String[] types={"余额","微信","支付宝"};
        for(String t:types){
            RadioButton rb=new RadioButton(act);
            // The tag keeps the raw type name for the confirm handler, independent of the display
            // text.
            rb.setText(t.equals("余额")? "钱包余额（当前 "+Ui.money(Store.get().wallet.balanceCents)+"）" : t+" 在线支付");
            rb.setTag(t); rg.addView(rb);
        }
        // Preselects the first option, the wallet balance.
        rg.check(rg.getChildAt(0).getId());
        box.addView(rg);
        ScrollView sv=new ScrollView(act); sv.addView(box);
        new AlertDialog.Builder(act).setTitle("上架 "+lv+" 级蔬菜 ×1").setView(sv)
            .setPositiveButton("支付押金并上架",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                // Converts yuan to cents by rounding, so "12.5" becomes 1250. Empty or unparseable
                // text yields 0, which the 100-cent minimum then rejects.
                int cents=0; try{ cents=(int)Math.round(Double.parseDouble(et.getText().toString().trim())*100); }catch(Exception e){ cents=0; }
                if(cents<100){ Ui.toast("挂牌价最低 1 元"); return; }
                RadioButton rbsel=rg.findViewById(rg.getCheckedRadioButtonId());
                // Falls back to the balance option when no radio button is found.
                String type=(rbsel==null)?"余额":String.valueOf(rbsel.getTag());
                // Only the balance route checks funds here, against the deposit. Other
                // routes go straight to listVeg, where a null result counts as failure.
                if("余额".equals(type) && Store.get().wallet.balanceCents<Store.DEPOSIT_CENTS){ Ui.toast("钱包余额不足 ¥100"); return; }
                if(Store.get().listVeg(lv,cents,type)==null){ Ui.toast("上架失败"); return; }
                Ui.toast("已上架交易行");
                act.refreshCurrent();
            }})
            .setNegativeButton("取消",null).show();
    }
}
