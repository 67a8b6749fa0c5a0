/*
 * Drives TraceServiceImpl under Robolectric with RxJava's computation scheduler replaced by a
 * TestScheduler, so polling ticks happen only when the test advances virtual time. Tests set the
 * ELF and daemon sessions and fake whether MainActivity's task is in front. After each tick they
 * check the media player, the alarm volume and the started activities. The last test checks that
 * stopService ends both the work and the restart alarm that AbsWorkService arms on a start
 * command.
 */
package com.obtevel.hellodaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;

import com.quadeto.tools.Common;
import com.quadeto.tools.DaemonSession;
import com.quadeto.tools.ELFSession;
import com.zalbefen.rider.MainActivity;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class TraceServiceImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestScheduler clock = new TestScheduler();
    private ServiceController<TraceServiceImpl> service;

    @Before
    public void setUp() {
        // Installed before the service is built, so anything it schedules on the computation
        // scheduler runs on the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Static state survives between tests, so the stop flag is cleared and any player left by
        // an earlier test is released.
        TraceServiceImpl.sShouldStopService = false;
        Common.stopELF();
        // Gives the shadow player a 500 ms media length for the rider voice's resource URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.elf_yida_rider),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(TraceServiceImpl.class).create();
    }

    @After
    public void tearDown() {
        // Ends the work and the restart alarm so the next test starts clean.
        TraceServiceImpl.stopService();
        RxJavaPlugins.reset();
    }

    /**
     * Fakes the running task list: one task whose base activity is MainActivity when in front,
     * none otherwise.
     */
    private void appInFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(front ? Collections.singletonList(task) : Collections.emptyList());
    }

    @Test
    public void eachTickAlarmsAndBringsTheAppForwardUntilItIsInFront() {
        ELFSession.set(app, new ELFSession.ELFSessionEntity("yida-rider", true));
        DaemonSession.set(app, new DaemonSession.DaemonSessionEntity(true));
        appInFront(false);
        // Start id 1, then two virtual seconds pass.
        service.startCommand(0, 1);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);

        assertEquals(R.raw.elf_yida_rider, shadowOf(Common.mMediaPlayer).getSourceResId());
        assertTrue(Common.mMediaPlayer.isPlaying());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alarm stream is set to half the music stream's maximum, using integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The intent must reorder the existing MainActivity to the front rather than create a new
        // one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        appInFront(true);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        // Once the task is in front, the next tick releases the player and clears the field.
        assertNull(Common.mMediaPlayer);
    }

    @Test
    public void withBothSessionsOffNothingPlaysOrStarts() {
        appInFront(false);
        service.startCommand(0, 1);
        // Neither session is set in this test, and four virtual seconds still bring no player and
        // no activity start.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        assertNull(Common.mMediaPlayer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopServiceEndsPollingAndTheScheduledRestart() {
        service.startCommand(0, 1);
        TraceServiceImpl impl = service.get();
        assertTrue(impl.isWorkRunning(null, 0, 1));
        // Exactly one alarm: the restart alarm armed in AbsWorkService.onStartCommand.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // stopService both ends the work and cancels the alarm.
        TraceServiceImpl.stopService();
        assertFalse(impl.isWorkRunning(null, 0, 1));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // The next start command takes the stop branch, so the service stops itself.
        service.startCommand(0, 2);
        assertTrue(shadowOf(impl).isStoppedBySelf());
    }
}
