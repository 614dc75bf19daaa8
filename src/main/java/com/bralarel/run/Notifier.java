/*
 * Posts local reminders for matured crops and unopened blind boxes, reading the shared Store
 * singleton and doing nothing for a logged-out user. check is the entry point: it makes sure the
 * channel exists, counts newly matured plantings and persists their notified flags, then throttles
 * the blind-box reminder with a timestamp kept in SharedPreferences. Both reminders go through
 * notify, which checks the runtime permission, builds a tap intent back to MainActivity and
 * swallows any failure.
 */
package com.bralarel.run;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 本地系统通知：菜成熟、盲盒待开。
 */
public class Notifier {
    /**
     * Channel id shared by ensureChannel and the API 26+ builder in notify; both must use the same
     * value.
     */
    public static final String CH = "bralarel_reminder";

    /**
     * Creates the channel once; on API 26+ the builder needs an existing channel id, so check
     * calls this before anything is posted.
     */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, "种植与盲盒提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("蔬菜成熟、土地盲盒待开启时提醒");
        nm.createNotificationChannel(ch);
    }

    /**
     * Below API 33 no runtime grant is needed, so posting is always allowed there.
     */
    private static boolean allowed(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 通知成熟、盲盒（6 小时一条）。 */
    public static void check(Context ctx) {
        Store st = Store.get();
        if (!st.logged) return;
        ensureChannel(ctx);
        SharedPreferences sp = ctx.getSharedPreferences("bralarel", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        int matured = 0;
        // Each planting is counted at most once: the flag is set here and saved even when notify
        // later returns early for lack of permission.
        for (Planting pg : st.plantings) {
            if (pg.ready() && !pg.readyNotified) {
                pg.readyNotified = true;
                matured++;
            }
        }
        if (matured > 0) {
            // Saving before notifying keeps the flags even if posting throws, since notify
            // swallows exceptions.
            st.save();
            notify(ctx, 1001, "蔬菜成熟了",
                    "有 " + matured + " 块田可以收菜，点开「我的蔬菜」领取产出。");
        }

        int boxes = st.blindBoxes().size();
        // 6 hours is 21,600,000 ms; with the default of 0 the first check that finds any box
        // always fires. The time is stored before notify, so a notice that isn't posted still
        // restarts the window.
        if (boxes > 0 && now - sp.getLong("lastBoxNotice", 0) > 6 * 60 * 60 * 1000L) {
            sp.edit().putLong("lastBoxNotice", now).apply();
            notify(ctx, 1002, "土地盲盒待开启",
                    "你有 " + boxes + " 个盲盒还没开，去「土地」页开箱试试手气。");
        }
    }

    /**
     * Fixed ids 1001 and 1002 mean a newer reminder of the same kind replaces the old one; the id
     * is also the PendingIntent request code, keeping the two intents separate.
     */
    private static void notify(Context ctx, int id, String title, String text) {
        if (!allowed(ctx)) return;
        try {
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, CH);
            else b = new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title).setContentText(text)
                    .setAutoCancel(true).setContentIntent(pi);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }
}
