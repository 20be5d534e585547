// Stand-in for the Umeng push SDK's agent: registers the device (see UmengRegistrar) and keeps whether push is switched on.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushAgent {
	private static PushAgent instance;
	private Context context;
	private boolean enabled;
	private boolean pushCheck;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void onAppStart() {
		// App starts are only counted by the push service's statistics, which the stand-in has not.
	}

	/** Switches push on, registering the device, and hands the device token to the callback on the main thread. */
	public void enable(final IUmengRegisterCallback callback) {
		enable();
		final String token = UmengRegistrar.getRegistrationId(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onRegistered(token);
			}
		});
	}

	public void enable() {
		UmengRegistrar.register(context);
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setPushCheck(boolean pushCheck) {
		this.pushCheck = pushCheck;
	}
}
