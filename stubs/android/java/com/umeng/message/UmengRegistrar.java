// Stand-in for the Umeng push SDK's registrar: the device token, made once at the first registration and kept in the app's preferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
	private static final String PREFS = "umeng_push";
	private static final String KEY = "device_token";

	/** The device token, or "" while the device was never registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}

	static synchronized String register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY, "");
		if (token.length() == 0) {
			// This stub makes the token locally as a random 32-character hex string, while the
			// Umeng push service issues it from its server.
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY, token).commit();
		}
		return token;
	}
}
