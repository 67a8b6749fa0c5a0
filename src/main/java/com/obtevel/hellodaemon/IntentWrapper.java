/*
 * Reads the application's label through the Context in AbsWorkService.sApp, so it works only after
 * that field has been set.
 */
package com.obtevel.hellodaemon;

import android.content.Context;

public class IntentWrapper {
    /**
     * 应用的名称 (清单中的 label)
     */
    public static String getApplicationName() {
        Context context = AbsWorkService.sApp;
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
