/*
 * Shows a paged list of practice papers for the city and subject given in the fragment arguments.
 * Each load goes through DataResource.LoadPapers, whose message 100 replaces the whole list and
 * the page number. The refresh listener either restarts at page 1 or moves to the next page. The
 * fragment registers mPracticeHandler with DataResource so other screens can switch city and
 * subject or force a reload after a paper is handed in, and unregisters it in onDestroy.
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
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseFragment;
import com.elvinex.waiws.bean.PaperInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.subviews.PracticeDeatailAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Paper list for one city and subject, paged by pull-up; a tap opens the paper to answer.
 */
public class PracticeFragment extends BaseFragment {
	/**
	 * Kept as Strings; handler 800 compares them with its integer args after String.valueOf.
	 */
	private String cityid, kemuid;
	private View rootView;
	private PullToRefreshListView paperlist;
	private PaperAdadpter paperAdadpter;
	/**
	 * True only for loads started by a pull, so onRefreshComplete runs only for those.
	 */
	private boolean isDataRefreshing = false;
	/**
	 * False until the first reply arrives; passed to LoadPapers with every request.
	 */
	private boolean isInitialized = false;
	/**
	 * One-based; each reply overwrites it with the page given in arg1.
	 */
	private int curPage = 1;
	/**
	 * Each reply replaces this list rather than adding to it, and the adapter reads the field
	 * directly.
	 */
	private List<PaperInfo> papers = new ArrayList<PaperInfo>();

	public PracticeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated once and reused, as in CourseFragment.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_practice, container, false);
		}
		// A reused rootView may still sit in an earlier container; a view can have only one
		// parent, so it is detached before being returned again.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		Bundle bundle = getArguments();
		// The arguments must hold cityid and kemuid; with no arguments bundle this throws.
		cityid = bundle.getString("cityid");
		kemuid = bundle.getString("kemuid");
		// Runs on every onCreateView, so listeners, adapter and a first load are set up again
		// whenever the view is rebuilt, with curPage kept.
		initViews();
		return rootView;
	}

	private void initViews() {
		paperlist = (PullToRefreshListView) rootView.findViewById(R.id.lv_practice);
		paperlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		paperlist.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));
		paperlist.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));
		paperlist.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));
		paperlist.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));
		paperlist.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));
		paperlist.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));
		paperlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
				// The list adds a header row, so position 1 is papers[0]. 做题 needs a log-in
				// (StartPaper refuses a guest), so a guest goes to the log-on screen first.
				if (UserHelper.getInstance().CheckUserPermission(1, "", getActivity())) {
					Bundle bundle = new Bundle();
					bundle.putString("PID", papers.get(mposition - 1).getPID());
					bundle.putString("Title", papers.get(mposition - 1).getTitle());
					bundle.putInt("type", 1);//做题
					UtiltyHelper.StartAct(getActivity(), PracticeDeatailAct.class, bundle);
				}
			}
		});
		paperlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A header pull restarts at page 1 and stamps the time; any other pull moves on,
				// so with 3 pages loaded curPage becomes 4 before the request.
				if (paperlist.isHeaderShown()) {// 下拉刷新
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					paperlist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间：" + format.format(new Date()));
					curPage = 1;
				} else {// 上拉加载
					curPage++;
				}
				isDataRefreshing = true;
				setListData();
			}
		});
		paperAdadpter = new PaperAdadpter();
		paperlist.setAdapter(paperAdadpter);
		setListData();
		// DataResource holds a single practice handler, so the latest registration replaces any
		// earlier one.
		DataResource.getInstance().mPracticeHandler = mPracticeHandler;
	}

	/**
	 * LoadPapers answers 100 with the whole list so far (page 1 starts it again) and the page in arg1.
	 */
	private void setListData() {
		// The Handler is created here on the main thread, so the reply runs there and may update
		// the list views.
		DataResource.getInstance().LoadPapers(cityid, kemuid, curPage, isInitialized, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						// curPage follows the page in the reply, not the one requested.
						curPage = msg.arg1;
						// Unchecked cast: msg.obj must be a List<PaperInfo>.
						papers = (List<PaperInfo>) msg.obj;
						isInitialized = true;
						paperAdadpter.notifyDataSetChanged();
						if (isDataRefreshing) {
							paperlist.onRefreshComplete();
							isDataRefreshing = false;
						}
						break;
				}
			}
		}, getActivity());
	}

	@Override
	public void onSelected() {

	}

	private class PaperAdadpter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads papers directly, so a replaced list shows after notifyDataSetChanged; the
			// adapter keeps no copy.
			return papers.size();
		}
		@Override
		public Object getItem(int position) {
			return papers.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int mposition, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when convertView is null, and the
			// ViewHolder on its tag saves the view lookups.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_practice, null);
				holder = new ViewHolder();
				holder.paperName = (TextView) convertView.findViewById(R.id.tv_papername);
				holder.paperType = (TextView) convertView.findViewById(R.id.tv_papertype);
				holder.paperScore = (TextView) convertView.findViewById(R.id.tv_paperscore);
				holder.paperDiff = (TextView) convertView.findViewById(R.id.tv_paperdiff);
				holder.paperAnswerCount = (TextView) convertView.findViewById(R.id.tv_answercount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PaperInfo temp = papers.get(mposition);
			holder.paperName.setText(temp.getTitle());
			holder.paperType.setText(temp.getPaperTypeName());
			holder.paperScore.setText(temp.getTotalScore());
			holder.paperDiff.setText(temp.getDiffName());
			holder.paperAnswerCount.setText(temp.getViewCount());
			return convertView;
		}
	}

	/**
	 * Handler registered with DataResource. 800 (city in arg1, subject in arg2): the same pair only
	 * redraws, another pair reloads from page 1. 100 (PID in obj): a paper was just handed in, so
	 * page 1 is loaded again for the new counts.
	 */
	Handler mPracticeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 800:
					// City "5" and subject "2" match arg1 = 5 and arg2 = 2; the list already holds
					// that pair's papers, so a redraw is enough.
					if (kemuid.equals(String.valueOf(msg.arg2)) && cityid.equals(String.valueOf(msg.arg1))) {
						paperAdadpter.notifyDataSetChanged();
						break;
					}
					cityid = String.valueOf(msg.arg1);
					kemuid = String.valueOf(msg.arg2);
					// A new pair restarts at page 1 so pages from the old pair are not mixed in.
					curPage = 1;
					setListData();
					break;
				case 100:
					// A hand-in reloads page 1, replacing any later pages loaded so far.
					curPage = 1;
					setListData();
					break;
			}
		}
	};

	/**
	 * One row's text views, stored as the row view's tag.
	 */
	class ViewHolder {
		public TextView paperName;
		public TextView paperType;
		public TextView paperScore;
		public TextView paperDiff;
		public TextView paperAnswerCount;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so DataResource stops sending messages to this fragment once it is destroyed.
		DataResource.getInstance().mPracticeHandler = null;
	}
}
