package com.quadeto.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class Sidebar extends UniModule{
    public static boolean hasInit = false;
    public static int REQUEST_CODE = 1000;
    @UniJSMethod(uiThread = true)
    public void take() {
        Context cxt = mUniSDKInstance.getContext();
        // Once set, hasInit stays true for the process, so later calls return at once.
        if (hasInit) {
            return;
        }
        if (mUniSDKInstance != null && cxt instanceof Activity) {
            hasInit = true;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, no data, or no "respond" extra are passed to the
        // parent class.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String result = data.getStringExtra("respond");
            Log.e("CNM", "原生页面返回----" + result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
