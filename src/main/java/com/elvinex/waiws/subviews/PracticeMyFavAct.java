/*
 * Lists the user's favourite papers a page at a time from DataResource.LoadFavoritePapers, growing
 * the list by pulling at its end. curPage and isDataRefreshing work together so that a pull asks
 * for the next page and a failed pull steps the page back. Tapping a row opens PracticeDeatailAct
 * with that paper's PID and Title and type 1.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PaperInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 描述：练习收藏操作
 */
public class PracticeMyFavAct extends BaseAct {
    private Title title;
    private PullToRefreshListView paperlist;
    private List<PaperInfo> paperinfo;
    private PaperAdadpter paperAdadpter;
    /**
     * Page asked of LoadFavoritePapers: starts at 1, goes up by one on each pull from the end and
     * back down by one when that pull fails.
     */
    private int curPage;
    /**
     * True only while a pull is under way, so the reply knows to close the refresh indicator; the
     * first load leaves it false.
     */
    private boolean isDataRefreshing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_practicemyfav);
        intView();
    }
    /**
     * 初始化控件
     */
    private void intView() {
        curPage = 1;
        isDataRefreshing = false;
        paperinfo = new ArrayList<>();
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                PracticeMyFavAct.this.finish();
            }
            @Override
            public void onRightTitleClick(View v) {}
            @Override
            public void onAllLiveClick(View v) {}
            @Override
            public void onMyLiveClick(View v) {}
        });
        paperlist = (PullToRefreshListView) findViewById(R.id.lv_practicemyfav);
        // Only pulls from the list's end are enabled; the start-side labels below are set on the
        // header's loading layout.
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
                // The list reports the first paper at position 1, so one is subtracted to index
                // paperinfo.
                String PID = paperinfo.get(mposition-1).getPID();
                String Title =paperinfo.get(mposition-1).getTitle();
                Bundle bundle=new Bundle();
                bundle.putString("PID",PID);
                bundle.putString("Title",Title);
                bundle.putInt("type",1);//已收藏
                UtiltyHelper.StartAct(PracticeMyFavAct.this, PracticeDeatailAct.class,bundle);
            }
        });
        paperlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull stamps the current time and starts again at page 1; any other pull
                // asks for the next page, e.g. curPage 3 becomes 4.
                if (paperlist.isHeaderShown()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sdf.format(new Date());
                    paperlist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间" + date);
                    curPage = 1;
                } else {
                    curPage += 1;
                }
                // Set before loading so the reply closes the indicator and, on failure, steps the
                // page back.
                isDataRefreshing = true;
                setListData();
            }
        });
        paperAdadpter = new PaperAdadpter();
        paperlist.setAdapter(paperAdadpter);
        // First load, with isDataRefreshing false, so a failure here leaves curPage at 1.
        setListData();
    }
    /**
     * 设置数据
     */
    private void setListData() {
        // Fetches favourite papers for curPage. Code 100 brings the list; any other code is a
        // failed load.
        DataResource.getInstance().LoadFavoritePapers(curPage, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100: {
                        // DataResource keeps the pages loaded so far in one list (page 1 starts it
                        // again), so the reply holds every row up to this page.
                        paperinfo = (List<PaperInfo>) msg.obj;
                        // The adapter reads paperinfo on each call, so the newly assigned list is
                        // what gets drawn.
                        paperAdadpter.notifyDataSetChanged();
                        if (isDataRefreshing) {
                            paperlist.onRefreshComplete();
                            isDataRefreshing = false;
                        }
                    }
                    break;
                    default:
                        // A failed load ends the pull and takes back the page it asked for, so the
                        // next pull asks for that page again.
                        if (isDataRefreshing) {
                            paperlist.onRefreshComplete();
                            isDataRefreshing = false;
                            curPage -= 1;
                        }
                        break;
                }
            }
        }, this, false);
    }
    /**
     * Binds paperinfo to the list; getCount follows whatever list the last successful reply
     * assigned.
     */
    private class PaperAdadpter extends BaseAdapter {
        @Override
        public int getCount() {
            return paperinfo.size();
        }
        @Override
        public Object getItem(int position) {
            return paperinfo.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; the holder saves finding the five child views again on each
            // bind.
            if (convertView == null) {
                convertView = View.inflate(PracticeMyFavAct.this, R.layout.item_practice, null);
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
            PaperInfo temp = paperinfo.get(mposition);
            holder.paperName.setText(temp.getTitle());
            holder.paperType.setText(temp.getPaperTypeName());
            holder.paperScore.setText(temp.getTotalScore());
            holder.paperDiff.setText(temp.getDiffName());
            // The answer-count view is filled from the paper's view count.
            holder.paperAnswerCount.setText(temp.getViewCount());
            return convertView;
        }
    }
    /**
     * Row's title, type, score, difficulty and count views, stored as the row view's tag.
     */
    class ViewHolder {
        public TextView paperName;
        public TextView paperType;
        public TextView paperScore;
        public TextView paperDiff;
        public TextView paperAnswerCount;
    }
}
