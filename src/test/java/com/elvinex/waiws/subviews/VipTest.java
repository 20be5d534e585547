/*
 * Robolectric test following one VIP purchase end to end: a guest logs on from tab4's VIP entry,
 * opens a VIP lesson that is refused, and goes from the refusal dialog through the subject
 * chooser, a group's item list and the purchase screen to payment. The home activity and the
 * course detail are kept as references so that after payment the test checks those same screens
 * changed: the VIP set in DataResource, the home's private vipList and the badges on the course
 * and lesson rows. Helpers locate a row by its exact text through fresh adapter views.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.R;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LogonAct;
import com.elvinex.waiws.wxapi.WXPayEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

	/** A VIP lesson refused, the buy dialog, the chooser, my VIPs, a group's items, an unpaid then a paid order. */
	@Test
	public void buyingAVipFromARefusedLessonReachesHomeCourseListAndDetail() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", 0).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		// Kept to check later that log-on and payment come back to this same instance.
		HomeFragmentAct home = host.top(HomeFragmentAct.class);
		host.tap("tab4");
		// As a guest the VIP entry goes to LogonAct first.
		host.tap("rl_myvip");
		host.top(LogonAct.class);
		host.logOn("13800138000", "123456");
		host.until(() -> host.top() == home);
		host.tap("tab1");
		ListView courses = ((PullToRefreshListView) home.findViewById(R.id.lv_course)).getRefreshableView();
		host.until(() -> courses.getAdapter().getCount() > 2);
		// Before buying, both the course row and the lesson row show the VIP badge.
		assertEquals(View.VISIBLE, badge(courses, "教师职业道德"));
		host.row(null, pos(courses, "教师职业道德"));
		CourseDeatilAct detail = host.top(CourseDeatilAct.class);
		ListView lessons = (ListView) detail.findViewById(R.id.lv_content);
		host.until(() -> lessons.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, badge(lessons, "第三讲 教师职业道德"));
		host.row("lv_content", pos(lessons, "第三讲 教师职业道德"));
		host.until(() -> host.texts().contains("您还不是会员"));
		assertTrue(host.texts().contains("您还不是会员"));
		// android:button1 is the positive button of the platform's alert dialog; here it leads to
		// the VIP screen's subject chooser.
		host.tap("android:button1");
		host.until(() -> host.texts().contains("请选择科目"));

		// Three categories: the chooser asks, 小学 builds its two sections.
		host.top(MyVipAct.class);
		assertTrue(host.texts().contains("请选择科目"));
		// Row 0 picks the first category; only that category's VIPs are listed, not another
		// category's.
		host.row(null, 0);
		String t = host.texts();
		assertTrue(t, t.contains("全科VIP") && t.contains("小学全科VIP一年") && t.contains("398") && t.contains("小学单科VIP一年"));
		assertFalse(t.contains("中学全科VIP一年"));
		host.tap("rl_selmyvip");
		// My VIPs shows the 2030 expiry and leaves out the 2020 entry.
		host.until(() -> host.texts().contains("2030-12-31"));
		t = host.texts();
		assertTrue(t, t.contains("到期日期") && t.contains("教育综合VIP一年") && t.contains("2030-12-31"));
		assertFalse(t.contains("2020-01-01"));
		host.tap("rl_selallvip");
		host.click("小学单科VIP一年");

		host.top(MyVipSublistAct.class);
		t = host.texts();
		assertTrue(t, t.contains("综合素质VIP一年") && t.contains("教育教学知识与能力VIP一年"));
		// With nothing selected the confirm button refuses with a toast and stays on this screen.
		host.tap("btn_concfirmsubvip");
		assertEquals("请选择至少一个购买项。", host.newToasts());
		host.row(null, 1);
		host.tap("btn_concfirmsubvip");

		host.top(MyVipPurchaseAct.class);
		assertTrue(host.texts().contains("128"));
		BackendServer server = Host.server();
		// The order number before the tap shows that a failed payment still creates a new order.
		String before = server.lastOrderNo();
		host.tap("btn_concfirmpurchase");
		host.until(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(before, server.lastOrderNo());
		assertEquals("支付失败！", host.newToasts());
		host.top(MyVipPurchaseAct.class);
		// After the failed payment the bought id is not yet in the VIP set.
		assertFalse(DataResource.getInstance().getVipset().contains("111"));

		// The payment entry answers success and the server marks the next order paid, so the
		// second tap completes.
		WXPayEntryActivity.answerForTest("success");
		server.payNextOrder();
		host.tap("btn_concfirmpurchase");
		host.until(() -> DataResource.getInstance().getVipset().contains("111"));
		host.waitMs(200);
		assertEquals("支付成功！", host.newToasts());
		// Payment closes the purchase screens and returns to the very detail the test opened.
		assertTrue(host.top() == detail);
		HashSet<String> vips = DataResource.getInstance().getVipset();
		// The new VIP joins the one the account already had, while the group's other item, not
		// bought, stays out.
		assertTrue(vips.toString(), vips.contains("111") && vips.contains("211") && !vips.contains("112"));
		assertTrue(homeVips(home).contains("111"));
		assertEquals(View.INVISIBLE, badge(courses, "教师职业道德"));
		assertEquals(View.INVISIBLE, badge(lessons, "第三讲 教师职业道德"));
	}

	/**
	 * Reads HomeFragmentAct's private vipList by reflection, so the test sees the set the home
	 * screen itself holds.
	 */
	@SuppressWarnings("unchecked")
	private static HashSet<String> homeVips(Activity home) throws Exception {
		Field f = HomeFragmentAct.class.getDeclaredField("vipList");
		f.setAccessible(true);
		return (HashSet<String>) f.get(home);
	}

	/** Position of the row showing text (header rows count). */
	private static int pos(AdapterView<?> list, String text) {
		// Builds each row with getView(i, null, list) rather than reading attached children, so
		// rows off screen are found too; fails when no row shows the text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text) != null) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Visibility of the VIP badge (iv_level) on the row showing text. */
	private static int badge(AdapterView<?> list, String text) {
		// A freshly built row reflects the adapter's current data, so the badge read after payment
		// shows the updated state.
		return list.getAdapter().getView(pos(list, text), null, list).findViewById(R.id.iv_level).getVisibility();
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals text; null when none,
	 * which pos treats as no match.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
