/*
 * Checks the home screen: start-up routing from the splash, the four tabs and what each does to
 * the title bar, and the subject panel that filters the course and paper lists. It also covers the
 * title bar's right button on each tab, the double back press that leaves the app, and the version
 * check. home() saves a city and subject before launch, so the first-run chooser is skipped.
 * titlePart and panelRow reach into the title bar's children and the panel's inner list directly.
 * A short wait follows each tap, so backend replies land before texts are read.
 */
package com.elvinex.waiws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.subviews.MySearchAct;
import com.elvinex.waiws.subviews.MySeetingAct;
import com.elvinex.waiws.subviews.PracticeDeatailAct;
import com.elvinex.waiws.subviews.PracticeFinishedAct;
import com.elvinex.waiws.subviews.PracticeMyFavAct;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static void saveLocal(String city, String kemu) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", Context.MODE_PRIVATE).edit()
				.putString("city", city).putString("kemu", kemu).commit();
	}

	private static Host home(String kemu) {
		saveLocal("110100", kemu);
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		return host;
	}

	/** The title bar's parts: 0 title text, 1 live switch, 2 left button, 3 right button. */
	private static View titlePart(Host host, int i) {
		// tv_name is used as the title bar's group itself, and its children are indexed as listed
		// above.
		return ((ViewGroup) host.find("tv_name")).getChildAt(i);
	}

	private static void tapTitle(Host host, int i) {
		titlePart(host, i).performClick();
		host.waitMs(300);
	}

	/** Taps row pos of the subject panel (row 0 is the list's header, 1 "全部"). */
	private static void panelRow(Host host, int pos) {
		// Clicks through the pull-to-refresh widget's inner ListView, passing a row view made by
		// the adapter, and uses the position as the id.
		ListView lv = ((PullToRefreshListView) host.find("popuplistView")).getRefreshableView();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		host.waitMs(300);
	}

	private static void tab(Host host, int n) {
		host.tap("tab" + n);
		host.waitMs(300);
	}

	@Test
	public void startOpensHomeOnlyOnceCityAndSubjectAreSavedAndRegistersForPush() {
		// An empty subject sends start-up to the city and subject chooser.
		saveLocal("110100", "");
		Host host = Host.launch(LoadingAct.class, null);
		host.waitMs(2500);
		host.top(UserLocalAct.class);

		saveLocal("110100", "11");
		host = Host.launch(LoadingAct.class, null);
		host.waitMs(1500);
		// After 1.5 s the splash is still in front, but it has already stored a device id for
		// push.
		host.top(LoadingAct.class);
		assertFalse(DataResource.getInstance().deviceId.isEmpty());
		// 2.3 s in total, by which time home has opened.
		host.waitMs(800);
		host.top(HomeFragmentAct.class);
		assertTrue(host.texts().contains("教师资格证小学"));
	}

	@Test
	public void tabsSwitchPagesAndTitleBar() {
		Host host = home("21");
		String t = host.texts();
		// The course tab shows courses but not practice papers; the paper tab below shows the
		// reverse.
		assertTrue(t, t.contains("教师招聘教育综合") && t.contains("发展心理学") && !t.contains("教育学原理练习一"));
		assertEquals(View.VISIBLE, titlePart(host, 2).getVisibility());

		tab(host, 2);
		t = host.texts();
		assertTrue(t, t.contains("教师招聘教育综合") && t.contains("教育学原理练习一") && !t.contains("发展心理学"));
		assertEquals(View.VISIBLE, titlePart(host, 2).getVisibility());

		tab(host, 3);
		t = host.texts();
		// the live switch instead of the title; times as the list shows them (parseTime)
		assertTrue(t, t.contains("全部直播") && t.contains("我的直播") && !t.contains("教师招聘教育综合"));
		assertTrue(t, t.contains("考前冲刺直播") && t.contains("2027-01-10 19:00 - 20:30"));
		assertEquals(View.GONE, titlePart(host, 2).getVisibility());
		assertEquals(View.GONE, titlePart(host, 3).getVisibility());

		tab(host, 4);
		t = host.texts();
		// On the My tab the screen texts begin with its own title line.
		assertTrue(t, t.startsWith("我\n") && t.contains("登录/注册") && !t.contains("考前冲刺直播"));
		assertEquals(View.GONE, titlePart(host, 2).getVisibility());
		assertEquals(View.VISIBLE, titlePart(host, 3).getVisibility());

		tab(host, 1);
		t = host.texts();
		assertTrue(t, t.contains("教师招聘教育综合") && t.contains("发展心理学") && !t.contains("登录/注册"));
	}

	@Test
	public void subjectPanelDrillDownSendsTheSubjectToCourseAndPaperLists() {
		Host host = home("21");
		tab(host, 2);
		tab(host, 1);
		tapTitle(host, 2);
		String t = host.texts();
		// The texts, joined by newlines, show the panel's rows in order: 全部, then the top-level
		// subjects.
		assertTrue(t, t.contains("全部\n教育学\n心理学"));
		// The panel's back button stays invisible at the top level.
		assertEquals(View.INVISIBLE, host.find("btn_catback").getVisibility());

		panelRow(host, 2); // 教育学, which has subjects below
		assertEquals("教育学", ((TextView) host.find("tv_catName")).getText().toString());
		assertTrue(host.texts().contains("全部\n教学论\n德育论"));
		// Going back restores the current subject's name and hides the back button again.
		host.tap("btn_catback");
		assertEquals("教育综合", ((TextView) host.find("tv_catName")).getText().toString());
		assertEquals(View.INVISIBLE, host.find("btn_catback").getVisibility());

		panelRow(host, 3); // 心理学, a leaf
		// Choosing a leaf closes the panel and filters the course list; the paper tab then follows
		// the same subject.
		assertEquals(View.GONE, host.find("popupleft").getVisibility());
		t = host.texts();
		assertTrue(t, t.contains("发展心理学") && !t.contains("教育学原理"));
		tab(host, 2);
		assertFalse(host.texts().contains("教育学原理练习一"));

		tapTitle(host, 2);
		panelRow(host, 2);
		// Choosing 全部 inside a subject applies that subject, including the subjects below it.
		panelRow(host, 1); // 全部 of 教育学
		t = host.texts();
		assertTrue(t, t.contains("教育学原理练习一"));
		tab(host, 1);
		t = host.texts();
		assertTrue(t, t.contains("教育学原理") && !t.contains("发展心理学"));
	}

	@Test
	public void rightButtonOpensSearchPaperMenuAndSettingsAfterLogOn() {
		Host host = home("11");
		tapTitle(host, 3);
		// On the course tab the right button opens search. That screen is finished, and settle()
		// lets home return to front.
		host.top(MySearchAct.class).finish();
		host.settle();

		tab(host, 4);
		tapTitle(host, 3);
		// Logged out, the My tab's right button leads to log-on; after log-on the same button
		// opens settings.
		host.top(LogonAct.class);
		host.logOn("13800138000", "123456");
		host.waitMs(1000);
		host.top(HomeFragmentAct.class);
		tapTitle(host, 3);
		host.top(MySeetingAct.class).finish();
		host.settle();

		tab(host, 2);
		tapTitle(host, 3);
		String t = host.texts();
		assertTrue(t, t.contains("已做试卷") && t.contains("错题") && t.contains("我的收藏"));
		host.tap("ll_paperfinish");
		host.top(PracticeFinishedAct.class).finish();
		host.settle();
		// Opening an entry closes the paper menu.
		assertEquals(View.GONE, host.find("ll_papermore").getVisibility());
		tapTitle(host, 3);
		host.tap("ll_paperwrong");
		// The wrong-answers entry opens the practice detail with type 4.
		assertEquals(4, host.top(PracticeDeatailAct.class).getIntent().getIntExtra("type", 0));
		host.top().finish();
		host.settle();
		tapTitle(host, 3);
		host.tap("ll_paperfav");
		host.top(PracticeMyFavAct.class);
	}

	@Test
	public void backTwiceWithinTwoSecondsOnHomeLeavesTheApp() {
		// Resets that state, so a press left over from an earlier test cannot count as the first.
		Host.newProcess(UtiltyHelper.class); // the last back press is process state
		Host host = home("11");
		HomeFragmentAct home = host.top(HomeFragmentAct.class);
		host.back();
		assertEquals("再按一次退出程序", host.newToasts());
		// 2.5 s is past the two-second window, so this press only shows the toast again.
		host.waitMs(2500);
		host.back();
		assertFalse(home.isFinishing());
		assertEquals("再按一次退出程序", host.newToasts());
		// This press comes 0.5 s after the last one, so it closes home and no activity is left.
		host.waitMs(500);
		host.back();
		assertTrue(home.isFinishing());
		assertNull(host.top());
	}

	@Test
	public void versionCheckForcesOrOffersTheUpdateAndRefusesAForeignPackage() {
		// The app's version code is 1200. A first bound of 1300 above it forces the update, and
		// declining with button2 closes the app.
		Host.server().setVersion(1300, 1400);
		Host host = home("11");
		assertTrue(host.texts().contains("已不再提供服务，请及时更新！"));
		host.tap("android:button2");
		assertNull(host.top());

		// A first bound below 1200 with a second bound above it only offers the update; declining
		// keeps home open.
		Host.server().setVersion(1100, 1300);
		host = home("11");
		assertTrue(host.texts().contains("已发布新版本，请及时更新！"));
		host.tap("android:button2");
		host.top(HomeFragmentAct.class);

		host = home("11");
		// The old download is deleted first, so a non-zero length shows a fresh fetch.
		File apk = new File(WSHttpRequest.BaseLocalPath + "/updata.apk");
		apk.delete();
		host.tap("android:button1");
		host.waitMs(1500);
		assertTrue("the package was fetched", apk.length() > 0);
		// The fetched package is not this app's, so no installer is started and no success toast
		// is shown.
		assertNull("no installer for a foreign package", host.external());
		assertNotEquals("升级成功", host.newToasts());
		host.top(HomeFragmentAct.class);

		Host.server().setVersion(0, 1300); // a zero bound skips the check
		host = home("11");
		assertFalse(host.texts().contains("请及时更新"));
	}
}
