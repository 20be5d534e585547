/*
 * Lists the user's finished papers a page at a time from DataResource.LoadMyPapers, growing the
 * list by pulling at its end. Each row has two controls opening PracticeDeatailAct: one views the
 * answered paper (type 2, with ExID), the other answers it again (type 1). mPracticeFinishHandler
 * is placed on the DataResource singleton while this screen lives, so a message with code 100 sent
 * to it reloads the list from page 1; onDestroy removes it.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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
 * 描述：已完成
 */

public class PracticeFinishedAct extends BaseAct{
    private Title title;
    private PullToRefreshListView paperlist;
    private List<PaperInfo> paperinfo;
    private PaperAdadpter paperAdadpter;
    /**
     * Page asked of LoadMyPapers: starts at 1, goes up by one on each pull from the end and back
     * down by one when that pull fails.
     */
    private int curPage;
    /**
     * True only while a pull is under way, so the reply knows to close the refresh indicator; the
     * first load and handler-driven reloads leave it false.
     */
    private boolean isDataRefreshing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_practicefinished);
        intView();
    }
    /**
     * 初始化控件
     */
    private void intView() {
        // Registered before the first load so a reload request can arrive at any time from here
        // on.
        DataResource.getInstance().mPracticeFinishHandler = mPracticeFinishHandler;
        curPage = 1;
        isDataRefreshing = false;
        paperinfo = new ArrayList<>();
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                PracticeFinishedAct.this.finish();
            }
            @Override
            public void onRightTitleClick(View v) {}
            @Override
            public void onAllLiveClick(View v) {}
            @Override
            public void onMyLiveClick(View v) {}
        });
        paperlist = (PullToRefreshListView) findViewById(R.id.lv_practicefinished);
        // Only pulls from the list's end are enabled; the start-side labels below are set on the
        // header's loading layout.
        paperlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The (true, false) proxy is the start-of-list loading layout and (false, true) the
        // end-of-list one.
        paperlist.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));
        paperlist.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));
        paperlist.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));
        paperlist.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));
        paperlist.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));
        paperlist.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));
        paperlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull stamps the current time and starts again at page 1; any other pull
                // asks for the next page, e.g. curPage 2 becomes 3.
                if (paperlist.isHeaderShown()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sdf.format(new Date());
                    paperlist.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间：" + date);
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
        // Fetches page curPage. Only message code 100 updates the list; any other code is a
        // failed load, which ends a pull.
        DataResource.getInstance().LoadMyPapers(curPage, new Handler() {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference so DataResource stops holding this screen's handler after it is
        // gone.
        DataResource.getInstance().mPracticeFinishHandler = null;
    }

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
            // Row views are recycled; the holder saves finding the seven child views again on each
            // bind.
            if (convertView == null) {
                convertView = View.inflate(PracticeFinishedAct.this, R.layout.item_practicefinished, null);
                holder = new ViewHolder();
                holder.paperName = (TextView) convertView.findViewById(R.id.tv_papertitle);
                holder.paperRate = (TextView) convertView.findViewById(R.id.tv_paperrate);
                holder.time = (TextView) convertView.findViewById(R.id.tv_papertime);
                holder.paperAllCount = (TextView) convertView.findViewById(R.id.tv_paperallcount);
                holder.paperAnswerCount = (TextView) convertView.findViewById(R.id.tv_paperfcount);
                holder.view = (TextView)convertView.findViewById(R.id.tv_view);
                holder.reanswer = (TextView)convertView.findViewById(R.id.tv_reanswer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Final so the two listeners below capture this row's paper; they are set again on
            // every bind, so a recycled row acts on the paper it now shows.
            final  PaperInfo temp = paperinfo.get(mposition);
            holder.paperName.setText(temp.getTitle());
            // The pass rate gets a percent sign appended, so "80" shows as "80%".
            holder.paperRate.setText(temp.getPassRate()+"%");
            holder.time.setText(temp.getAnswerTime());
            holder.paperAllCount.setText(temp.getTotalQuestionCount());
            holder.paperAnswerCount.setText(temp.getAnswerCount());
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen to view the answered paper, passing ExID besides PID
                    // and Title.
                    Bundle bundle=new Bundle();
                    bundle.putString("PID",temp.getPID());
                    bundle.putString("Title",temp.getTitle());
                    bundle.putString("ExID",temp.getExID());
                    bundle.putInt("type",2);//查看
                    UtiltyHelper.StartAct(PracticeFinishedAct.this, PracticeDeatailAct.class,bundle);
                }
            });
            holder.reanswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same screen to answer the paper again, passing no ExID.
                    Bundle bundle=new Bundle();
                    bundle.putString("PID",temp.getPID());
                    bundle.putString("Title",temp.getTitle());
                    bundle.putInt("type",1);//重新做题
                    UtiltyHelper.StartAct(PracticeFinishedAct.this, PracticeDeatailAct.class,bundle);
                }
            });

            return convertView;
        }
    }
    class ViewHolder {
        public TextView paperName;
        public TextView paperRate;
        public TextView time;
        public TextView paperAllCount;
        public TextView paperAnswerCount;
        public TextView view;
        public TextView reanswer;
    }
    /**
     * Created with the activity field initializers, so it exists when intView stores it in
     * DataResource; code 100 restarts at page 1 and loads, and other codes are ignored.
     */
    Handler mPracticeFinishHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    curPage =1;
                    setListData();
                }
                break;
            }
        }
    };
}
