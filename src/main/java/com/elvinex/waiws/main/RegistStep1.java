/*
 * Registers an account from a phone number, a verification code and a password typed twice, and
 * leaves the user logged in. Input is checked locally before any request. A registration reply
 * carrying a token is used at once; otherwise a normal log-in runs with the same phone and
 * password. Both routes end in RegistDone, which sets the result for the calling screen and hands
 * the log-in data to UserHelper.LogonDone.
 */
package com.elvinex.waiws.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.RegexHelper;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.Title;

import org.json.JSONObject;

/**
 * 手机号注册。Started for a result by LogonAct: on success the user is logged in and the result
 * carries finished="true", so LogonAct closes too; back returns no data.
 */
public class RegistStep1 extends BaseAct {
	private Title title;
	private EditText phoneNumber, verifyCode, password, repassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist_step1);

		initViews();
	}

	private void initViews() {
		phoneNumber = findEditTextByID(R.id.phoneNumber_et);
		verifyCode = findEditTextByID(R.id.verifycode_et);
		password = findEditTextByID(R.id.password_et);
		repassword = findEditTextByID(R.id.repassword_et);
		findButtonByID(R.id.getcodebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetVerifyCode();
			}
		});
		findButtonByID(R.id.registbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Regist();
			}
		});
		title = (Title) findViewById(R.id.tv_name);
		title.setTitleClickListener(new Title.TitleListener() {
			@Override
			public void onLeftTitleClick(View v) {
				// Leaving by the title's left button sets no result, so the caller gets the
				// default canceled code with no data.
				finish();
			}
			@Override
			public void onRightTitleClick(View v) {}
			@Override
			public void onAllLiveClick(View v) {}
			@Override
			public void onMyLiveClick(View v) {}
		});
	}

	/**
	 * 手机号校验，同找回密码
	 */
	private boolean CheckPhone(String mphoneNumber) {
		// Empty input is checked first so the user gets the more specific prompt; isMobile would
		// also reject it.
		if (mphoneNumber.isEmpty()) {
			UtiltyHelper.AlertMsg(this, "请输入手机号码");
			return false;
		}
		// "13812345678" passes, while "12812345678" fails on its second digit.
		if (!RegexHelper.isMobile(mphoneNumber)) {
			UtiltyHelper.AlertMsg(this, "请输入正确的手机号码");
			return false;
		}
		return true;
	}

	private void GetVerifyCode() {
		String mphoneNumber = phoneNumber.getText().toString();
		if (!CheckPhone(mphoneNumber)) {
			return;
		}
		// Only the phone format is checked before asking for a code.
		UserHelper.getInstance().GetPhoneVerifyCode(mphoneNumber, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
				switch (task.result) {
					case Success:
						try {
							// The server's own message is shown; if the reply has no Infomation
							// key, the exception is only printed and the user sees nothing.
							UtiltyHelper.AlertMsg(RegistStep1.this, ((JSONObject) task.obj).getString("Infomation"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case Failed:
						UtiltyHelper.AlertMsg(RegistStep1.this, "获取验证码失败。");
						break;
				}
			}
		}, this);
	}

	private void Regist() {
		final String mphoneNumber = phoneNumber.getText().toString();
		final String mpassword = password.getText().toString();
		String mverifyCode = verifyCode.getText().toString();
		if (!CheckPhone(mphoneNumber)) {
			return;
		}
		// Checks stop at the first problem, in this order: code, empty password, mismatch, length;
		// so a short password typed two different ways reports the mismatch.
		if (mverifyCode.isEmpty()) {
			UtiltyHelper.AlertMsg(this, "请输入验证码");
		} else if (mpassword.isEmpty()) {
			UtiltyHelper.AlertMsg(this, "请输入密码");
		} else if (!mpassword.equals(repassword.getText().toString())) {
			UtiltyHelper.AlertMsg(this, "两次输入不一致。");
		} else if (mpassword.length() < 6) {
			// Length counts characters: "12345" is refused, "123456" passes.
			UtiltyHelper.AlertMsg(this, "请输入6位以上的密码。");
		} else {
			UserHelper.getInstance().UserRegist(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
					switch (task.result) {
						case Success:
							try {
								JSONObject ret = (JSONObject) task.obj;
								if (!ret.getString("Result").equals("true")) {
									UtiltyHelper.AlertMsg(RegistStep1.this, ret.getString("Infomation"));
								} else if (ret.optJSONObject("Data") != null && ret.getJSONObject("Data").has("token")) {
									RegistDone(ret.getJSONObject("Data"));
								} else {
									// The reply is not a log-in, so log in with the new account.
									Logon(mphoneNumber, mpassword);
								}
							} catch (Exception e) {
								// A malformed reply is only logged; the user gets no message and
								// stays on this screen.
								e.printStackTrace();
							}
							break;
						case Failed:
							UtiltyHelper.AlertMsg(RegistStep1.this, "注册失败。");
							break;
					}
				}
			}, this, mphoneNumber, mpassword, mverifyCode);
		}
	}

	private void Logon(String mphoneNumber, String mpassword) {
		// Logs in with the password just registered, captured as a final local in Regist.
		UserHelper.getInstance().LogonUser(mphoneNumber, mpassword, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
				switch (task.result) {
					case Success:
						try {
							JSONObject ret = (JSONObject) task.obj;
							if (ret.getString("Result").equals("true")) {
								RegistDone(ret.getJSONObject("Data"));
							} else {
								UtiltyHelper.AlertMsg(RegistStep1.this, ret.getString("Infomation"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case Failed:
						UtiltyHelper.AlertMsg(RegistStep1.this, "登录失败！");
						break;
				}
			}
		}, this);
	}

	/**
	 * The result is set first: LogonDone saves the log-in and finishes this screen.
	 */
	private void RegistDone(JSONObject data) {
		Intent intent = new Intent();
		intent.putExtra("finished", "true");
		// 0 is RESULT_CANCELED; success reaches the caller through the finished extra, not through
		// the code.
		setResult(0, intent);
		UserHelper.getInstance().LogonDone(data, this, 0);
	}
}
