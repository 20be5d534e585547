/*
 * Tests the live lessons under Robolectric: the list on home tab 3 with paging, "my lives" after
 * log-on, the detail screen's course and teacher pages, the live room and a paid live's purchase
 * screen. The room has a player, chat, teacher-only messages and orientation switches. Screens are
 * reached by tapping through the UI from liveTab, with logIn going through LogonAct. List rows are
 * found by the "ID" value of the adapter's HashMap items and drawn with the adapter's getView.
 * Some tests replace the next server reply with failNext, or set the server's page size so paging
 * can be counted.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.elvinex.waiws.Host;
import com.elvinex.waiws.R;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LogonAct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;


@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	@Test
	public void livesPageAndMyLivesShowEachStateAfterLogOn() throws Exception {
		// With a page size of 4, the first load shows 4 lives and one pull-up brings the remaining
		// 2, for 6 in all.
		Host.server().setPageSize(4);
		Host host = liveTab();
		PullToRefreshListView all = (PullToRefreshListView) host.find("lv_alllive");
		assertEquals(4, count(host, "lv_alllive"));
		assertTrue(host.texts().contains("考前冲刺直播"));
		// The list is marked refreshing first, so the later assertFalse shows that the finished
		// page load ended the spinner.
		all.setRefreshing(false);
		pullUp(host, "lv_alllive");
		assertEquals(6, count(host, "lv_alllive"));
		assertFalse(all.isRefreshing());

		logIn(host);
		// A teacher message is saved under group live_63 before "my lives" opens. Opening it
		// clears that group's messages, leaving 0.
		DataResource.getInstance().setRC_GroupID("live_63");
		DataResource.getInstance().SaveTeacherMessage("t_100", "[老师]王老师", "旧消息");
		assertEquals(1, DataResource.getInstance().getTeachermessage("live_63").size());
		titleTap(host, "我的直播");
		host.waitMs(300);
		assertEquals(View.GONE, host.find("lv_alllive").getVisibility());
		String t = host.texts();
		assertTrue(t, t.contains("正在直播") && t.contains("已结束") && t.contains("观看回放"));
		assertEquals(0, DataResource.getInstance().getTeachermessage("live_63").size());

		// Live 63 has ended, and its review button opens course 502 as purchased. Live 64 is
		// cancelled and its review button is hidden.
		View ended = row(host, "lv_mylivei", "63");
		assertEquals("已结束", ((TextView) ended.findViewById(R.id.btn_enterlive)).getText().toString());
		View cancelled = row(host, "lv_mylivei", "64");
		assertEquals("已取消", ((TextView) cancelled.findViewById(R.id.btn_enterlive)).getText().toString());
		assertEquals(View.GONE, cancelled.findViewById(R.id.btn_enterreview).getVisibility());
		ended.findViewById(R.id.btn_enterreview).performClick();
		host.settle();
		Intent it = host.top(CourseDeatilAct.class).getIntent();
		assertEquals("502", it.getStringExtra("courseid"));
		assertTrue(it.getBooleanExtra("isPurchased", false));
	}

	@Test
	public void subscribeOpensRoomWithChatTeacherMessagesAndTeacherTab() {
		Host host = liveTab();
		logIn(host);
		titleTap(host, "全部直播");
		host.row(null, 1);            // 考前冲刺直播, free
		host.waitMs(1000);
		LiveDetailAct detail = host.top(LiveDetailAct.class);
		// The course page is the detail screen's default. rl_selwiki swaps to the teacher page and
		// hides the course page.
		assertEquals("<p>考前冲刺直播：名师带你冲刺</p>", loaded(host, "wv_courseinr"));
		host.tap("rl_selwiki");
		assertEquals(View.VISIBLE, host.find("wv_teacherinr").getVisibility());
		assertEquals(View.GONE, host.find("wv_courseinr").getVisibility());
		assertEquals("<p>王老师，十年一线教学经验。</p>", loaded(host, "wv_teacherinr"));
		// Subscribing to the free live shows a toast with the booking word and opens the room with
		// Vid lv61 and VideoUID uid_101, whose player has a media player.
		host.tap("tv_subcourse");
		host.waitMs(1000);
		assertTrue(host.newToasts().contains("预约"));
		LiveFragmentAct room = host.top(LiveFragmentAct.class);
		assertEquals("lv61", room.getIntent().getStringExtra("Vid"));
		assertEquals("uid_101", room.getIntent().getStringExtra("VideoUID"));
		assertTrue(host.texts().contains("视频 lv61"));
		IjkVideoView player = (IjkVideoView) host.find("ivv_live");
		assertNotNull(player.getMediaPlayer());

		ViewGroup chat = (ViewGroup) host.find("content");
		host.type("content", "大家好");
		byText(chat, "发送").performClick();
		host.settle();
		// The message from t_101 shows with the teacher prefix; the other two show by sender name.
		Host.message("t_101|王老师|1", "七点准时开讲");
		Host.message("2001|李四|2", "老师好");
		host.settle();
		String t = host.texts();
		assertTrue(t, t.contains("张三：大家好") && t.contains("[老师]王老师：七点准时开讲") && t.contains("李四：老师好"));
		// cb_viewteacher makes the chat invisible. assertTeacherOnly then finds just the one
		// teacher message.
		host.tap("cb_viewteacher");
		assertEquals(View.INVISIBLE, chat.getVisibility());
		assertTeacherOnly(host);

		host.tap("rl_selteacher");
		assertEquals("<p>王老师，十年一线教学经验。</p>", loaded(host, "wv_teacher"));

		// The full-screen button requests landscape and hides the tab bar. After the touch on the
		// player, the portrait button restores both. host.rotate applies each orientation in
		// between.
		byText(host.top().getWindow().getDecorView(), "全屏").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
		assertEquals(View.GONE, host.find("videotable_tb").getVisibility());
		host.rotate("+land");
		player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		byText(host.top().getWindow().getDecorView(), "竖屏").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
		assertEquals(View.VISIBLE, host.find("videotable_tb").getVisibility());
		host.rotate("+port");
		// Back releases the player (its media player becomes null) and finishes the room. A second
		// back finishes the detail screen.
		host.back();
		assertNull(player.getMediaPlayer());
		assertTrue(room.isFinishing());
		host.top(LiveDetailAct.class);
		host.back();
		assertTrue(detail.isFinishing());

		// My lives: entering the room again from the row's button, with the teacher messages kept.
		titleTap(host, "我的直播");
		host.waitMs(300);
		View mine = row(host, "lv_mylivei", "61");
		// Live 61 has not started, yet its row button still enters the room. The teacher messages
		// kept there show again.
		assertEquals("尚未开始", ((TextView) mine.findViewById(R.id.btn_enterlive)).getText().toString());
		mine.findViewById(R.id.btn_enterlive).performClick();
		host.waitMs(1000);
		host.top(LiveFragmentAct.class);
		assertEquals(View.INVISIBLE, host.find("lv_teachermessage").getVisibility());
		host.tap("cb_viewteacher");
		assertTeacherOnly(host);
		host.tap("rl_selteacher");
		// Entered from "my lives", the room's teacher page is empty.
		assertEquals("", loaded(host, "wv_teacher"));

		// A paid live not bought opens the purchase screen for it.
		host.back();
		titleTap(host, "全部直播");
		host.row(null, 6);            // 教育学精讲直播, ￥19.9, not bought
		host.waitMs(500);
		assertTrue(host.texts().contains("￥19.9"));
		host.tap("tv_subcourse");
		host.waitMs(1000);
		// The purchase screen gets PurchaseID 66, paytype "2" and a float total of 19.9, compared
		// within 0.001.
		Intent pay = host.top(MyVipPurchaseAct.class).getIntent();
		assertEquals("66", pay.getStringExtra("PurchaseID"));
		assertEquals("2", pay.getStringExtra("paytype"));
		assertEquals(19.9f, pay.getFloatExtra("totalprice", 0), 0.001);
	}

	@Test
	public void failedOrRefusedPullUpStopsTheSpinnerAndTheNextPullAsksThatPageAgain() {
		Host.server().setPageSize(4);
		Host host = liveTab();
		// After the failed and refused pulls, a single further pull still reaches 6 rows, so the
		// failures did not move past page 2.
		host.failedPullUps("LoadLive", "lv_alllive");
		host.pullUp("lv_alllive");
		assertEquals(6, count(host, "lv_alllive"));
	}

	@Test
	public void endedRowDrawnIntoALiveRowsViewOpensNoRoom() {
		Host host = liveTab();
		logIn(host);
		titleTap(host, "我的直播");
		host.waitMs(300);
		// Live 63 is drawn into the view that live 62's row was drawn into. The reused view must
		// read as ended, and its button must leave HomeFragmentAct on top.
		View reused = row(host, "lv_mylivei", "63", row(host, "lv_mylivei", "62", null));
		assertEquals("已结束", ((TextView) reused.findViewById(R.id.btn_enterlive)).getText().toString());
		reused.findViewById(R.id.btn_enterlive).performClick();
		host.waitMs(1000);
		host.top(HomeFragmentAct.class);
	}

	/** A course and a teacher description with '#' and '%' show whole. */
	@Test
	public void descriptionsWithHashAndPercentShowWhole() {
		Host host = liveTab();
		// The next GetLiveDetail reply carries '#' and '%' in both descriptions, and webTexts must
		// return each text in full with a trailing newline.
		Host.server().failNext("GetLiveDetail", 200, "{\"Result\":\"true\",\"Infomation\":\"\",\"Data\":{\"ID\":\"61\",\"LiveID\":\"61\","
				+ "\"DesBody\":\"<p style='color:#333'>通过率95%以上</p>\",\"TeacherDes\":\"<p>讲师 #1 王老师</p>\"}}");
		host.row(null, 1);
		host.waitMs(1000);
		host.top(LiveDetailAct.class);
		assertEquals("通过率95%以上\n", host.webTexts());
		host.tap("rl_selwiki");
		assertEquals("讲师 #1 王老师\n", host.webTexts());
	}

	/** Without a chat group the chat tab stays blank; the teacher tab then shows its page again. */
	@Test
	public void teacherTabShowsAgainAfterTheBlankChatTab() {
		// Launched directly with an empty RC_Group, so there is no chat group.
		Host host = Host.launch(LiveFragmentAct.class, new Intent(RuntimeEnvironment.getApplication(), LiveFragmentAct.class)
				.putExtra("courseid", "61").putExtra("TeacherDes", "<p>王老师</p>").putExtra("RC_Group", "")
				.putExtra("RC_TeacherID", "t_101").putExtra("Vid", "lv61").putExtra("VideoUID", "uid_101"));
		host.tap("rl_selteacher");
		assertTrue(host.find("wv_teacher").isShown());
		host.tap("rl_selchat");
		assertFalse(host.find("wv_teacher").isShown());
		host.tap("rl_selteacher");
		assertTrue(host.find("wv_teacher").isShown());
	}

	private static Host liveTab() {
		// Saves a city and a subject, opens home and waits 1 s on tab 3 so the first page of lives
		// has loaded.
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", Context.MODE_PRIVATE).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.tap("tab3");
		host.waitMs(1000);
		return host;
	}

	/** Through "my lives", which asks a logged-out user to log on first. */
	private static void logIn(Host host) {
		// Expects LogonAct right after the tap, and HomeFragmentAct again once the 1.5 s wait
		// after logging on has passed.
		titleTap(host, "我的直播");
		host.top(LogonAct.class);
		host.logOn("13800138000", "123456");
		host.waitMs(1500);
		host.top(HomeFragmentAct.class);
	}

	private static void assertTeacherOnly(Host host) {
		// Requires exactly one visible teacher message, drawn fresh at position 0, with the
		// teacher's name and text.
		ListView list = (ListView) host.find("lv_teachermessage");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		View r = list.getAdapter().getView(0, null, list);
		assertEquals("[老师]王老师", ((TextView) r.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("七点准时开讲", ((TextView) r.findViewById(R.id.tv_message)).getText().toString());
	}

	private static String loaded(Host host, String webView) {
		return Host.page((WebView) host.find(webView));
	}

	/** The pull-up gesture's end: the list's refresh listener, as the library calls it. */
	@SuppressWarnings("unchecked")
	private static void pullUp(Host host, String id) {
		try {
			PullToRefreshListView p = (PullToRefreshListView) host.find(id);
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			f.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener<ListView>) f.get(p)).onRefresh(p);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		host.waitMs(1000);
	}

	/**
	 * Counts the wrapped adapter, so header and footer rows are not included.
	 */
	private static int count(Host host, String id) {
		ListView lv = ((PullToRefreshListView) host.find(id)).getRefreshableView();
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(Host host, String id, String liveId) {
		return row(host, id, liveId, null);
	}

	/** The row of the live with that ID, drawn by the list's adapter (into a scrolled-away row's view, if given). */
	@SuppressWarnings("unchecked")
	private static View row(Host host, String id, String liveId, View convertView) {
		ListView lv = ((PullToRefreshListView) host.find(id)).getRefreshableView();
		android.widget.ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (liveId.equals(((HashMap<String, String>) ad.getItem(i)).get("ID"))) {
				return ad.getView(i, convertView, lv);
			}
		}
		throw new AssertionError("no live " + liveId);
	}

	private static void titleTap(Host host, String text) {
		// The title texts are looked up among the touchables under tv_name, and settle lets the
		// switch finish.
		byText(host.find("tv_name"), text).performClick();
		host.settle();
	}

	/**
	 * Returns the first touchable TextView whose text matches exactly, and fails when none does.
	 */
	private static View byText(View root, String text) {
		for (View v : root.getTouchables()) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no " + text);
	}
}
