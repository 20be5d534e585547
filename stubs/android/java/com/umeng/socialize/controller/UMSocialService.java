// Stand-in for the Umeng social SDK's sign-in service: signs in with the platform account set by a system property.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/**
 * The account of a platform is the Java system property "signin.QQ", "signin.SINA" or "signin.WEIXIN"
 * = "id|nickname|gender|picture", WEIXIN optionally followed by "|unionid"; the id is the QQ openid,
 * the Sina uid or the WeChat openid. With none set the sign-in is cancelled.
 */
public class UMSocialService {

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** On the main thread: onStart, then onComplete with the account's id, or onCancel when no account is set. */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onStart(platform);
				String[] account = account(platform);
				if (account == null) {
					listener.onCancel(platform);
					return;
				}
				Bundle value = new Bundle();
				value.putString(platform == SHARE_MEDIA.SINA ? "uid" : "openid", account[0]);
				listener.onComplete(value, platform);
			}
		});
	}

	/** On the main thread: onStart, then onComplete(200, info) with the account in the platform's own keys, or (-1, null) when none is set. */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onStart();
				String[] account = account(platform);
				if (account == null) {
					listener.onComplete(-1, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				if (platform == SHARE_MEDIA.WEIXIN) {
					info.put("openid", account[0]);
					if (account.length > 4) {
						info.put("unionid", account[4]);
					}
					info.put("nickname", account[1]);
					info.put("sex", account[2]);
					info.put("headimgurl", account[3]);
				} else {
					info.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", account[0]);
					info.put("screen_name", account[1]);
					info.put("gender", account[2]);
					info.put("profile_image_url", account[3]);
				}
				listener.onComplete(200, info);
			}
		});
	}

	private static String[] account(SHARE_MEDIA platform) {
		String setting = System.getProperty("signin." + platform.name());
		if (setting == null) {
			return null;
		}
		String[] account = setting.split("\\|", -1);
		return account.length < 4 ? null : account;
	}
}
