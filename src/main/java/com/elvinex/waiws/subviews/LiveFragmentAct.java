/*
 * Runs a live class screen with a live video player on top and, below it, a tab area that switches
 * between a group chat page and a teacher page, plus a list of teacher-only messages. onCreate
 * reads the course, group and video ids from the intent extras, sets a non-empty group to
 * do-not-disturb, then builds the views in intView. Tabs swap cached fragments through switchTab,
 * LoadSubViewPage and switchContent, while mCurrentPage and currentSelectArea track what is shown.
 * liveHandler is published on the DataResource singleton so other code can post what 100 to
 * refresh teacher messages or what 200 to reopen the chat tab; onDestroy clears it. The media
 * controller's board change callbacks resize the player between portrait and landscape.
 */
package com.elvinex.waiws.subviews;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.easefun.polyvsdk.ijk.OnPreparedListener;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseFragmentAct;
import com.elvinex.waiws.bean.UserInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.MediaController;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveFragmentAct extends BaseFragmentAct {

	private String courseid;
	private String teacherdes;

	private String uid;
	private String vid;
	private String RC_Group;
	// 点播控制层
	private RelativeLayout contentView;
	private RelativeLayout LiveLayout;
	private LinearLayout bottomlayout;
	private ListView lv_teachermessage;
	private TextView chatTabText;
	private TextView teacherTabText;
	private LinearLayout linearLayout1;
	private LinearLayout linearLayout2;
	private ImageView backBtn;
	
	private CheckBox  viewteacheronly;
	private RelativeLayout selChatTab;
	private RelativeLayout selTeachertab;


	// 视频播放
	private IjkVideoView ViewLive;
	/**
	 * Tag of the shown tab, 100 for chat or 200 for teacher; it is 0 at start so the first
	 * switchTab(100) is not skipped.
	 */
	int currentSelectArea;
	/**
	 * Fragments cached under the key "f-" plus the tab tag, so each page is built once and
	 * afterwards only shown or hidden.
	 */
	HashMap<String, Fragment> fragmentList;

	FragmentManager mFragmentMan;
	Fragment mCurrentPage;

	/**
	 * Screen size in pixels, measured once in intView, and the portrait player height derived from
	 * the width.
	 */
	int h, w, adjusted_h;
	float ratio;

	/**
	 * Playback position saved before each orientation change; onPrepared seeks to it when it is
	 * positive.
	 */
	private int stopPosition = 0;
	// 视频播放控制
	private MediaController mediaController = null;
	private ProgressBar progressBar = null;

	/**
	 * Rows for the teacher message list, each a map with name and message keys; the list is
	 * replaced wholesale from DataResource and never edited here.
	 */
	private List<HashMap<String, String>> teachermessage = new ArrayList<HashMap<String, String>>();
	MessageAdadpter tmessageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_live);
		// The intent must carry extras; any missing key leaves its field null.
		courseid = this.getIntent().getExtras().getString("courseid");
		teacherdes = this.getIntent().getExtras().getString("TeacherDes");
		RC_Group = this.getIntent().getExtras().getString("RC_Group");
		DataResource.getInstance().setRC_TeacherID(
				this.getIntent().getExtras().getString("RC_TeacherID"));
		DataResource.getInstance().setRC_GroupID(RC_Group);
		vid = this.getIntent().getExtras().getString("Vid");
		uid = this.getIntent().getExtras().getString("VideoUID");
		// An empty group id skips do-not-disturb here and, in intView, skips loading teacher
		// messages and building the chat page. The callback results are ignored.
		if(!"".equals(RC_Group)) {
			RongIM.getInstance().getRongIMClient()
			  .setConversationNotificationStatus(Conversation.ConversationType.GROUP,
					  RC_Group,
			          Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
			          new RongIMClient.ResultCallback() {
			          @Override
			          public void onSuccess(Object o) {
			        		// 当前群组勿打扰成功。
			        	  
			          }
			          @Override
			          public void onError(RongIMClient.ErrorCode errorCode) {
			        		// 当前群组勿打扰失败。
			          }
			       });
		}
		intView();
	}

	private void intView() {
		
		// Published before anything can post to it; onDestroy sets it back to null.
		DataResource.getInstance().mLiveActHandler = liveHandler;
		
		backBtn = (ImageView)findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
		mFragmentMan = this.getSupportFragmentManager();
 		
		// Without a group the list stays the empty list created with the field.
		if(!"".equals(RC_Group))
		  this.teachermessage = DataResource.getInstance().getTeachermessage(RC_Group);
		
		lv_teachermessage = (ListView) this.findViewById(R.id.lv_teachermessage);
		tmessageAdapter = new MessageAdadpter(); 
		lv_teachermessage.setAdapter(tmessageAdapter);

		chatTabText = this.findTextViewByID(R.id.tv_chat);
		teacherTabText = this.findTextViewByID(R.id.tv_teacher);
		linearLayout1 = this.findLinearLayoutByID(R.id.ll_line1);
		linearLayout2 = this.findLinearLayoutByID(R.id.ll_line2);
		viewteacheronly = (CheckBox) this.findViewById(R.id.cb_viewteacher);
		// Checked shows the teacher-only list in place of the tab content by swapping visibility.
		// contentView is assigned further down, before any user can toggle this.
		viewteacheronly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1) {
					lv_teachermessage.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.INVISIBLE);
				} else {
					lv_teachermessage.setVisibility(View.INVISIBLE);
					contentView.setVisibility(View.VISIBLE);
				}
			}
		});

		bottomlayout = this.findLinearLayoutByID(R.id.videotable_tb);
	    LiveLayout = this.findRelativeLayoutByID(R.id.rl_live);

		// 视频播放控件
		ViewLive = (IjkVideoView) findViewById(R.id.ivv_live);
		/* 视频宽高及缩放比例设置 *************************************** */
		Point point = new Point();
		WindowManager wm = this.getWindowManager();
		wm.getDefaultDisplay().getSize(point);
		w = point.x;
		h = point.y;
		// Portrait player height is the width divided by about 1.82, rounded up; a 720-pixel-wide
		// screen gives a height of about 396.
		adjusted_h = (int) Math.ceil(w / 1.8181818181818181);
        LiveLayout.setLayoutParams((new LinearLayout.LayoutParams(w,adjusted_h)));
		
		progressBar = (ProgressBar) findViewById(R.id.loadingprogress);
		progressBar.setVisibility(View.GONE);
		// The player shows and hides this bar while buffering; it starts hidden.
		ViewLive.setMediaBufferingIndicator(progressBar);
		ViewLive.setVideoLayout(1);

		mediaController = new MediaController(this, false, true);
		mediaController.setIjkVideoView(ViewLive);
		mediaController.setAnchorView(ViewLive);
		mediaController
				.setOnBoardChangeListener(new MediaController.OnBoardChangeListener() {
					@Override
					public void onPortrait() {
						// 横屏改变时的处理
						changeToLandscape();
					}

					@Override
					public void onLandscape() {
						// 横屏改变时的处理
						changeToPortrait();
					}
				});
		mediaController.setOnBackClickListener(new MediaController.OnBackListener() {
			@Override
			public void onBack() {
				finish();
			}
		});
		ViewLive.setMediaController(mediaController);
		// Runs when the player is ready; it resets the layout mode and seeks to the saved
		// position, so playback resumes where a rotation left it if the player prepares again.
		ViewLive.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				ViewLive.setVideoLayout(1);
				if (stopPosition > 0)
					ViewLive.seekTo(stopPosition);
			}
		});
		ViewLive.setOnVideoStatusListener(new IjkVideoView.OnVideoStatusListener() {

			@Override
			public void onStatus(int status) {
			}
		});
		ViewLive.setOnVideoPlayErrorLisener(new IjkVideoView.OnVideoPlayErrorLisener() {
			/**
			 * 
			 * 视频加载时发生错误时调用
			 * @param reason 错误原因
			 */
		     @Override
		     public boolean onVideoPlayError(IjkVideoView.ErrorReason reason) {
		      switch (reason.getType()) {
		      case NETWORK_DENIED:
		       break;
		      }
		      return false;
		      
		     }
		    });
		ViewLive.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer arg0, int arg1, int arg2) {
				return false;
			}
		});
		// Starts live playback from the user and video ids read from the intent.
		ViewLive.setLivePlay(uid, vid);

		/* 聊天界面 */
		selChatTab = (RelativeLayout) this.findViewById(R.id.rl_selchat);
		selChatTab.setOnClickListener(new TabsClickListener());
		// Tags carry the tab numbers that TabsClickListener parses back for switchTab.
		selChatTab.setTag(100);
		selTeachertab = (RelativeLayout) this.findViewById(R.id.rl_selteacher);
		selTeachertab.setOnClickListener(new TabsClickListener());
		selTeachertab.setTag(200);
		contentView = (RelativeLayout) this.findViewById(R.id.content);

		fragmentList = new HashMap<String, Fragment>();
		currentSelectArea = 0;
		// If chat cannot be built yet and no page is current, currentSelectArea stays 0, so a
		// later switchTab(100) from liveHandler tries again.
		switchTab(100);

		// Joins the course chat; on what 100 the logged-in user is read synchronously and saved as
		// a chat user with type "2".
		DataResource.getInstance().JoinLiveChat(courseid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					UserInfo userinfo = UserHelper.getInstance().GetUserInfoSync();
					UserHelper.getInstance().SaveChatUsers(userinfo.getID(),
							userinfo.getName(), "2",
							userinfo.getPicFileName());
					// 登录成功。
					break;
				}
			}
		}, LiveFragmentAct.this);

	};

	@SuppressWarnings("deprecation")
	public void changeToLandscape() {
		
		// Uses the portrait measurement with width and height swapped, taking the status bar
		// height off the new height.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(h, w - UtiltyHelper.getStatusHeight(this));
        LiveLayout.setLayoutParams(p);
		// The position is saved first so onPrepared can seek back to it.
		stopPosition = ViewLive.getCurrentPosition();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		ViewLive.setVideoLayout(3);
		// Hides the tab area so the player fills the screen; changeToPortrait shows it again and
		// restores the w by adjusted_h size.
		bottomlayout.setVisibility(View.GONE);

	}

	@SuppressWarnings("deprecation")
	public void changeToPortrait() {
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, adjusted_h);
		LiveLayout.setLayoutParams(p);
		stopPosition = ViewLive.getCurrentPosition();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ViewLive.setVideoLayout(4);
		bottomlayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the controller after any configuration change, such as a rotation.
		mediaController.hide();
	};

	/**
	 * Selecting the tab that is already current does nothing. When the chat page cannot be built
	 * yet, the tab is still marked current and the old page is hidden, leaving the area blank;
	 * no page is current then, so the old page shows again when its tab is selected.
	 */
	private void switchTab(int tab) {
		if (currentSelectArea != tab) {
			clearTabs();
			Fragment fPage = LoadSubViewPage(tab);

			if (fPage != null) {
				currentSelectArea = tab;
				switchContent(mCurrentPage, fPage);
			} else {
				if (mCurrentPage != null) {
					currentSelectArea = tab;
					FragmentTransaction transaction = mFragmentMan
							.beginTransaction();
					transaction.hide(mCurrentPage).commit();
					mCurrentPage = null;
				}
			}
		}
	}

	public void switchContent(Fragment from, Fragment to) {

		// Asking for the page that is already current does nothing. A page not yet added goes into
		// the content container; one already added is only shown, so it keeps its state.
		if (mCurrentPage != to) {
			mCurrentPage = to;

			FragmentTransaction transaction = mFragmentMan.beginTransaction();

			if (!to.isAdded()) { // 先判断是否被add过
				if (from == null)
					transaction.add(R.id.content, to).commit(); // add下一个到Activity中
				else
					transaction.hide(from).add(R.id.content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				// from is null when the blank chat tab hid the last page.
				if (from != null)
					transaction.hide(from);
				transaction.show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	private void clearTabs() {
		// Both tab labels go back to the unselected color and both underlines are hidden before
		// LoadSubViewPage highlights one.
		chatTabText.setTextColor(Color.parseColor("#969696"));
		teacherTabText.setTextColor(Color.parseColor("#969696"));
		linearLayout1.setVisibility(View.GONE);
		linearLayout2.setVisibility(View.GONE);
	}

	private Fragment LoadSubViewPage(int tag) {
		TextView tabText = null;
		LinearLayout tabLine = null;
		switch (tag) {
		case 100:
			tabText = chatTabText;
			tabLine = linearLayout1;
			viewteacheronly.setVisibility(View.VISIBLE);
			break;
		case 200:
			tabText = teacherTabText;
			tabLine = linearLayout2;
			viewteacheronly.setVisibility(View.GONE);
			break;
		}

		if (tabText != null)
			tabText.setTextColor(this.getResources().getColor(R.color.main));
		// tabLine is set only for tags 100 and 200; any other tag fails here with a null reference.
		tabLine.setVisibility(View.VISIBLE);

		Fragment fragment = null;
		// Cache key, e.g. tag 200 gives "f-200".
		String key = "f-" + tag;
		if (fragmentList.containsKey(key))
			fragment = fragmentList.get(key);
		else {
			switch (tag) {
			case 100:
				// The chat page is built only when the chat connection is up and a group id
				// exists; otherwise null is returned and nothing is cached, so a later call tries
				// again.
				if (DataResource.getInstance().isRcConnect()) {
					if(!"".equals(RC_Group)) {
						ConversationFragment cfragment = new ConversationFragment();
						Uri uri = Uri.parse("rong://" + this.getApplicationInfo().packageName).buildUpon()
								.appendPath("conversation").appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
								.appendQueryParameter("targetId", RC_Group).build();
						cfragment.setUri(uri);
						fragment = cfragment;
						fragmentList.put(key, fragment);
					}
				}
				break;
			case 200:
				// The teacher page is always built and receives the teacher description as its
				// TeacherDes argument.
				fragment = new TeacherFragment();
				Bundle bundle = new Bundle(); 
				bundle.putString("TeacherDes", teacherdes);
				fragment.setArguments(bundle);
				fragmentList.put(key, fragment);
				break;
			}
		}
		return fragment;
	}

	public class TabsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The tags were set as Integer values, so toString and parseInt recover 100 or 200.
			int tag = Integer.parseInt(v.getTag().toString());
			
			switchTab(tag);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		 DataResource.getInstance().mLiveActHandler = null;
		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The media controller gets the key first; only keys it does not consume go to the default
		// handling.
		boolean value = mediaController.dispatchKeyEvent(event);
		return value ? value : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Releases the player, if one exists, before closing.
		if (ViewLive.getMediaPlayer() != null) {
			ViewLive.getMediaPlayer().release();
		
		}
		this.finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private class MessageAdadpter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the field on each call, so a list that liveHandler swaps in is used after the
			// next notifyDataSetChanged.
			return teachermessage.size();
		}

		@Override
		public Object getItem(int position) {
			return teachermessage.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int mposition, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, which avoids inflating and looking
			// up views again.
			if (convertView == null) {
				convertView = View.inflate(LiveFragmentAct.this, R.layout.item_teachermessage, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.message = (TextView) convertView.findViewById(R.id.tv_message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			HashMap<String, String> temp = teachermessage.get(mposition);
			holder.name.setText(temp.get("name"));
			holder.message.setText(temp.get("message"));
			return convertView;
		}
	}

	class ViewHolder {
		public TextView name;
		public TextView message;
	}

	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
		}
	};
	
	Handler liveHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// what 100 reloads the group's teacher messages; what 200 selects the chat tab, which
			// builds the chat page if it could not be built before.
			switch(msg.what) {
			case 100:
				teachermessage = DataResource.getInstance().getTeachermessage(RC_Group);
				tmessageAdapter.notifyDataSetChanged();
				
				break;
			case 200:
				switchTab(100); 
				break;
			default:
				break;
			}
		}
		
	};
	

}
