/*
 * Checks helper rules against the backend server that Host provides. It covers how UtiltyHelper
 * turns JSON nulls, absent keys and "null" text into the shared empty string, and how it reformats
 * dates and second counts. It also checks that CrashHandler reports an uncaught exception and then
 * passes it on, and that a connectivity broadcast with no mobile network info throws nothing. The
 * crash test changes the process-wide default handler, so its order matters: the outside handler
 * is set first, then CrashHandler is installed over it.
 */
package com.elvinex.waiws.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elvinex.waiws.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void jsonTextAndTimeRules() throws Exception {
		// DownloadAct compares with "" by reference
		assertSame("", UtiltyHelper.HandleJsonEmpty(null));
		// new String("null") is a distinct object, so assertSame shows that the helper matches
		// "null" by content and still returns the literal "" instance.
		assertSame("", UtiltyHelper.HandleJsonEmpty(new String("null")));
		assertEquals("a", UtiltyHelper.HandleJsonEmpty("a"));
		JSONObject o = new JSONObject("{\"a\":null,\"b\":\"x\"}");
		// A JSON null and an absent key ("c") both give that same "" instance.
		assertSame("", UtiltyHelper.ParseJsonStringData(o, "a"));
		assertSame("", UtiltyHelper.ParseJsonStringData(o, "c"));
		assertEquals("x", UtiltyHelper.ParseJsonStringData(o, "b"));

		// parseTime reads both dash and slash dates and writes them in the given pattern. Text
		// that parses as neither comes back unchanged.
		assertEquals("2026/11/02 08:05:09", UtiltyHelper.parseTime("2026-11-02 08:05:09", "yyyy/MM/dd HH:mm:ss"));
		assertEquals("2026-11-02", UtiltyHelper.parseTime("2026/11/02", "yyyy-MM-dd"));
		assertEquals("不是时间", UtiltyHelper.parseTime("不是时间", "yyyy-MM-dd"));

		// Seconds are dropped: 3599 s is 59 min 59 s, shown as 59 minutes, and 7500 s (125 min) is
		// 2 h 5 min.
		assertEquals("59分钟", UtiltyHelper.Second2Date(59 * 60 + 59));
		assertEquals("2小时5分钟", UtiltyHelper.Second2Date(125 * 60));
	}

	@Test
	public void crashOnAnyThreadReachesCrashCatchThenThePreviousHandler() throws Exception {
		BackendServer server = Host.server();
		// WSApplication installs it for every test, after the first over itself: install it over a
		// platform handler once, as at a process start
		final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		// Records what CrashHandler hands on, so the last assertion can check the original
		// message.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handedOn.set(e);
			}
		});
		CrashHandler.getInstance().setCustomCrashHandler(RuntimeEnvironment.getApplication());

		// A plain thread with no handler of its own, so its exception goes to the default handler.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom a=b");
			}
		});
		worker.start();
		// join waits up to 15 s for the thread to end. The sleep after it gives the report's
		// upload time to reach the server before the reports are read.
		worker.join(15000);

		Thread.sleep(1000);
		// one report, and none from the report's own sending
		List<Map<String, String>> reports = server.crashReports();
		// The report's CrashInfo is expected to show the message with '=' written as ':'.
		assertEquals(1, count(reports, "IllegalStateException: boom a:b"));
		assertEquals(0, count(reports, "com.loopj"));
		for (Map<String, String> r : reports) {
			if (r.get("CrashInfo").contains("boom")) {
				assertEquals("1.2.0", r.get("VersionName"));
				assertEquals("1200", r.get("VersionCode"));
			}
		}
		// The previous handler receives the exception with its message unchanged.
		assertEquals("boom a=b", handedOn.get().getMessage());
	}

	@Test
	public void wifiLossOnADeviceWithoutMobileRadioIsNoCrash() {
		// Puts the network into its "none" state before the broadcast.
		Host.network("none");
		// a device without a mobile radio has no mobile network info; the broadcast's receiver runs here
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the queued broadcast on the main looper; the test passes if the receiver throws
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the reports whose CrashInfo contains the text, at most once per report.
	 */
	private static int count(List<Map<String, String>> reports, String text) {
		int n = 0;
		for (Map<String, String> m : reports) {
			n += m.get("CrashInfo").contains(text) ? 1 : 0;
		}
		return n;
	}
}
