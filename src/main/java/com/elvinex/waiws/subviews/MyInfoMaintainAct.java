/*
 * Shows the signed-in user's profile, lets the user switch into an edit mode, and sends the edited
 * values to the server. onCreate calls intView, which looks up the views, wires the click handlers
 * and asks UserHelper for the profile, whose handler fills the fields. The modify button flips
 * isEdit, and leaving edit mode calls SubmitChanges, which reads the text fields plus the gender
 * value kept by ChangeGender. Tapping the avatar opens a photo picker; its handler calls
 * UploadFile, and mUploadState refuses a second picker while an upload runs. After a successful
 * save or upload, the cached user info in UserHelper is updated and DataResource's mMyHandler gets
 * message 100 (profile) or 200 (icon).
 */
package com.elvinex.waiws.subviews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.Gender;
import com.elvinex.waiws.bean.UserInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.CircularImage;
import com.elvinex.waiws.views.Title;

import java.util.HashMap;

import org.json.JSONObject;

public class MyInfoMaintainAct extends BaseAct {

    private Title title;
    private EditText uName, uNickname, uMail, uAddress, uJob;
    private TextView uGender;
    private Button modifyBtn;
    private ImageView cNickname, cName, cMail, cAddress, cJob, cGender;
    private CircularImage usericon;
    /**
     * True while the fields are editable; the modify button toggles it, and switching it from true
     * to false triggers a submit.
     */
    private boolean isEdit = false;
    private UserInfo userinfo;
    private TextView uploadStatus;
    /**
     * Value sent as "Gender" on submit, set only through ChangeGender so it stays in step with the
     * text in uGender.
     */
    private String gender;
    private AlertDialog mPhotoDlg;
    /**
     * Picked image, held from selection until the upload succeeds, so the avatar changes only
     * after the server accepts the new icon.
     */
    private Bitmap iconbitmap;
    /**
     * Set to 1 when UploadFile starts and back to 0 when the upload task reports Finish; any
     * non-zero value blocks the avatar click.
     */
    private int mUploadState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myinfomaintain);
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
                finish();
            }

            @Override
            public void onMyLiveClick(View v) {

            }

            @Override
            public void onAllLiveClick(View v) {

            }
        });

        usericon = (CircularImage) findViewById(R.id.civ_icon);
        usericon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While an upload is in flight, a second picker is refused with a message instead
                // of starting another upload.
                if (mUploadState != 0) {
                    UtiltyHelper.AlertMsg(MyInfoMaintainAct.this,"头像正在上传中，请稍候");
                    return;
                }
                // The dialog is kept in mPhotoDlg so mUserInfoHandler can close it once a picture
                // arrives through that handler.
                mPhotoDlg = UtiltyHelper.ShowPhotoUploadSelectDlg(MyInfoMaintainAct.this,true, mUserInfoHandler);
            }
        });

        uploadStatus = findTextViewByID(R.id.tv_uploadstatus);
        modifyBtn = findButtonByID(R.id.btn_infomodify);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaving edit mode locks the fields before submitting, so the text read in
                // SubmitChanges is the final input. A failed or rejected submit still leaves the
                // screen in view mode.
                if (isEdit) {
                    isEdit = false;
                    EditUIChange(isEdit, cNickname, uNickname);
                    EditUIChange(isEdit, cName, uName);
                    EditUIChange(isEdit, cMail, uMail);
                    EditUIChange(isEdit, cAddress, uAddress);
                    EditUIChange(isEdit, cJob, uJob);
                    uGender.setClickable(isEdit);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) uGender.getLayoutParams();
                    // Uses the same 10 dp right margin that EditUIChange gives the text fields in
                    // view mode, so the gender value lines up with them.
                    lp.setMargins(0, 0, UtiltyHelper.dip2px(MyInfoMaintainAct.this, 10), 0);
                    uGender.setLayoutParams(lp);
                    modifyBtn.setText("编辑");
                    SubmitChanges();
                } else {
                    // Entering edit mode only unlocks the fields and shows the clear icons;
                    // nothing is sent until the button is pressed again.
                    isEdit = true;
                    EditUIChange(isEdit, cNickname, uNickname);
                    EditUIChange(isEdit, cName, uName);
                    EditUIChange(isEdit, cMail, uMail);
                    EditUIChange(isEdit, cAddress, uAddress);
                    EditUIChange(isEdit, cJob, uJob);
                    uGender.setClickable(isEdit);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) uGender.getLayoutParams();
                    // Same 40 dp margin as the edit-mode text fields.
                    lp.setMargins(0, 0, UtiltyHelper.dip2px(MyInfoMaintainAct.this, 40), 0);
                    uGender.setLayoutParams(lp);
                    modifyBtn.setText("完成");
                }
            }
        });

        uNickname = findEditTextByID(R.id.et_nickname);
        cNickname = findImageViewByID(R.id.iv_cnickname);
        // Each clear icon empties only its own field and is visible only in edit mode, through
        // EditUIChange.
        cNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uNickname.setText("");
            }
        });
        uName = findEditTextByID(R.id.et_realname);
        cName = findImageViewByID(R.id.iv_crealname);
        cName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uName.setText("");
            }
        });
        uGender = findTextViewByID(R.id.et_gender);

        uGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shown as a list at the bottom of the screen: index 0 picks male, index 1 female,
                // and Cancel leaves the current gender as it is.
                AlertDialog dlg = new AlertDialog.Builder(MyInfoMaintainAct.this)
                        .setItems(new String[]{"男", "女"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ChangeGender(Gender.Male);
                                        break;
                                    case 1:
                                        ChangeGender(Gender.Female);
                                        break;
                                }
                            }

                        }).setNegativeButton("取消", null).create();

                Window window = dlg.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.bottom_dialog);
                dlg.show();


            }
        });
        // The gender picker stays disabled until edit mode is entered.
        uGender.setClickable(isEdit);

        uMail = findEditTextByID(R.id.et_mail);
        cMail = findImageViewByID(R.id.iv_cmail);
        cMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uMail.setText("");
            }
        });
        uAddress = findEditTextByID(R.id.et_address);
        cAddress = findImageViewByID(R.id.iv_caddress);
        cAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uAddress.setText("");
            }
        });
        uJob = findEditTextByID(R.id.et_job);
        cJob = findImageViewByID(R.id.iv_cjob);
        cJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                uJob.setText("");
            }
        });

        // The profile arrives asynchronously; only message code 100 fills the fields, and any
        // other code is ignored, leaving them as laid out. The handler uses the field views found
        // above, so it has to be registered after those lookups.
        UserHelper.getInstance().GetUserInfo(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        userinfo = (UserInfo) msg.obj;
                        uNickname.setText(userinfo.getNickName());
                        uName.setText(userinfo.getName());
                        // This goes through ChangeGender so the display text and the gender field
                        // agree. A null gender from the profile shows as unknown.
                        ChangeGender(userinfo.getGender());
                        uMail.setText(userinfo.getEmail());
                        uAddress.setText(userinfo.getAddress());
                        uJob.setText(userinfo.getJobType());
                        // Loads the avatar from the stored picture name into the circular image.
                        UtiltyHelper.DisplayImageViewFromURL(userinfo.getPicFileName(), usericon);
                        break;
                }
            }
        }, this);

    }

    //UI变换
    private void EditUIChange(boolean isEdit, ImageView iv, EditText et) {
        // Edit mode shows the clear icon, widens the right margin to 40 dp to make room for it and
        // enables the field; view mode removes the icon with GONE, uses 10 dp and disables the
        // field.
        if (isEdit) {
            iv.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) et.getLayoutParams();
            lp.setMargins(0, 0, UtiltyHelper.dip2px(this, 40), 0);
            et.setLayoutParams(lp);
            et.setEnabled(true);
        } else {
            iv.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) et.getLayoutParams();
            lp.setMargins(0, 0, UtiltyHelper.dip2px(this, 10), 0);
            et.setLayoutParams(lp);
            et.setEnabled(false);
        }

    }
    //更改性别
    private void ChangeGender(String gender) {
        // Any value other than the two constants is stored and later submitted unchanged, even
        // though it displays as unknown.
        this.gender = gender;
        if (Gender.Male.equals(gender)) {
            uGender.setText("男");
        } else if (Gender.Female.equals(gender)) {
            uGender.setText("女");
        } else {
            uGender.setText("未知");
        }


    }
    //提交改动
    private void SubmitChanges() {

        // Values are read at submit time and captured as finals so the response handler writes
        // exactly what was sent into the cache.
        final String nickname = uNickname.getText().toString();
        final String name = uName.getText().toString();
        final String mail = uMail.getText().toString();
        final String address = uAddress.getText().toString();
        final String job = uJob.getText().toString();
        // Only the real name is required; the other fields may be empty, and a name of spaces
        // alone passes this check.
        if(name.equals("")){
            UtiltyHelper.AlertMsg(this,"请输入真实姓名");
            return;
        }else {
            // Keys are the field names of the update request; UID comes from the signed-in user
            // held by UserHelper.
            HashMap<String, String> updateData = new HashMap<String, String>();
            updateData.put("UID", UserHelper.getInstance().getUserID());
            updateData.put("Name",name);
            updateData.put("NickName",nickname);
            updateData.put("Gender", gender);
            updateData.put("EMail", mail);
            updateData.put("Address", address);
            updateData.put("JobName",job);
            UserHelper.getInstance().UpdateMyProfile(updateData, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
                    // Only Success is handled, so a failed request shows no message here.
                    switch (task.result) {
                        case Success:
                            // A missing key or a non-JSON result ends in the empty catch, with no
                            // message to the user.
                            try {
                                JSONObject ret = (JSONObject) task.obj;
                                // The server's Result is compared as the string "true".
                                if (ret.getString("Result").equals("true")) {
                                    String message = ret.getString("Infomation");
                                    // An empty message, or the literal text "null", is replaced by
                                    // the default success text.
                                    if (TextUtils.isEmpty(message) || "null".equals(message)) {
                                        message = "保存成功";
                                    }
                                    UtiltyHelper.AlertMsg(MyInfoMaintainAct.this, message);
                                    // The cached profile is updated only after the server accepts
                                    // the change, so the local copy follows what was saved.
                                    UserHelper.getInstance().getUserInfo().setNickName(nickname);
                                    UserHelper.getInstance().getUserInfo().setName(name);
                                    UserHelper.getInstance().getUserInfo().setGender(gender);
                                    UserHelper.getInstance().getUserInfo().setEmail(mail);
                                    UserHelper.getInstance().getUserInfo().setAddress(address);
                                    UserHelper.getInstance().getUserInfo().setJobType(job);
                                    // Message 100 tells DataResource's mMyHandler that the profile
                                    // changed; the icon upload uses 200.
                                    DataResource.getInstance().mMyHandler.obtainMessage(100).sendToTarget();
                                }else {
                                    String message = ret.getString("Infomation");
                                    // On rejection the typed values stay in the fields, but the
                                    // screen is already back in view mode.
                                    UtiltyHelper.AlertMsg(getApplicationContext(), message);
                                }
                            } catch (Exception e) {
                            }
                            break;
                    }
                }
            }, this);

        }
    }

    /**
     * Receives the photo picker result: message 100 carries the chosen Bitmap.
     */
    Handler mUserInfoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 100:
                    // The picker closes before the upload starts.
                    mPhotoDlg.cancel();
                    iconbitmap = (Bitmap)msg.obj;
                    UploadFile(usericon,1);
                    break;
            }
        }
    };

    private void UploadFile(ImageView iv, int type) {
        // Set before the request is queued, so a tap that comes in while it is pending is already
        // refused.
        mUploadState = 1;

        // The upload reads from WSHttpRequest.PhotoResultPath rather than from iconbitmap.
        DataResource.getInstance().UploadUserIcon(WSHttpRequest.PhotoResultPath, "api/Users/api/UploadMyIcon",this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
                switch (task.result) {
                    // Finish clears the upload flag so a new avatar can be picked.
                    case Finish:
                        mUploadState = 0;
                        break;
                    case Success:

                        try {
                            JSONObject info = (JSONObject)task.obj;
                            // On acceptance the returned Data becomes the new picture name and the
                            // picked bitmap is shown; the server's Information text is shown
                            // whether or not it accepted.
                            if (info.getString("Result").equals("true")) {
                                UserHelper.getInstance().getUserInfo().setPicFileName(info.getString("Data"));
                                usericon.setImageBitmap(iconbitmap);
                                DataResource.getInstance().mMyHandler.obtainMessage(200).sendToTarget();
                            }
                            UtiltyHelper.AlertMsg(MyInfoMaintainAct.this, info.getString("Infomation"));
                        } catch (Exception e) {
                        }
                        break;

                    // A network failure shows a fixed upload-failed message.
                    case Failed:
                        UtiltyHelper.AlertMsg(MyInfoMaintainAct.this,"上传头像失败");
                }
            }
        }, true);

    }


}
