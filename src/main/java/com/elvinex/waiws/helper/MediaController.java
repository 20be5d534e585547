/*
 * Builds a live-video overlay in code: a translucent 40dp bar at the bottom holding a back label
 * and a fullscreen/portrait label, each passing its tap to a listener the host sets. setAnchorView
 * adds the overlay over the video view's parent. setIjkVideoView makes each touch-down on the
 * video toggle the bar, refreshing the orientation label before showing it. Orientation is read
 * from the current Configuration at each tap, never stored.
 */
package com.elvinex.waiws.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easefun.polyvsdk.ijk.IjkVideoView;

/**
 * 直播画面的控制层：盖在视频上，底部一条有"返回"和"全屏/竖屏"，点视频显示或隐藏。
 */
public class MediaController extends FrameLayout {

	public interface OnBoardChangeListener {
		/** 竖屏时点了全屏 */
		void onPortrait();

		/** 横屏时点了竖屏 */
		void onLandscape();
	}

	public interface OnBackListener {
		void onBack();
	}

	private LinearLayout bar;
	private TextView board;
	private OnBoardChangeListener onBoardChangeListener;
	private OnBackListener onBackListener;

	/**
	 * 两个开关（上一个/下一个等按钮）在直播控制层里用不到。
	 */
	public MediaController(Context context, boolean b1, boolean b2) {
		super(context);
		bar = new LinearLayout(context);
		// ARGB value: black at half alpha, so the video shows through the bar.
		bar.setBackgroundColor(0x80000000);
		TextView back = button("返回");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBackListener != null) {
					onBackListener.onBack();
				}
			}
		});
		// Zero width with weight 1 lets the back label take all the room the board label leaves,
		// which pushes the board label to the right end.
		bar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		board = button("全屏");
		board.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBoardChangeListener == null) {
					return;
				}
				// Any orientation other than portrait, including undefined, goes to onLandscape.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					onBoardChangeListener.onPortrait();
				} else {
					onBoardChangeListener.onLandscape();
				}
			}
		});
		bar.addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// 40dp converted to pixels: on a density-2.0 screen the bar is 80px tall.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
	}

	private TextView button(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// Padding is in raw pixels, not dp.
		tv.setPadding(30, 0, 30, 0);
		return tv;
	}

	/**
	 * 点视频时显示或隐藏控制条。
	 */
	public void setIjkVideoView(IjkVideoView videoView) {
		videoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (bar.getVisibility() == VISIBLE) {
						hide();
					} else {
						// The label is refreshed at each show because the screen may have rotated
						// while the bar was hidden; the bar starts visible, so the first tap hides
						// it.
						board.setText(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "全屏" : "竖屏");
						bar.setVisibility(VISIBLE);
					}
				}
				// Returning false leaves the touch to the video view's own handling; only
				// ACTION_DOWN toggles, so one tap toggles once.
				return false;
			}
		});
	}

	/**
	 * 把控制层加到 view 所在的布局里，盖满它。
	 */
	public void setAnchorView(View view) {
		((ViewGroup) view.getParent()).addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setOnBoardChangeListener(OnBoardChangeListener l) {
		onBoardChangeListener = l;
	}

	public void setOnBackClickListener(OnBackListener l) {
		onBackListener = l;
	}

	public void hide() {
		bar.setVisibility(GONE);
	}
}
