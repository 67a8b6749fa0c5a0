/*
 * Runs repeating script callbacks from a single shared ticker. add rounds the requested period
 * down to a multiple of INTERVAL, gives the task the next id, stores it in the static list and
 * starts the ticker on first use; remove deletes a task by id. The id counter, elapsed time, task
 * list and ticker are all static, so every module instance shares them.
 */
package com.quadeto.tools;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class Timer extends WXModule{

    /**
     * Tick length in seconds; task periods are rounded down to multiples of it.
     */
    public static final int INTERVAL = 3;

    public static int lastId = 0;

    /**
     * Grows by INTERVAL on each tick and is never reset, so periods are counted from when the
     * ticker started, not from each add.
     */
    public static int elapsedSeconds = 0;

    public static class TaskInfo {
        public int mId;
        public int mSeconds;
        public JSCallback mCallback;
        public TaskInfo(int id, int seconds, JSCallback callback) {
            mId = id;
            mSeconds = seconds;
            mCallback = callback;
        }
    }

    public static Vector<TaskInfo> mTasks = new Vector<TaskInfo>();

    /**
     * One tick for the process, started by the first add: every INTERVAL seconds each task whose
     * seconds divide elapsedSeconds fires with its id.
     */
    public static Disposable sTicker;

    /**
     * For example, 10 becomes 9 and 2 becomes 0. A task with 0 never fires.
     */
    private int wholeSeconds(int seconds) {
        return (int)Math.floor(seconds/(double)INTERVAL)*INTERVAL;
    }

    @JSMethod(uiThread = true)
    public void add(JSONObject options, JSCallback callback) {
        // add does not return the id; callers see it only in the payload of each fire.
        TaskInfo task = new TaskInfo(++lastId, wholeSeconds(options.getInteger("seconds")), callback);
        mTasks.add(task);
        if (sTicker == null) {
            sTicker = Observable.interval(INTERVAL, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long count) {
                    elapsedSeconds += INTERVAL;
                    // Looping over a copy keeps a remove during a tick from disturbing the loop.
                    for (TaskInfo t : mTasks.toArray(new TaskInfo[0])) {
                        // A period of 6 fires at elapsed 6, 12 and 18. A period-9 task added when
                        // elapsedSeconds is 12 first fires at 18.
                        if (t.mSeconds > 0 && elapsedSeconds % t.mSeconds == 0) {
                            JSONObject data = new JSONObject();
                            data.put("id", t.mId);
                            t.mCallback.invokeAndKeepAlive(data);
                        }
                    }
                }
            });
        }
    }

    @JSMethod(uiThread = true)
    public void remove(JSONObject options, JSCallback callback) {
        // An unknown id leaves the list unchanged.
        int tid = options.getInteger("id");
        for(TaskInfo t : mTasks) {
            if(tid == t.mId) {
                mTasks.remove(t);
                // ids are unique, stop before the iterator sees the modified list
                break;
            }
        }
    }

}
