/*
 * Shows one course: a header, a lesson list and a related-wiki list under two tabs, and a video
 * player that switches between a portrait box and full-screen landscape. Data arrives through
 * handlers. courseHandler is also registered in DataResource so other screens can reach it, and it
 * takes the course info (110), the lesson rows (100) and a new VIP set (800). The wiki list and
 * each lesson's video id come in on their own handlers. Both lists share one adapter class that
 * picks its rows by type, and both use setVipBadge, which reads isPurchased and the log-in state,
 * so an 800 only has to refresh the two adapters. stopPosition links the orientation switches to
 * the prepared listener, which seeks back to it.
 */
package com.elvinex.waiws.subviews;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.easefun.polyvsdk.ijk.OnPreparedListener;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.MediaController;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Course detail: plays a lesson, lists the lessons and the related wiki, and opens the download
 * screen for the course.
 */
public class CourseDeatilAct extends BaseAct {

	/**
	 * Read from the launching intent with getExtras(), so the intent must carry a bundle.
	 */
	private String courseid;
	/**
	 * Starts from the extra and is recomputed by message 800 from the course's Category_ID; only
	 * the "2" badge reads it.
	 */
	private boolean isPurchased;
	/**
	 * Null until message 110 arrives; the download click and the 800 branch both depend on it.
	 */
	private HashMap<String, String> courseinfo;
	/**
	 * Replaced as a whole by message 100 rather than filled in place; the adapter reads the field
	 * on each call, so it sees the new list.
	 */
	private List<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> wikis = new ArrayList<HashMap<String, String>>();

	private Title title;
	private RelativeLayout LiveLayout;
	private LinearLayout bottomlayout;
	private ImageView courseImg;
	private TextView courseName, courseType, courseViewCnt, download;
	private TextView vedioTabText, wikiTabText;
	private LinearLayout linearLayout1, linearLayout2;
	private ListView lv_content, lv_wiki;
	private CourseAdadpter contentAdapter, wikiAdapter;
	/**
	 * 1 while the lesson list is shown, 2 while the wiki list is; a click on the tab already
	 * selected does nothing.
	 */
	int currentSelectArea;

	// 视频播放
	private IjkVideoView ViewLive;
	private MediaController mediaController = null;
	private ProgressBar progressBar = null;
	/**
	 * Player position saved at each orientation switch; the prepared listener seeks to it when it
	 * is above zero, and a newly picked lesson resets it to 0.
	 */
	private int stopPosition = 0;
	/**
	 * Screen width and height are read once, at start-up, along with the portrait box height
	 * derived from the width; the landscape layout swaps w and h.
	 */
	int h, w, adjusted_h;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_coursedetail);
		courseid = this.getIntent().getExtras().getString("courseid");
		isPurchased = this.getIntent().getExtras().getBoolean("isPurchased");
		intView();
	}

	private void intView() {
		// 800 arrives after a log-in or a VIP purchase; onDestroy clears the slot.
		DataResource.getInstance().mCourseDetailHandler = courseHandler;

		title = (Title) findViewById(R.id.tv_name);
		title.setTitleClickListener(new Title.TitleListener() {
			@Override
			public void onLeftTitleClick(View v) {
				onBackPressed();
			}

			@Override
			public void onRightTitleClick(View v) {
			}

			@Override
			public void onAllLiveClick(View v) {
			}

			@Override
			public void onMyLiveClick(View v) {
			}
		});

		courseImg = findImageViewByID(R.id.iv_courseimg);
		courseName = findTextViewByID(R.id.tv_coursename);
		courseType = findTextViewByID(R.id.tv_coursetype);
		courseViewCnt = findTextViewByID(R.id.tv_courseclick);
		download = findTextViewByID(R.id.tv_download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DownloadAct stores the name and cover with the downloads, so it is offered only
				// once the course info has arrived.
				Bundle bundle = new Bundle();
				bundle.putString("courseid", courseid);
				bundle.putString("coursename", courseinfo.get("Name"));
				bundle.putString("courseimg", courseinfo.get("CoverFile"));
				UtiltyHelper.StartAct(CourseDeatilAct.this, DownloadAct.class, bundle);
			}
		});

		// 播放器，尺寸与 LiveFragmentAct 相同
		bottomlayout = findLinearLayoutByID(R.id.ll_bottom);
		LiveLayout = findRelativeLayoutByID(R.id.rl_live);
		ViewLive = (IjkVideoView) findViewById(R.id.ivv_live);
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		w = point.x;
		h = point.y;
		// The portrait box is as wide as the screen, and its height is the width divided by this
		// constant, rounded up: a 720-pixel-wide screen gets a box of about 396 pixels.
		adjusted_h = (int) Math.ceil(w / 1.8181818181818181);
		LiveLayout.setLayoutParams(new LinearLayout.LayoutParams(w, adjusted_h));

		progressBar = (ProgressBar) findViewById(R.id.loadingprogress);
		// Hidden at first, then handed to the player as its buffering indicator.
		progressBar.setVisibility(View.GONE);
		ViewLive.setMediaBufferingIndicator(progressBar);
		ViewLive.setVideoLayout(1);

		mediaController = new MediaController(this, false, true);
		mediaController.setIjkVideoView(ViewLive);
		mediaController.setAnchorView(ViewLive);
		mediaController.setOnBoardChangeListener(new MediaController.OnBoardChangeListener() {
			// Crossed names, as in LiveFragmentAct: each callback reports the state being left.
			@Override
			public void onPortrait() {
				changeToLandscape();
			}

			@Override
			public void onLandscape() {
				changeToPortrait();
			}
		});
		mediaController.setOnBackClickListener(new MediaController.OnBackListener() {
			@Override
			public void onBack() {
				onBackPressed();
			}
		});
		ViewLive.setMediaController(mediaController);
		// Runs each time the player is prepared: it resets the layout and resumes from the
		// position saved by the last orientation switch, if there is one.
		ViewLive.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				ViewLive.setVideoLayout(1);
				if (stopPosition > 0)
					ViewLive.seekTo(stopPosition);
			}
		});

		// 视频/讲义 tabs: 1 is the lesson list, 2 the related wiki.
		currentSelectArea = 1;
		vedioTabText = findTextViewByID(R.id.tv_vedio);
		wikiTabText = findTextViewByID(R.id.tv_wiki);
		linearLayout1 = findLinearLayoutByID(R.id.ll_line1);
		linearLayout2 = findLinearLayoutByID(R.id.ll_line2);
		findRelativeLayoutByID(R.id.rl_selvedio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSelectArea != 1) {
					currentSelectArea = 1;
					linearLayout2.setVisibility(View.INVISIBLE);
					wikiTabText.setTextColor(Color.parseColor("#969696"));
					linearLayout1.setVisibility(View.VISIBLE);
					vedioTabText.setTextColor(getResources().getColor(R.color.main));
					lv_content.setVisibility(View.VISIBLE);
					lv_wiki.setVisibility(View.GONE);
				}
			}
		});
		findRelativeLayoutByID(R.id.rl_selwiki).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSelectArea != 2) {
					currentSelectArea = 2;
					linearLayout1.setVisibility(View.INVISIBLE);
					vedioTabText.setTextColor(Color.parseColor("#969696"));
					linearLayout2.setVisibility(View.VISIBLE);
					wikiTabText.setTextColor(getResources().getColor(R.color.main));
					lv_content.setVisibility(View.GONE);
					lv_wiki.setVisibility(View.VISIBLE);
				}
			}
		});

		// lv_content and lv_wiki are assigned here, after the tab listeners that use them; this
		// works because those listeners only run on a click, after intView has finished.
		lv_content = (ListView) findViewById(R.id.lv_content);
		contentAdapter = new CourseAdadpter(1);
		lv_content.setAdapter(contentAdapter);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
				// A refused play is handled inside PlayCourseVideo (log-in screen or buy dialog),
				// which then sends 200.
				HashMap<String, String> temp = contents.get(mposition);
				// IsVip must be a numeric string, because Integer.parseInt throws on anything
				// else, an empty value included.
				DataResource.getInstance().PlayCourseVideo(temp.get("CContentID"),
						Integer.parseInt(temp.get("IsVip")), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 100 carries the video id. The cover is hidden so the player shows, and
						// stopPosition goes back to 0 so the new lesson is not sought to the old
						// one's position.
						if (msg.what == 100) {
							courseImg.setVisibility(View.GONE);
							stopPosition = 0;
							ViewLive.setVid((String) msg.obj);
						}
					}
				}, CourseDeatilAct.this);
			}
		});

		lv_wiki = (ListView) findViewById(R.id.lv_wiki);
		wikiAdapter = new CourseAdadpter(2);
		lv_wiki.setAdapter(wikiAdapter);
		lv_wiki.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("wid", wikis.get(mposition).get("WID"));
				bundle.putString("Title", wikis.get(mposition).get("Title"));
				UtiltyHelper.StartAct(CourseDeatilAct.this, WikiAct.class, bundle);
			}
		});

		// Course info and lessons come back on courseHandler as 110 and 100. Each is handled on
		// its own, so neither needs the other to arrive first.
		DataResource.getInstance().CourseDetail(courseid, courseHandler, this);
		// type 1 is a course, the same numbering as Search.
		DataResource.getInstance().LoadRelateWiki(courseid, "1", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 100) {
					wikis = (List<HashMap<String, String>>) msg.obj;
					wikiAdapter.notifyDataSetChanged();
				}
			}
		}, this);
	}

	/**
	 * A field initializer, so the handler exists before onCreate runs and intView can register it
	 * with DataResource at once.
	 */
	Handler courseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 110:
				courseinfo = (HashMap<String, String>) msg.obj;
				title.ChangeTitle(courseinfo.get("Name"));
				courseName.setText(courseinfo.get("Name"));
				courseType.setText(courseinfo.get("TypeName"));
				courseViewCnt.setText(courseinfo.get("ViewCnt"));
				UtiltyHelper.DisplayImageViewFromURL(courseinfo.get("CoverFile"), courseImg);
				download.setVisibility(View.VISIBLE);
				break;
			case 100:
				contents = (List<HashMap<String, String>>) msg.obj;
				contentAdapter.notifyDataSetChanged();
				break;
			// When courseinfo is still null, an 800 only redraws the badges and leaves isPurchased
			// as it was.
			case 800:
				// A new VIP set (after a log-in or a purchase): the "1" and "2" badges change.
				if (courseinfo != null && msg.obj != null)
					isPurchased = ((HashSet<String>) msg.obj).contains(courseinfo.get("Category_ID"));
				contentAdapter.notifyDataSetChanged();
				wikiAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	public void changeToLandscape() {
		// In landscape the old height becomes the width, and the height is the old width less the
		// status bar. For example, a 720x1280 portrait screen with a 50-pixel status bar gives a
		// 1280x670 box.
		LiveLayout.setLayoutParams(new LinearLayout.LayoutParams(h, w - UtiltyHelper.getStatusHeight(this)));
		// The position is saved before the orientation request so playback can resume from it.
		stopPosition = ViewLive.getCurrentPosition();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		ViewLive.setVideoLayout(3);
		title.setVisibility(View.GONE);
		bottomlayout.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	public void changeToPortrait() {
		// Restores the portrait box from the sizes computed in intView.
		LiveLayout.setLayoutParams(new LinearLayout.LayoutParams(w, adjusted_h));
		stopPosition = ViewLive.getCurrentPosition();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ViewLive.setVideoLayout(4);
		title.setVisibility(View.VISIBLE);
		bottomlayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The controller is hidden after each rotation so it is not left drawn for the old
		// orientation.
		mediaController.hide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller sees each key first; only keys it does not consume reach the activity's
		// default handling.
		boolean value = mediaController.dispatchKeyEvent(event);
		return value ? value : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The title's back button and the controller's back both come here, so every way back
		// releases the media player.
		super.onBackPressed();
		// 释放播放器
		if (ViewLive.getMediaPlayer() != null) {
			ViewLive.getMediaPlayer().release();
		}
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, DataResource holds no reference to this screen's handler.
		DataResource.getInstance().mCourseDetailHandler = null;
	}

	/**
	 * IsVip "0" shows no badge; "1" the member badge only to a signed-out user; "2" the VIP badge
	 * unless the course's category is purchased (the rows carry no category of their own).
	 */
	private void setVipBadge(ImageView itemVip, String isvip) {
		// For example, a signed-in user without the purchase sees no badge on a "1" row but sees
		// the VIP badge on a "2" row; any other value, such as "0", hides the badge.
		if (isvip.equals("1") && !UserHelper.getInstance().IsAuth()) {
			itemVip.setVisibility(View.VISIBLE);
			itemVip.setImageResource(R.mipmap.level_huiyuan);
		} else if (isvip.equals("2") && !isPurchased) {
			itemVip.setVisibility(View.VISIBLE);
			itemVip.setImageResource(R.mipmap.level_vip);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the row.
			itemVip.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * type 1: lesson rows (item_coursecontent); type 2: related wiki rows (item_wiki, as in
	 * MySearchAct).
	 */
	private class CourseAdadpter extends BaseAdapter {
		/**
		 * Fixed at construction; any value other than 1 behaves as 2 in list() and getView.
		 */
		private int type;

		public CourseAdadpter(int type) {
			this.type = type;
		}

		/**
		 * The field is read on every call, so replacing contents or wikis and then calling
		 * notifyDataSetChanged shows the new rows.
		 */
		private List<HashMap<String, String>> list() {
			return type == 1 ? contents : wikis;
		}

		@Override
		public int getCount() {
			return list().size();
		}

		@Override
		public Object getItem(int position) {
			return list().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int mposition, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each adapter only inflates its own layout, so a recycled view always has the holder
			// fields its type needs; itemIntro stays null for type 1.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == 1) {
					convertView = View.inflate(CourseDeatilAct.this, R.layout.item_coursecontent, null);
					holder.itemName = (TextView) convertView.findViewById(R.id.tv_contentname);
					holder.itemTime = (TextView) convertView.findViewById(R.id.tv_contenttime);
				} else {
					convertView = View.inflate(CourseDeatilAct.this, R.layout.item_wiki, null);
					holder.itemName = (TextView) convertView.findViewById(R.id.tv_wikiname);
					holder.itemIntro = (TextView) convertView.findViewById(R.id.tv_wikiintro);
					holder.itemTime = (TextView) convertView.findViewById(R.id.tv_wikitime);
					((ImageView) convertView.findViewById(R.id.iv_wikiimg)).setImageResource(R.mipmap.viewcount);
				}
				holder.itemVip = (ImageView) convertView.findViewById(R.id.iv_level);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> temp = list().get(mposition);
			holder.itemName.setText(temp.get("Title"));
			if (type == 1) {
				// For example, a ContentTime of "45" shows as "45分钟".
				holder.itemTime.setText(temp.get("ContentTime") + "分钟");
			} else {
				holder.itemIntro.setText(temp.get("Intor"));
				holder.itemTime.setText(temp.get("ViewCount"));
			}
			// IsVip must be present in every row, because setVipBadge calls equals on it.
			setVipBadge(holder.itemVip, temp.get("IsVip"));
			return convertView;
		}
	}

	/**
	 * Shared by both row layouts; each type fills only the fields its layout has.
	 */
	class ViewHolder {
		public TextView itemName;
		public TextView itemIntro;
		public TextView itemTime;
		public ImageView itemVip;
	}
}
