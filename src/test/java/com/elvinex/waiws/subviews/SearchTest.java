package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Logged in (VIP 211): empty text refused; the three tabs by text; a pull-up brings the next page; a new search starts at page 1; rows open their screens. */
	@Test
	public void searchesThreeTabsPagesAndOpensRows() {
		Host host = openSearch();
		host.tap("tv_search");
		host.waitMs(200);
		assertEquals("请输入搜索内容", host.newToasts());
		// Before any search the tab titles carry no count.
		assertFalse(((TextView) host.find("tv_vedio")).getText().toString().contains("("));

		host.type("et_searchcontent", "学");
		host.tap("tv_search");
		// The three counts may show at different times; all three are waited for.
		host.until(() -> host.texts().contains("讲义(2)") && host.texts().contains("题库(5)") && host.texts().contains("课程(8)"));
		String t = host.texts();
		assertTrue(t, t.contains("课程(8)") && t.contains("题库(5)") && t.contains("讲义(2)"));
		ListView courses = list(host, "lv_vedio");
		// The adapter also counts the header and footer, hence the minus 2; 5 of 8 fit on page 1.
		assertEquals(5, courses.getAdapter().getCount() - 2);

		pullUp(host, "lv_vedio");
		// The second page adds the other 3: 5 + 3 = 8.
		host.until(() -> courses.getAdapter().getCount() - 2 == 8);
		assertEquals(8, courses.getAdapter().getCount() - 2);
		assertTrue(host.texts().contains("课程(8)"));

		host.type("et_searchcontent", "教育");
		host.tap("tv_search");
		host.until(() -> host.texts().contains("讲义(2)") && host.texts().contains("题库(2)") && host.texts().contains("课程(4)"));
		assertTrue(host.texts().contains("课程(4)"));
		// A new search starts again at page 1; its 4 results fit in one page of 5.
		assertEquals(4, courses.getAdapter().getCount() - 2);

		tapRow(host, courses, "教育学原理");
		Bundle b = host.top(CourseDeatilAct.class).getIntent().getExtras();
		assertEquals("518", b.getString("courseid"));
		assertTrue(b.getBoolean("isPurchased"));
		host.back();

		host.tap("rl_selpractice");
		host.waitMs(100);
		tapRow(host, list(host, "lv_practice"), "教育学原理练习一");
		b = host.top(PracticeDeatailAct.class).getIntent().getExtras();
		assertEquals("305", b.getString("PID"));
		assertEquals(1, b.getInt("type"));
		host.until(() -> host.texts().contains("交卷"));   // loaded: back now closes the paper, not its loading dialog
		host.back();

		host.tap("rl_selwiki");
		host.waitMs(100);
		tapRow(host, list(host, "lv_wiki"), "教育学名家名著");
		b = host.top(WikiAct.class).getIntent().getExtras();
		assertEquals("91", b.getString("wid"));
		assertEquals("教育学名家名著", b.getString("Title"));
	}

	/** The text goes to the server as typed: "&" and "#" do not cut it short. */
	@Test
	public void searchTextKeepsItsSpecialCharacters() {
		Host host = openSearch();
		for (String text : new String[] { "教育&学", "教育#学" }) {
			host.type("et_searchcontent", text);
			host.tap("tv_search");
			host.until(() -> host.texts().contains("课程(0)") && host.texts().contains("讲义(0)"));
			assertTrue(host.texts(), host.texts().contains("课程(0)\n题库(0)\n讲义(0)"));
		}
	}

	/** A pull-up whose load fails (a failed request, then an error reply) ends; the next pull brings page 2. */
	@Test
	public void aFailedPullEndsAndTheNextAsksForThatPageAgain() {
		Host host = openSearch();
		host.type("et_searchcontent", "学");
		host.tap("tv_search");
		host.until(() -> host.texts().contains("讲义(2)") && host.texts().contains("题库(5)") && host.texts().contains("课程(8)"));
		PullToRefreshListView v = (PullToRefreshListView) host.find("lv_vedio");
		ListView courses = v.getRefreshableView();
		// First a 500 status, then a 200 with an error body; both end the pull with no rows added.
		Host.server().failNext("api/Users/Search", 500, null);
		refresh(host, v);
		Host.server().failNext("api/Users/Search", 200, Host.ERROR_REPLY);
		refresh(host, v);
		assertEquals("出错", host.newToasts());
		// Still the 5 first-page rows after both failures.
		assertEquals(5, courses.getAdapter().getCount() - 2);
		refresh(host, v);
		// The next pull asks for page 2 again and gets the other 3.
		assertEquals(8, courses.getAdapter().getCount() - 2);
	}

	/** A pull-up's end, as the library does it: the list shows it refreshes and calls its listener, until the load ends it. */
	@SuppressWarnings("unchecked")
	private static void refresh(Host host, PullToRefreshListView v) {
		// False shows the refreshing state without scrolling to it.
		v.setRefreshing(false);
		try {
			// The listener is private to the library, so it is called directly, as a pull would.
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			f.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener<ListView>) f.get(v)).onRefresh(v);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		host.until(() -> !v.isRefreshing());
		assertFalse(v.isRefreshing());
	}

	/** Logged in (VIP 211), the search screen from the 我 tab. */
	private static Host openSearch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", 0).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		Host.server().setPageSize(5);
		host.waitMs(500);
		host.tap("tab4");
		host.tap("tv_log");
		host.logOn("13800138000", "123456");
		host.until(() -> host.top() instanceof HomeFragmentAct);
		host.tap("rl_mysearch");
		host.top(MySearchAct.class);
		return host;
	}

	private static ListView list(Host host, String id) {
		return ((PullToRefreshListView) host.find(id)).getRefreshableView();
	}

	/** The user's swipe up, once to reach the end of the list and once to pull past it (the next page loads). */
	private static void pullUp(Host host, String id) {
		PullToRefreshListView v = (PullToRefreshListView) host.find(id);
		// Starts 10 px above the bottom; 10 moves of 40 px each end 400 px higher.
		float x = v.getWidth() / 2f, y = v.getHeight() - 10;
		// The first swipe reaches the list end; only the second pulls past it.
		for (int n = 0; n < 2; n++) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
			if (n == 0) {
				// Lets the first swipe settle before the second begins.
				host.waitMs(300);
			}
		}
		// The second swipe must start the load at once.
		assertTrue(v.isRefreshing());
		host.until(() -> !v.isRefreshing());
		assertFalse(v.isRefreshing());
	}

	private static void tapRow(Host host, ListView lv, String text) {
		int p = pos(lv, text);
		// The view is built afresh from the adapter, and its position also serves as the id.
		assertTrue(lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p));
		host.settle();
	}

	/** Position of the row showing text (header rows count). */
	private static int pos(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given text.
	 */
	private static boolean find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
