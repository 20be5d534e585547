/*
 * Checks the splash screen's routing. A first run with nothing saved leads to the city and subject
 * chooser, and its choices are saved before home opens. A back press during the splash stops the
 * delayed start of any screen. An error reply to the first city request is followed by another
 * request, so the chooser still lists cities.
 */
package com.elvinex.waiws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.elvinex.waiws.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunChoosesCityAndSubjectThenLandsOnHome() {
		Host host = Host.launch(LoadingAct.class, null);
		host.waitMs(2500);
		UserLocalAct local = host.top(UserLocalAct.class);
		host.waitMs(300);
		// Each tap picks from the list as it is now, since the list is refilled after each choice.
		host.row("lv_local", 0);      // 北京
		host.row("lv_local", 0);      // 北京市, then the subjects
		host.row("lv_local", 0);      // 教师资格证
		host.row("lv_local", 1);      // 中学
		host.tap("btn_ok");
		host.waitMs(500);
		host.top(HomeFragmentAct.class);
		SharedPreferences p = local.getSharedPreferences("userlocal", 0);
		assertEquals("110100", p.getString("city", ""));
		// The city and subject chosen above are saved in userlocal.
		assertEquals("12", p.getString("kemu", ""));
		assertTrue(host.texts().contains("课程"));
	}

	@Test
	public void backOnTheSplashScreenOpensNoScreenLater() {
		Host host = Host.launch(LoadingAct.class, null);
		LoadingAct loading = host.top(LoadingAct.class);
		// Back is pressed within the 2.5 s delay, so the splash starts no activity afterwards.
		host.back();
		host.waitMs(2500);
		assertNull(shadowOf(loading).getNextStartedActivity());
	}

	@Test
	public void citiesAreFetchedAgainAfterAnErrorReplyToTheFirstCityRequest() {
		// Only the first CityTree request gets an error body with status 200.
		Host.server().failNext("api/Resource/CityTree", 200, Host.ERROR_REPLY);
		Host host = Host.launch(LoadingAct.class, null);
		host.waitMs(2500);
		host.top(UserLocalAct.class);
		host.waitMs(300);
		assertTrue(host.texts(), host.texts().contains("北京"));
	}
}
