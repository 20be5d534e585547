/*
 * Lets a user request a password reset by phone number. The button validates the entered number
 * and, if it passes, calls UserHelper.ForgetPassword with a Handler that shows the server's reply.
 * The screen closes after a successful reset or on the title bar's left button, and stays open
 * after any validation or server error.
 */
package com.elvinex.waiws.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.RegexHelper;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.Title;

import org.json.JSONObject;

public class ForgetPsAct extends BaseAct{
    private Title title;
    private Button forgetpsbtn;
    private EditText phoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgetps);

        initViews();
    }
    /**
     * Of the Title callbacks, only the left title action does anything; the others are empty.
     */
    private void initViews(){
        phoneNumber = findEditTextByID(R.id.phoneNumber_et);
        forgetpsbtn = findButtonByID(R.id.forgetpsbtn);
        forgetpsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             SendPSToPhone();
            }
        });
        title = (Title)findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                finish();
            }
            @Override
            public void onRightTitleClick(View v) {
            }
            @Override
            public void onAllLiveClick(View v) {

            }
            @Override
            public void onMyLiveClick(View v) {

            }
        });
    }

    /**
     * 校验手机号后提交重置密码请求
     */
    private void SendPSToPhone() {
        String mphoneNumber = phoneNumber.getText().toString();
        // Checks run in order: an empty field and a number rejected by RegexHelper.isMobile each
        // show their own alert, and no request is sent.
        if (mphoneNumber.isEmpty()) {
            UtiltyHelper.AlertMsg(this, "请输入手机号码");
        } else {
            if (!RegexHelper.isMobile(mphoneNumber)) {
                UtiltyHelper.AlertMsg(this, "请输入正确的手机号码");
            } else {
                UserHelper.getInstance().ForgetPassword(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
                        // Success only means the request completed; the JSON Result field decides
                        // the outcome. "true" shows the server's Infomation text and closes the
                        // screen, and any other value shows that text and keeps the screen open
                        // for another try. A JSON error is swallowed, so nothing is shown. Failed
                        // shows a fixed message, and other results are ignored.
                        switch (task.result) {
                            case Success:
                                try {
                                    JSONObject ret = (JSONObject) task.obj;
                                    if (ret.getString("Result").equals("true")) {
                                        String text = ret.getString("Infomation");
                                        // The alert gets the application context, which stays
                                        // valid after the finish() call on the next line.
                                        UtiltyHelper.AlertMsg(getApplicationContext(), text);
                                        finish();
                                    } else {
                                        String text = ret.getString("Infomation");
                                        UtiltyHelper.AlertMsg(getApplicationContext(), text);
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            case Failed:
                                UtiltyHelper.AlertMsg(getApplicationContext(), "重置密码失败。");
                                break;
                        }
                    }
                }, this, mphoneNumber);
            }
        }

    }
}
