/*
 * Shows the about screen from its layout and closes it when the title bar's left button is tapped;
 * the other title actions do nothing.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.view.View;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.views.Title;

public class MyAbout  extends BaseAct {
	
	private Title title;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_myabout);
		
		intView();
	}
	
	
	private void intView() {
		title = (Title) this.findViewById(R.id.tv_name);
		// The listener has to implement every title callback; only the left one acts.
		title.setTitleClickListener(new Title.TitleListener() {
			

			@Override
			public void onLeftTitleClick(View v) {
				MyAbout.this.finish();
			}

			@Override
			public void onRightTitleClick(View v) {

			}

			@Override
			public void onMyLiveClick(View v) {

			}

			@Override
			public void onAllLiveClick(View v) {

			}
		});
		
	}
	
	

}
