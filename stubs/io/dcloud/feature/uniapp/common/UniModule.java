// Stand-in for uni-app's UniModule (not served by any registry): the base of a JS module, given its page instance
// by the host, which also hands it the page's activity results.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
