/*
 * Splash screen: it loads the saved login, starts Umeng push and keeps its device token, turns the
 * course alert on or off, and requests the category and city trees. After 2 seconds it opens the
 * next screen. CheckLocalInfo picks that screen, UserLocalAct when UtiltyHelper.isNeededLocal is
 * true and HomeFragmentAct otherwise, and records the choice in launchtype and close1 for the
 * delayed Runnable, which navigates and finishes this activity.
 */
package com.elvinex.waiws.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class LoadingAct extends BaseAct {
	private SharedPreferences preferences;
	private String city, kemu;
	/**
	 * close1 marks that the launch choice has been made; the timer navigates only when it is set.
	 */
	boolean close1 = false;
	/**
	 * Read only in CheckLocalInfo: true makes that method navigate at once, while false leaves
	 * navigation to the timer.
	 */
	boolean close2 = false;
	/**
	 * 1 opens UserLocalAct and 2 opens HomeFragmentAct; it stays 1 unless CheckLocalInfo finds no
	 * location is needed.
	 */
	int launchtype = 1;
	/**
	 * Runs the 2-second timer. Its callback is dropped in onDestroy, so a splash screen left early
	 * (back) opens nothing later.
	 */
	private Handler launchHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_loading);
		UserHelper.getInstance().LoadAuthCache(LoadingAct.this);
		// Umeng push
		PushAgent mPushAgent = PushAgent.getInstance(this);
		PushAgent.getInstance(this).onAppStart();

		mPushAgent.enable(new IUmengRegisterCallback() {
			@Override
			public void onRegistered(final String registrationId) {
				Log.d("device_token", registrationId);
				// The id is kept on the DataResource singleton, not on this activity, because the
				// callback may come after the activity has moved on.
				DataResource.getInstance().deviceId = registrationId;
			}
		});
		// The course alert is opened only for a signed-in user whose isAllowAlertOpened setting is
		// true; every other case passes false.
		if (UserHelper.getInstance().IsAuth()) {
			boolean allowAlert = UtiltyHelper.GetUserSetting("isAllowAlertOpened", this);
			if(allowAlert)
			{
				UtiltyHelper.OpenCourseAlert(true,this);
			}
			else
			{
				UtiltyHelper.OpenCourseAlert(false,this);
			}
		}
		else
		{
			UtiltyHelper.OpenCourseAlert(false,this);
		}
		
		mPushAgent.setPushCheck(true);
		// Runs before the timer is posted, so with close2 false, close1 is already true when the
		// Runnable fires.
		CheckLocalInfo();
		// Replies to both tree requests are not acted on here; case 100 does nothing.
		DataResource.getInstance().CategoryTree(new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					break;
				}
			}
		}, LoadingAct.this, false);

		DataResource.getInstance().CityTree(new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					break;
				}
			}
		}, LoadingAct.this, false);

		launchHandler.postDelayed(new Runnable() {
			public void run() {
				// The else branch runs only if close1 was never set, and it only sets the flag
				// without navigating.
				if (close1) {
					switch (launchtype) {
					case 1:
						UtiltyHelper.StartAct(LoadingAct.this,
								UserLocalAct.class);
						break;
					case 2:
						UtiltyHelper.StartAct(LoadingAct.this,
								HomeFragmentAct.class);
						break;
					}
					LoadingAct.this.finish();
				} else {
					close1 = true;
				}
			}
		}, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		launchHandler.removeCallbacksAndMessages(null);
	}

	private void CheckLocalInfo() {
		Boolean needlocal = UtiltyHelper.isNeededLocal(LoadingAct.this);
		if (needlocal) {
			if (close2) {
				UtiltyHelper.StartAct(LoadingAct.this, UserLocalAct.class);
				LoadingAct.this.finish();
			} else {
				close1 = true;
			}
		} else {
			if (close2) {
				UtiltyHelper.StartAct(LoadingAct.this, HomeFragmentAct.class);
				LoadingAct.this.finish();
			} else {
				launchtype = 2;
				close1 = true;
			}
		}
	}
}
