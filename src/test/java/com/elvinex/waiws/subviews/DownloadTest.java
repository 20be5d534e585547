/*
 * Drives the course download screen, the my-downloads screens and the local download records
 * through the UI, under Robolectric. Most tests start from downloadScreen, which reaches
 * DownloadAct by logging on from course 503's detail screen. Rows are then drawn straight from a
 * list's adapter, and their buttons are clicked. Host.server().videos makes the video host hold a
 * download at 50%, release it or refuse it. Each check reads a row's status text or the
 * DownloadDBservice records of user 1024 for course 503. Status 1 goes with a running download, 2
 * after one pause press, 3 with a finished one and 4 after a switch to mobile data.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.R;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LoadingAct;
import com.elvinex.waiws.service.DownloadDBservice;
import com.elvinex.waiws.views.IjkFullVideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/** Course 503 (教师职业道德), logged in on its detail screen, then its download screen. */
	private Host downloadScreen() {
		// City and subject are saved before the launch, as the other tests here also do before
		// their first screen opens.
		Host.network("wifi");
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", Context.MODE_PRIVATE).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(CourseDeatilAct.class, new Intent(RuntimeEnvironment.getApplication(), CourseDeatilAct.class)
				.putExtra("courseid", "503").putExtra("isPurchased", false));
		CourseTest.waitFor(host, "第一讲 教师职业道德");
		host.row("lv_content", 1);   // members only: the log-in screen
		host.waitMs(300);
		CourseTest.logOn(host);
		// The download link is tapped only after logging on, and DownloadAct is then expected on
		// top with the lesson list loaded.
		host.tap("tv_download");
		host.top(DownloadAct.class);
		CourseTest.waitFor(host, "第一讲 教师职业道德");
		return host;
	}

	/**
	 * Positions count from the first data row because the wrapped adapter is read, not the header
	 * adapter. No convertView is passed, so each call binds a new view, and later checks read that
	 * view rather than one on screen.
	 */
	private static View row(Host host, String list, int pos) {
		ListView lv = ((PullToRefreshListView) host.find(list)).getRefreshableView();
		Adapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		return ad.getView(pos, null, lv);
	}

	/** Waits until the row's state reads text. */
	private static void waitStatus(Host host, View row, String text) {
		// Polls at most 30 times, 200 ms apart (about 6 s), then asserts so that a timeout reports
		// the expected and the actual text.
		for (int i = 0; i < 30 && !status(row).equals(text); i++) {
			host.waitMs(200);
		}
		assertEquals(text, status(row));
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.tv_downloadstatus)).getText().toString();
	}

	/**
	 * The 500 ms pause gives the screen time to react before the next check.
	 */
	private static void press(Host host, View row, int id) {
		row.findViewById(id).performClick();
		host.waitMs(500);
	}

	/**
	 * DOWN and UP both sit at y 10 with time 0. Equal x values act as a tap that opens a row,
	 * while 100 then 20 is a leftward swipe that exposes btn_del.
	 */
	private static void touch(Host host, View row, float downX, float upX) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, 10, 0));
		host.waitMs(300);
	}

	private static List<DownloadInfo> records() {
		// A null context is passed, and the false flag is kept the same in every call here so that
		// counts compare.
		return new DownloadDBservice(null).getDownloadFiles("1024", "503", false);
	}

	@Test
	public void downloadsTheLessonsTheUserMayPlayOverWifiOrAllowedMobileData() {
		Host host = downloadScreen();
		assertTrue(host.texts().contains("第一讲 教师职业道德"));
		View free = row(host, "lv_download", 0), members = row(host, "lv_download", 1), vip = row(host, "lv_download", 2);

		// On mobile data, with no usersetting allowing it, the free row is refused with a toast
		// and no record is written.
		Host.network("mobile");
		press(host, free, R.id.downloadbtn);
		assertEquals("已关闭非wifi网络下载。请在设置中打开。", host.newToasts());
		assertEquals(0, records().size());

		Host.network("wifi");
		// Held, the row stops at 50% with record status 1. Released, it reaches status 3 with
		// percent "100", and the course's name is added to the user's courses.
		Host.server().videos("hold");
		press(host, free, R.id.downloadbtn);
		waitStatus(host, free, "50%");
		assertEquals(1, records().get(0).getStatus());
		Host.server().videos("release");
		waitStatus(host, free, "下载完成");
		assertEquals(3, records().get(0).getStatus());
		assertEquals("100", records().get(0).getPercent());
		assertEquals("教师职业道德", new DownloadDBservice(null).getMyDownloadCourses("1024").get(0).get("coursename"));

		press(host, vip, R.id.downloadbtn);   // VIP of 111 not held
		// The VIP row ends as failed and a purchase dialog appears. button2, the dialog's negative
		// button, dismisses it.
		waitStatus(host, vip, "下载失败");
		assertTrue(host.texts().contains("是否现在购买会员"));
		host.tap("android:button2");

		// Once isAllow4gdownloadOpened is true, mobile data no longer blocks, so the members row
		// completes. That makes two records, because the failed VIP row left none.
		RuntimeEnvironment.getApplication().getSharedPreferences("usersetting", Context.MODE_PRIVATE).edit()
				.putBoolean("isAllow4gdownloadOpened", true).commit();
		Host.network("mobile");
		press(host, members, R.id.downloadbtn);
		waitStatus(host, members, "下载完成");
		assertEquals(2, records().size());
	}

	/** The video host answers an error: the row says so and the record is dropped. */
	@Test
	public void aFailedDownloadIsShownAndForgotten() {
		Host host = downloadScreen();
		View free = row(host, "lv_download", 0);
		Host.server().videos("refuse");
		press(host, free, R.id.downloadbtn);
		// The refused download shows a status that starts with the failure text, and its record is
		// gone (count 0).
		waitStatus(host, free, "下载失败:");
		assertEquals(0, records().size());
	}

	/** A lesson whose VIP value comes empty from the server downloads as a free one. */
	@Test
	public void aLessonWithAnEmptyVipValueDownloads() {
		Host.network("wifi");
		// This reply replaces the next CourseDetail answer with a single lesson, 9005, with Price
		// "0" and an empty IsVip. DownloadAct is launched directly, with no log-on.
		Host.server().failNext("api/Course/CourseDetail", 200, "{\"Result\":\"true\",\"Infomation\":\"\",\"Data\":{\"CourseInfo\":{\"Name\":\"教师职业道德\","
				+ "\"ViewCnt\":\"1\",\"CoverFile_Mobile\":\"\",\"CoverFile\":\"\",\"TypeName\":\"视频课\",\"Category_ID\":\"111\"},\"ContentList\":[{\"CContentID\":\"9005\","
				+ "\"Title\":\"第一讲 教师职业道德\",\"Price\":\"0\",\"IsVip\":\"\",\"ContentTime\":\"31\",\"CoverFile\":\"c.jpg\",\"Intor\":\"\"}]}}");
		Host host = Host.launch(DownloadAct.class, new Intent(RuntimeEnvironment.getApplication(), DownloadAct.class)
				.putExtra("courseid", "503").putExtra("coursename", "教师职业道德").putExtra("courseimg", ""));
		CourseTest.waitFor(host, "第一讲 教师职业道德");
		View free = row(host, "lv_download", 0);
		press(host, free, R.id.downloadbtn);
		waitStatus(host, free, "下载完成");
	}

	/** Progress of a download still reaches its row after an earlier row is deleted. */
	@Test
	public void aDownloadKeepsItsRowAfterAnEarlierRowIsDeleted() {
		Host host = downloadScreen();
		View free = row(host, "lv_download", 0), members = row(host, "lv_download", 1);
		// The free lesson is finished first, so on MyDownloadDetailAct it is row 0 and the held
		// members download is row 1.
		press(host, free, R.id.downloadbtn);
		waitStatus(host, free, "下载完成");
		Host.server().videos("hold");
		press(host, members, R.id.downloadbtn);
		waitStatus(host, members, "50%");
		// Started from the top activity, so DownloadAct stays below it.
		host.top().startActivity(new Intent(host.top(), MyDownloadDetailAct.class).putExtra("courseid", "503"));
		host.settle();
		host.top(MyDownloadDetailAct.class);
		View second = row(host, "lv_mydownload", 1);
		// Pressing pause, then refusing, gives a failed row. With hold set again, one more press
		// brings the same row back to 50%.
		press(host, second, R.id.downloadbtn);   // pause
		Host.server().videos("refuse");
		press(host, second, R.id.downloadbtn);
		waitStatus(host, second, "下载失败:");
		Host.server().videos("hold");
		press(host, second, R.id.downloadbtn);   // again, and the download runs
		waitStatus(host, second, "50%");
		View first = row(host, "lv_mydownload", 0);
		// Deleting the finished row 0 moves the running download to position 0. Its progress must
		// still reach that row when the download is released.
		touch(host, first, 100, 20);
		press(host, first, R.id.btn_del);
		View left = row(host, "lv_mydownload", 0);
		Host.server().videos("release");
		waitStatus(host, left, "下载完成");
	}

	/** The delete button of a course swiped open, never tapped, deletes that course's row. */
	@Test
	public void deletingACourseRowRemovesThatRow() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", Context.MODE_PRIVATE).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		host.tap("tab4");
		host.tap("tv_log");
		host.logOn("13800138000", "123456");
		host.waitMs(500);
		DownloadDBservice db = new DownloadDBservice(null);
		// Two finished records (status 3, percent "100"), for courses 503 and 502, are written
		// straight into the database with their course counts. This fills my downloads without any
		// download.
		for (String[] c : new String[][] { { "503", "教师职业道德", "9005", "v9005_a" }, { "502", "教育法律法规", "9003", "v9003_a" } }) {
			db.addDownloadFile(new DownloadInfo("1024", c[3], "0", c[0], c[2], "第一讲", "31", "", 3, "100", "2026-01-01 00:00:00"), 100);
			db.updateCourseCount("1024", c[0], c[1], "", "1");
		}
		host.tap("rl_myhuancun");
		host.top(MyDownloadAct.class);
		View second = row(host, "lv_mydownload", 1);
		String kept = ((TextView) row(host, "lv_mydownload", 0).findViewById(R.id.tv_coursename)).getText().toString();
		String gone = ((TextView) second.findViewById(R.id.tv_coursename)).getText().toString();
		// Only row 1 is swiped open and deleted. The name read from row 0 must stay, and row 1's
		// name must go.
		touch(host, second, 100, 20);
		press(host, second, R.id.btn_del);
		assertTrue(host.texts().contains(kept));
		assertFalse(host.texts().contains(gone));
	}

	@Test
	public void myDownloadsPauseOnMobileResumeOnWifiPlayAndDelete() {
		Host host = downloadScreen();
		View free = row(host, "lv_download", 0), members = row(host, "lv_download", 1);
		// Members finishes first, so the held free download is records().get(1).
		press(host, members, R.id.downloadbtn);
		waitStatus(host, members, "下载完成");
		Host.server().videos("hold");
		press(host, free, R.id.downloadbtn);
		waitStatus(host, free, "50%");
		assertEquals(1, records().get(1).getStatus());

		// Without the mobile allowance, the switch to mobile moves the running record from 1 to 4,
		// and going back to wifi returns it to 1.
		Host.network("mobile");
		host.waitMs(300);
		assertEquals(4, records().get(1).getStatus());
		Host.network("wifi");
		host.waitMs(300);
		assertEquals(1, records().get(1).getStatus());

		host.back();
		host.back();
		// Both screens are left and the app is started again from LoadingAct. The waits, 3 s in
		// all, let it reach HomeFragmentAct.
		host = Host.launch(LoadingAct.class, null);
		host.waitMs(2500);
		host.waitMs(500);
		host.top(HomeFragmentAct.class);
		host.tap("tab4");
		host.tap("rl_myhuancun");
		host.top(MyDownloadAct.class);
		// Both records, one finished and one paused, are counted under the course.
		assertTrue(host.texts().contains("共有2个视频"));
		touch(host, row(host, "lv_mydownload", 0), 100, 100);
		host.top(MyDownloadDetailAct.class);
		host.waitMs(500);
		View paused = row(host, "lv_mydownload", 1);   // the running one starts again
		waitStatus(host, paused, "50%");
		// One press moves the status from 1 to 2, and a second press moves it back to 1. After
		// release it reaches 3.
		press(host, paused, R.id.downloadbtn);
		assertEquals(2, records().get(1).getStatus());
		press(host, paused, R.id.downloadbtn);
		assertEquals(1, records().get(1).getStatus());
		Host.server().videos("release");
		waitStatus(host, paused, "下载完成");
		assertEquals(3, records().get(1).getStatus());

		// A tap on the finished row plays the stored video v9005_a full screen. Back returns to
		// the detail list.
		touch(host, paused, 100, 100);
		host.top(IjkFullVideoActivity.class);
		host.waitMs(300);
		assertTrue(host.texts().contains("本地视频 v9005_a"));
		host.back();
		host.top(MyDownloadDetailAct.class);

		touch(host, paused, 100, 20);   // swipe: the delete button
		press(host, paused, R.id.btn_del);
		// One record is left, and it is the other lesson. Deleting it too empties the records, and
		// the course leaves MyDownloadAct.
		assertEquals(1, records().size());
		assertTrue(host.texts().contains("第二讲 教师职业道德"));
		View last = row(host, "lv_mydownload", 0);
		touch(host, last, 100, 20);
		press(host, last, R.id.btn_del);
		assertEquals(0, records().size());
		host.back();
		host.top(MyDownloadAct.class);
		assertFalse(host.texts().contains("教师职业道德"));
	}
}
