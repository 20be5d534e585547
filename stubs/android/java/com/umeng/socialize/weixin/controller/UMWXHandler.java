// Stand-in for the Umeng social SDK's WeChat sign-on handler (WeChat answers through no activity result, so it owns no request code).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
		super(-1);
	}
}
