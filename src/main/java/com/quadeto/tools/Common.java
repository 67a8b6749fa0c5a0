/*
 * Static helpers shared by the plugin modules: logging under one tag, pushing event objects to
 * script callbacks, launching or checking the app's task, parsing comma-separated byte lists into
 * 20-byte rows, looping an alarm sound, running a keep-alive foreground service, raising stream
 * volumes and requesting the overlay permission. The alarm path reads the stored ELFSession
 * settings, lifts volumes through setVolumeMax, then plays the chosen raw resource in a loop held
 * in the shared static player. stopELF releases that player and clears the field, so the next
 * start builds a new one.
 */
package com.quadeto.tools;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.fanjun.keeplive.KeepLive;
import com.fanjun.keeplive.config.ForegroundNotification;
import com.fanjun.keeplive.config.KeepLiveService;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.bridge.JSCallback;
import com.obtevel.hellodaemon.IntentWrapper;

import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

//公共
public class Common {

    public static final String TAG = "FUWAIKA";
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Sends {"event": eventName} and keeps the callback alive, so the same script function can
     * receive later events too.
     */
    public static void callbackEvent(JSCallback callback, String eventName) {
        JSONObject data = new JSONObject();
        data.put("event", eventName);
        callback.invokeAndKeepAlive(data);
    }


    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity, and addFlags
     * would then throw. NEW_TASK lets a non-activity context start it, and REORDER_TO_FRONT brings
     * an existing instance forward instead of stacking a new one.
     */
    public static void launchActivity(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    public static byte[][] chunkString(String str) {
        String[] n = str.split(",");
        // For 45 values this gives 45/20 = 2 plus 1, so 3 rows, and unused slots stay 0. A count
        // that is a multiple of 20, such as 40, leaves a trailing row of zeros.
        byte[][] result = new byte[(int)Math.ceil(n.length/20)+1][20];

        for (int i = 0; i < n.length; i++) {
            // Each value is parsed as a decimal int and cast to byte, keeping its low 8 bits, so
            // 200 becomes -56. Index 25 lands in row 1, column 5.
            result[i/20][i%20] = (byte)Integer.parseInt(n[i]);
        }

        return result;
    }

    /**
     * Returns true when any task reported by getRunningTasks has a base activity from this
     * package, compared case-insensitively.
     */
    public static boolean isRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        String packageName = context.getPackageName();
        for (ActivityManager.RunningTaskInfo info : list) {
            if (packageName.equalsIgnoreCase(info.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void startELF(Context context) {
        ELFSession.ELFSessionEntity entity = ELFSession.get(context);
        // Nothing plays while the stored setting is off. Volumes are raised before the playing
        // check, so they are lifted even when a sound is already going.
        if (!entity.enabled) return;
        Common.setVolumeMax(context);
        // A sound that is already playing is left alone, so repeated calls do not restart it.
        if(mMediaPlayer!=null && mMediaPlayer.isPlaying())return;
        stopELF();
        Log.d(TAG, "startELF: ------>"+entity.voice);
        mMediaPlayer = MediaPlayer.create(context, entity.voice);
        mMediaPlayer.setVolume(1, 1);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Restarting on completion loops the sound until stopELF clears the shared field.
                // The null check keeps a stopped player from being restarted.
                if (mMediaPlayer != null)
                    player.start();
            }
        });
        mMediaPlayer.start();
    }
    /**
     * Shared by startELF and stopELF; null means no alarm sound is active.
     */
    public static MediaPlayer mMediaPlayer = null;
    public static void stopELF() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Runs the app under KeepLive in ROGUE mode with a foreground notification titled with the app
     * name. The notification click handler does nothing, and both service callbacks only log.
     */
    public static void startKeepAlive(Application application) {
        String packageName = IntentWrapper.getApplicationName();
        ForegroundNotification foregroundNotification = new ForegroundNotification(packageName, packageName+"持续运行中", R.drawable.icon,
                (context, intent) -> {
                });
        KeepLive.startWork(application, KeepLive.RunMode.ROGUE, foregroundNotification,
                new KeepLiveService() {
                    @Override
                    public void onWorking() {
                        Log.i(TAG, "KeepLive 服务运行中...");
                    }
                    @Override
                    public void onStop() {
                        Log.i(TAG, "KeepLive 服务被终止");
                    }
                }
        );
    }

    public static void setVolumeMax(Context context) {
        AudioManager audioManager  = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The floor comes from the music stream alone but is applied to every stream. For a music
        // maximum of 15 it is 7, so a stream at 3 goes to 7 and one at 10 stays. Flag 0 shows no
        // volume UI.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2; // 各音量至少调整为最大值的一半
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_ALARM)) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
        }
        if (max > audioManager.getStreamVolume(AudioManager.STREAM_DTMF)) {
            audioManager.setStreamVolume(AudioManager.STREAM_DTMF, max, 0);
        }
    }

    /**
     * Both outcomes only log, so callers are never told whether the overlay permission was
     * granted.
     */
    public static void requestRequiredPermissions(Context context) {
        XXPermissions.with(context).permission(Manifest.permission.SYSTEM_ALERT_WINDOW).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                Log.i(TAG, "获取悬浮窗权限成功");
            }
            @Override
            public void noPermission(List<String> denied, boolean quick) {
                Log.i(TAG, "获取悬浮窗权限失败，请手动授予权限");
            }
        });
    }
}
