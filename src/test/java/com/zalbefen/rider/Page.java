package com.zalbefen.rider;

import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app's part in the tests: the launcher activity as the page, modules created on it, and JS callbacks that keep what they get.
 */
public class Page {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public <T> T module(Class<T> type) throws Exception {
        T module = type.getDeclaredConstructor().newInstance();
        if (module instanceof WXModule) ((WXModule) module).mWXSDKInstance = new WXSDKInstance(activity);
        if (module instanceof UniModule) ((UniModule) module).mUniSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** A scan gun typing the barcode and ENTER into the page. */
    public void type(InputDevice gun, String barcode) {
        for (char c : (barcode + "\n").toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER
                    : Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + Character.toLowerCase(c) - 'a';
            if (Character.isUpperCase(c)) press(gun, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT);
            press(gun, KeyEvent.ACTION_DOWN, code);
            press(gun, KeyEvent.ACTION_UP, code);
            if (Character.isUpperCase(c)) press(gun, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT);
        }
    }

    private void press(InputDevice gun, int action, int code) {
        KeyEvent event = new KeyEvent(action, code);
        shadowOf(event).setDevice(gun);
        activity.dispatchKeyEvent(event);
    }

    public static class Callback implements JSCallback {
        public final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /** The next thing JS got, waiting for a worker thread if need be. */
        public Object next() throws InterruptedException {
            return got.poll(5, TimeUnit.SECONDS);
        }
    }
}
