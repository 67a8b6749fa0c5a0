// Small working replacement for the KeepLive library (not served by any registry): told when the keep-alive work runs.
package com.fanjun.keeplive.config;

public interface KeepLiveService {
    void onWorking();

    void onStop();
}
