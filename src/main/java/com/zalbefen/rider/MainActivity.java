/*
 * Asks for the required permissions when created, and while Scanner holds a scan gun helper,
 * routes every key event to it.
 */
package com.zalbefen.rider;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.quadeto.tools.Common;
import com.quadeto.tools.Scanner;

/**
 * 启动页, uni-app 页面所在的 Activity. 扫码枪开启时, 按键都交给它.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.requestRequiredPermissions(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Scanner.mScanGunKeyEventHelper != null) {
            Scanner.mScanGunKeyEventHelper.analysisKeyEvent(event);
            // Returning true marks the event as consumed, so while scanning no key reaches the
            // views or the default handling.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
