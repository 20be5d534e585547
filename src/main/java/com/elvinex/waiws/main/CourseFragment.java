/*
 * Shows a paged, pull-to-load list of courses for one city id and one kemuid. Each row gets a
 * member or VIP badge, and a tap opens the course detail screen. The ids and the set of purchased
 * category ids come from the fragment arguments. setListData asks DataResource.LoadCourse for a
 * page and swaps in the list it returns. mCourseHandler is published on DataResource so pushed
 * messages can replace the purchased set or the ids, or clear the set, and onDestroy removes it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseFragment;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.subviews.CourseDeatilAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class CourseFragment extends BaseFragment {

    /**
     * Read from the arguments at first; a what-800 message can replace them later.
     */
    private String cityid, kemuid;
    private View rootView;
    PullToRefreshListView courselist;
    private CourseAdadpter coursedapter;
    private boolean isDataRefreshing = false;
    private boolean isInitialized = false;
    /**
     * Page sent to LoadCourse. Page 1 means a fresh list, and the load callback overwrites this
     * with the page number returned in arg1.
     */
    private int curPage = 1;
    private List<HashMap<String, String>> courses = new ArrayList<HashMap<String, String>>();
    /**
     * Purchased category ids. A row whose Category_ID is in this set opens as purchased and shows
     * no VIP badge.
     */
    private HashSet<String> viplist = new HashSet<String>();
    private LinkedList<TextView> viewCount = new LinkedList<TextView>();

    public CourseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. It is detached from any old parent
        // first because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_course, container, false);
        }

        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        Bundle bundle = getArguments();
        cityid = bundle.getString("cityid");
        kemuid = bundle.getString("kemuid");
        // The arguments are read again on every onCreateView, so ids pushed through mCourseHandler
        // are reset to the argument values. initViews also reruns, which creates a new adapter and
        // starts a new load.
        viplist = (HashSet<String>) bundle.getSerializable("viplist");
        initViews();
        return rootView;
    }

    private void initViews() {
        courselist = (PullToRefreshListView) rootView.findViewById(R.id.lv_course);
        courselist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        courselist.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));
        courselist.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));
        courselist.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));
        courselist.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));
        courselist.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));
        courselist.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));
        courselist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
                // The position is shifted by one when indexing courses; for example, a tap
                // reported at position 1 opens courses.get(0).
                String courseid = courses.get(mposition - 1).get("ID");
                Bundle bundle = new Bundle();
                bundle.putString("courseid", courseid);
                boolean isPurchased = false;
                if (viplist.contains(courses.get(mposition - 1).get("Category_ID"))) {
                    isPurchased = true;
                }
                bundle.putBoolean("isPurchased", isPurchased);
                UtiltyHelper.StartAct(getActivity(), CourseDeatilAct.class, bundle);
            }
        });

        courselist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling the header restarts at page 1 and stamps the last-updated label. Pulling
                // the footer asks for the next page, so a list on page 2 requests page 3.
                if (courselist.isHeaderShown()) {// 下拉刷新
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String label = format.format(new Date());
                    courselist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间：" + label);
                    curPage = 1;
                } else {// 上拉加载
                    curPage++;
                }
                // Marks a pull gesture as active so the load callback knows to close the refresh
                // indicator.
                isDataRefreshing = true;
                setListData();
            }
        });

        coursedapter = new CourseAdadpter();
        courselist.setAdapter(coursedapter);
        setListData();
        // Published here and cleared again in onDestroy.
        DataResource.getInstance().mCourseHandler = mCourseHandler;

    }

    private void setListData() {
        if (curPage == 1) {
            courses.clear();
        }
        // isInitialized goes false only on the first load; any reply sets it true.
        DataResource.getInstance().LoadCourse(cityid, kemuid, curPage, isInitialized, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        // The reply replaces both the page number and the whole list reference;
                        // the rows are not appended.
                        curPage = msg.arg1;
                        courses = (List<HashMap<String, String>>) msg.obj;
                        isInitialized = true;
                        coursedapter.notifyDataSetChanged();
                        if (isDataRefreshing) {
                            courselist.onRefreshComplete();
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

    /**
     * Reads the courses field on every call, so replacing that reference and calling
     * notifyDataSetChanged is enough to change what it shows.
     */
    private class CourseAdadpter extends BaseAdapter {

        @Override
        public int getCount() {
            return courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_courselist, null);
                holder = new ViewHolder();
                holder.itemImg = (ImageView) convertView.findViewById(R.id.iv_courseimg);
                holder.itemName = (TextView) convertView.findViewById(R.id.tv_coursename);
                holder.itemType = (TextView) convertView.findViewById(R.id.tv_coursetype);
                holder.itemCount = (TextView) convertView.findViewById(R.id.tv_coursetime);
                holder.itemVip = (ImageView) convertView.findViewById(R.id.iv_level);
                holder.itemViewCnt = (TextView) convertView.findViewById(R.id.tv_courseclick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> temp = courses.get(mposition);
            if (temp.get("CoverFile_Mobile").equals(WSHttpRequest.IconPath)) {
                UtiltyHelper.DisplayImageViewFromURL(temp.get("CoverFile"), holder.itemImg);
            } else {
                UtiltyHelper.DisplayImageViewFromURL(temp.get("CoverFile_Mobile"), holder.itemImg);
            }
            holder.itemName.setText(temp.get("Name"));
            holder.itemType.setText(temp.get("TypeName"));
            // Joins the video count with 课时 and the minutes with 分钟: VideoCnt 12 and TimeCnt 340
            // give "12课时340分钟".
            holder.itemCount.setText(temp.get("VideoCnt") + "课时" + temp.get("TimeCnt") + "分钟");
            // IsVip "0" hides the badge. "1" shows the member badge only while no user is signed
            // in. "2" shows the VIP badge unless the row's Category_ID is in viplist. Any other
            // value keeps the recycled view's previous visibility and image.
            if (temp.get("IsVip").equals("0")) {
                holder.itemVip.setVisibility(View.INVISIBLE);
            } else if (temp.get("IsVip").equals("1")) {
                if (!UserHelper.getInstance().IsAuth()) {
                    holder.itemVip.setVisibility(View.VISIBLE);
                    holder.itemVip.setImageResource(R.mipmap.level_huiyuan);
                } else {
                    holder.itemVip.setVisibility(View.INVISIBLE);
                }
            } else if (temp.get("IsVip").equals("2")) {
                if (viplist != null && !viplist.contains(temp.get("Category_ID"))) {
                    holder.itemVip.setVisibility(View.VISIBLE);
                    holder.itemVip.setImageResource(R.mipmap.level_vip);
                } else {
                    holder.itemVip.setVisibility(View.INVISIBLE);
                }
            }

            holder.itemViewCnt.setText(temp.get("ViewCnt"));
            // Each row view is held once: a recycled row's view moves to the end instead of being
            // added again.
            viewCount.remove(holder.itemViewCnt);
            viewCount.addLast(holder.itemViewCnt);
            return convertView;
        }
    }

    /**
     * what 800 marks the list initialized and adopts a new purchased set when obj is non-null. It
     * then compares arg1 and arg2 with the current ids: a match, or both equal to -1, only
     * redraws; otherwise it takes the new ids and reloads page 1. what 900 empties viplist and
     * redraws, so every IsVip "2" row shows its VIP badge again.
     */
    Handler mCourseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 800:
                    isInitialized = true;
                    if (msg.obj != null) {
                        viplist = (HashSet<String>) msg.obj;
                    }
                    // The ids are compared as decimal text, so an arg1 of 3 matches a cityid of
                    // "3" but not "03".
                    if (kemuid.equals(String.valueOf(msg.arg2)) && cityid.equals(String.valueOf(msg.arg1))) {
                        coursedapter.notifyDataSetChanged();
                        break;
                    }
                    if (msg.arg2 == -1 && msg.arg1 == -1) {
                        coursedapter.notifyDataSetChanged();
                        break;
                    }
                    if (!(String.valueOf(msg.arg1).equals("") || String.valueOf(msg.arg2).equals(""))) {
                        cityid = String.valueOf(msg.arg1);
                        kemuid = String.valueOf(msg.arg2);
                    }
                    curPage = 1;
                    setListData();
                    break;
                case 900:
                    viplist.clear();
                    coursedapter.notifyDataSetChanged();
                    break;
            }
        }
    };


    /**
     * Holds a row's child views in its tag so a recycled row skips findViewById.
     */
    class ViewHolder {
        public ImageView itemImg;
        public TextView itemName;
        public TextView itemType;
        public TextView itemCount;
        public TextView itemViewCnt;
        public ImageView itemVip;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, DataResource no longer holds this fragment's handler.
        DataResource.getInstance().mCourseHandler = null;
    }
}
