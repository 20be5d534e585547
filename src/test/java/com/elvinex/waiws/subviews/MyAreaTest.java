/*
 * Covers the "my" tab under Robolectric: the header before and after log-on, profile editing with
 * an avatar upload, a password change, the settings switches, paged notices and the view history.
 * myTab opens home on tab 4 with a saved city and subject. logOn goes through tv_log and LogonAct
 * as user 13800138000. Each test acts through taps and typing, then checks toasts, screen texts,
 * UserHelper's profile, or download records after a connectivity broadcast. The password test ends
 * by restoring the seed password, so that logIn keeps working.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LoadingAct;
import com.elvinex.waiws.main.LogonAct;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.service.DownloadDBservice;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics let the test create and compress a real PNG for the avatar upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAreaTest {

	/** Home with a saved city and subject, on the My tab. */
	private static Host myTab() {
		Application app = RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE, and it writes the same preferences file the other tests use.
		app.getSharedPreferences("userlocal", 0).edit().putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		host.tap("tab4");
		return host;
	}

	/** The My tab's "登录/注册" and LogonAct, as a user would. */
	private static Host logIn() {
		return logOn(myTab(), "123456");
	}

	private static Host logOn(Host host, String password) {
		host.tap("tv_log");
		host.top(LogonAct.class);
		// Logs on with the given password, which lets a test also try a wrong one. The 500 ms wait
		// covers the reply.
		host.logOn("13800138000", password);
		host.waitMs(500);
		return host;
	}

	@Test
	public void myHeaderFollowsLogonAndAboutOpens() {
		Host host = myTab();
		assertTrue(host.texts().contains("登录/注册"));
		host.tap("rl_myabout");
		host.top(MyAbout.class);
		host.back();
		logOn(host, "123456");
		host.top(HomeFragmentAct.class);
		String t = host.texts();
		assertFalse(t, t.contains("登录/注册"));
		// After logging on, the header shows the name, VIP and the level title. The (?s) flag lets
		// .* cross line breaks in the joined screen texts.
		assertTrue(t, t.contains("张三") && t.contains("VIP") && t.contains("勤奋学员"));
		assertTrue(t, t.matches("(?s).*已学习\\d+天，荣获.*"));
		// The level badge's background must be this exact color.
		assertEquals(Color.parseColor("#F5851F"), ((ColorDrawable) host.find("tv_userlevel").getBackground()).getColor());
	}

	@Test
	public void aFailedProfileLoadIsFetchedAgainForMyInfo() {
		Host host = myTab();
		// The profile request fails with a 500 during logging on. The info screen still shows the
		// name, so it fetched the profile again.
		Host.server().failNext("api/Users/GetUserInfo", 500, null);
		logOn(host, "123456");
		host.top(HomeFragmentAct.class);
		host.tap("ll_myheader");
		host.top(MyInfoMaintainAct.class);
		host.waitMs(500);
		assertTrue(host.texts(), host.texts().contains("张三"));
	}

	@Test
	public void myInfoEditsAndIconAreKeptByServer() throws Exception {
		Host host = logIn();
		host.tap("ll_myheader");
		host.top(MyInfoMaintainAct.class);
		host.waitMs(300);
		assertEquals("北京", text(host, "et_address"));
		// btn_infomodify is tapped once before the fields are typed into and once after, and only
		// the second tap gives the save toast.
		host.tap("btn_infomodify");
		host.type("et_nickname", "小张老师");
		host.type("et_address", "上海");
		host.type("et_job", "学生");
		host.tap("btn_infomodify");
		host.waitMs(500);
		assertEquals("保存成功", host.newToasts());

		// the photo dialog's gallery choice, answered with a small picture
		host.tap("civ_icon");
		// Row 1 of the photo dialog starts an outside pick. It is answered with the path of a
		// 40×30 red PNG written into the cache directory.
		host.row(null, 1);
		assertNotNull(host.external());
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.answer(pic.getPath());
		host.waitMs(500);
		assertEquals("头像上传成功", host.newToasts());
		// The upload leaves a non-empty file at PhotoResultPath.
		assertTrue(new File(WSHttpRequest.PhotoResultPath).length() > 0);

		// a new process, kept logged in, asks the server again
		Host again = Host.launch(LoadingAct.class, null);
		again.waitMs(2500);
		again.tap("tab4");
		again.waitMs(300);
		again.tap("ll_myheader");
		again.waitMs(300);
		// The new session reads the edits back from the server, along with an avatar name under
		// avatar/1024_.
		assertEquals("小张老师", text(again, "et_nickname"));
		assertEquals("上海", text(again, "et_address"));
		assertEquals("学生", text(again, "et_job"));
		assertTrue(UserHelper.getInstance().getUserInfo().getPicFileName().contains("avatar/1024_"));
	}

	/** A profile without a gender (as a failed load leaves it) shows it as unknown. */
	@Test
	public void myInfoWithoutGenderShowsUnknown() {
		Host host = logIn();
		// Gender is cleared after logging on, before the info screen opens.
		UserHelper.getInstance().getUserInfo().setGender(null);
		host.tap("ll_myheader");
		host.top(MyInfoMaintainAct.class);
		host.waitMs(300);
		assertEquals("未知", ((TextView) host.find("et_gender")).getText().toString());
	}

	private static String text(Host host, String id) {
		return ((EditText) host.find(id)).getText().toString();
	}

	@Test
	public void passwordChecksThenServerThenNewPasswordLogsIn() {
		Host host = logIn();
		host.tap("rl_mysetting");
		host.tap("rl_modifypassword");
		host.top(MyModifyPasswordAct.class);
		// The local checks come in order: missing old password, missing new password, then
		// mismatched confirmation. Only after them does the server reject the wrong old password
		// 000000.
		host.tap("btn_modifyps");
		assertEquals("请输入旧密码。", host.newToasts());
		host.type("et_oldpassword", "000000");
		host.tap("btn_modifyps");
		assertEquals("请输入新密码。", host.newToasts());
		host.type("et_newpassword", "654321");
		host.type("et_newpsconfirm", "654320");
		host.tap("btn_modifyps");
		assertEquals("两次输入不一致。", host.newToasts());
		host.type("et_newpsconfirm", "654321");
		host.tap("btn_modifyps");
		host.waitMs(500);
		assertEquals("原密码错误", host.newToasts());

		// With the password changed, logging off and back on with 123456 fails, and 654321 logs
		// on.
		changePassword(host, "123456", "654321");
		assertEquals("密码修改成功", host.newToasts());
		host.top(MySeetingAct.class);
		host.tap("btn_logoff");
		host.waitMs(300);
		logOn(host, "123456");
		assertEquals("用户名或密码错误", host.newToasts());
		host.type("password", "654321");
		host.tap("logonbtn");
		host.waitMs(500);
		host.top(HomeFragmentAct.class);
		assertTrue(host.texts().contains("张三"));

		// the server lives on for the other tests: the seed password back
		host.tap("rl_mysetting");
		changePassword(host, "654321", "123456");
		assertEquals("密码修改成功", host.newToasts());
	}

	/**
	 * Fills all three fields and submits from the settings screen. The caller checks the toast.
	 */
	private static void changePassword(Host host, String old, String nw) {
		host.tap("rl_modifypassword");
		host.type("et_oldpassword", old);
		host.type("et_newpassword", nw);
		host.type("et_newpsconfirm", nw);
		host.tap("btn_modifyps");
		host.waitMs(500);
	}

	@Test
	public void settingsSwitchCourseAlertsAndMobileDownloads() {
		Host host = logIn();
		host.tap("rl_mysetting");
		MySeetingAct act = host.top(MySeetingAct.class);
		PushAgent push = PushAgent.getInstance(act);
		// iv_allowalert switches the push agent off and saves isAllowAlertOpened as false. A
		// second tap switches it back on.
		assertTrue(push.isEnabled());
		host.tap("iv_allowalert");
		assertFalse(push.isEnabled());
		assertFalse(UtiltyHelper.GetUserSetting("isAllowAlertOpened", act));
		host.tap("iv_allowalert");
		assertTrue(push.isEnabled());

		// a download running when only mobile data is up: kept while allowed, paused when not
		DownloadDBservice db = new DownloadDBservice(act);
		// A running record (status 1 at 10%) for course 501 stands in for a download active when
		// wifi drops.
		DownloadInfo d = new DownloadInfo("1024", "v9001_a", "0", "501", "9001", "第一讲", "29", "", 1, "10", "");
		db.addDownloadFile(d, 10);
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports wifi as disconnected and mobile as connected. Each
		// CONNECTIVITY_ACTION broadcast then makes the app recheck the network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		host.tap("iv_allow4gdownload");
		assertTrue(UtiltyHelper.GetUserSetting("isAllow4gdownloadOpened", act));
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.waitMs(100);
		// While mobile downloads are allowed the record stays at status 1, and once they are
		// switched off it moves to 4.
		assertEquals(1, db.getDownloadFilesByStatus("1024", 1).size());
		host.tap("iv_allow4gdownload");
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.waitMs(100);
		assertEquals(1, db.getDownloadFilesByStatus("1024", 4).size());
	}

	@Test
	public void noticesPageOnPullUp() {
		Host host = logIn();
		host.tap("rl_mymessage");
		host.top(MyNoticeAct.class);
		host.waitMs(500);
		ListView list = ((PullToRefreshListView) host.find("lv_mynotice")).getRefreshableView();
		// Header and footer rows are subtracted: the first page holds 10 notices and one pull-up
		// brings 3 more.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		host.pullUp("lv_mynotice");
		assertEquals(13, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	/** A failed pull-up (failed request, then an error reply) ends; the next pull brings page 2. */
	@Test
	public void aFailedNoticePullEndsAndTheNextAsksForThatPageAgain() {
		Host host = logIn();
		host.tap("rl_mymessage");
		host.waitMs(500);
		ListView list = ((PullToRefreshListView) host.find("lv_mynotice")).getRefreshableView();
		// After the failed request and the error reply, one more pull still brings page 2 (13
		// rows).
		host.failedPullUps("api/Users/LoadMyNotice", "lv_mynotice");
		host.pullUp("lv_mynotice");
		assertEquals(13, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void historyListsSeenCoursesPagedAndOpensThem() {
		Host host = logIn();
		host.tap("tab1");
		host.row(null, 1);   // a course of the list: the server records the visit
		host.waitMs(500);
		String seen = host.top(CourseDeatilAct.class).getIntent().getStringExtra("courseid");
		host.back();
		host.row(null, 2);   // and another, seen last
		host.waitMs(500);
		host.back();
		// A page size of 1 is set only after the visits, so the history shows one course per page.
		Host.server().setPageSize(1);
		host.tap("tab4");
		host.tap("rl_myhistory");
		host.top(MyViewHistoryAct.class);
		host.waitMs(500);
		ListView list = ((PullToRefreshListView) host.find("lv_course")).getRefreshableView();
		int rows = list.getAdapter().getCount();
		host.pullUp("lv_course");
		// The pull adds exactly one row, and row 2 must be the first course visited, since the
		// newest comes first.
		assertEquals(rows + 1, list.getAdapter().getCount());
		host.row(null, 2);   // newest first: the first course seen is on the second page
		assertEquals(seen, host.top(CourseDeatilAct.class).getIntent().getStringExtra("courseid"));
	}
}
