/*
 * Decides on each start command whether the service should stop or keep working. Subclasses answer
 * two questions: should the service stop, and is the work running. The base then calls stopWork or
 * startWork. While the work should run, every start command re-arms one repeating alarm that sends
 * a new start command to the same class, so a killed service comes back and decides again. The
 * alarm's PendingIntent lives in a static field so cancelJobAlarmSub can cancel it, which needs
 * sApp to be set first.
 */
package com.obtevel.hellodaemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * 守护服务基类: 每次启动命令决定启动或停止任务; 任务应当运行时, 用 AlarmManager 定时重启本服务, 使守护服务被杀后能回来.
 */
public abstract class AbsWorkService extends Service {
    //定时重启的间隔
    public static final long RESTART_INTERVAL = 6 * 60 * 1000;

    //应用的 Context, 由应用启动时设置
    public static Context sApp;

    /**
     * Shared by every instance and by the static cancel. It stays null until a start command keeps
     * the work running, and is set back to null on cancel.
     */
    private static PendingIntent sRestartIntent;

    /**
     * 是否 任务完成, 不再需要服务运行?
     * @return 应当停止服务, true; 应当启动服务, false; 无法判断, 什么也不做, null.
     */
    public abstract Boolean shouldStopService(Intent intent, int flags, int startId);

    /**
     * Called only when shouldStopService returned FALSE and isWorkRunning did not return TRUE.
     */
    public abstract void startWork(Intent intent, int flags, int startId);

    /**
     * Called just before stopSelf when shouldStopService returns TRUE.
     */
    public abstract void stopWork(Intent intent, int flags, int startId);

    /**
     * 任务是否正在运行?
     * @return 任务正在运行, true; 任务当前不在运行, false; 无法判断, 什么也不做, null.
     */
    public abstract Boolean isWorkRunning(Intent intent, int flags, int startId);

    public abstract IBinder onBind(Intent intent, Void alsoVoid);

    /**
     * Receives the task's root intent from onTaskRemoved, and null from onDestroy.
     */
    public abstract void onServiceKilled(Intent rootIntent);

    /**
     * 取消定时重启
     */
    public static void cancelJobAlarmSub() {
        // Nothing was armed yet, or it was already cancelled.
        if (sRestartIntent == null) return;
        ((AlarmManager) sApp.getSystemService(Context.ALARM_SERVICE)).cancel(sRestartIntent);
        sRestartIntent = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Boolean shouldStop = shouldStopService(intent, flags, startId);
        // Undecided: no work is started or stopped, and the alarm is not re-armed.
        if (shouldStop == null) return START_STICKY;
        if (shouldStop) {
            stopWork(intent, flags, startId);
            stopSelf();
            // NOT_STICKY so the system does not recreate the stopped service.
            return START_NOT_STICKY;
        }
        // A null answer counts as not running, so startWork runs unless isWorkRunning says TRUE.
        if (!Boolean.TRUE.equals(isWorkRunning(intent, flags, startId))) {
            startWork(intent, flags, startId);
        }
        // The request code 0 and the Intent are the same each time, so FLAG_UPDATE_CURRENT yields
        // the matching PendingIntent. setRepeating then replaces the earlier alarm instead of
        // adding a second one. The first fire comes 360000 ms (6 minutes) after now, then every 6
        // minutes, waking the device.
        sRestartIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESTART_INTERVAL, RESTART_INTERVAL, sRestartIntent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegates to the two-argument abstract form that subclasses implement; the Void argument
        // is always null.
        return onBind(intent, null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onServiceKilled(rootIntent);
    }

    @Override
    public void onDestroy() {
        onServiceKilled(null);
        super.onDestroy();
    }
}
