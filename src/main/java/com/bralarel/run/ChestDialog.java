/*
 * Shows a full-screen translucent dialog that opens unopened land boxes one after another. The
 * boxes are filtered to status 0, and the dialog walks them with a shared cursor. Three runnables
 * pass control between each other: prepare resets the view for the current box, open calls
 * Store.openBox and starts a three-second countdown, and collect either moves to the next box or
 * closes the dialog. All timed steps go through one main-thread Handler, and every step that
 * changes phase or closes the dialog clears that Handler first.
 */
package com.bralarel.run;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChestDialog {
    private static final int COUNTDOWN = 3000;

    /**
     * Wraps the single land in a list and starts the queue at index 0, so a box whose status is
     * not 0 just runs done without showing anything.
     */
    public static void show(final MainActivity act, Land land, Runnable done) {
        List<Land> one = new ArrayList<>();
        one.add(land);
        showQueue(act, one, 0, done);
    }

    /**
     * When the list is null, empty, or has no unopened boxes, done runs at once and no dialog is
     * created.
     */
    public static void showQueue(final MainActivity act, List<Land> sourceBoxes, int startIndex,
            final Runnable done) {
        if(sourceBoxes == null || sourceBoxes.isEmpty()) {
            if(done != null) done.run();
            return;
        }
        // Works on a copy so that the filtering below never removes entries from the caller's
        // list.
        final List<Land> boxes = new ArrayList<>(sourceBoxes);
        // Only unopened boxes (status 0) are shown
        for(int i=boxes.size()-1;i>=0;i--) if(boxes.get(i).status!=0) boxes.remove(i);
        if(boxes.isEmpty()) {
            if(done != null) done.run();
            return;
        }
        final Dialog dlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Window w = dlg.getWindow();
        if(w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xF2000000);
        root.setPadding(Ui.dp(24), Ui.dp(54), Ui.dp(24), Ui.dp(34));

        final TextView title = Ui.tv("", 20, 0xFFFFE082, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        final TextView sub = Ui.tv("", 12, 0xFFBDBDBD, false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, Ui.dp(6), 0, Ui.dp(10));
        root.addView(sub, subLp);

        final FrameLayout stage = new FrameLayout(act);
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(290)));

        final ImageView chestView = new ImageView(act);
        chestView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int cid = act.getResources().getIdentifier("chest", "drawable", act.getPackageName());
        // getIdentifier returns 0 when the drawable does not exist, and the image is then left
        // blank rather than failing.
        if(cid != 0) chestView.setImageResource(cid);
        stage.addView(chestView, new FrameLayout.LayoutParams(Ui.dp(215), Ui.dp(215), Gravity.CENTER));

        final FireworksView fw = new FireworksView(act);
        fw.setClickable(false); fw.setFocusable(false);
        // The fireworks layer covers the whole stage and is made non-clickable so taps still reach
        // the chest underneath.
        stage.addView(fw, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView tapHint = Ui.tv("点击宝箱开启", 14, 0xFFFFF59D, true);
        tapHint.setGravity(Gravity.CENTER);
        root.addView(tapHint);

        final TextView result = Ui.tv("", 19, 0xFFFFFFFF, true);
        result.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLp.setMargins(0, Ui.dp(12), 0, 0);
        root.addView(result, resultLp);

        final TextView countdown = Ui.tv("", 12, 0xFFBDBDBD, false);
        countdown.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cdLp.setMargins(0, Ui.dp(8), 0, 0);
        root.addView(countdown, cdLp);

        final TextView take = Ui.button("收下", 0xFF17694B, 0xFFFFFFFF, 18);
        take.setVisibility(View.GONE);
        LinearLayout.LayoutParams takeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        takeLp.setMargins(0, Ui.dp(16), 0, 0);
        root.addView(take, takeLp);

        dlg.setContentView(root);
        dlg.setCanceledOnTouchOutside(false);

        final Handler handler = new Handler(Looper.getMainLooper());
        final int total = boxes.size();
        // The start index refers to the filtered list and is clamped into its range. For example,
        // with total 3, a start of 5 becomes 2 and a start of -1 becomes 0.
        final int[] cursor = new int[]{Math.max(0, Math.min(startIndex, total - 1))};
        final boolean[] opened = new boolean[]{false};
        // What the current box became, or null when opening it failed; the take toast names it.
        final Land[] got = new Land[1];
        // These one-element arrays let the anonymous runnables refer to each other even though
        // they are assigned after being captured.
        final Runnable[] prepare = new Runnable[1];
        final Runnable[] open = new Runnable[1];
        final Runnable[] collect = new Runnable[1];
        final Runnable[] closer = new Runnable[]{new Runnable() {
            @Override public void run() {
                // Clearing the Handler first stops a pending countdown or auto-open from running
                // after the dialog is gone.
                handler.removeCallbacksAndMessages(null);
                if(dlg.isShowing()) dlg.dismiss();
                if(done != null) done.run();
            }
        }};
        prepare[0] = new Runnable() {
            @Override public void run() {
                // Resetting opened allows the next box to be opened exactly once.
                opened[0] = false;
                Land b = boxes.get(cursor[0]);
                title.setText("打开土地盲盒");
                sub.setText("待开启 " + (cursor[0] + 1) + " / " + total + " · " + (b.paid ? "金币盲盒" : "跑步盲盒"));
                chestView.setVisibility(View.VISIBLE);
                chestView.setAlpha(1f); chestView.setScaleX(1f); chestView.setScaleY(1f);
                fw.reset(); result.setVisibility(View.GONE); take.setVisibility(View.GONE);
                countdown.setText(""); tapHint.setVisibility(View.VISIBLE);
                tapHint.setText("第 " + (cursor[0] + 1) + " 个 · 点击宝箱开启");
            }
        };
        collect[0] = new Runnable() {
            @Override public void run() {
                // This also cancels the auto-collect and countdown posts when the take button
                // fires early, so collect cannot run twice for the same box.
                handler.removeCallbacksAndMessages(null);
                if(cursor[0] + 1 < total) { cursor[0]++; prepare[0].run();
                    // The next box opens by itself after 650 ms, which leaves the reset chest
                    // visible briefly before it opens.
                    handler.postDelayed(new Runnable(){ @Override public void run(){ open[0].run(); } }, 650); }
                else { Ui.toast("全部盲盒已开启"); closer[0].run(); }
            }
        };
        open[0] = new Runnable() {
            @Override public void run() {
                // The guard makes repeated taps and the automatic open below call openBox only
                // once per box.
                if(opened[0]) return; opened[0] = true;
                final Land b = boxes.get(cursor[0]);
                final Land item = got[0] = Store.get().openBox(b);
                chestView.animate().scaleX(1.16f).scaleY(1.16f).setDuration(200).setInterpolator(new OvershootInterpolator())
                    .withEndAction(new Runnable(){ @Override public void run(){ chestView.animate().scaleX(1f).scaleY(1f).setDuration(160).start(); }}).start();
                fw.reset(); fw.burst(); tapHint.setVisibility(View.GONE);
                // A null result is shown as a failure using Store's lastError. The take button
                // still appears, so the queue keeps going.
                result.setText(item == null ? "开箱失败：" + Store.get().lastError : "恭喜获得\n" + item.name() + " · 属性 " + item.attr);
                result.setVisibility(View.VISIBLE); take.setVisibility(View.VISIBLE);
                // The labels for 3, 2 and 1 are posted at 0, 1000 and 2000 ms, and the collect
                // step follows at COUNTDOWN (3000 ms).
                for(int s=3;s>=1;s--) {
                    final int left = s;
                    handler.postDelayed(new Runnable(){ @Override public void run(){ countdown.setText(left + " 秒后自动收下" + (cursor[0] + 1 < total ? "，并自动开下一个" : "并关闭")); }}, (3 - s) * 1000L);
                }
                handler.postDelayed(collect[0], COUNTDOWN);
            }
        };
        chestView.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ open[0].run(); }});
        take.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ if(got[0] != null) Ui.toast("已收下 " + got[0].name()); collect[0].run(); }});
        // Covers dismissal by other means, such as the back button, so no timer posts fire against
        // a closed dialog.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ @Override public void onDismiss(DialogInterface di){ handler.removeCallbacksAndMessages(null); }});
        // The back button cancels the dialog: closing through closer still hands control to done.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){ @Override public void onCancel(DialogInterface di){ closer[0].run(); }});
        // The first box opens automatically right after showing, so tapping the chest usually hits
        // the opened guard.
        prepare[0].run(); dlg.show(); open[0].run();
    }
}
