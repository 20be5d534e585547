// Stand-in for the Umeng social SDK's shared configuration: the SSO handlers that were added, found by their request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();
	private final List<UMSsoHandler> handlers = new ArrayList<UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	/** A handler replaces the one of its own kind. */
	public synchronized void setSsoHandler(UMSsoHandler handler) {
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (handlers.get(i).getClass() == handler.getClass()) {
				handlers.remove(i);
			}
		}
		handlers.add(handler);
	}

	/** The handler that owns this request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : handlers) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}
}
