/*
 * Robolectric tests of the wiki screen: its chapter menu with indented entries, paging with the
 * last and next arrows, menu taps that open a page or do nothing, the refusal of a VIP-only wiki
 * when logged out, a second wiki opened over the first, and a page body holding '#' and '%'.
 * waitFor polls a list until its reply arrives, and assertPage checks the web page's heading
 * together with both arrows' visibility.
 */
package com.elvinex.waiws.subviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WikiTest {

	@Test
	public void courseWikiOpensIndentedMenuAndPages() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CourseDeatilAct.class);
		it.putExtra("courseid", "502");
		// The course is opened directly, not purchased and without logging on.
		it.putExtra("isPurchased", false);
		Host host = Host.launch(CourseDeatilAct.class, it);
		waitFor(host, (ListView) host.find("lv_wiki"));
		host.tap("rl_selwiki");
		host.row("lv_wiki", 0);       // 教育法律法规要点 (free)
		WikiAct wiki = host.top(WikiAct.class);
		waitFor(host, (ListView) host.find("lv_wikicat"));
		assertTrue(host.texts().contains("教育法律法规要点"));

		ListView menu = (ListView) host.find("lv_wikicat");
		// Entries under a chapter carry four leading spaces, so the exact indented text is
		// compared.
		String[] titles = {"第一章 法律", "    1.1 教师法", "    1.2 义务教育法", "第二章 法规", "    2.1 未成年人保护法"};
		assertEquals(titles.length, menu.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			assertEquals(titles[i], ((TextView) row.findViewById(com.elvinex.waiws.R.id.tv_itemname)).getText().toString());
		}

		// On page 1 the back arrow is hidden and the next arrow shown.
		assertPage(host, "1.1 教师法", View.INVISIBLE, View.VISIBLE);
		host.tap("tv_next");
		assertPage(host, "1.2 义务教育法", View.VISIBLE, View.VISIBLE);
		host.tap("tv_last");
		assertPage(host, "1.1 教师法", View.INVISIBLE, View.VISIBLE);

		host.tap("btn_wikicat");
		assertEquals(View.VISIBLE, host.find("rl_popupleft").getVisibility());
		// Row 3 is 第二章 法规, a heading; the popup stays open and the page is unchanged.
		host.row("lv_wikicat", 3);    // a heading without a page: nothing opens
		assertEquals(View.VISIBLE, host.find("rl_popupleft").getVisibility());
		assertPage(host, "1.1 教师法", View.INVISIBLE, View.VISIBLE);
		// Page 3 is the last, so the popup closes as GONE and the next arrow is hidden.
		host.row("lv_wikicat", 4);    // page 3, the last
		assertEquals(View.GONE, host.find("rl_popupleft").getVisibility());
		assertPage(host, "2.1 未成年人保护法", View.VISIBLE, View.INVISIBLE);

		host.back();
		// Back finishes the wiki screen itself.
		assertTrue(wiki.isFinishing());
		host.top(CourseDeatilAct.class);
		host.row("lv_wiki", 1);       // 综合素质写作宝典: VIP only, logged out
		host.waitMs(1000);
		host.top(WikiAct.class);
		assertEquals("没有权限查看", host.newToasts());
		// A refused wiki shows the toast and leaves the menu empty.
		assertEquals(0, ((ListView) host.find("lv_wikicat")).getAdapter().getCount());
	}

	@Test
	public void aWikiScreenKeepsItsMenuWhenAnotherWikiOpensOverIt() {
		Host host = CourseTest.detail("503");
		host.row("lv_content", 1);    // members only: the log-in screen
		host.waitMs(300);
		CourseTest.logOn(host);
		host.top(CourseDeatilAct.class);
		host.tap("rl_selwiki");
		host.row("lv_wiki", 0);       // 教育法律法规要点
		ListView menu = (ListView) host.find("lv_wikicat");
		waitFor(host, menu);
		// A second WikiAct for another wid starts over the first; after back, the first screen's
		// menu still holds its own five rows, not the second's.
		host.top().startActivity(new Intent(RuntimeEnvironment.getApplication(), WikiAct.class)
				.putExtra("wid", "90").putExtra("Title", "教学原则速记"));
		host.settle();
		waitFor(host, (ListView) host.find("lv_wikicat"));
		host.back();
		host.top(WikiAct.class);
		assertEquals(5, menu.getAdapter().getCount());
		View row = menu.getAdapter().getView(0, null, menu);
		assertEquals("第一章 法律", ((TextView) row.findViewById(com.elvinex.waiws.R.id.tv_itemname)).getText().toString());
	}

	/** A page body with '#' and '%' shows whole. */
	@Test
	public void aPageWithHashAndPercentShowsWhole() {
		// failNext with status 200 serves this body as the next WikiContent reply; the page body
		// holds a '#' inside a style and a '%' in its text.
		Host.server().failNext("WikiContent", 200, "{\"Result\":\"true\",\"Infomation\":\"\",\"Data\":{\"template\":\"<html><body>{BODY}</body></html>\","
				+ "\"MenuList\":[],\"contents\":[{\"ID\":\"90_1\",\"PageNumber\":\"1\",\"Body\":\"<h3 style='color:#333'>1.1 教师法</h3><p>合格率95%以上</p>\"}]}}");
		Host host = Host.launch(WikiAct.class, new Intent(RuntimeEnvironment.getApplication(), WikiAct.class)
				.putExtra("wid", "90").putExtra("Title", "教育法律法规要点"));
		host.until(() -> !host.webTexts().isEmpty());
		// The shown text must hold the whole sentence, including the part after '%'.
		assertEquals("1.1 教师法 合格率95%以上\n", host.webTexts());
	}

	/** Until the list's reply has come (a loaded machine may take seconds). */
	private static void waitFor(Host host, ListView list) {
		// Polls at most 30 times 300 ms, about 9 s, and returns quietly when time runs out,
		// leaving the asserts that follow to fail.
		for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++) {
			host.waitMs(300);
		}
	}

	private static void assertPage(Host host, String heading, int last, int next) {
		// The page must start with <html> and contain the heading inside a plain <h3>.
		String html = Host.page((WebView) host.find("wv_wikiinfo"));
		assertTrue(html, html.contains("<h3>" + heading + "</h3>") && html.startsWith("<html>"));
		assertEquals(last, host.find("tv_last").getVisibility());
		assertEquals(next, host.find("tv_next").getVisibility());
	}
}
