/*
 * Runs a recurring check every 2 seconds as long as the service is wanted. startWork subscribes to
 * an RxJava interval, and each tick either stops the ELF process, if Common reports it running, or
 * starts it and may launch the app's own activity. The subscription lives in the static
 * sDisposable, and isWorkRunning answers from it. stopService sets the static stop flag read by
 * shouldStopService, disposes the subscription and cancels the job/alarm scheduling.
 */
package com.obtevel.hellodaemon;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quadeto.tools.Common;
import com.quadeto.tools.DaemonSession;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class TraceServiceImpl extends AbsWorkService {
    //是否 任务完成, 不再需要服务运行?
    public static boolean sShouldStopService;
    /**
     * Null until startWork first runs; because it is static, every instance and the static
     * stopService share the same subscription.
     */
    public static Disposable sDisposable;

    /**
     * The flag is set before disposing, so shouldStopService already answers true by the time the
     * subscription ends; disposing a live subscription also fires doOnDispose, which calls
     * cancelJobAlarmSub itself, so that cancel can run twice in one call.
     */
    public static void stopService() {
        //我们现在不再需要服务运行了, 将标志位置为 true
        sShouldStopService = true;
        //取消对任务的订阅
        if (sDisposable != null) sDisposable.dispose();
        //取消 Job / Alarm / Subscription
        cancelJobAlarmSub();
    }

    /**
     * 是否 任务完成, 不再需要服务运行?
     * @return 应当停止服务, true; 应当启动服务, false; 无法判断, 什么也不做, null.
     */
    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        // Auto-boxed from a primitive, so this never returns null and the "cannot tell" case
        // described above never occurs here.
        return sShouldStopService;
    }

    /**
     * 任务是否正在运行?
     * @return 任务正在运行, true; 任务当前不在运行, false; 无法判断, 什么也不做, null.
     */
    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        //若还没有取消订阅, 就说明任务仍在运行.
        return sDisposable != null && !sDisposable.isDisposed();
    }

    /**
     * Returning null means no client can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent, Void alsoVoid) {
        return null;
    }

    /**
     * Only writes a log line; nothing is saved here.
     */
    @Override
    public void onServiceKilled(Intent rootIntent) {
        Log.i(Common.TAG, "保存数据到磁盘。");
    }


    /**
     * 启动任务
     */
    @Override
    public void startWork(Intent intent, int flags, int startId) {
        // Observable.interval first emits after 2 s and then every 2 s with counts 0, 1, 2, …, on
        // RxJava's computation scheduler by default, so accept runs off the main thread.
        sDisposable = Observable
                .interval(2, TimeUnit.SECONDS)
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.i(Common.TAG, "保存数据到磁盘");
                        // Runs only when the subscription is disposed, so stopping through dispose
                        // also cancels the job/alarm scheduling.
                        cancelJobAlarmSub();
                    }
                })
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long count) {
                        Log.i(Common.TAG, "开始扫描定时器任务");
                        // Each tick takes exactly one branch: a running process is stopped, and a
                        // stopped one is started.
                        if (Common.isRunning(getApplicationContext())) {
                            Common.stopELF();
                        } else {
                            Common.startELF(getApplicationContext());

                            // The activity is launched only on ticks that start the process, and
                            // only while the daemon session reports enabled.
                            if (DaemonSession.get(getApplicationContext()).enabled) {
                                Common.launchActivity(getApplicationContext(), getApplicationContext().getPackageName());
                            }
                        }
                    }
                });
    }

    /**
     * 停止任务
     */
    @Override
    public void stopWork(Intent intent, int flags, int startId) {
        // Both stop paths go through stopService, so the flag, the dispose and the cancellation
        // always happen together.
        stopService();
    }


}
