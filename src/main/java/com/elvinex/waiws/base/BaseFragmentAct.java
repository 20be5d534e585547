/*
 * Base activity that adds each instance to ExitAppUtils on create and removes it on destroy,
 * reports resume and pause to MobclickAgent analytics, and hides the soft keyboard on a touch that
 * no view handles. The find helpers wrap findViewById with a cast, and the startAct overloads
 * launch an explicit Intent. Subclasses that override these lifecycle methods must call super to
 * keep the add/remove and resume/pause calls paired.
 */
package com.elvinex.waiws.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.helper.ExitAppUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentAct extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitAppUtils.getInstance().addActivity(this);
	}

	/**
	 * 
	 * 用ID找Button的方法
	 * 
	 */
	public Button findButtonByID(int id) {
		// Returns null if no view has this id and throws ClassCastException if that view is not a
		// Button; the sibling find helpers behave the same way for their own types.
		Button bt = (Button) findViewById(id);
		return bt;
	}

	/**
	 * 
	 * 用ID 找edittext的方法
	 * 
	 */
	public EditText findEditTextByID(int id) {
		EditText bt = (EditText) findViewById(id);
		return bt;
	}

	/**
	 * 
	 * 用ID 找TextView的方法
	 * 
	 */
	public TextView findTextViewByID(int id) {
		TextView bt = (TextView) findViewById(id);
		return bt;
	}

	/**
	 * 
	 * 用ID 找LinearLayout的方法
	 * 
	 */
	public LinearLayout findLinearLayoutByID(int id) {
		LinearLayout ll = (LinearLayout) findViewById(id);
		return ll;
	}

	/**
	 * 
	 * 用ID 找RelativeLayout的方法
	 * 
	 */
	public RelativeLayout findRelativeLayoutByID(int id) {
		RelativeLayout ll = (RelativeLayout) findViewById(id);
		return ll;
	}

	/**
	 * 
	 * 作用：用来传 页面跳转的方法
	 * 
	 */
	public void startAct(Context act, Class<?> c) {
		Intent it = new Intent();
		it.setClass(act, c);
		startActivity(it);
	}

	/**
	 * 
	 * 作用：用来传 可以携带 传递值的 页面跳转的方法
	 * 
	 */
	public void startAct(Context act, Class<?> c, Bundle bundle) {
		Intent it = new Intent();
		it.setClass(act, c);
		it.putExtras(bundle);
		startActivity(it);
	}



	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//当点击屏幕不是键盘的时候收起键盘
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Activity.onTouchEvent only receives touches that no view consumed, and only ACTION_DOWN
		// is acted on, so one tap hides the keyboard once rather than on every move.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				getCurrentFocus().clearFocus();
			}
		}
		// The result of super is returned, so hiding the keyboard never marks the event as
		// consumed.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ExitAppUtils.getInstance().delActivity(this);
	}
	
}
