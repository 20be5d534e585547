/*
 * Shows one user's downloaded videos for a single course, read once from DownloadDBservice by user
 * id and course id, and lets each row start, pause, delete or play its download. The adapter
 * builds each row's view once and keeps it in ViewList by content id, with a tag list holding the
 * row's ViewHolder and position. Progress, success and failure from PolyvDownloader pass through
 * mPolyvDownloadProgressListener as messages to handler, which finds the row's cached view by
 * content id and updates its widgets, the in-memory list and the database. Deleting a row clears
 * ViewList and flags so every row is rebuilt with its new position.
 */
package com.elvinex.waiws.subviews;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloadProgressListener;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.service.DownloadDBservice;
import com.elvinex.waiws.views.IjkFullVideoActivity;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于展示某课程的下载记录
 */
public class MyDownloadDetailAct extends BaseAct{

    /** 下载中 */
    private static final int REFRESH_PROGRESS = 0x001;
    /** 下载完成 */
    private static final int SUCCESS = 2;
    /** 下载失败*/
    private static final int FAILURE = 3;

    private Title title;
    //我的下载
    private PullToRefreshListView lv_mydownload;
    /**
     * Records in adapter order; the positions kept in view tags and button tags index into this
     * list, so a removal shifts every later position by one.
     */
    private List<DownloadInfo> mydownloads;
    //保存每个课程的index，方便下载
    private HashMap<String, Integer> mydownloadsindex;
    DownloadAdadpter downloadAdapter;
    private String courseid;

    /**
     * Row views cached by content id; getView returns these instead of reusing convertView, and
     * handler drops any message whose content id has no entry here.
     */
    private HashMap<String, View> ViewList;
    //保存每条课程在下载过程中的点击状态
    private HashMap<String, Boolean> flags = null;

    /**
     * X coordinate of the last touch-down and of the last release; shared by all rows because only
     * one gesture is tracked at a time.
     */
    private float x, ux;
    //数据库服务
    private DownloadDBservice dbService = null;

    //当前事件是否允许点击，用于区分滑动事件
    private boolean isHandleUpEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mydownload);

        // The launching intent must carry a "courseid" extra; it selects which records intView
        // loads.
        this.courseid = getIntent().getExtras().getString("courseid");

        ViewList = new HashMap<String, View>();
        flags = new HashMap<String, Boolean>();
        dbService = new DownloadDBservice(this);

        // ViewList and flags are created before intView attaches the adapter, because getView
        // writes to both.
        intView();
    }

    /**
     * Wires the title bar, attaches the adapter to an empty list and then loads the records; the
     * list is filled only by the notifyDataSetChanged call at the end.
     */
    private void intView() {
        title = (Title)findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onAllLiveClick(View v) {

            }

            @Override
            public void onLeftTitleClick(View v) {
                // The left title action is the only one that does anything: it closes this screen.
                finish();
            }

            @Override
            public void onRightTitleClick(View v) {

            }

            @Override
            public void onMyLiveClick(View v) {

            }
        });

        mydownloads = new ArrayList<DownloadInfo>();
        mydownloadsindex = new HashMap<String, Integer>();

        lv_mydownload = (PullToRefreshListView) findViewById(R.id.lv_mydownload);
        // Pull-to-refresh is off; records are loaded once when the screen opens.
        lv_mydownload.setMode(PullToRefreshBase.Mode.DISABLED);

        // Taps are handled by each row's own touch listener, which consumes the gesture, so this
        // listener does nothing.
        lv_mydownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int mposition, long l) {
            }
        });

        //设置适配器
        downloadAdapter=new DownloadAdadpter();
        lv_mydownload.setAdapter(downloadAdapter);

        //从数据库读取下载记录
        dbService = new DownloadDBservice(this);
        // The list is replaced here; the adapter reads the mydownloads field on every call, so it
        // sees the new list without being reset.
        mydownloads= dbService.getDownloadFiles(UserHelper.getInstance().getUserID(), courseid, false);

        // Maps each content id to its load position, e.g. ids "a" and "b" become 0 and 1; the map
        // is built only here and is not rebuilt after a delete.
        for (int i=0;i<mydownloads.size();i++)
        {
            mydownloadsindex.put(mydownloads.get(i).getContentid(),i);
        }

        downloadAdapter.notifyDataSetChanged();

    }

    /**
     * Created on the thread that builds the activity, so download callbacks reach the row widgets
     * only through messages handled here.
     */
    private Handler handler= new Handler()
    {

        @Override
        public void handleMessage(Message msg) {

            // Every message carries the DownloadInfo the listener was created with; its content id
            // picks the cached row view.
            DownloadInfo info = msg.getData().getParcelable("info");

            //获取状态
            if (!ViewList.containsKey(info.getContentid())) {
                // Happens when the row has not been built yet or a delete just cleared ViewList;
                // that message is dropped, and later ones apply once getView has rebuilt the row.
                return;
            }
            // The row's position is read from its view, which is built again with its new
            // position after a deletion; the listener's own position (arg1) can be out of date.
            int position = (int) ((ArrayList) ViewList.get(info.getContentid()).getTag()).get(1);

            ImageView btn = (ImageView)ViewList.get(info.getContentid()).findViewById(R.id.downloadbtn);
            TextView status = (TextView)ViewList.get(info.getContentid()).findViewById(R.id.tv_downloadstatus);
            final ProgressBar progressBar = (ProgressBar)ViewList.get(info.getContentid()).findViewById(R.id.downloadProgressBar);

            switch (msg.what) {

                case REFRESH_PROGRESS:

                    //下载中
                    long downloaded = msg.getData().getLong("downloaded");
                    long total = msg.getData().getLong("total");

                    // The long division truncates before rounding: 512 of 2048 bytes gives 51200 /
                    // 2048 = 25 percent.
                    int percent = Math.round(downloaded * 100 / total);
                    progressBar.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);

                    // 更新进度，不回退到比已记录值更小的进度
                    if(!"".equals(mydownloads.get(position).getPercent())&&percent<Integer.valueOf(mydownloads.get(position).getPercent()))
                    {
                        progressBar.setProgress(Integer.valueOf(mydownloads.get(position).getPercent()));
                        status.setText(mydownloads.get(position).getPercent() + "%");
                    }
                    else {
                        progressBar.setProgress(percent);
                        status.setText(String.valueOf(percent) + "%");
                        dbService.updatePercent(mydownloads.get(position), percent);
                        mydownloads.get(position).setPercent(String.valueOf(percent));
                    }

                    break;
                // A finished row shows the success icon, stops taking button clicks, hides the bar
                // and clears its flag; status 3 is what the touch listener checks before opening
                // the player.
                case SUCCESS:

                    //下载成功
                    status.setText("下载完成");
                    status.setVisibility(View.VISIBLE);
                    btn.setEnabled(true);
                    btn.setImageResource(R.mipmap.download_success);
                    btn.setClickable(false);

                    progressBar.setVisibility(View.GONE);
                    flags.put(info.getContentid(), false);
                    //下载状态
                    mydownloads.get(position).setStatus(3);
                    //更新数据库
                    dbService.updatePercent(mydownloads.get(position), 100);
                    dbService.updateStatus(mydownloads.get(position), 3);
                    // Called once per success message, with the current user, this course and "1"
                    // as the last argument.
                    dbService.updateCourseCount(UserHelper.getInstance().getUserID(), courseid, "", "", "1");
                    break;
                // A failed row gets a clickable fail icon and a cleared flag, so the next tap
                // takes the start path again, including the network check.
                case FAILURE:

                    //下载失败
                    String error = msg.getData().getString("error");
                    status.setText("下载失败:");
                    status.setVisibility(View.VISIBLE);
                    btn.setEnabled(true);
                    btn.setImageResource(R.mipmap.download_fail);
                    btn.setClickable(true);

                    progressBar.setProgress(0);
                    flags.put(info.getContentid(), false);
                    //更新下载状态
                    if(position >= 0 && position < mydownloads.size())
                    {
                        mydownloads.get(position).setStatus(0);
                    }
                    //删除该下载文件
                    dbService.deleteDownloadFile(mydownloads.get(position),true);
                    break;

            }
        }
    };

    /**
     * Unboxing a content id that intView never stored throws NullPointerException.
     */
    private int getMyDownloadIndex(String Contentid)
    {
        return mydownloadsindex.get(Contentid);
    }

    /**
     * Turns the download library's callbacks into handler messages, so widget updates and database
     * writes happen on the handler's thread instead of the calling one.
     */
    class mPolyvDownloadProgressListener implements PolyvDownloadProgressListener
    {
        /**
         * Position at the time the listener was made; it is sent as arg1, but handler reads the
         * current position from the row view's tag instead.
         */
        int position;
        DownloadInfo info = new DownloadInfo();

        public mPolyvDownloadProgressListener(int position,DownloadInfo info) {
            super();
            this.position = position;
            this.info = info;
        }

        @Override
        public void onDownload(long downloaded, long total) {
            // A new Message and Bundle are made per callback, so progress reports never share
            // data.
            Message msg = new Message();
            msg.what = REFRESH_PROGRESS;
            msg.arg1 = position;
            Bundle bundle = new Bundle();
            bundle.putLong("downloaded", downloaded);
            bundle.putLong("total", total);
            bundle.putParcelable("info", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onDownloadSuccess() {
            Message msg = new Message();
            msg.what = SUCCESS;
            msg.arg1 = position;
            Bundle bundle = new Bundle();
            bundle.putParcelable("info", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        /**
         * The library's failure goes on to the String overload below, which posts FAILURE.
         */
        @Override
        public void onDownloadFail(PolyvDownloaderErrorReason arg0) {
            onDownloadFail(String.valueOf(arg0));
        }

        public void onDownloadFail(String fail) {
            Message msg = new Message();
            msg.what = FAILURE;
            msg.arg1 = position;
            Bundle bundle = new Bundle();
            bundle.putString("error", fail);
            bundle.putParcelable("info", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };


    /**
     * Widget references for one row, stored as element 0 of the row view's tag list.
     */
    class ViewHolder {
        public TextView coursename;
        public TextView coursecount;
        public Button delbtn;
        public ImageView courseimg;
        public ProgressBar progressBar;
        public TextView itemStatus;
        public ImageView downloadbtn;
    }

    private class DownloadAdadpter extends BaseAdapter {

        @Override
        public int getCount() {
            return mydownloads.size();
        }

        @Override
        public Object getItem(int position) {
            return mydownloads.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Row ids are simply their positions.
            return id;
        }

        @Override
        public View getView(int mposition, View mview, ViewGroup parent) {

            View view;
            //获取当前视图的数据实体
            final DownloadInfo temp = mydownloads.get(mposition);

            //当前缓存中没有该条目的视图，则创建并保存
            if (!ViewList.containsKey(temp.getContentid())) {
                view = View.inflate(MyDownloadDetailAct.this, R.layout.item_mydownload, null);

                final ViewHolder holder = new ViewHolder();
                holder.coursename = (TextView) view.findViewById(R.id.tv_coursename);
                holder.coursecount = (TextView) view.findViewById(R.id.tv_coursecount);
                holder.courseimg = (ImageView) view.findViewById(R.id.iv_courseimg);
                holder.delbtn = (Button) view.findViewById(R.id.btn_del);
                holder.downloadbtn = (ImageView) view.findViewById(R.id.downloadbtn);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
                holder.itemStatus = (TextView) view.findViewById(R.id.tv_downloadstatus);
                // A new row starts with its flag false, meaning no download has been started from
                // it yet.
                flags.put(temp.getContentid(), new Boolean(false));
                // Element 0 is the ViewHolder and element 1 the position; handler and the touch
                // listener read them by these indexes.
                List<Object> tag = new ArrayList<Object>();
                tag.add(holder);
                tag.add(mposition);
                view.setTag(tag);

                ViewList.put(temp.getContentid(), view);

                // Tells a horizontal swipe from a tap by comparing touch-down and release X
                // coordinates.
                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        ViewHolder holder = (ViewHolder) ((ArrayList) view.getTag()).get(0);
                        boolean result = false;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x = event.getX();
                            // A touch on a row whose delete button is open only closes it; the
                            // matching release is then ignored.
                            if (holder.delbtn.getVisibility() == View.VISIBLE) //滑动删除打开状态，直接隐藏
                            {
                                holder.delbtn.setVisibility(View.GONE);
                                isHandleUpEvent = false;
                            } else {
                                isHandleUpEvent = true;
                            }
                            // Returning true on touch-down keeps the MOVE and UP events of this
                            // gesture coming to the row.
                            result = true;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (isHandleUpEvent) {
                                ux = event.getX();
                                if (holder.delbtn != null) {

                                    // A release more than 15 pixels away counts as a swipe: down
                                    // at 100 and up at 120 opens the delete button, up at 110 is a
                                    // tap.
                                    if (Math.abs(x - ux) > 15) {
                                        holder.delbtn.setVisibility(View.VISIBLE);
                                        result = true;
                                    } else {
                                        //视为点击，已下载完成则跳转至视频播放页面
                                        int position = (int) ((ArrayList) view.getTag()).get(1);
                                        // Only rows marked finished (status 3) open the player;
                                        // taps on other rows do nothing.
                                        if(mydownloads.get(position).getStatus()==3)
                                        {
                                            Bundle bundle=new Bundle();
                                            bundle.putString("vid", temp.getVid());
                                            UtiltyHelper.StartAct(MyDownloadDetailAct.this, IjkFullVideoActivity.class, bundle);
                                        }
                                    }
                                }
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            result = true;
                        }
                        return result;
                    }
                });

                //通过数据库已有数据更新当前界面进度条
                if (temp.getStatus() == 2
                        || temp.getStatus() == 4) {
                    view.setClickable(false);
                    holder.downloadbtn.setImageResource(R.mipmap.download_start);
                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(temp.getVid(), 1);
                    downloader.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(mposition, temp));
                    downloader.stop();

                    holder.downloadbtn.setVisibility(View.VISIBLE);
                    holder.itemStatus.setVisibility(View.VISIBLE);
                    holder.itemStatus.setText(temp.getPercent() + "%");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(Integer.parseInt(temp.getPercent()));
                } else if (temp.getStatus() == 1) {
                    view.setClickable(false);
                    holder.downloadbtn.setVisibility(View.VISIBLE);
                    holder.downloadbtn.setImageResource(R.mipmap.pstop);
                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(temp.getVid(), 1);
                    downloader.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(mposition, temp));
                    downloader.start();
                    flags.put(temp.getContentid(), true);
                    holder.itemStatus.setVisibility(View.VISIBLE);
                    holder.itemStatus.setText(temp.getPercent() + "%");


                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(Integer.parseInt(temp.getPercent()));
                }

                //删除按钮设置
                holder.delbtn.setTag(mposition);
                holder.delbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        int position = (int) view.getTag();
                        PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(temp.getVid(), 1);
                        downloader.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(position, temp));
                        if (downloader.isDownloading()) {
                            // A running download is stopped before its record is deleted, so no
                            // further callbacks update the removed row.
                            downloader.stop(true);//如果正在下载则停止下载
                        }
                        //删除下载文件
                        dbService.deleteDownloadFile(temp,true);
                        // Clearing both caches forces getView to rebuild every row with shifted
                        // positions: deleting row 0 of 3 makes the former row 1 position 0.
                        mydownloads.remove(position);
                        flags.clear();
                        ViewList.clear();
                        downloadAdapter.notifyDataSetChanged();
                    }
                });

                // Final copy so the click listener below can reach this row's widgets.
                final ViewHolder curholder = holder;
                //下载/停止按钮设置
                holder.downloadbtn.setTag(mposition);
                holder.downloadbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        int position = (int) view.getTag();
                        // True when this row's download was started from the button or on restore
                        // and not stopped since; each accepted tap toggles it.
                        boolean isStop = flags.get(temp.getContentid());

                        if (!isStop) {

                            //新开下载判断网络情况
                            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = connectMgr.getActiveNetworkInfo();

                            // Only a start is checked: on a mobile network it is blocked unless
                            // the "isAllow4gdownloadOpened" setting is on; with no active network
                            // nothing is blocked here.
                            if ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE) && (!UtiltyHelper.GetUserSetting("isAllow4gdownloadOpened", MyDownloadDetailAct.this))) {
                                UtiltyHelper.AlertMsg(MyDownloadDetailAct.this, "已关闭非wifi网络下载。请在设置中打开。");
                                return;
                            }
                        }

                        // An empty viplevel skips the permission check; otherwise it is parsed as
                        // an int and passed to CheckUserPermission.
                        if ("".equals(mydownloads.get(position).getViplevel())
                                || UserHelper.getInstance().CheckUserPermission(Integer.parseInt(mydownloads.get(position).getViplevel()), "", MyDownloadDetailAct.this)) {

                            // Finished rows ignore the button.
                            if (mydownloads.get(position).getStatus() != 3) {

                                //防止快速连击
                                curholder.downloadbtn.setClickable(false);
                                curholder.progressBar.setVisibility(View.VISIBLE);
                                curholder.progressBar.setProgress(Integer.parseInt(mydownloads.get(position).getPercent()));
                                curholder.itemStatus.setVisibility(View.VISIBLE);
                                curholder.itemStatus.setText(mydownloads.get(position).getPercent() + "%");

                                if (!isStop) //开始下载
                                {
                                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(mydownloads.get(position).getVid(), 1);
                                    //播放暂停按钮显示设置
                                    curholder.downloadbtn.setImageResource(R.mipmap.pstop);
                                    //更新下载状态
                                    dbService.updateStatus(mydownloads.get(position), 1);
                                    downloader.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(position, mydownloads.get(position)));

                                    if (downloader != null)
                                        downloader.start();

                                    // isStop is false on this path, so the flag becomes true.
                                    flags.put(temp.getContentid(), !isStop);

                                    //防止快速连击
                                    curholder.downloadbtn.setClickable(true);
                                } else {

                                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(mydownloads.get(position).getVid(), 1);
                                    //播放暂停按钮显示设置
                                    curholder.downloadbtn.setImageResource(R.mipmap.download_start);
                                    //更新下载状态
                                    dbService.updateStatus(mydownloads.get(position), 2);
                                    downloader.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(position, mydownloads.get(position)));

                                    if (downloader != null) {
                                        downloader.stop();
                                        //根据界面已有状态重新刷新下载记录
                                        curholder.progressBar.setProgress(Integer.parseInt(mydownloads.get(position).getPercent()));
                                        curholder.itemStatus.setText(mydownloads.get(position).getPercent() + "%");
                                    }
                                    // isStop is true on this path, so the flag becomes false.
                                    flags.put(temp.getContentid(), isStop ? false : true);

                                    curholder.downloadbtn.setClickable(true);
                                }

                            }

                        }
                    }
                });

                // Row text and cover are set once, when the view is first built.
                UtiltyHelper.DisplayImageViewFromURL(temp.getContentcover(), holder.courseimg);
                holder.coursename.setText(temp.getContentname());
                holder.coursecount.setText(temp.getContenttime() + "分钟");

                //加载图片
                UtiltyHelper.DisplayImageViewFromURL(temp.getContentcover(), holder.courseimg);
            }
            //缓存中已存在，返回已有view
            else {
                // The cached view keeps the position in its tag until a delete clears the cache.
                view = ViewList.get(temp.getContentid());
            }

            return view;

        }
    }
}
