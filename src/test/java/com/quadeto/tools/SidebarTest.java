/*
 * Checks that Sidebar.take sets the static hasInit flag only when the module's context is an
 * activity. It also checks that onActivityResult logs a reply only for its own request code when a
 * respond extra is present.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.WXSDKInstance;
import com.zalbefen.rider.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {
    @Test
    public void takeMarksInitOnlyOnAnActivity() throws Exception {
        // The flag is static, so it is reset in case an earlier test left it set.
        Sidebar.hasInit = false;
        Sidebar onApplication = new Sidebar();
        // Built on the Application context, not on an activity.
        onApplication.mUniSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        onApplication.take();
        assertFalse(Sidebar.hasInit);
        new Page().module(Sidebar.class).take();
        assertTrue(Sidebar.hasInit);
    }

    @Test
    public void onActivityResultLogsOnlyARespondForItsRequestCode() throws Exception {
        Sidebar sidebar = new Page().module(Sidebar.class);
        sidebar.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("respond", "other"));
        sidebar.onActivityResult(Sidebar.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        sidebar.onActivityResult(Sidebar.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("respond", "done"));
        // Of the three results, only the one with the right request code and a respond extra is
        // logged, under tag CNM.
        assertEquals(1, ShadowLog.getLogsForTag("CNM").size());
        assertEquals("原生页面返回----done", ShadowLog.getLogsForTag("CNM").get(0).msg);
    }
}
