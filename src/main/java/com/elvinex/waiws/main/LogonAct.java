/*
 * Runs the login screen, which signs a user in either with a typed name and password or through
 * QQ, Sina Weibo or WeChat authorization via the Umeng social SDK. A password login passes the
 * entered pair straight to UserHelper.LogonUser. A social login passes through three steps. A
 * button registers that platform's SSO handler and stores the SDK service in mController. The
 * shared uMAuthListener then fetches the platform profile and collects the id, name, gender and
 * picture into instance fields. Those fields go to UserHelper.LogonVenderUser. onActivityResult
 * must forward results to the SDK so authorization can finish, and it also closes this screen when
 * registration reports completion.
 */
package com.elvinex.waiws.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.Title;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonAct extends BaseAct {

    private Title title;
    /**
     * Set by whichever social login button was pressed last. It is read later by uMAuthListener
     * and onActivityResult, so those callbacks depend on a button click having run first.
     */
    UMSocialService mController;
    /**
     * Holds the platform user id sent to the server: the QQ openid, the Sina uid, or for WeChat
     * the openid joined with unionId. Like the fields below, it is not cleared between attempts,
     * so a value stays until a later profile overwrites it.
     */
    String openId = "";
    String unionId = "";
    String picUrl = "";
    String Name = "";
    String gender = "";
    /**
     * Platform code sent with a social login: "QQ", "XL" for Sina or "WX" for WeChat, chosen in
     * the profile callback.
     */
    String loginType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_logon);

        initViews();
    }

    private void initViews() {
        title = (Title) findViewById(R.id.tv_name);
        // Only the left title action, which closes this screen, does anything; the other title
        // callbacks are left empty.
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                LogonAct.this.finish();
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

        Button logon = findButtonByID(R.id.logonbtn);
        logon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = findEditTextByID(R.id.user).getText().toString();
                String userPass = findEditTextByID(R.id.password).getText().toString();
                // Both fields must be non-empty before any network call; otherwise an alert is
                // shown and the click ends here.
                if (userName.equals("") || userPass.equals("")) {
                    UtiltyHelper.AlertMsg(LogonAct.this, "请输入用户名或密码");
                    return;
                }
                // The no-argument Handler binds to the thread that creates it, which is the UI
                // thread running onClick, so handleMessage can touch views and show alerts. The
                // HTTP task comes back in msg.obj.
                UserHelper.getInstance().LogonUser(userName,userPass,new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        WSHttpRequest.TTHttpTask task= (WSHttpRequest.TTHttpTask)msg.obj;
                        switch (task.result){
                            case Success:
                                try {
                                    JSONObject resultData=(JSONObject)task.obj;
                                    // The server's "Result" field is a string. "true" hands the
                                    // "Data" object to LogonDone with mode 0, "false" shows the
                                    // server's "Infomation" text, and any other value is ignored.
                                    switch (resultData.getString("Result")){
                                        case "true":
                                            UserHelper.getInstance().LogonDone(resultData.getJSONObject("Data"),LogonAct.this,0);
                                            break;
                                        case "false":
                                            UtiltyHelper.AlertMsg(LogonAct.this,resultData.getString("Infomation"));
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            // On a transport failure only a generic failure alert is shown; the
                            // payload is cast but never read.
                            case Failed:
                                try{
                                    JSONObject failed=(JSONObject)task.obj;
                                    UtiltyHelper.AlertMsg(LogonAct.this,"登录失败！");
                                }catch (Exception e){e.printStackTrace();}
                                break;
                        }
                    }
                },LogonAct.this);
            }
        });

        TextView forgetps = findTextViewByID(R.id.forgetps);
        forgetps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtiltyHelper.StartAct(LogonAct.this, ForgetPsAct.class);
            }
        });

        TextView regUser = findTextViewByID(R.id.reg_tv);
        regUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent=new Intent();
                intent.setClass(LogonAct.this,RegistStep1.class);
                // Request code 0 marks the registration flow; onActivityResult uses it to close
                // this screen once registration finishes.
                startActivityForResult(intent,0);
            }
        });


        ImageView logon_qq = findImageViewByID(R.id.logon_qq);
        logon_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appId = "YOUR_QQ_APP_ID";
                String appKey = "YOUR_QQ_APP_KEY";
                // The QQ handler must be added to the SDK before doOauthVerify so the QQ platform
                // is known when authorization starts.
                UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(LogonAct.this, appId,
                        appKey);
                qqSsoHandler.addToSocialSDK();
                mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                mController.doOauthVerify(LogonAct.this, SHARE_MEDIA.QQ, uMAuthListener);
            }
        });

        ImageView logon_weibo = findImageViewByID(R.id.logon_weibo);
        logon_weibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                // Sina uses an SSO handler set on the service config; onActivityResult looks that
                // handler up again by request code.
                mController.getConfig().setSsoHandler(new SinaSsoHandler());
                mController.doOauthVerify(LogonAct.this, SHARE_MEDIA.SINA, uMAuthListener);
            }
        });

        ImageView logon_weixin = findImageViewByID(R.id.logon_weixin);
        logon_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appId = "YOUR_WEIXIN_APP_ID";
                String appSecret = "YOUR_WEIXIN_APP_SECRET";
                // 添加微信平台


                final UMWXHandler wxHandler = new UMWXHandler(LogonAct.this,appId,appSecret);
                // Adds the WeChat platform to the SDK before authorization, in the same way as QQ.
                wxHandler.addToSocialSDK();

                mController = UMServiceFactory.getUMSocialService("com.umeng.login");

                mController.doOauthVerify(LogonAct.this, SHARE_MEDIA.WEIXIN, uMAuthListener);
            }
        });

    }

    /**
     * One listener serves all three platforms and branches on the platform passed to each
     * callback.
     */
    SocializeListeners.UMAuthListener uMAuthListener = new SocializeListeners.UMAuthListener() {



        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SocializeException e, SHARE_MEDIA platform) {
            Toast.makeText(LogonAct.this, "授权错误",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Bundle value, SHARE_MEDIA platform) {

            // For QQ the openid may already be in the authorization bundle; the profile loop below
            // can overwrite it.
            if ((value.containsKey("openid"))&&(platform.name().equals(SHARE_MEDIA.QQ.name()))) {
                openId = value.getString("openid");
            }

            // A second SDK call fetches the user's profile, and all field collection happens in
            // its callback.
            mController.getPlatformInfo(LogonAct.this, platform,new SocializeListeners.UMDataListener() {
                @Override
                public void onStart() {
                    Toast.makeText(LogonAct.this, "平台获取中...", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onComplete(int status, Map<String, Object> info) {
                    if (status == 200 && info != null) {
                        // Any platform other than these three leaves loginType at its previous
                        // value.
                        if (platform.name().equals(SHARE_MEDIA.QQ.name()))
                            loginType = "QQ";
                        else if (platform.name().equals(SHARE_MEDIA.SINA.name()))
                            loginType = "XL";
                        else if (platform.name().equals(SHARE_MEDIA.WEIXIN.name()))
                            loginType = "WX";

                        Set<String> key = info.keySet();
                        // Platforms use different key names for the same data. screen_name or
                        // nickname gives the name, gender or sex gives the gender, and
                        // profile_image_url or headimgurl gives the picture, so each key is
                        // checked against every pattern.
                        for (String str : key) {
                            if ((str.equals("openid"))&&(platform.name().equals(SHARE_MEDIA.QQ.name()))) {
                                openId = info.get(str).toString();           //QQ取openid
                            }else if ((str.equals("uid"))&&(platform.name().equals(SHARE_MEDIA.SINA.name()))) {
                                openId = info.get(str).toString();           //新浪取uid
                            }else if ((str.equals("unionid"))&&(platform.name().equals(SHARE_MEDIA.WEIXIN.name()))) {
                                unionId = info.get(str).toString();           //微信取unionid
                            }else if ((str.equals("openid"))&&(platform.name().equals(SHARE_MEDIA.WEIXIN.name()))) {
                                openId = info.get(str).toString();           //微信取openid
                            }
                            if ((str.equals("screen_name"))||(str.equals("nickname"))) {
                                Name = info.get(str).toString();           //名称
                            }
                            if ((str.equals("gender"))||(str.equals("sex"))) {
                                // Chinese text is tried first, then numbers. "女" or "2" gives "1",
                                // "男" or "1" gives "0", and any other value, such as "0", gives
                                // "2".
                                if (info.get(str).toString().equals("女"))  //首先按中文解析
                                    gender = "1";
                                else if (info.get(str).toString().equals("男"))
                                    gender = "0";
                                else if (info.get(str).toString().equals("2"))  //再按数字解析
                                    gender = "1";
                                else if (info.get(str).toString().equals("1"))
                                    gender = "0";
                                else gender = "2";    //保密
                            }
                            if ((str.equals("profile_image_url"))||(str.equals("headimgurl"))) {
                                picUrl = info.get(str).toString();           //图片
                            }
                        }
                        // WeChat ids are sent combined, so openid "abc" with unionid "xyz" becomes
                        // "abc{xyz". With no unionid key, unionId stays at its earlier value, ""
                        // at first, giving "abc{".
                        if (platform.name().equals(SHARE_MEDIA.WEIXIN.name())) {
                            openId=openId+"{"+unionId;
                        }
                        // The server reply is handled as in the password login, but with LogonDone
                        // mode 1. After a successful social login this screen also closes itself.
                        UserHelper.getInstance().LogonVenderUser(openId,Name,gender,picUrl,loginType,new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                WSHttpRequest.TTHttpTask task= (WSHttpRequest.TTHttpTask)msg.obj;
                                switch (task.result){
                                    case Success:
                                        try {
                                            JSONObject resultData=(JSONObject)task.obj;
                                            switch (resultData.getString("Result")){
                                                case "true":
                                                    UserHelper.getInstance().LogonDone(resultData.getJSONObject("Data"),LogonAct.this,1);
                                                    finish();
                                                    break;
                                                case "false":
                                                    UtiltyHelper.AlertMsg(LogonAct.this,resultData.getString("Infomation"));
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case Failed:
                                        try{
                                            JSONObject failed=(JSONObject)task.obj;
                                            UtiltyHelper.AlertMsg(LogonAct.this,"登录失败！");
                                        }catch (Exception e){e.printStackTrace();}
                                        break;
                                }
                            }
                        },LogonAct.this);
                    } else {
                        Log.d("TestData", "发生错误：" + status);
                    }
                }});
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(LogonAct.this, "授权取消",Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // The SDK receives its authorization result through this activity, so the SSO handler
        // registered for this request code must be given the result. Without this step, SSO logins
        // would not complete.
        if(mController!=null){
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
        switch (requestCode){
            case 0:
                // RegistStep1 can return a "finished" extra; when it equals "true" the login
                // screen closes too.
                if(data!=null){
                    if(data.getStringExtra("finished").equals("true"))
                        finish();
                }
        }
    }
}
