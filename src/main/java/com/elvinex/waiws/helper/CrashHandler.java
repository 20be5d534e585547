/*
 * Installs itself as the process-wide handler for uncaught exceptions, reports each crash to the
 * server, then hands the exception to the handler that was installed before. setCustomCrashHandler
 * must run first. It supplies the Context used for the package info and the report request, and it
 * saves the previous handler.
 */
package com.elvinex.waiws.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * 未捕获异常的处理：收集设备、版本信息和堆栈，通过 DataResource.SendCrashReportsToServer
 * 发到服务器，再交给原来的处理者。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void setCustomCrashHandler(Context ctx) {
		mContext = ctx;
		// Saved before being replaced, so the earlier handler still runs after the report.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			// Version name and code come from the app's own package entry.
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			data.put("VersionName", pi.versionName);
			data.put("VersionCode", String.valueOf(pi.versionCode));
			data.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
			data.put("SDK", String.valueOf(Build.VERSION.SDK_INT));
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			// 表单字段在第一个 '=' 处会被截断，所以堆栈里的 '=' 换成 ':'
			data.put("CrashInfo", sw.toString().replace('=', ':'));
			// 发请求的线程要有 Looper，否则异步库在回调时在它的线程里再次崩溃，不停地重发
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// The Handler is bound to the main Looper, so anything the request posts back runs on
			// the main thread, not on the crashing one.
			DataResource.getInstance().SendCrashReportsToServer(new Handler(Looper.getMainLooper()), mContext, data);
			// 请求在后台线程发出，稍等让它送到服务器
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		// Reached even when reporting threw, because the catch above swallows every exception;
		// with no earlier handler nothing further happens here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
