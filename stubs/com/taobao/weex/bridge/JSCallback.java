// Stand-in for Weex's JSCallback (not served by any registry): the JS function a module answers.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
