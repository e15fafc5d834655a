/*
 * Schedules and cancels a repeating wake-up alarm that starts a given service with a
 * location-update command. Both methods build intents with the same service class, action and
 * request code 0, so the stop call matches the alarm set by the start call. Callers must pass the
 * same class and action to both.
 */
package com.lanratra.ibraceletplus.sport9.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class PollingUtils {
    /**
     * @param seconds 以秒为单位，每隔多少时间进行一次任务的执行
     * @param service 执行该方法的Service组件
     * @param action 执行该方法的action
     */
    public static void startPollingService(Context context, int seconds, Class<?> service, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, service);

        Bundle bundle = new Bundle();
        bundle.putString("cmd", "requestLocationUpdate");
        bundle.putBoolean("start", true);
        intent.putExtras(bundle);

        // The alarm set below fires at once and then every seconds*1000 ms, computed in int
        // arithmetic, e.g. 60 gives 60000; values above 2147483 overflow.
        intent.setAction(action);

        // 参数1：上下文；参数2：请求码；参数3：Intent对象；参数4：PendingIntent标志
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 立即开始，按间隔重复执行
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), seconds*1000, pendingIntent);
    }

    /**
     * @param service 执行该方法的Service组件
     * @param action 执行该方法的action
     */
    public static void stopPollingService(Context context, Class<?> service, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, service);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "requestLocationUpdate");
        bundle.putBoolean("start", false);
        intent.putExtras(bundle);
        intent.setAction(action);

        // Extras are ignored when PendingIntents are matched, so this finds the alarm from
        // startPollingService. FLAG_UPDATE_CURRENT swaps its extras to start=false before it is
        // cancelled.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }
}
