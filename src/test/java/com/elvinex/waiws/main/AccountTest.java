/*
 * Drives the app's account flows from the home screen: password log-on, third-party log-on,
 * password recovery, registration with an SMS code, log-off, being kicked off by another device,
 * and changing the saved subject. Each test starts from home(), which disconnects chat and saves a
 * city and subject so the launch skips the first-run choice. The tests then reach the log-on
 * screen through the My tab. Results are checked on screen texts and toasts, on UserHelper and
 * DataResource state, and on the user id RongIM holds, which is read by reflection.
 */
package com.elvinex.waiws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.elvinex.waiws.Host;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.subviews.MySeetingAct;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Home with a saved city and subject (北京市, 小学), logged out and not connected to chat. */
	private static Host home() {
		// Disconnecting first means no chat user is left over from an earlier test's log-on.
		RongIM.getInstance().disconnect();
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", 0).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		return host;
	}

	/** From home's My tab to the log-in screen. */
	private static void openLogon(Host host) {
		host.tap("tab4");
		host.tap("tv_log");
		host.top(LogonAct.class);
	}

	private static void logon(Host host, String user, String password) {
		host.logOn(user, password);
		// Gives the log-on request and the screen change it causes time to finish.
		host.waitMs(800);
	}

	/** The user the chat stand-in is connected as, or null. */
	private static String chatUser() throws Exception {
		// Reads RongIM's private static userId. The log-on tests expect it set after connecting,
		// and the log-off test expects it null afterwards.
		Field f = RongIM.class.getDeclaredField("userId");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	@Test
	public void passwordLogonRefusesBlanksShowsServerErrorThenRefreshesHomeAndConnectsChat() throws Exception {
		Host host = home();
		openLogon(host);
		// Drains earlier toasts, so the next newToasts() returns only the toast from the
		// blank-field tap.
		host.newToasts();
		host.tap("logonbtn");
		assertEquals("请输入用户名或密码", host.newToasts());
		// The server's error text is shown and the log-on screen stays in front.
		logon(host, "13800138000", "wrong");
		assertEquals("用户名或密码错误", host.newToasts());
		host.top(LogonAct.class);
		logon(host, "13800138000", "123456");
		host.top(HomeFragmentAct.class);
		assertTrue(UserHelper.getInstance().IsAuth());
		String texts = host.texts();
		assertTrue(texts, texts.contains("张三") && !texts.contains("登录/注册"));
		// Logging on also connects chat as the user's id.
		assertEquals("1024", chatUser());
		assertTrue(DataResource.getInstance().isRcConnect());
	}

	@Test
	public void passwordGoesInTheLogonFormNotInTheUrl() {
		Host host = home();
		openLogon(host);
		logon(host, "13800138000", "123456");
		host.top(HomeFragmentAct.class);
		assertTrue(UserHelper.getInstance().IsAuth());
		// lastQuery holds the query string of the last Login request. String.valueOf turns a
		// missing query into "null", so contains() cannot throw.
		String query = Host.server().lastQuery("api/Users/Login");
		assertFalse(query, String.valueOf(query).contains("123456"));
	}

	@Test
	public void logonIsKeptAcrossRestart() throws Exception {
		Host first = home();
		openLogon(first);
		logon(first, "13800138000", "123456");
		// The fresh splash launch already reports the user as authorised before any wait, so the
		// log-on was restored from saved state.
		Host host = Host.launch(LoadingAct.class, null);
		assertTrue(UserHelper.getInstance().IsAuth());
		// 2.5 s lets the splash pass on to home.
		host.waitMs(2500);
		host.top(HomeFragmentAct.class);
		host.tap("tab4");
		host.waitMs(300);
		assertTrue(host.texts().contains("张三"));
		assertEquals("1024", chatUser());
	}

	@Test
	public void thirdPartyLogonCancelledWithoutAccountThenEachPlatformLogsIn() {
		Host host = home();
		openLogon(host);
		host.newToasts();
		// With no signin property set yet, this sign-in comes back cancelled and the log-on screen
		// stays open.
		host.tap("logon_qq");
		host.waitMs(300);
		assertEquals("授权取消", host.newToasts());
		host.top(LogonAct.class);
		String[][] platforms = {{"QQ", "logon_qq", "QQ用户"}, {"SINA", "logon_weibo", "微博用户"}, {"WEIXIN", "logon_weixin", "微信用户"}};
		try {
			for (String[] p : platforms) {
				// Each property supplies one platform's sign-in result as '|'-separated fields.
				// The second field is the nickname that must then show on home.
				System.setProperty("signin." + p[0], "id-" + p[0] + "|" + p[2] + "|男|http://127.0.0.1/p.jpg|union-" + p[0]);
				host = home();
				openLogon(host);
				host.tap(p[1]);
				host.waitMs(800);
				host.top(HomeFragmentAct.class);
				assertTrue(UserHelper.getInstance().isVendorLogin());
				assertTrue(p[0], host.texts().contains(p[2]));
			}
		} finally {
			for (String[] p : platforms) {
				System.clearProperty("signin." + p[0]);
			}
		}
	}

	@Test
	public void forgottenPasswordShowsServerAnswer() {
		Host host = home();
		openLogon(host);
		host.tap("forgetps");
		host.top(ForgetPsAct.class);
		host.type("phoneNumber_et", "13700000000");
		host.tap("forgetpsbtn");
		host.waitMs(300);
		assertEquals("该手机号未注册", host.newToasts());
		host.top(ForgetPsAct.class);
		host.type("phoneNumber_et", "13800138000");
		host.tap("forgetpsbtn");
		host.waitMs(300);
		assertEquals("新密码已发送到您的手机", host.newToasts());
		// The password sent by SMS logs in.
		logon(host, "13800138000", Host.server().smsCode("13800138000"));
		host.top(HomeFragmentAct.class);
	}

	@Test
	public void logoffFromSettingsLogsEveryTabOutAndDisconnectsChat() throws Exception {
		Host host = home();
		openLogon(host);
		logon(host, "13800138000", "123456");
		assertEquals("1024", chatUser());
		host.tap("rl_mysetting");
		host.top(MySeetingAct.class);
		host.tap("btn_logoff");
		HomeFragmentAct home = host.top(HomeFragmentAct.class);
		assertFalse(UserHelper.getInstance().IsAuth());
		// The saved auth cache is gone too, so a restart would not log back on.
		assertFalse(UserHelper.getInstance().LoadAuthCache(home));
		assertTrue(host.texts().contains("登录/注册"));
		assertNull(chatUser());
		assertFalse(DataResource.getInstance().isRcConnect());
	}

	@Test
	public void kickedOffByAnotherDeviceLogsOutAndOpensLogon() throws Exception {
		Host host = home();
		openLogon(host);
		logon(host, "13800138000", "123456");
		HomeFragmentAct home = host.top(HomeFragmentAct.class);
		host.tap("rl_mysetting");      // the home screen is stopped below another screen
		host.top(MySeetingAct.class);
		// Sends the kicked status into the chat library's connection listener, as the server side
		// would.
		RongIM.changeStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		host.waitMs(300);
		host.top(LogonAct.class);
		assertFalse(UserHelper.getInstance().IsAuth());
		assertFalse(DataResource.getInstance().isRcConnect());
		host.back();
		// Back from log-on returns to the same home instance, whose My tab now shows the
		// logged-out state.
		assertSame(home, host.top(HomeFragmentAct.class));
		host.tap("tab4");
		assertTrue(host.texts().contains("登录/注册"));
	}

	@Test
	public void registerWithSmsCodeLogsInAndClosesLogon() {
		Host host = home();
		openLogon(host);
		host.tap("reg_tv");
		host.top(RegistStep1.class);
		String phone = "15811112222";
		host.type("phoneNumber_et", phone);
		host.newToasts();
		host.tap("getcodebtn");
		host.waitMs(300);
		assertEquals("验证码已发送", host.newToasts());
		String code = Host.server().smsCode(phone);
		host.type("password_et", "abc123");
		host.type("repassword_et", "abc123");
		// Picks a code that surely differs from the one sent, to get the wrong-code toast.
		host.type("verifycode_et", code.equals("000000") ? "111111" : "000000");
		host.tap("registbtn");
		host.waitMs(300);
		// A wrong code keeps the user on the first registration screen.
		assertEquals("验证码错误", host.newToasts());
		host.top(RegistStep1.class);
		host.type("verifycode_et", code);
		host.tap("registbtn");
		host.waitMs(800);
		host.top(HomeFragmentAct.class);
		assertTrue(UserHelper.getInstance().IsAuth());
		assertTrue(host.texts().contains(phone));
	}

	@Test
	public void changingSubjectFromMyReloadsCoursesOnTheRunningHome() {
		Host host = home();
		HomeFragmentAct home = host.top(HomeFragmentAct.class);
		assertTrue(host.texts().contains("职业理念精讲"));
		host.tap("tab4");
		host.tap("rl_mykaoshi");
		host.top(UserLocalAct.class);
		host.waitMs(300);
		host.row("lv_local", 0);      // 北京
		host.row("lv_local", 0);      // 北京市, then the subjects
		host.row("lv_local", 1);      // 教师招聘
		host.row("lv_local", 0);      // 教育综合
		host.tap("btn_ok");
		host.waitMs(500);
		// Confirming returns to the home instance already running, not to a new one.
		assertSame(home, host.top(HomeFragmentAct.class));
		host.tap("tab1");
		String texts = host.texts();
		assertTrue(texts, texts.contains("教育学原理") && !texts.contains("职业理念精讲"));
		// The new subject is saved under kemu.
		assertEquals("21", home.getSharedPreferences("userlocal", 0).getString("kemu", ""));
	}
}
