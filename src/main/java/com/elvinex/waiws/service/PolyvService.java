package com.elvinex.waiws.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保利威视 SDK 的后台服务，由 WSApplication 通过 PolyvSDKClient 启动和停止；不提供绑定。
 */
public class PolyvService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Null here means bindService gets no connection.
		return null;
	}
}
