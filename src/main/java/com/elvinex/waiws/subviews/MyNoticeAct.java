/*
 * Shows the user's notices in a pull-to-refresh list, one row per notice with its title, HTML
 * body, author and time. intView wires the title bar and the list, then makes the first load. Each
 * pull changes curPage and calls setListData again. setListData asks DataResource for that page,
 * and its Handler swaps noticeinfo for the returned list and tells NoticeAdadpter to redraw. The
 * adapter reads noticeinfo on every call, so that field is the state the loader and the list
 * share.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.views.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 我的通知
 */
public class MyNoticeAct extends BaseAct {
    private Title title;
    private PullToRefreshListView noticelist;
    /**
     * Reads noticeinfo directly on each call, so it is created only after intView has set
     * noticeinfo to an empty list.
     */
    private NoticeAdadpter noticeAdadpter;
    /**
     * True only while a user's pull is waiting for its load. The first load in intView leaves it
     * false, so the callback closes the refresh indicator only when a pull is running.
     */
    private boolean isDataRefreshing;
    /**
     * Page passed to the loader, starting at 1. A pull from the top resets it to 1, a pull from
     * the bottom adds one, and a failed pull takes that one back.
     */
    private int curPage;
    /**
     * Rows are key-value maps read in getView under NoticeTitle, NoticeBody, CreateBy and
     * CreateTime.
     */
    private List<HashMap<String,String>>noticeinfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mynotice);
        intView();
    }

    private void intView(){
        curPage = 1;
        isDataRefreshing = false;
        noticeinfo = new ArrayList<>();
        title = (Title)findViewById(R.id.tv_name);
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
        noticelist = (PullToRefreshListView)findViewById(R.id.lv_mynotice);
        // Only pulling from the list's end is enabled. The header labels are still set below, but
        // the gesture the user gets is the footer pull that moves to the next page.
        noticelist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        noticelist.getLoadingLayoutProxy(true, false).setPullLabel(
                getString(R.string.find_near_pulldownhint));
        noticelist.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getString(R.string.find_near_pulldownrefreshhint));
        noticelist.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getString(R.string.find_near_pulldownreleasehint));

        noticelist.getLoadingLayoutProxy(false, true).setPullLabel(
                getString(R.string.find_near_pulluphint));
        noticelist.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getString(R.string.find_near_pulluprefreshhint));
        noticelist.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getString(R.string.find_near_pullupreleasehint));
        noticelist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The header branch stamps the update time and goes back to page 1. The footer
                // branch asks for the next page, for example page 2 after the first load, or page
                // 1 again if that load fails.
                if (noticelist.isHeaderShown()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // 更新时间
                    String date = sdf.format(new Date());
                    noticelist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间：" + date);
                    // 下拉加载最新
                    curPage = 1;
                } else {
                    curPage = curPage + 1;
                }
                // Set before the load starts so the callback knows a pull is waiting on it.
                isDataRefreshing = true;
                setListData();
            }
        });
        noticeAdadpter = new NoticeAdadpter();
        noticelist.setAdapter(noticeAdadpter);
        // The first load runs with isDataRefreshing false, so its callback redraws the list
        // without touching the refresh indicator.
        setListData();
    }


    private void setListData(){
        // The Handler is created on the UI thread in onCreate, so handleMessage runs there and may
        // touch the views directly.
        DataResource.getInstance().LoadMyNotice(curPage, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Code 100 brings the list. Any other code is a failed load: the list stays
                    // as it is, a pull ends and its page is taken back, so the next pull asks for
                    // that page again.
                    case 100:
                        // The list is replaced, not appended to, so the screen shows only the rows
                        // this load returned.
                        noticeinfo = (List<HashMap<String,String>>)msg.obj;
                        noticeAdadpter.notifyDataSetChanged();
                        if (isDataRefreshing) {
                            noticelist.onRefreshComplete();
                            isDataRefreshing = false;
                        }
                        break;
                    default:
                        if (isDataRefreshing) {
                            noticelist.onRefreshComplete();
                            isDataRefreshing = false;
                            curPage = curPage - 1;
                        }
                        break;
                }
            }
        },MyNoticeAct.this,true);
    }


    class ViewHolder{
        public TextView noticetitle;
        public WebView noticebody;
        public TextView noticeby;
        public TextView noticetime;
    }

    private class NoticeAdadpter extends BaseAdapter {
        @Override
        public int getCount() {
            return noticeinfo.size();
        }

        @Override
        public Object getItem(int position) {
            return noticeinfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever noticeinfo is replaced.
            return position;
        }

        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused. The first time, one is inflated and its child views are cached
            // in a ViewHolder tag; later calls take them back from that tag instead of searching
            // again.
            if (convertView == null){
                convertView = View.inflate(MyNoticeAct.this,R.layout.item_mynotice,null);
                holder = new ViewHolder();
                holder.noticetitle = (TextView)convertView.findViewById(R.id.tv_noticetitle);
                holder.noticebody = (WebView)convertView.findViewById(R.id.wv_noticebody);
                holder.noticeby = (TextView)convertView.findViewById(R.id.tv_noticeby);
                holder.noticetime = (TextView)convertView.findViewById(R.id.tv_noticetime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Fills the row from the map at this position, which must lie within noticeinfo as
            // counted by getCount.
            HashMap<String,String> temp = noticeinfo.get(mposition);
            holder.noticetitle.setText(temp.get("NoticeTitle"));
            // The body is rendered as HTML in a WebView per row, taken as it is in UTF-8; loadData
            // would read it as URL-encoded text, cut off at '#' and changed at '%'.
            holder.noticebody.loadDataWithBaseURL(null, temp.get("NoticeBody"), "text/html", "UTF-8", null);
            holder.noticeby.setText(temp.get("CreateBy"));
            holder.noticetime.setText(temp.get("CreateTime"));
             return convertView;
        }
    }
}
