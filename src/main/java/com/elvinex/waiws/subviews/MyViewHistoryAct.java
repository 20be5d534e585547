/*
 * Lists the courses the user has viewed, page by page, in a pull-to-refresh list, and opens a
 * course's detail screen on tap. initViews sets up the title bar, the list labels, the click and
 * pull listeners and the adapter, then makes the first load. setListData asks DataResource for
 * curPage. Its Handler swaps in the returned course list, takes the page number the loader reports
 * and redraws. myvips holds category IDs from DataResource.getVipset and is shared by the click
 * handler, which marks a course as purchased, and by the row badges.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 浏览历史
 */
public class MyViewHistoryAct extends BaseAct {
    private Title title;
    PullToRefreshListView courselist;
    /**
     * True only while a user's pull is waiting for its load, so only that load closes the refresh
     * indicator.
     */
    private boolean isDataRefreshing = false;
    /**
     * Passed to LoadMyLookHistory with every load. It stays false until the first load answered
     * with code 100 sets it.
     */
    private boolean isInitialized = false;
    /**
     * Page passed to the loader, starting at 1. The callback overwrites it with the page the
     * loader reports in arg1.
     */
    private int curPage = 1;
    private List<HashMap<String, String>> courses = new ArrayList<>();
    /**
     * Starts as an empty set and is replaced only when getVipset returns non-null, so the contains
     * checks below always have a set to work on.
     */
    private HashSet<String>myvips = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myviewhistory);
        // Taken before initViews so the first rows already draw their badges against it.
        if (DataResource.getInstance().getVipset()!= null){
            myvips =  DataResource.getInstance().getVipset();
        }
        initViews();
    }

    private void initViews() {
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                finish();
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
        courselist = (PullToRefreshListView)findViewById(R.id.lv_course);
        courselist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        courselist.getLoadingLayoutProxy(true, false).setPullLabel(
                getString(R.string.find_near_pulldownhint));
        courselist.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getString(R.string.find_near_pulldownrefreshhint));
        courselist.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getString(R.string.find_near_pulldownreleasehint));

        courselist.getLoadingLayoutProxy(false, true).setPullLabel(
                getString(R.string.find_near_pulluphint));
        courselist.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getString(R.string.find_near_pulluprefreshhint));
        courselist.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getString(R.string.find_near_pullupreleasehint));

        courselist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
                // Click positions run one ahead of courses because the list's header row takes
                // position 0. So the first course, at position 1, reads courses.get(0).
                String courseid = courses.get(mposition-1).get("ID");
                String courseName = courses.get(mposition-1).get("Name");
                String coverFile = courses.get(mposition-1).get("CoverFile");
                Bundle bundle = new Bundle();
                bundle.putString("courseid",courseid);
                // A course counts as purchased when its Category_ID is in myvips. The detail
                // screen receives courseid and this flag.
                boolean isPurchased = false;
                if (myvips.contains(courses.get(mposition-1).get("Category_ID"))){
                    isPurchased = true;
                }
                bundle.putBoolean("isPurchased",isPurchased);

                UtiltyHelper.StartAct(MyViewHistoryAct.this, CourseDeatilAct.class,bundle);
            }
        });

        courselist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The header branch stamps the update time and goes back to page 1. The footer
                // branch asks for the next page, for example 1 becomes 2.
                if (courselist.isHeaderShown()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // 更新时间
                    String date = sdf.format(new Date());
                    courselist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间：" + date);
                    // 下拉加载最新
                    curPage = 1;
                } else {
                    curPage = curPage + 1;
                }
                isDataRefreshing = true;
                setListData();
            }
        });
        // Created before the first load, so the callback always has an adapter to notify.
        coursedapter = new CourseAdadpter();
        courselist.setAdapter(coursedapter);
        // The first load runs with isDataRefreshing false, so its callback does not touch the
        // refresh indicator.
        setListData();
    }

    private CourseAdadpter coursedapter;
    private void setListData() {
        // Page 1 empties courses before asking. Later pages keep the current list until the
        // callback replaces it.
        if (curPage == 1){
            courses.clear();
        }
        DataResource.getInstance().LoadMyLookHistory(curPage, isInitialized, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only code 100 is acted on. Any other code leaves courses, curPage and
                // isDataRefreshing as they were after the pull changed them.
                switch (msg.what) {
                    case 100:
                        // The loader's page replaces the one computed locally, so the next pull
                        // counts on from that number.
                        curPage = msg.arg1;
                        // The list is replaced, not appended to, so rows shown are exactly the
                        // ones this load returned.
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
        },MyViewHistoryAct.this);

    }


    class ViewHolder {
        public ImageView itemImg;
        public TextView itemName;
        public TextView itemType;
        public TextView itemCount;
        public TextView itemViewCnt;
        public ImageView itemVip;
    }
    private class CourseAdadpter extends BaseAdapter {
        @Override
        public int getCount() {
            return  courses.size();
        }

        @Override
        public Object getItem(int position) {
            return  courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused. Child views are looked up once, cached in a ViewHolder tag and
            // taken back from it on later calls.
            if (convertView == null) {
                convertView = View.inflate(MyViewHistoryAct.this, R.layout.item_courselist, null);
                holder = new ViewHolder();
                holder.itemImg = (ImageView) convertView.findViewById(R.id.iv_courseimg);
                holder.itemName = (TextView) convertView.findViewById(R.id.tv_coursename);
                holder.itemType = (TextView) convertView.findViewById(R.id.tv_coursetype);
                holder.itemCount = (TextView) convertView.findViewById(R.id.tv_coursetime);
                holder.itemVip = (ImageView) convertView.findViewById(R.id.iv_level);
                holder.itemViewCnt = (TextView) convertView.findViewById(R.id.tv_courseclick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            HashMap<String,String> temp = courses.get(mposition);
            UtiltyHelper.DisplayImageViewFromURL(temp.get("CoverFile"),holder.itemImg);
            holder.itemName.setText(temp.get("Name"));
            holder.itemType.setText(temp.get("TypeName"));
            // Joins the lesson count and the minutes. For example, VideoCnt 12 and TimeCnt 90 give
            // 12课时90分钟.
            holder.itemCount.setText(temp.get("VideoCnt")+"课时"+temp.get("TimeCnt")+"分钟");

            // The badge follows IsVip. With 0 there is no badge. With 1 the member badge shows
            // unless UserHelper reports IsAuth. With 2 the VIP badge shows unless the course's
            // Category_ID is in myvips.
            if (temp.get("IsVip").equals("0")){
                holder.itemVip.setVisibility(View.INVISIBLE);
            } else if (temp.get("IsVip").equals("1")){
                if (!UserHelper.getInstance().IsAuth()){
                    holder.itemVip.setVisibility(View.VISIBLE);
                    holder.itemVip.setImageResource(R.mipmap.level_huiyuan);
                } else {
                    holder.itemVip.setVisibility(View.INVISIBLE);
                }
            } else if (temp.get("IsVip").equals("2")){
                if (myvips!= null && !myvips.contains(temp.get("Category_ID"))){
                    holder.itemVip.setVisibility(View.VISIBLE);
                    holder.itemVip.setImageResource(R.mipmap.level_vip);
                } else {
                    holder.itemVip.setVisibility(View.INVISIBLE);
                }
            }
            // The view count is shown as the text from ViewCnt, unformatted.
            holder.itemViewCnt.setText(temp.get("ViewCnt"));


            return convertView;
        }
    }
}
