/*
 * Checks under Robolectric what the app has done by the time its Application exists, with no call
 * in the test starting it: the ongoing keep-alive notification and the daemon service start. It
 * also checks the overlay-permission log lines written while the launcher activity is built, and
 * that the WeChat entry activity stays open after setup.
 */
package com.zalbefen.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.obtevel.hellodaemon.TraceServiceImpl;
import com.quadeto.tools.Common;
import com.zalbefen.rider.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startPostsTheKeepAliveNotificationAndStartsTheDaemon() {
        // get(0) takes the first notification the shadow manager recorded; the test posts none
        // itself, so it comes from the app's start, before the test body runs.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        String name = app.getString(R.string.app_name);
        assertEquals(name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(name + "持续运行中", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // The bitwise test looks only at the ongoing bit, whatever other flags are set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getNextStartedService pops the earliest recorded service start, so the daemon must be
        // the first service the app started.
        assertEquals(TraceServiceImpl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launcherLogsTheOverlayPermissionOutcome() {
        // Each new Page builds and sets up a MainActivity, so the first page sees the overlay
        // permission granted and the second denied, and both outcome messages must be in the log.
        ShadowSettings.setCanDrawOverlays(true);
        new Page();
        ShadowSettings.setCanDrawOverlays(false);
        new Page();
        List<String> logged = ShadowLog.getLogsForTag(Common.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logged.containsAll(Arrays.asList("获取悬浮窗权限成功", "获取悬浮窗权限失败，请手动授予权限")));
    }

    @Test
    public void wxEntryActivityOpens() {
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
