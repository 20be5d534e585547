/*
 * Shows a live course's details from the launching Intent's extras, switches between two web-view
 * tabs, and lets the user subscribe. onCreate copies the extras into string fields, then intView
 * binds views, wires the title bar, tab and subscribe listeners, and requests the detail HTML from
 * DataResource. Both DataResource calls reply through Handlers created on the main thread, so
 * their handleMessage code touches views directly. The subscribe reply opens LiveFragmentAct or
 * MyVipPurchaseAct depending on its message code. teacherdes is shared state: the detail reply
 * fills it and the subscribe reply reads it.
 */
package com.elvinex.waiws.subviews;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PurchaseInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveDetailAct extends BaseAct
{
	private String courseid;
	private String coursetitle;
	private String courseintro;
	private String coursesub;
	private String coursetime;
	private String coursemoney;
	private String courseisvip;
	private String RC_TeacherID;
	private String coursestate;
	private String reviewcourseid;
	/**
	 * Not read from the extras; only the GetLiveDetail reply with code 100 sets it, so it stays
	 * null until that reply arrives.
	 */
	private String teacherdes;
	
	private TextView courseTitle;
	private TextView courseIntro;
	private TextView courseTime;
	private TextView courseMoney;
	private RelativeLayout selDetailtab;
	private RelativeLayout selTeachertab;
	private TextView detailTabText;
	private TextView teacherTabText;
	private LinearLayout linearLayout1;
	private LinearLayout linearLayout2;
	
	private WebView detailWebview;
	private WebView teacherWebview;
	
	private Button subCourse;
	
	/**
	 * 1 means the detail tab is selected and 2 the teacher tab; the tab listeners compare against
	 * it so that clicking the current tab does nothing.
	 */
	int currentSelectArea;
	
	private Title title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_livedetail);
		
		// getExtras() must be non-null; Bundle.getString gives null for a missing key, and later
		// code calls equals on State and parseInt on IsVip and CourseID.
		courseid = this.getIntent().getExtras().getString("ID");
		coursetitle = this.getIntent().getExtras().getString("Title");
		courseintro = this.getIntent().getExtras().getString("Intor");
		coursesub = this.getIntent().getExtras().getString("SubCount");
		coursetime = this.getIntent().getExtras().getString("LiveDate");
		coursemoney = this.getIntent().getExtras().getString("Money");
		courseisvip = this.getIntent().getExtras().getString("IsVip");
		RC_TeacherID = this.getIntent().getExtras().getString("RC_TeacherID");
		coursestate = this.getIntent().getExtras().getString("State");
		reviewcourseid = this.getIntent().getExtras().getString("CourseID");
		
		intView();
	}
	
	private void intView()
	{
		title = (Title)this.findViewById(R.id.tv_name);
		title.ChangeTitle(this.coursetitle);
		title.setTitleClickListener(new Title.TitleListener() {
			
			@Override
			public void onRightTitleClick(View v) {
				//跳转回放详情
				Bundle bundle = new Bundle();
				bundle.putString("courseid", reviewcourseid);
				bundle.putBoolean("isPurchased", true);
				
				UtiltyHelper.StartAct(LiveDetailAct.this, CourseDeatilAct.class, bundle);
			}
			
			@Override
			public void onMyLiveClick(View v) {
				
			}
			
			@Override
			public void onLeftTitleClick(View v) {
				LiveDetailAct.this.finish();
			}
			
			@Override
			public void onAllLiveClick(View v) {
				
			}
		});
		
		// reviewcourseid must be "" or an integer string, since parseInt throws
		// NumberFormatException on other text; for example "12" shows the right title button,
		// while "0" or "" hides it.
		if(!"".equals(reviewcourseid))
		{
			if(Integer.parseInt(reviewcourseid)>0)
				title.ShowRight(true);
			else
				title.ShowRight(false);
		}
		else
		{
			title.ShowRight(false);
		}
		
		courseTitle = this.findTextViewByID(R.id.tv_livetitle);
		courseTitle.setText(this.coursetitle);
		
		courseIntro = this.findTextViewByID(R.id.tv_liveintro);
		courseIntro.setText(this.courseintro);
		
		courseTime = this.findTextViewByID(R.id.tv_livetime);
		courseTime.setText(this.coursetime);
		
		courseMoney = this.findTextViewByID(R.id.tv_livemoney);
		// For example, Money "99" is shown as "￥99"; the same raw string is later parsed with
		// Float.valueOf for the payment screen.
		courseMoney.setText("￥"+this.coursemoney);
		
		// Only the index starts at 1; the initial visibility of the tabs and web views comes from
		// the layout.
		currentSelectArea = 1;
		
		detailTabText  =  this.findTextViewByID(R.id.tv_vedio);
		teacherTabText = this.findTextViewByID(R.id.tv_wiki);
		linearLayout1 = this.findLinearLayoutByID(R.id.ll_line1);
		linearLayout2 = this.findLinearLayoutByID(R.id.ll_line2);
		detailWebview = (WebView)this.findViewById(R.id.wv_courseinr);
		teacherWebview = (WebView)this.findViewById(R.id.wv_teacherinr);
		
		selDetailtab = (RelativeLayout)this.findViewById(R.id.rl_selvedio);
		selDetailtab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentSelectArea != 1)
				{
					currentSelectArea = 1;
					// The underline layouts use INVISIBLE so they keep their space, while the web
					// views use GONE so that the shown one takes the whole area.
					linearLayout2.setVisibility(View.INVISIBLE);
					teacherTabText.setTextColor(Color.parseColor("#969696"));
					linearLayout1.setVisibility(View.VISIBLE);
					detailTabText.setTextColor(getResources().getColor(R.color.main));
					
					detailWebview.setVisibility(View.VISIBLE);
					teacherWebview.setVisibility(View.GONE);
				}
			}
		});
		
		selTeachertab = (RelativeLayout)this.findViewById(R.id.rl_selwiki);
		selTeachertab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentSelectArea != 2)
				{
					currentSelectArea = 2;
					linearLayout1.setVisibility(View.INVISIBLE);
					detailTabText.setTextColor(Color.parseColor("#969696"));
					linearLayout2.setVisibility(View.VISIBLE);
					teacherTabText.setTextColor(getResources().getColor(R.color.main));
					
					detailWebview.setVisibility(View.GONE);
					teacherWebview.setVisibility(View.VISIBLE);
				}
			}
		});
		
		subCourse = this.findButtonByID(R.id.tv_subcourse);
		subCourse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// IsVip must parse as an int; when CheckUserPermission returns false, no subscribe
				// request is sent.
				if (UserHelper.getInstance().CheckUserPermission(
						Integer.parseInt(LiveDetailAct.this.courseisvip), "",
						LiveDetailAct.this))
				{
					// This Handler is created on the main thread inside onClick, so handleMessage
					// runs there and can start activities.
					DataResource.getInstance().SubscribeLive(courseid, new Handler(){
						@Override
						public void handleMessage(Message msg) 
						{
							switch (msg.what) {
							// Code 100 carries a HashMap<String, String>; four of its keys plus
							// courseid and teacherdes go to LiveFragmentAct, and teacherdes is
							// null if the detail reply has not come yet.
							case 100:
							{
								Bundle bundle = new Bundle();
								bundle.putString("courseid",courseid);
								bundle.putString("TeacherDes",teacherdes);
								
								@SuppressWarnings("unchecked")
								HashMap<String, String> data  = (HashMap<String, String>)msg.obj;
								bundle.putString("RC_Group",  data.get("RC_Group")); 
								bundle.putString("RC_TeacherID",  data.get("RC_TeacherID")); 
								bundle.putString("Vid",  data.get("Vid")); 
								bundle.putString("VideoUID",  data.get("VideoUID")); 
								
								UtiltyHelper.StartAct(LiveDetailAct.this, LiveFragmentAct.class, bundle);
								// After the live screen is started, a message with what=800 is
								// posted to DataResource's mLiveListHandler.
								DataResource.getInstance().mLiveListHandler.obtainMessage(800).sendToTarget();
								break;
							}
								
							// Code 110 builds a one-item purchase list from this course and opens
							// MyVipPurchaseAct with request code 0; totalprice is
							// Float.valueOf(coursemoney), for example "99" gives 99.0, so Money
							// must be numeric text.
							case 110:
								Bundle paybundle = new Bundle();
								List<PurchaseInfo> pdata = new ArrayList<PurchaseInfo>();
								PurchaseInfo pitem = new PurchaseInfo();
								pitem.setName(LiveDetailAct.this.coursetitle);
								pitem.setMoney(LiveDetailAct.this.coursemoney);
								pitem.setDesText(LiveDetailAct.this.courseintro);
								pdata.add(pitem);
								
								// The cast works because pdata is an ArrayList, which implements
								// Serializable.
								paybundle.putSerializable("purchaselist", (Serializable)pdata);
								paybundle.putFloat("totalprice",Float.valueOf(LiveDetailAct.this.coursemoney));
								paybundle.putString("PurchaseID",LiveDetailAct.this.courseid);
								paybundle.putString("GroupID","");
								paybundle.putString("paytype","2");
								Intent intent = new Intent();
								intent.setClass(LiveDetailAct.this,MyVipPurchaseAct.class);
								intent.putExtras(paybundle);
								LiveDetailAct.this.startActivityForResult(intent,0);
								break;
							default:
								break;
							}
						}
					}, LiveDetailAct.this);
				}
			}
		});
		
		// coursestate must be non-null. States 1 and 2 get the same label and btn_ok background, 3
		// and 4 are greyed and made unclickable, and any other value keeps the layout defaults.
		// setClickable(false) has to come after setOnClickListener, because that call makes the
		// view clickable again.
		if(this.coursestate.equals("1"))
		{
			subCourse.setText("进入直播");
			subCourse.setBackgroundResource(R.drawable.btn_ok);
		}
		else if(this.coursestate.equals("2"))
		{
			subCourse.setText("进入直播");
			subCourse.setBackgroundResource(R.drawable.btn_ok);
		}
		else if(this.coursestate.equals("3"))
		{
			subCourse.setText("已结束");
			subCourse.setBackgroundResource(R.color.lightgrey);
			subCourse.setClickable(false);
		}
		else if(this.coursestate.equals("4"))
		{
			subCourse.setText("已取消");
			subCourse.setBackgroundResource(R.color.lightgrey);
			subCourse.setClickable(false);
		}
		
		// Only code 100 fills the two web views; any other reply code leaves them as the layout
		// set them.
		DataResource.getInstance().GetLiveDetail(courseid,new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				case 100:
					@SuppressWarnings("unchecked")
					HashMap<String, String> data  = (HashMap<String, String>)msg.obj;
					// Both values are loaded as text/html; TeacherDes is also kept in teacherdes
					// for the subscribe reply.
					String detailDes = data.get("DesBody");
					teacherdes = data.get("TeacherDes");
					// loadDataWithBaseURL takes the HTML as it is; loadData would read it as
					// URL-encoded text, cut off at '#' and changed at '%'.
					detailWebview.loadDataWithBaseURL(null, detailDes, "text/html", "UTF-8", null);
					teacherWebview.loadDataWithBaseURL(null, teacherdes, "text/html", "UTF-8", null);
					break;

				default:
					break;
				}
			}
		}, this);
	}
}
