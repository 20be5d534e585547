/*
 * Settings screen for the signed-in user, with a password change, a course-alert switch, a switch
 * for downloading over 4G and log off. Each switch keeps a boolean field, an ImageView that shows
 * setting_on or setting_off, and a value stored in the usersetting preferences. A tap flips the
 * field, redraws the icon and writes the value. The alert switch also calls
 * UtiltyHelper.OpenCourseAlert on start and on every tap, so the alert state follows the switch.
 */
package com.elvinex.waiws.subviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

/**
 * 设置界面
 */
public class MySeetingAct extends BaseAct {
    private Title title;
    private RelativeLayout modifyPassword;
    private ImageView allowAlert;
    private ImageView allow4gdownload;
    private TextView allowAlertText;
    private Button logoff;

    /**
     * These fields mirror the stored switch values. The click handlers read them, not the
     * preferences, to decide which way to flip.
     */
    private boolean isAllowAlertOpened;
    private boolean isAllow4gdownloadOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_usersetting);
        intView();
    }

    private void intView(){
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
        modifyPassword =findRelativeLayoutByID(R.id.rl_modifypassword);
        modifyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user signed in through a vendor login gets a message instead of the password
                // screen.
                if (!UserHelper.getInstance().isVendorLogin()){
                    UtiltyHelper.StartAct(MySeetingAct.this,MyModifyPasswordAct.class);
                } else {
                    UtiltyHelper.AlertMsg(MySeetingAct.this,"您是通过授权登录用户,无法修改密码。");
                }
            }
        });
        allowAlertText = findTextViewByID(R.id.tv_allowalert);
        allowAlert = findImageViewByID(R.id.iv_allowalert);
        // With no stored value, the alert switch starts on. That default is applied but is written
        // to preferences only after the first tap. Both branches call OpenCourseAlert, so the
        // alert matches the switch each time the screen opens.
        if (UtiltyHelper.ContainsUserSetting("isAllowAlertOpened",MySeetingAct.this)){
            isAllowAlertOpened =UtiltyHelper.GetUserSetting("isAllowAlertOpened",MySeetingAct.this);
            ChangeToggleUI(allowAlert,isAllowAlertOpened);
            UtiltyHelper.OpenCourseAlert(isAllowAlertOpened,MySeetingAct.this);
        } else {
            isAllowAlertOpened = true;
            ChangeToggleUI(allowAlert,isAllowAlertOpened);
            UtiltyHelper.OpenCourseAlert(isAllowAlertOpened,MySeetingAct.this);
        }
        allowAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sets the opposite state. For example, on becomes off: the icon changes
                // to setting_off, false is stored and the alerts are turned off.
                if (isAllowAlertOpened){
                    isAllowAlertOpened = false;
                    ChangeToggleUI(allowAlert,isAllowAlertOpened);
                    updateSetting("isAllowAlertOpened",isAllowAlertOpened);
                    UtiltyHelper.OpenCourseAlert(false,MySeetingAct.this);
                } else {
                    isAllowAlertOpened = true;
                    ChangeToggleUI(allowAlert,isAllowAlertOpened);
                    updateSetting("isAllowAlertOpened",isAllowAlertOpened);
                    UtiltyHelper.OpenCourseAlert(true,MySeetingAct.this);
                }
            }
        });
        allow4gdownload = findImageViewByID(R.id.iv_allow4gdownload);
        // Read without a ContainsUserSetting check, so an unset value takes whatever
        // GetUserSetting gives for a missing key.
        isAllow4gdownloadOpened =  UtiltyHelper.GetUserSetting("isAllow4gdownloadOpened",MySeetingAct.this);
        ChangeToggleUI(allow4gdownload,isAllow4gdownloadOpened);
        // This switch changes only its icon and its stored value; nothing else is called.
        allow4gdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllow4gdownloadOpened){
                    isAllow4gdownloadOpened = false;
                    ChangeToggleUI(allow4gdownload,isAllow4gdownloadOpened);
                    updateSetting("isAllow4gdownloadOpened",isAllow4gdownloadOpened);
                } else {
                    isAllow4gdownloadOpened = true;
                    ChangeToggleUI(allow4gdownload,isAllow4gdownloadOpened);
                    updateSetting("isAllow4gdownloadOpened",isAllow4gdownloadOpened);
                }
            }
        });

        logoff = findButtonByID(R.id.btn_logoff);
        logoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs off through UserHelper with this screen as context, then closes the screen.
                UserHelper.getInstance().LogoffUser(MySeetingAct.this);
                finish();
            }
        });
    }

    /**
     * The switch image is the only visual state; isopen true shows setting_on and false shows
     * setting_off.
     */
    private void ChangeToggleUI(ImageView v,boolean isopen){
        if (isopen){
            v.setImageResource(R.mipmap.setting_on);
        } else {
            v.setImageResource(R.mipmap.setting_off);
        }
    }

    /**
     * Writes one boolean under settingName in the private usersetting preferences. commit writes
     * it to storage before returning.
     */
    private void updateSetting(String settingName,boolean isopened){
        SharedPreferences preferences = getSharedPreferences("usersetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(settingName, isopened);
        editor.commit();
    }
}
