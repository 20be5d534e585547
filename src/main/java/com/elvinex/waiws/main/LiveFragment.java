/*
 * Shows two pull-to-refresh lists of live sessions, an all-lives list and a my-lives list, with
 * only one visible at a time. onCreateView caches the inflated layout and calls initViews, which
 * wires both lists, starts the first load of each, and registers mLiveHandler with DataResource.
 * Through that handler, other code can switch lists (100/200), clear mylives (900) or reload both
 * from page 1 (800). setLiveListData and setMyLiveListData ask DataResource for a page and, on
 * reply 100, replace alllives or mylives and refresh the matching adapter. One LiveAdadpter class
 * serves both lists; its type chooses which list it reads and how a row is drawn.
 */
package com.elvinex.waiws.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseFragment;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.subviews.CourseDeatilAct;
import com.elvinex.waiws.subviews.LiveDetailAct;
import com.elvinex.waiws.subviews.LiveFragmentAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LiveFragment extends BaseFragment {
	/**
	 * Kept across onCreateView calls, so the same inflated layout and its two lists are reused
	 * when the fragment's view is recreated; initViews still runs on every call.
	 */
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_live, container,
					false);
		}
		// A cached rootView may still be attached to its previous container. Detaching it here
		// avoids the error from adding a view that already has a parent; the container's other
		// views stay.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		initViews();
		return rootView;
	}

	/**
	 * Row data, one map of string fields per live. Load callbacks replace these fields with new
	 * list objects rather than appending, and the adapters read the fields afresh on every call.
	 */
	private List<HashMap<String, String>> alllives = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> mylives = new ArrayList<HashMap<String, String>>();
	/**
	 * Page numbers sent to LoadLive and LoadMyLive. They start at 1, grow by one per pull-up, and
	 * go back to 1 on a pull-down or message 800.
	 */
	private int allCurPage = 1;
	private int myCurPage = 1;
	/**
	 * Set only by onRefresh, so a load callback knows a spinner is showing. Only then does it call
	 * onRefreshComplete and, on failure, step the page back; loads started elsewhere leave these
	 * false.
	 */
	private boolean isAllRefreshing = false;
	private boolean isMyRefreshing = false;
	private PullToRefreshListView lv_allLive, lv_myLive;
	/**
	 * alladapter is built with type 1 and reads alllives; myadapter is built with type 2 and reads
	 * mylives.
	 */
	private LiveAdadpter alladapter, myadapter;

	/**
	 * Registered with DataResource in initViews and cleared in onDestroy; other code posts these
	 * codes to it. 800 reloads both lists, 900 empties mylives and redraws both lists, 100 shows
	 * the all list and 200 shows my list.
	 */
	Handler mLiveHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 800:
				// Both page counters go back to 1 before their loads, so each reply replaces its
				// list with the first page.
				myCurPage = 1;
				setMyLiveListData();

				allCurPage = 1;
				setLiveListData();
				break;
			case 900:
				mylives.clear();
				myadapter.notifyDataSetChanged();
				alladapter.notifyDataSetChanged();
				break;
			case 100:
				lv_myLive.setVisibility(View.GONE);
				lv_allLive.setVisibility(View.VISIBLE);
				alladapter.notifyDataSetChanged();
				break;
			case 200:
				lv_myLive.setVisibility(View.VISIBLE);
				lv_allLive.setVisibility(View.GONE);
				myadapter.notifyDataSetChanged();
				break;
			}
		};
	};

	private void initViews() {
		// Set on every view creation, and set back to null in onDestroy.
		DataResource.getInstance().mLiveListHandler = mLiveHandler;

		lv_allLive = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_alllive);
		lv_allLive.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// The header proxy (true, false) gets the pull-down texts, and the footer proxy (false,
		// true) gets the pull-up texts.
		lv_allLive.getLoadingLayoutProxy(true, false).setPullLabel(
				getString(R.string.find_near_pulldownhint));
		lv_allLive.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getString(R.string.find_near_pulldownrefreshhint));
		lv_allLive.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getString(R.string.find_near_pulldownreleasehint));
		lv_allLive.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.find_near_pulluphint));
		lv_allLive.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.find_near_pulluprefreshhint));
		lv_allLive.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.find_near_pullupreleasehint));
		lv_allLive.setVisibility(View.VISIBLE);

		// Copies the tapped row's fields into a Bundle for LiveDetailAct. The position handed in
		// here is one past the alllives index, so a tap at position 1 reads alllives.get(0).
		lv_allLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int mposition, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("ID", alllives.get(mposition - 1).get("ID"));
				bundle.putString("Title",
						alllives.get(mposition - 1).get("Title"));
				bundle.putString("Intor",
						alllives.get(mposition - 1).get("Intor"));
				bundle.putString("IsVip", alllives.get(mposition - 1).get("IsVip"));
				// SubCount and LiveDate are sent already formatted. LiveDate becomes the start as
				// yyyy/MM/dd HH:mm, a dash, then only the end time as HH:mm.
				bundle.putString("SubCount","已有" + alllives.get(mposition - 1).get("SubCount") + "人预定");
				bundle.putString("LiveDate",UtiltyHelper.parseTime(alllives.get(mposition - 1).get("LiveDate"), "yyyy/MM/dd HH:mm")+" - "+UtiltyHelper.parseTime(alllives.get(mposition - 1).get("LiveEndTime"), "HH:mm"));
				bundle.putString("Money", alllives.get(mposition - 1).get("Money"));
				bundle.putString("State",alllives.get(mposition - 1).get("State"));
				bundle.putString("CourseID",alllives.get(mposition - 1).get("CourseID"));

				UtiltyHelper.StartAct(getActivity(), LiveDetailAct.class,
						bundle);
			}
		});
		// 下拉刷新&&上拉刷新
		lv_allLive.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 若刷新列表时isHeaderShown true 下拉刷新 false 上拉刷新
				if (lv_allLive.isHeaderShown()) {
					// 任务头 下拉刷新
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String label = format.format(new Date());
					// Update the LastUpdatedLabel
					lv_allLive.getLoadingLayoutProxy(true, false)
							.setLastUpdatedLabel("最后更新时间：" + label);
					// A pull-down restarts at page 1, so the reply replaces the list with the
					// first page again.
					allCurPage = 1;
					setLiveListData();
				} else {
					// 任务尾 上拉刷新
					allCurPage += 1;
				}
				// The flag is set before the load so its callback ends this spinner. A pull-up
				// reaches here with the page already advanced, for example from 2 to 3.
				isAllRefreshing = true;
				setLiveListData();
			}
		});

		// Type 1 rows show price and subscriber count and hide both buttons.
		alladapter = new LiveAdadpter(1);
		lv_allLive.setAdapter(alladapter);

		lv_myLive = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_mylivei);
		lv_myLive.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lv_myLive.getLoadingLayoutProxy(true, false).setPullLabel(
				getString(R.string.find_near_pulldownhint));
		lv_myLive.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getString(R.string.find_near_pulldownrefreshhint));
		lv_myLive.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getString(R.string.find_near_pulldownreleasehint));
		lv_myLive.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.find_near_pulluphint));
		lv_myLive.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.find_near_pulluprefreshhint));
		lv_myLive.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.find_near_pullupreleasehint));
		// Hidden until mLiveHandler receives message 200.
		lv_myLive.setVisibility(View.GONE);

		// Taps on a my-lives row do nothing; actions go through the row's buttons, set up in
		// getView.
		lv_myLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int mposition, long id) {
			}
		});
		// 下拉刷新&&上拉刷新
		lv_myLive.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 若刷新列表时isHeaderShown true 下拉刷新 false 上拉刷新
				if (lv_myLive.isHeaderShown()) {
					// 任务头 下拉刷新
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String label = format.format(new Date());
					// Update the LastUpdatedLabel
					lv_myLive.getLoadingLayoutProxy(true, false)
							.setLastUpdatedLabel("最后更新时间：" + label);
					// Same flow as the all list, using myCurPage and isMyRefreshing.
					myCurPage = 1;
					setMyLiveListData();
				} else {
					// 任务尾 上拉刷新
					myCurPage += 1;
				}
				isMyRefreshing = true;
				setMyLiveListData();
			}
		});

		// Type 2 rows show the enter button and, when a course is linked, the review button.
		myadapter = new LiveAdadpter(2);
		lv_myLive.setAdapter(myadapter);
		// The first loads run with both refresh flags false, so a failure here leaves the page
		// counters unchanged.
		setLiveListData();
		setMyLiveListData();
	}

	/**
	 * Each load replaces alllives with the returned list, which DataResource keeps from page 1 on,
	 * so a pull-up shows the earlier rows and the next page. 200 (a failed or refused load) stops
	 * the spinner and steps a pull-up's page back, so the next pull-up asks for it again.
	 */
	private void setLiveListData() {
		// The reply handler is built on the thread calling this method, which is the UI thread for
		// each caller here, so the callback may update the views.
		DataResource.getInstance().LoadLive(allCurPage, new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					// The list object from msg.obj replaces alllives outright; since the adapter
					// reads the field, notifyDataSetChanged is enough to show it.
					alllives = (List<HashMap<String, String>>) msg.obj;
					alladapter.notifyDataSetChanged();
					if (isAllRefreshing) {
						lv_allLive.onRefreshComplete();
						isAllRefreshing = false;
					}
					break;
				case 200:
					if (isAllRefreshing) {
						lv_allLive.onRefreshComplete();
						isAllRefreshing = false;
						// Math.max keeps a failed pull-down at page 1, while a failed pull-up from
						// 3 goes back to 2.
						allCurPage = Math.max(1, allCurPage - 1);
					}
					break;
				}
			}
		}, getActivity());
	}

	/**
	 * Same flow as setLiveListData against LoadMyLive, mylives, myCurPage and isMyRefreshing.
	 * Reply 100 swaps in the new list, and reply 200 ends a running spinner and steps the page
	 * back, never below 1.
	 */
	private void setMyLiveListData() {
		DataResource.getInstance().LoadMyLive(myCurPage, new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					mylives = (List<HashMap<String, String>>) msg.obj;
					myadapter.notifyDataSetChanged();
					if (isMyRefreshing) {
						lv_myLive.onRefreshComplete();
						isMyRefreshing = false;
					}
					break;
				case 200:
					if (isMyRefreshing) {
						lv_myLive.onRefreshComplete();
						isMyRefreshing = false;
						myCurPage = Math.max(1, myCurPage - 1);
					}
					break;
				}
			}
		}, getActivity());
	}

	/**
	 * Holds a row's child views and is stored as the convertView tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		public TextView itemName, itemSub, itemTime, itemMoney;
		public Button enterLive, enterReview;
		public ImageView coverfile,isvip;
	}

	private class LiveAdadpter extends BaseAdapter {
		/**
		 * 1 selects alllives and 2 selects mylives; any other value gives count 0 and null items.
		 */
		int type;

		private LiveAdadpter(int type) {
			this.type = type;
		}

		@Override
		public int getCount() {
			if (type == 1)
				return alllives.size();
			else if (type == 2)
				return mylives.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (type == 1)
				return alllives.get(position);
			else if (type == 2)
				return mylives.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int mposition, View convertView, ViewGroup parent) {
			// Recycled views keep the state of their previous row, so each type branch below sets
			// the visibility of every button, label and badge it uses.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_live,
						null);
				holder = new ViewHolder();
				holder.itemName = (TextView) convertView
						.findViewById(R.id.tv_livetitle);
				holder.itemSub = (TextView) convertView
						.findViewById(R.id.tv_livesub);
				holder.itemTime = (TextView) convertView
						.findViewById(R.id.tv_livetime);
				holder.itemMoney = (TextView) convertView
						.findViewById(R.id.tv_livemoney);
				holder.enterLive = (Button) convertView
						.findViewById(R.id.btn_enterlive);
				holder.enterReview = (Button) convertView
						.findViewById(R.id.btn_enterreview);
				holder.coverfile = (ImageView) convertView
						.findViewById(R.id.iv_liveimg);

				holder.isvip = (ImageView) convertView
						.findViewById(R.id.iv_level);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Replaced by the row's own map in the type 1 or type 2 branch.
			HashMap<String, String> temp = new HashMap<String, String>();
			if (type == 1) {
				temp = alllives.get(mposition);
				holder.enterLive.setVisibility(View.GONE);
				holder.enterReview.setVisibility(View.GONE);
				holder.itemSub.setVisibility(View.VISIBLE);
				holder.itemMoney.setVisibility(View.VISIBLE);

				holder.itemSub.setText(temp.get("SubCount") + "人预约");
				holder.itemMoney.setText("￥" + temp.get("Money"));
				// The level badge can show only when the row's UID is empty. There, IsVip 0 hides
				// it, 1 and 2 pick the two level images, and any non-empty UID hides the badge.
				if(temp.get("UID").equals(""))
				{
					//未登录
				if(temp.get("IsVip").equals("0"))
				{
					holder.isvip.setVisibility(View.INVISIBLE);
				}
				else if(temp.get("IsVip").equals("1"))
				{
					holder.isvip.setVisibility(View.VISIBLE);
					holder.isvip.setImageResource(R.mipmap.level_huiyuan);
				}
				else if(temp.get("IsVip").equals("2"))
				{
					holder.isvip.setVisibility(View.VISIBLE);
					holder.isvip.setImageResource(R.mipmap.level_vip);
				}
				}
				else
				{
					holder.isvip.setVisibility(View.INVISIBLE);
				}
				
			} else if (type == 2) {
				temp = mylives.get(mposition);
				holder.enterLive.setVisibility(View.VISIBLE);
				holder.itemMoney.setVisibility(View.GONE);
				holder.itemSub.setVisibility(View.GONE);
				holder.isvip.setVisibility(View.INVISIBLE);
				// Only a not-started or live row takes a tap; a recycled view may hold the
				// listener of another live's row.
				holder.enterLive.setOnClickListener(null);
				
				// For states 1 and 2, a tap calls SubscribeLive with the live's ID. On reply 100
				// it opens LiveFragmentAct with that ID and the room fields from msg.obj; other
				// reply codes do nothing.
				if (temp.get("State").equals("1")) {
					holder.enterLive.setText("尚未开始");
					holder.enterLive.setBackgroundResource(R.drawable.btn_main);
					// The final copy lets the click listener reach this row's map.
					final HashMap<String, String> data = temp;
					holder.enterLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    DataResource.getInstance().SubscribeLive(data.get("ID"), new Handler() {
				
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 100:
						Bundle bundle = new Bundle();
						bundle.putString("courseid", data.get("ID"));
						bundle.putString("TeacherDes", "");
						
						HashMap<String, String> roomInfo = (HashMap<String, String>) msg.obj;
						bundle.putString("RC_Group", roomInfo.get("RC_Group"));
						bundle.putString("RC_TeacherID", roomInfo.get("RC_TeacherID"));
						bundle.putString("Vid", roomInfo.get("Vid"));
						bundle.putString("VideoUID", roomInfo.get("VideoUID"));
						UtiltyHelper.StartAct(getActivity(),LiveFragmentAct.class, bundle);
						break;
					}
				}
			}, getActivity());
				}});


				} else if (temp.get("State").equals("2")) {
					// Same subscribe-and-open flow as state 1; only the label and the background
					// differ.
					holder.enterLive.setText("正在直播");
					holder.enterLive.setBackgroundResource(R.drawable.btn_ok);

					final HashMap<String, String> data = temp;
					holder.enterLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {//加入直播间

					  DataResource.getInstance().SubscribeLive(data.get("ID"), new Handler() {
				
					@SuppressWarnings("unchecked")
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 100:
							Bundle bundle = new Bundle();
							bundle.putString("courseid", data.get("ID"));
							bundle.putString("TeacherDes", "");
							
							HashMap<String, String> roomInfo = (HashMap<String, String>) msg.obj;
							bundle.putString("RC_Group", roomInfo.get("RC_Group"));
							bundle.putString("RC_TeacherID", roomInfo.get("RC_TeacherID"));
							bundle.putString("Vid", roomInfo.get("Vid"));
							bundle.putString("VideoUID", roomInfo.get("VideoUID"));
							UtiltyHelper.StartAct(getActivity(),LiveFragmentAct.class, bundle);
							break;
						}
					}
				}, getActivity());
				}});

				} else if (temp.get("State").equals("3")) {
					holder.enterLive.setText("已结束");
					holder.enterLive.setBackgroundResource(R.drawable.btn_main);
					
					// Runs each time an ended row is drawn, passing the row's RC_Group to
					// DataResource.
					DataResource.getInstance().DeleteTeacherMessage(temp.get("RC_Group"));
				} else if (temp.get("State").equals("4")) {
					holder.enterLive.setText("已取消");
					holder.enterLive.setBackgroundResource(R.drawable.btn_main);
				}
				
				// An empty CourseID short-circuits before parseInt. A value above 0 shows the
				// review button, which opens CourseDeatilAct with isPurchased true; "0" hides it.
				if(!"".equals(temp.get("CourseID")) && Integer.parseInt(temp.get("CourseID")) > 0){
					holder.enterReview.setVisibility(View.VISIBLE);
					final HashMap<String, String> data = temp;
					holder.enterReview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String courseid = data.get("CourseID");

							Bundle bundle = new Bundle();
							bundle.putString("courseid", courseid);
							bundle.putBoolean("isPurchased",true);
							UtiltyHelper.StartAct(getActivity(),CourseDeatilAct.class, bundle);
						}
					});
				}
				else {
					holder.enterReview.setVisibility(View.GONE);
				}
			}

			// Shared by both types: the cover image, the title and a time range of the start as
			// yyyy-MM-dd HH:mm, a dash, then the end as HH:mm.
			UtiltyHelper.DisplayImageViewFromURL(temp.get("CoverFile"),
					holder.coverfile);
			holder.itemName.setText(temp.get("Title"));
			holder.itemTime.setText(UtiltyHelper.parseTime(temp.get("LiveDate"), "yyyy-MM-dd HH:mm") + " - " + UtiltyHelper.parseTime(temp.get("LiveEndTime"), "HH:mm"));
			
			return convertView;
		}
	}

	/**
	 * No work on selection; both lists are loaded from initViews.
	 */
	@Override
	public void onSelected() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops DataResource's reference to mLiveHandler, which as an inner class refers to this
		// fragment, so it gets no messages after destruction.
		DataResource.getInstance().mLiveListHandler = null;
	}
}
