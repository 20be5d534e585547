package com.elvinex.waiws.main;

import static org.junit.Assert.assertEquals;

import com.elvinex.waiws.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPsNumberTest {

	@Test
	public void onlyAMainlandMobileNumberIsSent() {
		Host host = Host.launch(ForgetPsAct.class, null);
		host.tap("forgetpsbtn");
		assertEquals("请输入手机号码", host.newToasts());
		// 10 digits, 12 digits, leading 12, leading 2 and a letter are each refused with the same
		// toast.
		for (String bad : new String[] { "1380013800", "138001380001", "12800138000", "23800138000", "1380013800a" }) {
			host.type("phoneNumber_et", bad);
			host.tap("forgetpsbtn");
			assertEquals(bad, "请输入正确的手机号码", host.newToasts());
		}
	}
}
