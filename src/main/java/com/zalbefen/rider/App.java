/*
 * At process start, stores the application Context in AbsWorkService.sApp before anything reads
 * it, starts the keep-alive through Common, then starts TraceServiceImpl.
 */
package com.zalbefen.rider;

import android.app.Application;
import android.content.Intent;

import com.obtevel.hellodaemon.AbsWorkService;
import com.obtevel.hellodaemon.TraceServiceImpl;
import com.quadeto.tools.Common;

/**
 * 应用启动: 保活通知, 守护服务.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AbsWorkService.sApp = this;
        Common.startKeepAlive(this);
        startService(new Intent(this, TraceServiceImpl.class));
    }
}
