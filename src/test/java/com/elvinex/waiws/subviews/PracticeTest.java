/*
 * Robolectric tests drive the paper screens through a Host that launches activities, taps views by
 * id name and reads their texts, while Host.server() sets how many rows each list page holds. Each
 * test starts from homeOnPapers, which saves a city and subject, logs a guest on from the paper
 * tab and returns to the home screen. Helpers then answer paper 301 with one wrong answer (handIn,
 * answer), favourite papers, open the title menu and count a list's data rows. A page size is set
 * before the list it shapes loads, so a pull-up reveals the next page.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvinex.waiws.Host;
import com.elvinex.waiws.R;
import com.elvinex.waiws.main.HomeFragmentAct;
import com.elvinex.waiws.main.LogonAct;
import com.elvinex.waiws.views.CircleProgressView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	/**
	 * Home with the saved city and subject (小学) on the paper tab; a guest's tap on a paper asks to
	 * log in first, through LogonAct.
	 */
	private static Host homeOnPapers() {
		// The city and subject are written before Host.launch so the home screen finds them when
		// it starts; commit() writes them at once rather than in the background.
		RuntimeEnvironment.getApplication().getSharedPreferences("userlocal", 0).edit()
				.putString("city", "110100").putString("kemu", "11").commit();
		Host host = Host.launch(HomeFragmentAct.class, null);
		host.waitMs(500);
		host.tap("tab2");
		host.waitMs(300);
		// Tapping row 1 as a guest is the way in to LogonAct; after logging on the test is back on
		// home, and each test opens its paper itself.
		host.row(null, 1);
		host.top(LogonAct.class);
		host.logOn("13800138000", "123456");
		host.waitMs(500);
		host.top(HomeFragmentAct.class);
		return host;
	}

	/**
	 * Clicks the first visible ImageView among the title bar's children and lets the UI settle. On
	 * the home paper tab this opens the "more" menu, and on a paper it toggles the favourite; when
	 * no image is shown it fails with an AssertionError.
	 */
	private static void titleRight(Host host) {
		ViewGroup t = (ViewGroup) host.find("tv_name");
		for (int i = 0; i < t.getChildCount(); i++) {
			if (t.getChildAt(i) instanceof ImageView && t.getChildAt(i).isShown()) {
				t.getChildAt(i).performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no title button");
	}

	/** The paper tab's "more" menu, then one of its rows. */
	private static void more(Host host, String id) {
		titleRight(host);
		host.tap(id);
	}

	/** Pages one paper at a time and favourites the papers in rows 2 and 3. */
	private static void favouritePapersTwoAndThree(Host host) {
		// Page size 1 is set before the favourites list loads, so My Favourites later shows one
		// paper per page: one row, then two after a pull-up.
		Host.server().setPageSize(1);
		for (int pos = 2; pos <= 3; pos++) {
			host.row(null, pos);
			host.waitMs(500);
			host.top(PracticeDeatailAct.class);
			// Drains earlier toasts so the next newToasts() holds only the favourite's reply.
			host.newToasts();
			titleRight(host);
			host.waitMs(300);
			assertEquals("收藏成功", host.newToasts());
			host.back();
		}
	}

	/**
	 * Counts data rows only: the wrapped ListView's count less its header and footer views, so a
	 * list holding one paper gives 1.
	 */
	private static int rows(Host host, String list) {
		ListView l = ((PullToRefreshListView) host.find(list)).getRefreshableView();
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static String html(Host host) {
		return Host.page((WebView) host.find("wv_question"));
	}

	/** Answers paper 301 (小学综合素质真题一, keys C, B, ABD) with one wrong and submits it. */
	private static void answer(Host host) {
		handIn(host);
		host.tap("btn_submitpaper");
		host.waitMs(500);
	}

	/** Answers paper 301 with one wrong and opens the preview. */
	private static void handIn(Host host) {
		host.waitMs(500);
		host.top(PracticeDeatailAct.class);
		// Each tv_next moves one question, so after two answers the counter reads 3/3; the second
		// answer, A, is the wrong one, leaving 2 of 3 right.
		assertTrue(host.texts().contains("单项选择题  1/3"));
		assertTrue(html(host).contains("学生观"));
		host.type("et_answer", "C");
		host.tap("tv_next");
		host.type("et_answer", "A");
		host.tap("tv_next");
		assertTrue(host.texts().contains("多项选择题  3/3"));
		host.type("et_answer", "ABD");
		host.tap("btn_handin");
		host.top(PracticePreview.class);
	}

	/** The id of the drawable behind a question cell. */
	private static int background(View cell) {
		// Robolectric's shadow records the resource id a drawable was created from, so cells are
		// compared by R.drawable id rather than by drawable object.
		return shadowOf(cell.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theLastQuestionShowsInItsTypeSectionInPreviewAndReport() {
		Host host = homeOnPapers();
		host.row(null, 1);
		handIn(host);
		// The preview groups cells by question type and numbers them within each group, so
		// question 3 shows as 多项选择题 1.
		assertTrue(host.texts(), host.texts().contains("单项选择题\n1\n2\n多项选择题\n1\n"));
		List<View> cells = host.shown("tv_qnum");
		assertEquals(3, cells.size());
		// Tapping the third cell jumps back to question 3 of 3; handing in again then returns to
		// the preview before submitting.
		cells.get(2).performClick();
		host.settle();
		assertTrue(host.texts().contains("多项选择题  3/3"));
		host.tap("btn_handin");
		host.tap("btn_submitpaper");
		host.waitMs(500);
		assertTrue(host.texts().contains("答题报告"));
		cells = host.shown("tv_qnum");
		// In the report the cell backgrounds mark right and wrong: only the second cell, answered
		// A, is wrong.
		assertEquals(R.drawable.bg_question_right, background(cells.get(0)));
		assertEquals(R.drawable.bg_question_wrong, background(cells.get(1)));
		assertEquals(R.drawable.bg_question_right, background(cells.get(2)));
	}

	@Test
	public void paperListPagesAndAnAnswerIsGradedReviewedAndListed() throws Exception {
		// With two papers per page the first load shows 2 rows and one pull-up adds the third.
		Host.server().setPageSize(2);
		Host host = homeOnPapers();
		assertEquals(2, rows(host, "lv_practice"));
		host.pullUp("lv_practice");
		assertEquals(3, rows(host, "lv_practice"));
		assertTrue(host.texts().contains("教育教学知识与能力真题一"));
		host.row(null, 1);
		answer(host);

		PracticePreview preview = host.top(PracticePreview.class);
		assertTrue(host.texts().contains("答题报告"));
		// CircleProgressView's private progress field is read by reflection; 2 right out of 3 is
		// 66.7%, which the report holds as 67.
		Field f = CircleProgressView.class.getDeclaredField("progress");
		f.setAccessible(true);
		assertEquals(67, f.getInt(preview.findViewById(R.id.cpb_circleProgressbar)));
		// 错题: only the second question, with the user's and the right answer.
		host.tap("tv_viewwrong");
		host.waitMs(500);
		host.top(PracticeDeatailAct.class);
		// The wrong-answer view holds only question 2, so its counter reads 1/1.
		assertTrue(host.texts(), host.texts().contains("单项选择题  1/1"));
		assertTrue(host.texts().contains("你的答案：A\n正确答案：B"));
		assertTrue(html(host).contains("教师职业道德"));
		host.back();
		// 全部解析
		host.tap("tv_viewall");
		host.waitMs(500);
		assertTrue(host.texts().contains("单项选择题  1/3"));
		assertTrue(host.texts().contains("你的答案：C\n正确答案：C"));
		// In the full review the paper is read only: the hand-in button is hidden.
		assertFalse(host.find("btn_handin").isShown());
		host.back();
		host.back();	// the handed-in paper closes with the preview
		host.top(HomeFragmentAct.class);

		// 错题本 lists the wrong question with its content.
		more(host, "ll_paperwrong");
		host.waitMs(500);
		host.top(PracticeDeatailAct.class);
		assertTrue(html(host).contains("教师职业道德"));
		host.back();

		// 已完成: the attempt with rate and time; view is type 2, redo is type 1.
		Host.server().setPageSize(1);
		more(host, "ll_paperfinish");
		host.waitMs(500);
		host.top(PracticeFinishedAct.class);
		assertEquals(1, rows(host, "lv_practicefinished"));
		String t = host.texts();
		// The row's texts, joined by newlines in view order, must hold the title, rate, counts and
		// time in this order.
		assertTrue(t, t.contains("小学综合素质真题一\n正确率\n67%\n已答\n2\n/\n3\n题\n小于1分钟"));
		ListView l = ((PullToRefreshListView) host.find("lv_practicefinished")).getRefreshableView();
		View row = l.getChildAt(1);	// below the list's header
		// View opens the attempt from question 1 with the user's answer and the key shown
		// together.
		row.findViewById(R.id.tv_view).performClick();
		host.settle();
		host.waitMs(500);
		assertTrue(host.texts().contains("单项选择题  1/3\n你的答案：C\n正确答案：C"));
		host.back();
		// Redo starts the same paper afresh; answering it submits a second attempt.
		row.findViewById(R.id.tv_reanswer).performClick();
		host.settle();
		answer(host);
		host.back();	// the report closes the paper too
		host.top(PracticeFinishedAct.class);
		host.waitMs(300);
		// The reloaded list still shows one row per page; only the pull-up brings the second
		// attempt.
		assertEquals(1, rows(host, "lv_practicefinished"));
		host.pullUp("lv_practicefinished");
		assertEquals(2, rows(host, "lv_practicefinished"));
	}

	@Test
	public void favouriteToggleAddsAndRemovesPaperInMyFavouritesPaged() {
		Host host = homeOnPapers();
		favouritePapersTwoAndThree(host);
		more(host, "ll_paperfav");
		host.waitMs(500);
		host.top(PracticeMyFavAct.class);
		assertEquals(1, rows(host, "lv_practicemyfav"));
		assertTrue(host.texts().contains("教育教学知识与能力真题一"));
		host.pullUp("lv_practicemyfav");
		assertEquals(2, rows(host, "lv_practicemyfav"));
		assertTrue(host.texts().contains("小学综合素质模拟一"));
		// Row 1 is 教育教学知识与能力真题一, the paper the last check finds gone; it opens for answering, with
		// btn_handin shown.
		host.row(null, 1);
		host.waitMs(500);
		host.top(PracticeDeatailAct.class);
		assertTrue(host.find("btn_handin").isShown());
		// The same title button now removes the favourite.
		titleRight(host);
		host.waitMs(300);
		assertEquals("取消收藏成功", host.newToasts());
		host.back();
		// Two backs leave the paper and the favourites screen; reopening from the menu reloads the
		// list, now with one row.
		host.back();
		more(host, "ll_paperfav");
		host.waitMs(500);
		assertEquals(1, rows(host, "lv_practicemyfav"));
		assertFalse(host.texts().contains("教育教学知识与能力真题一"));
	}

	/**
	 * A pull-up whose load fails (a failed request, then an error reply) ends the pull and keeps
	 * the rows; the next pull asks for the same page again. Favourites, then finished papers.
	 */
	@Test
	public void aFailedPullEndsAndTheNextPullAsksForThatPageAgain() {
		Host host = homeOnPapers();
		favouritePapersTwoAndThree(host);
		more(host, "ll_paperfav");
		host.waitMs(500);
		// failedPullUps drives failing pulls against LoadFavoritePapers; the count stays at the
		// first page's 1 and the next pull still gets page 2.
		host.failedPullUps("LoadFavoritePapers", "lv_practicemyfav");
		assertEquals(1, rows(host, "lv_practicemyfav"));
		host.pullUp("lv_practicemyfav");
		assertEquals(2, rows(host, "lv_practicemyfav"));
		host.back();

		// Back on home, a paper is answered so the finished list has an attempt to page through.
		host.row(null, 1);
		answer(host);
		host.back();
		more(host, "ll_paperfinish");
		host.waitMs(500);
		// The same failing pulls against LoadMyPapers leave the finished list at its single row.
		host.failedPullUps("LoadMyPapers", "lv_practicefinished");
		assertEquals(1, rows(host, "lv_practicefinished"));
	}

	@Test
	public void paperDetailFailureIsShown() {
		Host host = homeOnPapers();
		// Starts the paper screen straight from the current activity with a PID the server has no
		// paper for, so the failure shows its toast and no hand-in button.
		host.top().startActivity(new Intent(host.top(), PracticeDeatailAct.class)
				.putExtra("PID", "999").putExtra("Title", "无").putExtra("type", 1));
		host.settle();
		host.waitMs(500);
		assertEquals("试卷不存在", host.newToasts());
		assertFalse(host.find("btn_handin").isShown());
	}
}
