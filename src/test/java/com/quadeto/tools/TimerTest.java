/*
 * Checks Timer's shared ticker on RxJava's computation scheduler, replaced here by a TestScheduler
 * so six seconds pass instantly. Two tasks, one every 3 seconds and one every 7, are added in
 * setUp. The tests count callback results after six seconds and check that removing by id stops
 * only that task.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.zalbefen.rider.Page;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final TestScheduler clock = new TestScheduler();
    private final Page.Callback every3 = new Page.Callback();
    private final Page.Callback every7 = new Page.Callback();
    private Timer timer;

    @Before
    public void setUp() throws Exception {
        // Timer's ticker, elapsed seconds and task list are static, so they are reset before each
        // test and disposed or cleared after it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Timer.sTicker = null;
        Timer.elapsedSeconds = 0;
        timer = new Page().module(Timer.class);
        timer.add(JSONObject.parseObject("{\"seconds\":3}"), every3);
        timer.add(JSONObject.parseObject("{\"seconds\":7}"), every7);
    }

    @After
    public void tearDown() {
        Timer.sTicker.dispose();
        Timer.mTasks.clear();
        RxJavaPlugins.reset();
    }

    private int id(Page.Callback callback) {
        // Reads the id from the oldest result still queued for that callback.
        return ((JSONObject) callback.got.poll()).getIntValue("id");
    }

    @Test
    public void addFiresEachTaskEveryItsSeconds() {
        Page.Callback never = new Page.Callback();
        timer.add(JSONObject.parseObject("{\"seconds\":2}"), never);
        clock.advanceTimeBy(6, TimeUnit.SECONDS);
        assertEquals(2, every3.got.size());
        assertEquals(1, every7.got.size());
        assertNull("0 seconds never fires", never.got.poll());
        // Ids grow by one per add, so after three adds the 3-second task holds lastId - 2 and the
        // 7-second one lastId - 1.
        assertEquals(Timer.lastId - 2, id(every3));
        assertEquals(Timer.lastId - 1, id(every7));
    }

    @Test
    public void removeStopsOnlyThatTask() {
        // lastId belongs to the 7-second task. 9999 matches no task and must leave the others
        // alone.
        timer.remove(JSONObject.parseObject("{\"id\":" + Timer.lastId + "}"), new Page.Callback());
        timer.remove(JSONObject.parseObject("{\"id\":9999}"), new Page.Callback());
        clock.advanceTimeBy(6, TimeUnit.SECONDS);
        assertEquals(2, every3.got.size());
        assertNull(every7.got.poll());
    }
}
