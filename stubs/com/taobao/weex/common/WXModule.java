// Stand-in for Weex's WXModule (not served by any registry): the base of a JS module, given its page instance by the host.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
