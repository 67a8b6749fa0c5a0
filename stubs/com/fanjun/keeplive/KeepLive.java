// Small working replacement for the KeepLive library (not served by any registry): posts the ongoing
// foreground notification and tells the service that it is working.
package com.fanjun.keeplive;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fanjun.keeplive.config.ForegroundNotification;
import com.fanjun.keeplive.config.KeepLiveService;

public final class KeepLive {
    public enum RunMode { ROGUE }

    private static final String CHANNEL = "keep_live";
    private static final String ACTION_CLICK = "com.fanjun.keeplive.CLICK";
    private static final int NOTIFICATION_ID = 13691;

    /**
     * runMode is ignored in this stub, which posts the notification itself and calls onWorking at
     * once instead of starting keep-alive services as the library does.
     */
    public static void startWork(Application application, RunMode runMode, ForegroundNotification notification, KeepLiveService service) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, notification.getTitle(), NotificationManager.IMPORTANCE_LOW));
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notification.getForegroundNotificationClickListener().foregroundNotificationClick(context, intent);
            }
        }, new IntentFilter(ACTION_CLICK));
        PendingIntent click = PendingIntent.getBroadcast(application, 0, new Intent(ACTION_CLICK).setPackage(application.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new Notification.Builder(application, CHANNEL)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getDescription())
                .setSmallIcon(notification.getIconRes())
                .setContentIntent(click)
                .setOngoing(true)
                .build());
        service.onWorking();
    }
}
