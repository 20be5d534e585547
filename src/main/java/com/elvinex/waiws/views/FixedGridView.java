/*
 * A GridView measured to the full height of all its rows instead of scrolling.
 */
package com.elvinex.waiws.views;

import android.content.Context;
import android.widget.GridView;

/**
 * 不滚动的 GridView：高度包住全部行，用于放在可滚动的页面里。
 */
public class FixedGridView extends GridView {

	public FixedGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because MeasureSpec keeps the mode in the top two bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
