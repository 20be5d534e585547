/*
 * Main tabbed screen of the app. Four tabs tagged 100 to 400 swap fragments that are cached in a
 * map. A left slide-in panel browses a JSON category tree fetched through DataResource, and a pick
 * there sends city and subject ids to the course and practice handlers. On create it asks the
 * server for version bounds and may prompt an update, and for logged-in users it connects RongIM
 * chat with listeners that carry sender info inside text messages and log out on a remote kick.
 * Other screens drive it through mMainPageHandler, which is published in DataResource until
 * onDestroy.
 */
package com.elvinex.waiws.main;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.app.WSApplication;
import com.elvinex.waiws.base.BaseFragment;
import com.elvinex.waiws.base.BaseFragmentAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.ExitAppUtils;
import com.elvinex.waiws.helper.SystemHelper;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.subviews.MySearchAct;
import com.elvinex.waiws.subviews.MySeetingAct;
import com.elvinex.waiws.subviews.PracticeDeatailAct;
import com.elvinex.waiws.subviews.PracticeFinishedAct;
import com.elvinex.waiws.subviews.PracticeMyFavAct;
import com.elvinex.waiws.views.Title;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the tabs and the category panel, this activity keeps cityid, kemuid and vipList as
 * shared state, which it passes to new fragments as arguments and to live fragments as handler
 * messages.
 */
public class HomeFragmentAct extends BaseFragmentAct {

	/**
	 * Begin Views
	 */
	/**
	 * Tabs
	 */
	LinearLayout llLayout1;
	LinearLayout llLayout2;
	LinearLayout llLayout3;
	LinearLayout llLayout4;
	ImageView image1, image2, image3, image4;
	TextView textView1, textView2, textView3, textView4;

	/**
	 * Content area
	 */
	RelativeLayout contentView;
	FragmentManager mFragmentMan;
	/**
	 * Tag of the selected tab (100, 200, 300 or 400). It is 0 until the first switchTab, and the
	 * VIP-list reply in getCategotyInfo uses that 0 to open tab 100 once.
	 */
	int mCurrTab = 0;
	/**
	 * Fragments keyed "f-" plus the tab tag, for example "f-300". Each is built on its first visit
	 * in LoadSubViewPage and reused afterwards, so a tab keeps its state between switches.
	 */
	HashMap<String, BaseFragment> fragmentList;
	/**
	 * Fragment now shown. It is null before the first switch, which makes switchContent add the
	 * fragment without hiding anything.
	 */
	BaseFragment mCurrentPage;
	/************* End Views **************/

	RelativeLayout contentMark;

	/**
	 * Overlay shown together with the papermore menu. A tap on it closes the menu.
	 */
	RelativeLayout moreMark;

	/**
	 * Set from the intent extras in onCreate. It stays "" when the extras are absent, because the
	 * lookup exception is swallowed.
	 */
	String PUSH_CONTEXT = "";

	private Title title;
	private String titletext;
	
	CategoryAdadpter categoryAdapter;

	ImageView catBackBtn;
	TextView catName;

	PullToRefreshListView popupListView;
	LinearLayout popupLeft;

	/**
	 * Subtree of the category JSON whose Item.ID equals kemuid. Every node has an Item object with
	 * ID and Name and a SubItems array of child nodes. It starts as an empty object, so it has no
	 * "Item" until a match is found.
	 */
	JSONObject categoryTree = new JSONObject();
	/**
	 * Node shown in the panel right now. The adapter reads its SubItems, and item clicks and the
	 * back button move it through the tree.
	 */
	JSONObject currentcategoryTree = new JSONObject();

	/**
	 * Kept as strings but parsed with Integer.parseInt when sent as message arguments, so they
	 * must hold numeric ids at that point.
	 */
	String cityid, kemuid;

	/**
	 * Passed to CourseFragment's arguments and to the course handler. It is replaced by the
	 * DataResource reply 110 and by main-page message 800, and emptied by message 700.
	 */
	HashSet<String> vipList = new HashSet<String>();

	/**
	 * Path of SubItems indexes from categoryTree down to currentcategoryTree, empty at the root.
	 * For example, [2, 0] means categoryTree.SubItems[2].SubItems[0].
	 */
	ArrayList<Integer> currentposition = new ArrayList<Integer>();
	
	LinearLayout papermore, paperfinish, paperwrong,
			paperfav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_home);
		try {
			// getExtras() can be null when the activity is started without extras; the resulting
			// exception is caught and leaves PUSH_CONTEXT as "".
			PUSH_CONTEXT = getIntent().getExtras().getString("PUSH_CONTEXT");
		} catch (Exception ex) {
		}
		if (PUSH_CONTEXT == "push") {
		}
		initViews();

		// Chat connects only for a logged-in user here; message 800 on mMainPageHandler calls
		// intiRongyun again after a later login.
		if (UserHelper.getInstance().IsAuth()) {
			intiRongyun();
		}

		// The reply with what 100 carries the minimum version in arg1, the newest version in arg2
		// and the APK URL in obj.
		SystemHelper.getInstance().GetServerVersion(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					VersionCheck(msg.arg1, msg.arg2, msg.obj.toString());
					break;
				}
			}
		});
	}

	/**
	 * Example with vMin 5 and vMax 8: client 4 gets the forced dialog, and declining it finishes
	 * the activity; client 6 gets an optional prompt; client 8 or above gets nothing. A 0 in
	 * either bound means there is no usable data, so nothing is checked.
	 */
	private void VersionCheck(int vMin, int vMax, final String apkUrl) {
		if (vMax == 0 || vMin == 0) {
			return;
		}
		if (WSApplication.QYClientVersion < vMin) {
			UtiltyHelper.ConfirmDlg(this, "原吾爱吾师客户端已不再提供服务，请及时更新！",
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 1) {
								UpdateVersion(apkUrl);
							} else {
								finish();
							}
						}
					});
		} else if (WSApplication.QYClientVersion >= vMin
				&& WSApplication.QYClientVersion < vMax) {
			UtiltyHelper.ConfirmDlg(this, "吾爱吾师客户端已发布新版本，请及时更新！",
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 1) {
								UpdateVersion(apkUrl);
							}
						}
					});
		}
	}

	/**
	 * Hands the URL to SystemHelper to download and install. Only reply 100 is reported, as a
	 * success message.
	 */
	private void UpdateVersion(String apkUrl) {
		SystemHelper.getInstance().DownLoadUpdateAndInstall(apkUrl, this,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 100) {
							UtiltyHelper.AlertMsg(HomeFragmentAct.this, "升级成功");
						}
					}
				});
	}

	private void initViews() {

		// Practice-tab dropdown. Each of its entries first passes CheckUserPermission(1, ...),
		// which may refuse, and only then opens its screen and closes the menu.
		papermore = findLinearLayoutByID(R.id.ll_papermore);
		paperfinish = findLinearLayoutByID(R.id.ll_paperfinish);
		paperfinish.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UserHelper.getInstance().CheckUserPermission(1, "", HomeFragmentAct.this)){
					UtiltyHelper.StartAct(HomeFragmentAct.this, PracticeFinishedAct.class);
					DismissMore();
				}
			}
		});

		paperwrong = findLinearLayoutByID(R.id.ll_paperwrong);
		paperwrong.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UserHelper.getInstance().CheckUserPermission(1, "", HomeFragmentAct.this)){
					Bundle bundle = new Bundle();
					bundle.putString("Title", "错题");
					bundle.putInt("type", 4);
					UtiltyHelper
							.StartAct(HomeFragmentAct.this, PracticeDeatailAct.class,
									bundle);
					DismissMore();
				}
			}
		});

		paperfav = findLinearLayoutByID(R.id.ll_paperfav);
		paperfav.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UserHelper.getInstance().CheckUserPermission(1, "", HomeFragmentAct.this)){
					UtiltyHelper.StartAct(HomeFragmentAct.this, PracticeMyFavAct.class);
					DismissMore();
				}
			}
		});

		title = (Title) findViewById(R.id.tv_name);
		// The left title button toggles the category panel. The right button depends on the tab:
		// search on 100, the dropdown on 200, settings on 400, and nothing on 300, where
		// LoadSubViewPage hides it.
		title.setTitleClickListener(new Title.TitleListener() {
			@Override
			public void onLeftTitleClick(View v) {
				if (popupLeft != null
						&& popupLeft.getVisibility() == View.GONE) {

					OpenPopupLeft();
					// The tree is fetched again only while no node matching kemuid has been
					// stored.
					if (categoryTree.isNull("Item")) {
						getCategotyInfo();
					}
				} else {
					DismissPopupLeft();
				}
			}

			@Override
			public void onRightTitleClick(View v) {
				if(mCurrTab == 100) {
					UtiltyHelper.StartAct(HomeFragmentAct.this, MySearchAct.class);
				} else if (mCurrTab == 200) {
					if (papermore != null && papermore.getVisibility() == View.GONE) {
						OpenMore();
					} else {
						DismissMore();
					}
				} else if (mCurrTab == 400) {
					if(UserHelper.getInstance().CheckUserPermission(1, "", HomeFragmentAct.this)) {
						UtiltyHelper.StartAct(HomeFragmentAct.this, MySeetingAct.class);
					}
				}
			}

			@Override
			public void onAllLiveClick(View v) {
				// The live-tab toggles send 100 (all) or 200 (mine) to the live list handler;
				// "mine" requires the permission check.
				DataResource.getInstance().mLiveListHandler.obtainMessage(100)
						.sendToTarget();
			}

			@Override
			public void onMyLiveClick(View v) {
				if(UserHelper.getInstance().CheckUserPermission(1, "", HomeFragmentAct.this)) {
					DataResource.getInstance().mLiveListHandler.obtainMessage(200)
							.sendToTarget();
				}
			}
		});

		// Sets the right button before any tab is chosen; each tab switch then sets it again in
		// LoadSubViewPage.
		if (UserHelper.getInstance().IsAuth()) {
			title.ShowRight(false);
		} else {
			title.ShowRight(true);
		}

		// Runs after title is assigned, because the category reply in getCategotyInfo changes the
		// title text.
		intCategoryData();

		mFragmentMan = getSupportFragmentManager();
		contentMark = (RelativeLayout) findViewById(R.id.contentmark);
		// Drawable alpha runs from 0 to 255, so 100 makes the overlay behind the panel about 39%
		// opaque.
		contentMark.getBackground().setAlpha(100);
		contentMark.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DismissPopupLeft();
			}
		});
		moreMark = (RelativeLayout) findViewById(R.id.moremark);
		moreMark.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DismissMore();
			}
		});
		
		popupLeft = (LinearLayout) findViewById(R.id.popupleft);
		
		llLayout1 = (LinearLayout) findViewById(R.id.tab1);
		llLayout2 = (LinearLayout) findViewById(R.id.tab2);
		llLayout3 = (LinearLayout) findViewById(R.id.tab3);
		llLayout4 = (LinearLayout) findViewById(R.id.tab4);
		image1 = (ImageView) findViewById(R.id.home_img);
		image2 = (ImageView) findViewById(R.id.class_img);
		image3 = (ImageView) findViewById(R.id.school_img);
		image4 = (ImageView) findViewById(R.id.my_img);
		textView1 = findTextViewByID(R.id.home_tx);
		textView2 = findTextViewByID(R.id.class_tx);
		textView3 = findTextViewByID(R.id.school_tx);
		textView4 = findTextViewByID(R.id.my_tx);
		fragmentList = new HashMap<String, BaseFragment>();

		// The tags 100 to 400 are read back by TabsClickListener and matched by the switches in
		// LoadSubViewPage.
		llLayout1.setOnClickListener(new TabsClickListener());
		llLayout1.setTag(Integer.valueOf(100));

		llLayout2.setOnClickListener(new TabsClickListener());
		llLayout2.setTag(Integer.valueOf(200));

		llLayout3.setOnClickListener(new TabsClickListener());
		llLayout3.setTag(Integer.valueOf(300));

		llLayout4.setOnClickListener(new TabsClickListener());
		llLayout4.setTag(Integer.valueOf(400));

		contentView = (RelativeLayout) findViewById(R.id.content);

		// Publishes the handler so other screens can switch tabs, finish this screen or refresh
		// its data; onDestroy clears it again.
		DataResource.getInstance().mMainPageHandler = mMainPageHandler;
	}
	
	private void intCategoryData() {
		popupListView = (PullToRefreshListView) findViewById(R.id.popuplistView);
		// Pull gestures are off, so the widget acts as a plain list.
		popupListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Positions here run one ahead of the adapter's rows. Position 1 is row 0, the whole
		// current node. Position p of 2 or more is SubItems[p-2]; for example, p = 3 is
		// SubItems[1], shown in adapter row 2.
		popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int mposition, long id) {
				try {
					// Picking the whole node selects the node's own ID as kemuid and sends what
					// 800 with arg1 city and arg2 subject. The course handler also receives
					// vipList here.
					if(mposition == 1) {
						DismissPopupLeft();
						kemuid = currentcategoryTree.getJSONObject("Item").getString("ID");	
						DataResource.getInstance().mCourseHandler.obtainMessage(800, Integer.parseInt(cityid), Integer.parseInt(kemuid), vipList).sendToTarget();
						if(DataResource.getInstance().mPracticeHandler != null){
							DataResource.getInstance().mPracticeHandler.obtainMessage(800, Integer.parseInt(cityid), Integer.parseInt(kemuid)).sendToTarget();
						}
					} else {
						JSONArray subitems = currentcategoryTree.getJSONArray("SubItems").getJSONObject(mposition-2).getJSONArray("SubItems");
						// A child that has children of its own is drilled into: its index is
						// pushed onto currentposition and the panel stays open. A leaf closes the
						// panel and becomes the selected subject.
						if(subitems.length() > 0) {
							currentposition.add(mposition-2);
							currentcategoryTree = currentcategoryTree.getJSONArray("SubItems").getJSONObject(mposition-2);
							categoryAdapter.notifyDataSetChanged();
							catBackBtn.setVisibility(View.VISIBLE);
							catBackBtn.setClickable(true);
							try {
								catName.setText(currentcategoryTree.getJSONObject("Item").getString("Name"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							DismissPopupLeft();
							kemuid = currentcategoryTree.getJSONArray("SubItems").getJSONObject(mposition-2).getJSONObject("Item").getString("ID");
							DataResource.getInstance().mCourseHandler.obtainMessage(800, Integer.parseInt(cityid), Integer.parseInt(kemuid)).sendToTarget();
							if(DataResource.getInstance().mPracticeHandler != null){
								DataResource.getInstance().mPracticeHandler.obtainMessage(800, Integer.parseInt(cityid), Integer.parseInt(kemuid)).sendToTarget();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		categoryAdapter = new CategoryAdadpter();
		popupListView.setAdapter(categoryAdapter);
		
		catBackBtn = (ImageView)findViewById(R.id.btn_catback);
		catBackBtn.setOnClickListener(new View.OnClickListener() {
			// temp is reassigned from categoryTree at i == 0 on every walk, so its starting value
			// matters only if the first lookup throws.
			JSONObject temp = categoryTree;
			
			@Override
			public void onClick(View v) {
				// Back pops the last index and walks from the root along the rest. For example,
				// [2, 0, 1] becomes [2, 0], giving categoryTree.SubItems[2].SubItems[0]. With one
				// index left, popping it returns to the root and hides the back button.
				if(currentposition.size() > 1) {
					currentposition.remove(currentposition.size()-1);
					for (int i = 0;i < currentposition.size();i++) {
						try {
							if(i==0) {
								temp = categoryTree.getJSONArray("SubItems").getJSONObject(currentposition.get(i));
							} else {
								temp = temp.getJSONArray("SubItems").getJSONObject(currentposition.get(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					currentcategoryTree = temp;
				} else {
					catBackBtn.setVisibility(View.INVISIBLE);
					catBackBtn.setClickable(false);
					currentposition.remove(currentposition.size()-1);
					currentcategoryTree = categoryTree;
				}
				try {
					catName.setText(currentcategoryTree.getJSONObject("Item").getString("Name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				categoryAdapter.notifyDataSetChanged();
			}
		});
		catName = findTextViewByID(R.id.tv_catName);

		getCategotyInfo();
	}
	
	/**
	 * Reloads city and kemu from the "userlocal" preferences, defaulting to "", then asks
	 * DataResource for the category and city trees.
	 */
	private void getCategotyInfo() {		
		SharedPreferences preferences = getSharedPreferences("userlocal",
				MODE_PRIVATE);
		if (preferences != null) {
			cityid = preferences.getString("city", "");
			kemuid = preferences.getString("kemu", "");
		}
		
		DataResource.getInstance().CategoryTree(new Handler() {
			public void handleMessage(android.os.Message msg) {
				
				switch (msg.what) {
				// The reply is an array of groups, each with an Item and SubItems, and only the
				// second level is searched for an Item.ID equal to kemuid. A match becomes the
				// panel root, resets the path, and sets titletext to group name plus subject name.
				// The title shows it at once only on tabs 100 and 200; for those tabs
				// LoadSubViewPage applies it later.
				case 100:
					JSONArray infoList = (JSONArray) msg.obj;
					for (int i = 0; i < infoList.length(); i++) {
						try {
							JSONArray handleList = infoList.getJSONObject(i)
									.getJSONArray("SubItems");
							for (int j = 0; j < handleList.length(); j++) {
								JSONObject temp = handleList.getJSONObject(j).getJSONObject("Item");
								if (temp.getString("ID")
										.equals(kemuid)) {
									categoryTree = handleList.getJSONObject(j);
									currentcategoryTree = categoryTree;
									currentposition.clear();
									catBackBtn.setVisibility(View.INVISIBLE);
									catBackBtn.setClickable(false);
									JSONObject groupItem = infoList.getJSONObject(i)
											.getJSONObject("Item");
									titletext = groupItem.getString("Name")+temp.getString("Name");
									if (mCurrTab == 100 || mCurrTab == 200) {
										title.ChangeTitle(titletext);
									}
									catName.setText(temp.getString("Name"));
									categoryAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 110:// 获取vip用户数据
					// The first reply of this kind, while mCurrTab is still 0, opens the course
					// tab. So the initial tab appears only after the VIP list arrives.
					vipList = (HashSet<String>) msg.obj;
					if(mCurrTab == 0){
						switchTab(100);
					}
					break;
				}
			};
		}, HomeFragmentAct.this, false);
		
		DataResource.getInstance().CityTree(new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 100:
					JSONArray infoList = (JSONArray) msg.obj;
					for (int i = 0; i < infoList.length(); i++) {
						try {
							JSONArray handleList = infoList.getJSONObject(i)
									.getJSONArray("SubItems");
							for (int j = 0; j < handleList.length(); j++) {
								JSONObject temp = handleList.getJSONObject(j)
										.getJSONObject("Item");
								if (temp.getString("ID").equals(cityid)) {
									JSONObject groupItem = infoList.getJSONObject(i)
											.getJSONObject("Item");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
		}, HomeFragmentAct.this, false);
	}

	/**
	 * papermore and moreMark are always hidden together, and OpenMore shows them together.
	 */
	private void DismissMore(){
		if (papermore != null && papermore.getVisibility() == View.VISIBLE) {
			papermore.setVisibility(View.GONE);
			moreMark.setVisibility(View.GONE);
		}
	}
	
	private void OpenMore(){
		if (papermore != null && papermore.getVisibility() == View.GONE) {
			papermore.setVisibility(View.VISIBLE);
			moreMark.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * 从左侧滑入侧边栏
	 */
	private void OpenPopupLeft() {
		// Slides the panel in from minus its own width to 0 over 500 ms. The dimmed contentMark
		// catches taps outside the panel to close it.
		if (popupLeft != null && popupLeft.getVisibility() == View.GONE) {
			TranslateAnimation mShowAction = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			contentMark.setVisibility(View.VISIBLE);
			popupLeft.startAnimation(mShowAction);
			popupLeft.setVisibility(View.VISIBLE);
		}
		ShowData();
	}

	private void DismissPopupLeft() {
		if (popupLeft != null && popupLeft.getVisibility() == View.VISIBLE) {
			// Mirror of OpenPopupLeft: it slides the panel back out by its own width and hides the
			// overlay.
			TranslateAnimation mHiddenAction = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			mHiddenAction.setDuration(500);
			contentMark.setVisibility(View.GONE);
			popupLeft.startAnimation(mHiddenAction);
			popupLeft.setVisibility(View.GONE);
		}
	}

	private void ShowData() {
	}

	private void clearTabs() {
		// Resets all four tabs to their unselected icon and disabled colour; LoadSubViewPage then
		// highlights the chosen one.
		image1.setImageDrawable(getResources().getDrawable(R.mipmap.tab_home));
		textView1.setTextColor(getResources().getColor(R.color.text_disable));
		image2.setImageDrawable(getResources().getDrawable(R.mipmap.tab_class));
		textView2.setTextColor(getResources().getColor(R.color.text_disable));
		image3.setImageDrawable(getResources()
				.getDrawable(R.mipmap.tab_school));
		textView3.setTextColor(getResources().getColor(R.color.text_disable));
		image4.setImageDrawable(getResources().getDrawable(R.mipmap.tab_my));
		textView4.setTextColor(getResources().getColor(R.color.text_disable));
	}

	public class TabsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag set in initViews is read through toString, so a tab view without a tag would
			// fail here.
			int tag = Integer.parseInt(v.getTag().toString());
			switchTab(tag);
		}
	}

	private void switchTab(int tab) {
		// Re-selecting the current tab does nothing. mCurrTab changes before LoadSubViewPage, and
		// an unknown tag returns null, which leaves the content as it was.
		if (mCurrTab != tab) {
			clearTabs();
			mCurrTab = tab;
			BaseFragment fPage = LoadSubViewPage(tab);
			if (fPage != null) {
				switchContent(mCurrentPage, fPage);
			}
		}
	}

	public void switchContent(BaseFragment from, BaseFragment to) {
		// Earlier fragments are hidden rather than removed, so each keeps its view. The panel is
		// closed on every page change.
		if (mCurrentPage != to) {
			DismissPopupLeft();
			mCurrentPage = to;
			FragmentTransaction transaction = mFragmentMan.beginTransaction();
			transaction
					.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// The tab also switches while this screen is stopped below another one (logged off
			// from another device), after its state has been saved.
			if (!to.isAdded()) {
				if (from == null) {
					transaction.add(R.id.content, to).commitAllowingStateLoss();
				} else {
					transaction.hide(from).add(R.id.content, to).commitAllowingStateLoss();
				}
			} else {
				transaction.hide(from).show(to).commitAllowingStateLoss();
			}
		}
	}

	private BaseFragment LoadSubViewPage(int tag) {
		Drawable btn_on = null;
		Resources res = getResources();
		ImageView tabImage = null;
		TextView tabText = null;
		switch (tag) {
		case 100:
			tabImage = image1;
			tabText = textView1;
			btn_on = res.getDrawable(R.mipmap.tab_home_s);
			break;
		case 200:
			tabImage = image2;
			tabText = textView2;
			btn_on = res.getDrawable(R.mipmap.tab_class_s);
			break;
		case 300:
			tabImage = image3;
			tabText = textView3;
			btn_on = res.getDrawable(R.mipmap.tab_school_s);
			break;
		case 400:
			tabImage = image4;
			tabText = textView4;
			btn_on = res.getDrawable(R.mipmap.tab_my_s);
			break;
		}
		if (tabImage != null && btn_on != null) {
			tabImage.setImageDrawable(btn_on);
			tabText.setTextColor(getResources().getColor(R.color.main));
		}

		// For example, tag 200 gives "f-200". This key selects both the title setup and the cache
		// entry.
		String key = "f-" + tag;

		// Title setup per tab: 100 and 200 show the category and right buttons, 300 shows only the
		// live toggles, and 400 shows a fixed title with the settings button.
		if (key.equals("f-100")) {
			title.setVisibility(View.VISIBLE);
			title.ChangeTitle(titletext);
			title.ShowLive(false);
			title.ShowLeft(true);
			title.ShowRight(true);
			title.ChangeRightImage(R.mipmap.title_search);
			papermore.setVisibility(View.GONE);
		} else if (key.equals("f-200")) {
			title.setVisibility(View.VISIBLE);
			title.ChangeTitle(titletext);
			title.ShowLive(false);
			title.ShowLeft(true);
			title.ShowRight(true);
			title.ChangeRightImage(R.mipmap.title_more);
		} else if (key.equals("f-300")) {
			title.setVisibility(View.VISIBLE);
			title.ShowLive(true);
			title.ShowLeft(false);
			title.ShowRight(false);
			papermore.setVisibility(View.GONE);
		} else if (key.equals("f-400")) {
			title.setVisibility(View.VISIBLE);
			title.ChangeTitle("我");
			title.ShowLive(false);
			title.ShowLeft(false);
			title.ShowRight(true);
			title.ChangeRightImage(R.mipmap.title_setting);
		}

		// Arguments are set once, at creation, from the current cityid, kemuid and vipList. Later
		// changes reach those fragments through the DataResource handlers, not through the
		// arguments.
		BaseFragment fragment = null;
		if (fragmentList.containsKey(key)) {
			fragment = fragmentList.get(key);
		} else {
			switch (tag) {
			case 100:
				fragment = new CourseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cityid", cityid);
				bundle.putString("kemuid", kemuid);
				bundle.putSerializable("viplist", vipList);
				fragment.setArguments(bundle);
				fragmentList.put(key, fragment);
				break;
			case 200:
				fragment = new PracticeFragment();
				Bundle bundle1 = new Bundle();
				bundle1.putString("cityid", cityid);
				bundle1.putString("kemuid", kemuid);
				fragment.setArguments(bundle1);
				fragmentList.put(key, fragment);
				break;
			case 300:
				fragment = new LiveFragment();
				fragmentList.put(key, fragment);
				break;
			case 400:
				fragment = new MyFragment();
				fragmentList.put(key, fragment);
				break;
			}
		}
		return fragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to a shared helper that decides whether to exit.
		return UtiltyHelper.onBackKeyDownForExit(keyCode, event, this);
	}
	
	/**
	 * Row 0 is a fixed row for the current node itself, and rows 1 to n are its SubItems. For
	 * example, 3 children give a count of 4. If the node has no SubItems array, the JSONException
	 * leaves the count at 0.
	 */
	private class CategoryAdadpter extends BaseAdapter{

		@Override
		public int getCount() {
			int size = 0;
			try {
				size = currentcategoryTree.getJSONArray("SubItems").length() + 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			JSONObject temp = null;
			try {
				temp = currentcategoryTree.getJSONArray("SubItems").getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return temp;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int mposition, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView==null) {
				convertView = View.inflate(HomeFragmentAct.this, R.layout.item_simpletext, null);
				holder = new ViewHolder();
				holder.itemName = (TextView)convertView.findViewById(R.id.tv_itemname);
				holder.righticon = (ImageView)convertView.findViewById(R.id.iv_rightiv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			try {
				if (mposition == 0) {
					holder.itemName.setText("全部");
					holder.righticon.setVisibility(View.GONE);
				} else {
					JSONObject temp = currentcategoryTree.getJSONArray("SubItems").getJSONObject(mposition-1);
					holder.itemName.setText(temp.getJSONObject("Item").getString("Name"));
					JSONArray subitems = temp.getJSONArray("SubItems");
					// The arrow shows only for children that have children of their own, which
					// matches the drill-in test in onItemClick.
					if(subitems.length() > 0) {
						holder.righticon.setVisibility(View.VISIBLE);
					} else {
						holder.righticon.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			return convertView;
		}
		
	}
	
	class ViewHolder {
		public TextView itemName;
		public ImageView righticon;
	}

	/**
	 * Commands from other screens: 100 switches to the tab in obj; 200 finishes; 700 empties the
	 * VIP set; 800 stores a new VIP set, then reloads the categories and reconnects chat; 900
	 * carries the city in arg1 and the subject in arg2.
	 */
	Handler mMainPageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100: // 刷新 tab
				int tab = Integer.parseInt(msg.obj.toString());
				switchTab(tab);
				break;
			case 200:
				finish();// 退出界面
				break;
			case 300:
				int arg1 = msg.arg1;
				break;
			case 700:
				vipList.clear();
				break;
			case 800:// 刷新vip用户列表
				vipList = (HashSet<String>) msg.obj;
				getCategotyInfo();
				intiRongyun();
				break;
			case 900://用于刷新课程二级侧滑栏
				// Reloads only when either id differs after converting it to a string. For
				// example, with kemuid "12" and cityid "3", arg2 12 and arg1 3 cause no reload.
				if (!kemuid.equals(String.valueOf(msg.arg2)) || !cityid.equals(String.valueOf(msg.arg1))) {
					cityid = String.valueOf(msg.arg1);
					kemuid = String.valueOf(msg.arg2);
					getCategotyInfo();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Keeps DataResource from delivering messages to this destroyed activity.
		DataResource.getInstance().mMainPageHandler = null;
	}
	

	/*
	 * Rong starts
	 */
	public void intiRongyun() {
		// The receive listener is registered before connecting, so incoming messages already get
		// sender info filled in.
		RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
		connectRongYun();
	}

	private void connectRongYun() {
		String RCToken = UserHelper.getInstance().getRctoken();
		RongIM.connect(RCToken, new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
			}

			@Override
			public void onSuccess(String userId) {
				// Waits 500 ms and checks that the RongIM instance and client exist. It then marks
				// chat connected, tells the live screen with 200, and registers the status and
				// send listeners. The user info provider is set at once, without the delay.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (RongIM.getInstance() == null
								|| RongIM.getInstance().getRongIMClient() == null) {
							return;
						}
						DataResource.getInstance().setIsRcConnect(true);
						if (DataResource.getInstance().mLiveActHandler != null) {
							DataResource.getInstance().mLiveActHandler
									.obtainMessage(200)
									.sendToTarget();
						}
						RongIM.getInstance().getRongIMClient();
						RongIMClientWrapper
								.setConnectionStatusListener(new MyConnectionStatusListener());
						RongIM.getInstance().setSendMessageListener(
								new MySendMessageListener());
					}
				}, 500);

				setRongYunProvider();

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				String tips = errorCode.getMessage();
			}
		});

	}

	private void setRongYunProvider() {
		// Looks up the chat-user cache that the receive listener fills. An unknown user gets an
		// empty name and Uri.EMPTY.
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
			@Override
			public UserInfo getUserInfo(String userId) {
				String userName = "";
				Uri userPic = Uri.EMPTY;
				HashMap<String, String> data = UserHelper.getInstance()
						.GetChatUser(userId);
				if (data.containsKey("username") && data.containsKey("userimg")) {
					userName = data.get("username");
					userPic = Uri.parse(data.get("userimg"));
				}
				return new UserInfo(userId, userName, userPic);
			}
		}, true);
	}

	/**
	 * Begin Rong Redefine
	 */

	/**
	 * Rong接收消息的监听器
	 */
	private class MyReceiveMessageListener implements
			RongIMClient.OnReceiveMessageListener {
		/**
		 * 收到消息的处理。
		 */
		@Override
		public boolean onReceived(io.rong.imlib.model.Message message, int left) {
			// Handles only text messages, matched case-insensitively. The extra is split on '|'
			// into ID, name, type and an optional picture. "7|Li|2|a.png" gives 4 parts with
			// picture a.png; "7|Li|2|", sent when the picture name is empty, loses its trailing
			// empty part, so it gives 3 parts and picture "".
			if (message.getObjectName().toLowerCase().equals("rc:txtmsg")) {
				String extras = ((TextMessage) message.getContent()).getExtra();
				if (extras == null || extras.isEmpty()) {
					return false;
				}
				String[] userinfo = extras.split("\\|");
				if (userinfo.length != 3 && userinfo.length != 4) {
					return false;
				}
				// 老师发来的消息
				if (DataResource.getInstance().getRC_TeacherID()
						.equals(message.getSenderUserId())) {
					// The prefix is added before SaveChatUsers, so the cached name also carries
					// it. The live screen is then told with 100.
					userinfo[1] = "[老师]" + userinfo[1];
					DataResource.getInstance().SaveTeacherMessage(
							message.getSenderUserId(), userinfo[1],
							((TextMessage) message.getContent()).getContent());
					if (DataResource.getInstance().mLiveActHandler != null) {
						DataResource.getInstance().mLiveActHandler.obtainMessage(
								100).sendToTarget();
					}
				}
				String picture = "";
				if (userinfo.length == 4) {
					picture = userinfo[3];
				}
				UserHelper.getInstance().SaveChatUsers(
						message.getSenderUserId(), userinfo[1], userinfo[2], picture);
				message.getContent().setUserInfo(
						new UserInfo(message.getSenderUserId(), userinfo[1],
								Uri.parse(picture)));
			}
			// Returns false on every path, including for messages it did not change.
			return false;
		}
	}

	/**
	 * 使用Rong发送消息的监听器
	 */
	private class MySendMessageListener implements RongIM.OnSendMessageListener {
		/**
		 * 消息发出前，增加自己的用户信息方便后面收到消息后使用
		 */
		@Override
		public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {
			// Fills the extra of a text message as ID|name|2|picture so receivers can show the
			// sender without a lookup; other kinds (image, voice) go as they are.
			String extra = UserHelper.getInstance().GetUserInfoSync().getID()
					+ "|"
					+ UserHelper.getInstance().GetUserInfoSync().getName()
					+ "|2|"
					+ UserHelper.getInstance().GetUserInfoSync()
							.getPicFileName();
			// Only TextMessage content can carry the extra, so other message kinds are sent
			// unchanged.
			if (message.getContent() instanceof TextMessage) {
				((TextMessage) message.getContent()).setExtra(extra);
			}
			return message;
		}

		@Override
		public boolean onSent(io.rong.imlib.model.Message message,
				RongIM.SentMessageErrorCode sentMessageErrorCode) {
			return false;
		}
	}

	/**
	 * Rong消息连接状态监听器
	 */
	private class MyConnectionStatusListener implements
			RongIMClient.ConnectionStatusListener {
		@Override
		public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {

			// Only KICKED_OFFLINE_BY_OTHER_CLIENT is handled. The toast runs on a new thread with
			// its own Looper. The 2000 ms sleep blocks the callback thread while the toast shows.
			// After that, the other activities are closed, tab 100 is requested, the logon screen
			// opens and the user is logged off.
			switch (connectionStatus) {
			case KICKED_OFFLINE_BY_OTHER_CLIENT:
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						Toast.makeText(HomeFragmentAct.this,
								"该账号在其他设备登录，即将退出登录。", Toast.LENGTH_LONG)
								.show();
						Looper.loop();
					}
				}).start();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ExitAppUtils.getInstance().delActivityOverOne(HomeFragmentAct.this);
				mMainPageHandler.obtainMessage(100, Integer.valueOf(100)).sendToTarget();
				UtiltyHelper.StartAct(HomeFragmentAct.this, LogonAct.class);
				UserHelper.getInstance().LogoffUser(HomeFragmentAct.this);

				break;
			}
		}
	}

	/**
	 * End Rong Redefine
	 */
}
