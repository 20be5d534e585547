/*
 * Lists the current user's downloaded courses from a local database; a horizontal swipe reveals a
 * row's delete button and a tap opens that course's detail screen. Deleting goes through
 * DownloadDBservice, and the list changes only when a message arrives on mDownloadHandler, which
 * is published on the DataResource singleton while the screen exists. curposition links the two:
 * it holds the row last tapped or deleted, so that what 100 can drop that row, while what 200
 * reloads the whole list.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.service.DownloadDBservice;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyDownloadAct extends BaseAct {

	private Title title;
	private PullToRefreshListView lv_mydownload;

	private List<HashMap<String, String>> mydownloads;
	DownloadAdadpter downloadAdapter;
	private DownloadDBservice dbService = null;
	
	/**
	 * Gesture state shared by all rows: whether the current touch's up event should act, and the x
	 * positions at down and at up.
	 */
	private boolean isHandleUpEvent = false;

	private float x,ux;
	/**
	 * Index of the row last tapped or deleted; what 100 in mDownloadHandler removes this row.
	 */
	private int curposition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_mydownload);

		intView();
	}

	private void intView() {
		DataResource.getInstance().mDownloadHandler = mDownloadHandler;
		
		title = (Title) this.findViewById(R.id.tv_name);
		title.setTitleClickListener(new Title.TitleListener() {

			@Override
			public void onLeftTitleClick(View v) {
				MyDownloadAct.this.finish();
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

		// Starts as an empty list so the adapter can count rows before the database query fills
		// it.
		mydownloads = new ArrayList<HashMap<String, String>>();
		lv_mydownload = (PullToRefreshListView) this
				.findViewById(R.id.lv_mydownload);
		// Pull-to-refresh is turned off, so this works as a plain list.
		lv_mydownload.setMode(PullToRefreshBase.Mode.DISABLED);
		lv_mydownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int mposition, long id) {

			}
		});

		downloadAdapter = new DownloadAdadpter();

		lv_mydownload.setAdapter(downloadAdapter);
		dbService = new DownloadDBservice(this);
		mydownloads = dbService.getMyDownloadCourses(UserHelper.getInstance()
				.getUserID());
		downloadAdapter.notifyDataSetChanged();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		DataResource.getInstance().mDownloadHandler = null;

	}

	private class DownloadAdadpter extends BaseAdapter {
		@Override
		public int getCount() {
			return mydownloads.size();
		}

		@Override
		public Object getItem(int position) {
			return mydownloads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int mposition, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyDownloadAct.this,
						R.layout.item_mydownload, null);
				holder = new ViewHolder();
				holder.coursename = (TextView) convertView
						.findViewById(R.id.tv_coursename);
				holder.coursecount = (TextView) convertView
						.findViewById(R.id.tv_coursecount);
				holder.courseimg = (ImageView) convertView
						.findViewById(R.id.iv_courseimg);
				
				holder.delbtn = (Button) convertView
						.findViewById(R.id.btn_del);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, String> temp = mydownloads.get(mposition);

			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					boolean result = false;
					ViewHolder holder = (ViewHolder) v.getTag();
					
					// Returning true on down keeps the move and up events coming to this row. A
					// down while the delete button is showing only hides it and marks the gesture
					// so that its up is ignored.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
						result = true;
						
						if(holder.delbtn.getVisibility() == View.VISIBLE){
							holder.delbtn.setVisibility(View.GONE);
							isHandleUpEvent = false;
						}else
							isHandleUpEvent = true;
						
                       
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
                     
						if(isHandleUpEvent) {
							ux = event.getX();
							

							if (holder.delbtn != null) {
								
								// More than 15 pixels of horizontal travel counts as a swipe and
								// reveals delete; e.g. down at 100 and up at 80 moves 20 and
								// reveals it, while up at 90 opens the detail screen for this
								// course.
								if (Math.abs(x - ux) > 15){
									holder.delbtn.setVisibility(View.VISIBLE);
									result = true;
								}else {

									Bundle bundle = new Bundle(); 
									bundle.putString("courseid", temp.get("courseid"));
									UtiltyHelper.StartAct(MyDownloadAct.this, MyDownloadDetailAct.class, bundle);
									curposition = mposition;
								}
							}
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// Moves are consumed so the gesture stays with this row.
						result = true;
					}
					
					return result;
					
				}
			});

			holder.delbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This only deletes the database record; the row leaves the list once
					// DataResource sends what 100 or 200 to mDownloadHandler, so what 100 must
					// remove this row.
					curposition = mposition;
					dbService
							.deleteDownloadCourse(UserHelper.getInstance()
									.getUserID(), temp.get("courseid"));
					
				}
			});

			holder.coursename.setText(temp.get("coursename"));
			// Shows the download count inside a "this many videos in total" label.
			holder.coursecount.setText("共有" + temp.get("downloadcount")
					+ "个视频");
			UtiltyHelper.DisplayImageViewFromURL(temp.get("courseimg"),
					holder.courseimg);

			return convertView;
		}
	}

	class ViewHolder {
		public TextView coursecount;
		public TextView coursename;
		public ImageView courseimg;
		
        public Button  delbtn;
	}

	
	Handler mDownloadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 100:
				// Removes by index, so curposition must still point at the deleted row when this
				// message arrives.
				mydownloads.remove(curposition); 
				downloadAdapter.notifyDataSetChanged();
				break;
			case 200: 
				mydownloads = dbService
						.getMyDownloadCourses(UserHelper.getInstance()
								.getUserID());
				downloadAdapter.notifyDataSetChanged();
				
				break;
			default:
				break;
				
			}
		}
		
	};
	 

}
