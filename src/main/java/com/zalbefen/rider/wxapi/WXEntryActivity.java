/*
 * Inherits all behaviour from the DCloud weixin OAuth callback activity and adds nothing.
 */
package com.zalbefen.rider.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
