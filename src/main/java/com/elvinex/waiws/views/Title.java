/*
 * Builds a 48 dp title bar in code, with a back arrow on the left, a centred title or an
 * all/my-live switch, and an optional right image button. One shared click handler routes each tap
 * to the matching TitleListener method. The Show and Change methods toggle or replace parts at run
 * time.
 */
package com.elvinex.waiws.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;

/**
 * 页面标题栏：左边返回（"‹"），中间标题（直播页为"全部直播/我的直播"切换），右边一个图片按钮。
 * 布局里用 android:text 给标题文字，android:src 给右边图片（没有时右边按钮隐藏）。
 */
public class Title extends RelativeLayout {

	public interface TitleListener {
		void onLeftTitleClick(View v);

		void onRightTitleClick(View v);

		void onAllLiveClick(View v);

		void onMyLiveClick(View v);
	}

	private TextView left, title;
	private ImageView right;
	private LinearLayout live;
	private TitleListener listener;

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(getResources().getColor(R.color.main));
		int height = dp(48);
		// 数组须按属性 id 升序：src 在 text 之前
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.text });
		Drawable src = a.getDrawable(0);
		CharSequence text = a.getText(1);
		a.recycle();

		title = textView(text, 18);
		title.setMaxLines(1);
		title.setEllipsize(android.text.TextUtils.TruncateAt.END);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		// 64 dp margins on both sides keep the full-width title from running under the left and
		// right buttons, and ellipsizing keeps long titles on one line.
		lp.leftMargin = lp.rightMargin = dp(64);
		addView(title, lp);

		live = new LinearLayout(context);
		live.addView(textView("全部直播", 16));
		live.addView(textView("我的直播", 16));
		live.setVisibility(GONE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		lp.addRule(CENTER_IN_PARENT);
		addView(live, lp);

		// The back arrow and right button are added after the title and the switch, so in this
		// RelativeLayout they draw above them and get touches first.
		left = textView("‹", 28);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		lp.addRule(ALIGN_PARENT_LEFT);
		addView(left, lp);

		right = new ImageView(context);
		right.setPadding(dp(12), dp(12), dp(12), dp(12));
		right.setImageDrawable(src);
		right.setVisibility(src == null ? GONE : VISIBLE);
		// The button is a square 48 dp cell, and 12 dp padding on each side leaves the image 24
		// dp.
		lp = new LayoutParams(height, height);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(right, lp);

		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before setTitleClickListener are ignored.
				if (listener == null) {
					return;
				}
				if (v == left) {
					listener.onLeftTitleClick(v);
				} else if (v == right) {
					listener.onRightTitleClick(v);
				} else if (v == live.getChildAt(0)) {
					listener.onAllLiveClick(v);
				} else {
					listener.onMyLiveClick(v);
				}
			}
		};
		left.setOnClickListener(click);
		right.setOnClickListener(click);
		live.getChildAt(0).setOnClickListener(click);
		live.getChildAt(1).setOnClickListener(click);
	}

	private int dp(int v) {
		// Converts dp to pixels with the display density; at a density of 2, dp(48) gives 96.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	private TextView textView(CharSequence text, int sp) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dp(12), 0, dp(12), 0);
		// LinearLayout params make the switch's two labels fill its height, and addView with
		// RelativeLayout params replaces them for the title and the back arrow.
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return tv;
	}

	public void setTitleClickListener(TitleListener l) {
		listener = l;
	}

	public void ChangeTitle(String text) {
		title.setText(text);
	}

	/**
	 * 显示直播切换时隐藏标题文字。
	 */
	public void ShowLive(boolean show) {
		live.setVisibility(show ? VISIBLE : GONE);
		title.setVisibility(show ? GONE : VISIBLE);
	}

	public void ShowLeft(boolean show) {
		left.setVisibility(show ? VISIBLE : GONE);
	}

	public void ShowRight(boolean show) {
		right.setVisibility(show ? VISIBLE : GONE);
	}

	public void ChangeRightImage(int resId) {
		// Only the image changes, and visibility stays as ShowRight last set it.
		right.setImageResource(resId);
	}
}
