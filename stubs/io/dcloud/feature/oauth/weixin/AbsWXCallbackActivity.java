// Plain stand-in for DCloud's WeChat sign-in callback activity (a sign-in service, not served and not rebuilt).
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
