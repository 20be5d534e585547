/*
 * Lets the user change their password: reads the old password, the new one and its confirmation,
 * checks them locally, then sends the old and new values through UserHelper.ChangePassword. Checks
 * run in order and stop at the first failure, showing one message. A Success response shows the
 * server's Information text and closes the screen.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.Title;

import org.json.JSONObject;

public class MyModifyPasswordAct extends BaseAct {

    private Title title;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmNewPassword;
    private Button modifyBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mymodifypassword);
        intView();
    }


    private void intView() {
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onRightTitleClick(View v) {

            }

            @Override
            public void onLeftTitleClick(View v) {
                // The left title button closes the screen without changing anything.
                finish();
            }

            @Override
            public void onMyLiveClick(View v) {

            }

            @Override
            public void onAllLiveClick(View v) {

            }
        });
        oldPassword = findEditTextByID(R.id.et_oldpassword);
        newPassword = findEditTextByID(R.id.et_newpassword);
        confirmNewPassword = findEditTextByID(R.id.et_newpsconfirm);
        modifyBtn = findButtonByID(R.id.btn_modifyps);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: old "a", new and confirm both "abc12" passes the first three checks and
                // stops at the length check, since 5 < 6.
                String oldpassword = oldPassword.getText().toString();
                String newpassword = newPassword.getText().toString();
                String confirmnewpassword = confirmNewPassword.getText().toString();
                if(TextUtils.isEmpty(oldpassword)){
                    UtiltyHelper.AlertMsg(MyModifyPasswordAct.this,"请输入旧密码。");
                }else if(TextUtils.isEmpty(newpassword)||TextUtils.isEmpty(confirmnewpassword)){
                    UtiltyHelper.AlertMsg(MyModifyPasswordAct.this,"请输入新密码。");
                }else if(!newpassword.equals(confirmnewpassword)){
                    UtiltyHelper.AlertMsg(MyModifyPasswordAct.this,"两次输入不一致。");
                }else if(newpassword.length()<6){
                    UtiltyHelper.AlertMsg(MyModifyPasswordAct.this,"请输入6位以上的新密码。");
                }else {
                    // Only Success is handled; a failed request leaves the screen open with no
                    // message. Success closes the screen without checking any Result field in the
                    // reply.
                    UserHelper.getInstance().ChangePassword(oldpassword,newpassword,new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
                            switch (task.result){
                                case Success:
                                    try {
                                        JSONObject ret = (JSONObject)task.obj;
                                        String message = ret.getString("Infomation");
                                        // The application context lets the message stay visible
                                        // after finish() closes this activity on the next line.
                                        UtiltyHelper.AlertMsg(getApplicationContext(), message);
                                        finish();
                                    }catch (Exception e){

                                    }
                                    break;
                            }
                        }
                    },MyModifyPasswordAct.this);

                }
            }
        });

    }


}
