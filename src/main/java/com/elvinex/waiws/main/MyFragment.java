/*
 * Shows the "My" tab. Its header reflects login state, and a list of rows opens other screens.
 * Whether a user is logged in comes from UserHelper.IsAuth. When logged in, the profile is fetched
 * asynchronously into userinfo, and UIChangeByLogonStautus then swaps the header between the
 * logged-in layout (name, level, label, picture) and the "登录/注册" prompt. mMyHandler is published
 * through DataResource so code elsewhere can send message codes that refresh the header. The
 * reference is cleared in onDestroy.
 */
package com.elvinex.waiws.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseFragment;
import com.elvinex.waiws.bean.UserInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.subviews.MyAbout;
import com.elvinex.waiws.subviews.MyDownloadAct;
import com.elvinex.waiws.subviews.MyInfoMaintainAct;
import com.elvinex.waiws.subviews.MyNoticeAct;
import com.elvinex.waiws.subviews.MySearchAct;
import com.elvinex.waiws.subviews.MySeetingAct;
import com.elvinex.waiws.subviews.MyViewHistoryAct;
import com.elvinex.waiws.subviews.MyVipAct;
import com.elvinex.waiws.views.CircularImage;

public class MyFragment extends BaseFragment {
    private CircularImage userIcon;
    private TextView userName;
    private TextView userLevel;
    private TextView userLog;
    private LinearLayout userLable;
    private TextView userRegistDays;
    private TextView userLableText;

    private LinearLayout myHeader;

    private RelativeLayout myDownload;
    private RelativeLayout usersetting;
    private RelativeLayout userlocal;
    private RelativeLayout viewhistory;
    private RelativeLayout search;
    private RelativeLayout message;
    private RelativeLayout about;
    private RelativeLayout vip;
    private RelativeLayout maintainuserinfo;

    /**
     * Filled only by GetUserInfo callbacks that report code 100. The logged-in branch of
     * UIChangeByLogonStautus reads it, so that branch needs this to be set first.
     */
    private UserInfo userinfo;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so the layout is built only once
        // per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my, container, false);
        }

        // A reused rootView may still be attached to the previous container. A view can have only
        // one parent, so it is detached before it is returned again.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null)
            p.removeView(rootView);

        // Runs on every onCreateView, so listeners are rebound and, for a logged-in user, the
        // profile is fetched again each time the view is created.
        initViews();
        return rootView;
    }

    private void initViews() {
        userIcon = (CircularImage) rootView.findViewById(R.id.civ_icon);
        userName = (TextView) rootView.findViewById(R.id.tv_username);
        userLevel = (TextView) rootView.findViewById(R.id.tv_userlevel);
        userLog = (TextView) rootView.findViewById(R.id.tv_log);
        userLable = (LinearLayout) rootView.findViewById(R.id.ll_userlable);
        userRegistDays = (TextView) rootView.findViewById(R.id.tv_userregistdays);
        userLableText = (TextView) rootView.findViewById(R.id.tv_userlable);

        if (UserHelper.getInstance().IsAuth()) {
            UserHelper.getInstance().GetUserInfo(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Only code 100 carries a UserInfo. Other codes are ignored and leave the
                        // header as it was.
                        case 100:
                            userinfo = (UserInfo) msg.obj;
                            UIChangeByLogonStautus(true);
                            break;
                    }
                }
            }, getActivity());
        } else {
            UIChangeByLogonStautus(false);
        }


        userLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When logged in, tapping this text only switches the header to the logged-out
                // layout. Otherwise it opens the login screen.
                if (UserHelper.getInstance().IsAuth()) {
                    UIChangeByLogonStautus(false);
                } else {
                    UtiltyHelper.StartAct(getActivity(), LogonAct.class);
                }
            }
        });

        myHeader = (LinearLayout) rootView.findViewById(R.id.ll_myheader);
        myHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header opens profile maintenance only for an authenticated user; otherwise
                // the tap does nothing.
                if (UserHelper.getInstance().IsAuth()) {
                    UtiltyHelper.StartAct(getActivity(), MyInfoMaintainAct.class);
                }
            }
        });

        myDownload = (RelativeLayout) rootView.findViewById(R.id.rl_myhuancun);
        myDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtiltyHelper.StartAct(getActivity(), MyDownloadAct.class);
            }
        });

        usersetting = (RelativeLayout) rootView.findViewById(R.id.rl_mysetting);
        usersetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings, history, notices and VIP are gated by CheckUserPermission(1, "",
                // activity). Download, local, search and about open without that check.
                if(UserHelper.getInstance().CheckUserPermission(1, "", getActivity())){
                    UtiltyHelper.StartAct(getActivity(), MySeetingAct.class);
                }
            }
        });

        userlocal = (RelativeLayout) rootView.findViewById(R.id.rl_mykaoshi);
        userlocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                // Tells UserLocalAct that it was opened from this tab, with isGotoHome set to
                // false.
                bundle.putBoolean("isGotoHome",false);
                UtiltyHelper.StartAct(getActivity(), UserLocalAct.class,bundle);
            }
        });

        viewhistory = (RelativeLayout) rootView.findViewById(R.id.rl_myhistory);
        viewhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserHelper.getInstance().CheckUserPermission(1, "", getActivity())){
                    UtiltyHelper.StartAct(getActivity(), MyViewHistoryAct.class);
                }
            }
        });

        search = (RelativeLayout) rootView.findViewById(R.id.rl_mysearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtiltyHelper.StartAct(getActivity(), MySearchAct.class);
            }
        });

        message = (RelativeLayout) rootView.findViewById(R.id.rl_mymessage);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserHelper.getInstance().CheckUserPermission(1, "", getActivity())){
                    UtiltyHelper.StartAct(getActivity(), MyNoticeAct.class);
                }
            }
        });

        about = (RelativeLayout) rootView.findViewById(R.id.rl_myabout);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtiltyHelper.StartAct(getActivity(), MyAbout.class);
            }
        });

        vip = (RelativeLayout) rootView.findViewById(R.id.rl_myvip);
        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserHelper.getInstance().CheckUserPermission(1, "", getActivity())){
                    UtiltyHelper.StartAct(getActivity(), MyVipAct.class);
                }
            }
        });

        // Publishes the refresh handler so other code can reach this fragment. onDestroy clears
        // it.
        DataResource.getInstance().mMyHandler = mMyHandler;
    }

    /**
     * Passing true shows name, level, learning days with label, and picture from userinfo. Passing
     * false hides those, shows the login prompt and resets the icon to the default image.
     */
    private void UIChangeByLogonStautus(boolean isLogon) {
        if (isLogon) {
            userLog.setVisibility(View.GONE);
            userName.setVisibility(View.VISIBLE);
            userName.setText(userinfo.getName());

            userLevel.setVisibility(View.VISIBLE);

            userLable.setVisibility(View.VISIBLE);
            // The text is built around userinfo's total registration days, so a value of 5 gives
            // "已学习5天，荣获" followed by the label shown next to it.
            userRegistDays.setText("已学习" + userinfo.getTotalRegistDays() + "天，荣获");
            userLableText.setText(userinfo.getUserLabelName());

            // The VIP level arrives as a string. "2" gives the orange background and "0" gives
            // light grey.
            if (Integer.parseInt(userinfo.getVIPLevel()) > 0) {
                userLevel.setBackgroundColor(Color.parseColor("#F5851F"));
            }
            else
            {
                userLevel.setBackgroundResource(R.color.lightgrey);
            }

            UtiltyHelper.DisplayImageViewFromURL(userinfo.getPicFileName(), userIcon);

        }
        else{
            userName.setVisibility(View.GONE);
            userLevel.setVisibility(View.GONE);

            userLog.setVisibility(View.VISIBLE);
            userLog.setText("登录/注册");

            userLable.setVisibility(View.GONE);

            userIcon.setImageResource(R.mipmap.defaultusericon);
        }
    }

    @Override
    public void onSelected() {

    }

    // 100/200 fall through so the user info is always reloaded afterwards
    Handler mMyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    userName.setText(UserHelper.getInstance().getUserInfo().getName());
                case 200:
                    // The picture comes from UserHelper's user info, which the posting screen has
                    // just changed; this fragment's copy is null if it was never loaded.
                    UtiltyHelper.DisplayImageViewFromURL(UserHelper.getInstance().getUserInfo().getPicFileName(), userIcon);
                // Code 800 on its own skips the immediate name and picture updates and only
                // refetches the profile. That fetch redraws the logged-in header when it returns
                // code 100.
                case 800:
                    UserHelper.getInstance().GetUserInfo(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 100:
                                    userinfo = (UserInfo) msg.obj;
                                    UIChangeByLogonStautus(true);
                                    break;
                            }
                        }
                    }, getActivity());
                    break;
                // Code 900 switches the header to the logged-out layout without any network call.
                case 900:
                    UIChangeByLogonStautus(false);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the published reference so messages sent after destruction no longer reach this
        // fragment's views.
        DataResource.getInstance().mMyHandler = null;
    }
}
