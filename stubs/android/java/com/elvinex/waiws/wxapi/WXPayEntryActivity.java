// Stand-in for the payment SDK's answer screen: a billing stand-in that takes no money and answers unpaid; only a test's own call makes it answer otherwise.
package com.elvinex.waiws.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
	// The answer a test asked for, used by the next payment only.
	private static String testAnswer;

	/** For tests only: the next payment answers with this pay_result (e.g. "success"); later ones answer "fail" again. */
	public static synchronized void answerForTest(String payResult) {
		testAnswer = payResult;
	}

	private static synchronized String takeTestAnswer() {
		String answer = testAnswer;
		testAnswer = null;
		return answer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		String answer = takeTestAnswer();
		if (answer != null) {
			data.putExtra("pay_result", answer);
		} else {
			data.putExtra("pay_result", "fail");
			data.putExtra("extra_msg", "未接入支付渠道，未付款");
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
