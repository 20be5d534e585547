/*
 * Checks the course screens against the backend. It covers the course list's paging and level
 * badges, refetching after a failed course detail, and how a held VIP set changes badges and the
 * purchase flag. It also covers which lessons need log-on or a VIP, and the download and wiki
 * screens opened from the detail. badge() draws a row with the list's adapter and asks Robolectric
 * which resource its level icon came from. detail() opens CourseDeatilAct directly with an intent,
 * without going through home.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.R;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LoadingAct;
import com.elvinex.waiws.main.LogonAct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	private static void saveLocal(String kemu) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", Context.MODE_PRIVATE).edit()
				.putString("city", "110100").putString("kemu", kemu).commit();
	}

	/** Waits (on a busy machine, a while) until the screen shows text. */
	static void waitFor(Host host, String text) {
		// Polls up to 30 times, 200 ms apart (about 6 s at most), then asserts with the texts as
		// the failure message.
		for (int i = 0; i < 30 && !host.texts().contains(text); i++) {
			host.waitMs(200);
		}
		assertTrue(host.texts(), host.texts().contains(text));
	}

	static void logOn(Host host) {
		host.top(LogonAct.class);
		host.logOn("13800138000", "123456");
		host.waitMs(500);
	}

	/** The badge of row pos of a list, drawn by its adapter. */
	static int badge(Adapter ad, int pos, AdapterView<?> parent) {
		View row = ad.getView(pos, null, parent);
		View level = row.findViewById(R.id.iv_level);
		// A hidden icon counts as no badge, 0.
		if (level.getVisibility() != View.VISIBLE) {
			return 0;
		}
		// getCreatedFromResId gives the resource the drawable was loaded from, for comparison with
		// R.mipmap ids.
		return shadowOf(((android.widget.ImageView) level).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void courseListLoadsPagesShowsBadgesAndOpensDetail() throws Exception {
		saveLocal("11");
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		PullToRefreshListView list = (PullToRefreshListView) host.find("lv_course");
		ListView lv = list.getRefreshableView();
		// The list's adapter is wrapped to add a header. Counts and items therefore come from the
		// wrapped adapter, while row 0 of the view is the header.
		Adapter courses = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// The first page holds 10 courses; loading the next page adds 2, for 12.
		assertEquals(10, courses.getCount());
		assertTrue(host.texts().contains("职业理念精讲"));
		// logged out: 501 free, 502 members ("1"), 503 VIP ("2")
		assertEquals(0, badge(courses, 0, lv));
		assertEquals(R.mipmap.level_huiyuan, badge(courses, 1, lv));
		assertEquals(R.mipmap.level_vip, badge(courses, 2, lv));

		// a pull-up released past the footer: the library calls the refresh listener
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(list)).onRefresh(list);
		host.waitMs(500);
		assertEquals(12, courses.getCount());
		assertEquals("学科知识", ((java.util.HashMap<?, ?>) courses.getItem(11)).get("Name"));

		host.row("android:list", 3);   // the header is row 0: 503
		CourseDeatilAct detail = host.top(CourseDeatilAct.class);
		assertEquals("503", detail.getIntent().getStringExtra("courseid"));
		// Logged out, the course is not marked purchased.
		assertFalse(detail.getIntent().getBooleanExtra("isPurchased", true));
	}

	@Test
	public void aCourseWhoseDetailFailedIsFetchedAgainNotShownEmptyOrAsTheLastOne() {
		saveLocal("11");
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		host.row("android:list", 1);   // 501
		waitFor(host, "第一讲 职业理念精讲");
		host.back();
		// failNext makes only the next CourseDetail request fail, here with status 500 and no
		// body. Reopening 502 must fetch again and show its own lessons, not 501's.
		Host.server().failNext("api/Course/CourseDetail", 500, null);
		host.row("android:list", 2);   // 502: the request fails
		host.waitMs(500);
		host.back();
		host.row("android:list", 2);
		waitFor(host, "第一讲 教育法律法规");
		host.back();
		// This time status 200 with an error body; the next open of 503 must still load.
		Host.server().failNext("api/Course/CourseDetail", 200, Host.ERROR_REPLY);
		host.row("android:list", 3);   // 503: an error reply
		host.waitMs(500);
		host.back();
		host.row("android:list", 3);
		waitFor(host, "第一讲 教师职业道德");
	}

	@Test
	public void vipSetOfLoggedInUserHidesTheBadgeAndMarksThePurchase() {
		saveLocal("21");
		Host host = Host.launch(LogonAct.class, null);
		logOn(host);
		// Launching the splash again after log-on leads to home with the user logged on.
		host = Host.launch(LoadingAct.class, null);
		host.waitMs(2500);
		host.top(HomeFragmentAct.class);
		host.waitMs(500);
		ListView lv = ((PullToRefreshListView) host.find("lv_course")).getRefreshableView();
		Adapter courses = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Subject 21 lists 2 courses.
		assertEquals(2, courses.getCount());
		assertEquals(0, badge(courses, 0, lv));   // 518, VIP of 211 held
		host.row("android:list", 1);
		CourseDeatilAct detail = host.top(CourseDeatilAct.class);
		assertEquals("518", detail.getIntent().getStringExtra("courseid"));
		assertTrue(detail.getIntent().getBooleanExtra("isPurchased", false));
	}

	static Host detail(String courseid) {
		saveLocal("11");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CourseDeatilAct.class)
				.putExtra("courseid", courseid).putExtra("isPurchased", false);
		Host host = Host.launch(CourseDeatilAct.class, i);
		// Lesson durations appear only once the detail has loaded.
		waitFor(host, "分钟");
		host.waitMs(300);
		return host;
	}

	@Test
	public void freeLessonPlaysVipLessonAsksForLogOnThenForTheVip() {
		Host host = detail("503");
		waitFor(host, "教师职业道德");
		ListView lessons = (ListView) host.find("lv_content");
		// Three lessons: one free, one for members only, one VIP.
		assertEquals(3, lessons.getCount());
		assertEquals("第三讲 教师职业道德", ((java.util.HashMap<?, ?>) lessons.getItemAtPosition(2)).get("Title"));
		host.row("lv_content", 0);
		waitFor(host, "视频 v9005_a");

		host.row("lv_content", 1);   // members only, logged out
		// The tap while logged out opens the log-on screen that logOn() expects.
		host.waitMs(300);
		logOn(host);
		host.top(CourseDeatilAct.class);
		host.row("lv_content", 1);
		waitFor(host, "视频 v9006_b");

		host.row("lv_content", 2);   // VIP of 111, not held
		host.waitMs(300);
		// A lesson whose VIP is not held asks whether to buy; button1 opens the VIP screen.
		assertTrue(host.texts().contains("是否现在购买会员"));
		host.tap("android:button1");
		host.waitMs(300);
		host.top(MyVipAct.class);
	}

	@Test
	public void logOnWithTheVipRecomputesThePurchaseAndDownloadAndWikiOpen() {
		Host host = detail("518");
		ListView lessons = (ListView) host.find("lv_content");
		// Before log-on, lesson 2 shows the VIP badge.
		assertEquals(R.mipmap.level_vip, badge(lessons.getAdapter(), 2, lessons));
		host.row("lv_content", 1);
		host.waitMs(300);
		logOn(host);   // message 800 with the VIP set {211}
		host.top(CourseDeatilAct.class);
		// After log-on the same adapter draws no badge, so the purchase state changed without
		// reopening the screen.
		assertEquals(0, badge(lessons.getAdapter(), 2, lessons));
		host.row("lv_content", 2);
		waitFor(host, "视频 v9042_c");

		// The download screen receives the course id and name.
		host.tap("tv_download");
		host.waitMs(300);
		DownloadAct d = host.top(DownloadAct.class);
		assertEquals("518", d.getIntent().getStringExtra("courseid"));
		assertEquals("教育学原理", d.getIntent().getStringExtra("coursename"));
		assertTrue(host.texts().contains("第三讲 教育学原理"));
		host.back();

		host.tap("rl_selwiki");
		host.row("lv_wiki", 0);
		host.waitMs(500);
		host.top(WikiAct.class);
		assertTrue(host.texts().contains("教育学名家名著"));
		WebView page = (WebView) host.find("wv_wikiinfo");
		// Host.page gives the text of the page loaded in the WebView.
		assertTrue(Host.page(page).contains("夸美纽斯"));
	}
}
