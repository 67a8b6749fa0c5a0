/*
 * Exposes barcode scanning and input-device listing to script as a Weex module. start stores the
 * script callback in a static field and builds a ScanGunKeyEventHelper with this module as
 * listener. The helper reports scans through onScanSuccess, which forwards the barcode and, when a
 * key event is given, its device details to the stored callback. stop clears both statics and
 * removes the window flag that start set.
 */
package com.quadeto.tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class Scanner extends WXModule implements ScanGunKeyEventHelper.OnScanSuccessListener{

    public static JSCallback mCallback;

    public static ScanGunKeyEventHelper mScanGunKeyEventHelper;

    /**
     * Unwraps ContextWrapper layers until an Activity is reached, and returns null if the chain
     * ends anywhere else.
     */
    private Activity getActivity() {
        Context context = mWXSDKInstance.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            return null;
        }
    }

    @JSMethod(uiThread = true)
    public void devices(JSONObject options, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        JSONArray result = new JSONArray();
        for (int deviceId : im.getInputDeviceIds()) {
            InputDevice ind = im.getInputDevice(deviceId);
            JSONObject dev = new JSONObject();
            dev.put("name", ind.getName());
            dev.put("vendor_id", ind.getVendorId());
            dev.put("product_id", ind.getProductId());
            dev.put("keyboard_type", ind.getKeyboardType());
            dev.put("descriptor", ind.getDescriptor());
            dev.put("controller_number", ind.getControllerNumber());
            result.add(dev);
        }
        callback.invoke(result);
    }

    @Override
    public void onScanSuccess(KeyEvent event, String barcode) {
        JSONObject res = new JSONObject();
        Log.e("barcode", "onScanSuccess: ----------->"+barcode);
        res.put("barcode", barcode);
        if (event != null) {
            InputDevice dev = event.getDevice();
            JSONObject data = new JSONObject();
            data.put("name", dev.getName());
            data.put("vendor_id", dev.getVendorId());
            data.put("product_id", dev.getProductId());
            data.put("keyboard_type", dev.getKeyboardType());
            data.put("descriptor", dev.getDescriptor());
            data.put("controller_number", dev.getControllerNumber());
            res.put("device", data);
        }
        // Once stop has cleared mCallback, scans are dropped. invokeAndKeepAlive lets every scan
        // reach the same script function.
        if (mCallback != null) {
            mCallback.invokeAndKeepAlive(res);
        }
    }

    @JSMethod(uiThread = true)
    public void start(JSONObject options, JSCallback callback) {
        if (getActivity() != null) {
            Log.d("success", "禁用软键盘");
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // A second start replaces both statics, so only the latest caller receives scans.
        mCallback = callback;
        Context ctx = mWXSDKInstance.getContext();
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper(ctx.getApplicationContext(), this);
    }

    @JSMethod(uiThread = true)
    public void stop(JSONObject options, JSCallback callback) {
        if (getActivity() != null) {
            Log.d("success", "解除禁用软键盘");
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        mCallback = null;
        mScanGunKeyEventHelper = null;
    }
}
