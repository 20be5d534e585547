/*
 * Runs one keyword search across three result groups (courses, practice papers and wiki entries),
 * each shown in its own pull-to-refresh list under a tab. The search button reads the text and
 * asks DataResource.Search for page 1 of each group (types 1, 2 and 3). Each reply arrives on a
 * Handler that swaps in the returned list, writes the hit count into the tab label and tells that
 * group's adapter to redraw. Pulling at a list's end raises that group's page counter and searches
 * again; a per-group flag marks the request as a pull so the reply can close the spinner or, on
 * failure, undo the page step. One adapter class serves all three lists, picking its data list and
 * row layout by the type number it was built with, and tapping a row opens a detail screen with
 * the row's identifiers in a Bundle.
 */
package com.elvinex.waiws.subviews;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PaperInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MySearchAct extends BaseAct {

    /**
     * Text box for the query; it is read only when the search button is tapped.
     */
    private EditText searchContent;
    private TextView searchTrigger;

    /**
     * Tab labels: the selected one takes the main color and the others grey, and each reply
     * rewrites its label with the hit count.
     */
    private TextView vedioTabText, practiceTabText, wikiTabText;
    private RelativeLayout selVediotab;
    private RelativeLayout selPractice;
    private RelativeLayout selWikitab;

    /**
     * Bars under the tabs; only the bar under the selected tab is visible.
     */
    private LinearLayout linearLayout1, linearLayout2, linearLayout3;
    /**
     * One list per tab, in the same order as the tabs: courses, practice, wiki.
     */
    private PullToRefreshListView lv_vedios, lv_practices, lv_wikis;
    private LinearLayout back;

    /**
     * Built with types 1, 2 and 3 in intView, so each serves one of the three lists.
     */
    private SearchAdadpter vedioadapter, practicedapter, wikiadapter;
    /**
     * Result lists are replaced wholesale by each successful reply. The adapters read these fields
     * on every call, so reassigning a field and then calling notifyDataSetChanged is enough to
     * show the new data.
     */
    private List<HashMap<String, String>> vediolist = new ArrayList<>();
    private List<PaperInfo> practicelist = new ArrayList<>();
    private List<HashMap<String, String>> wikilist = new ArrayList<>();
    /**
     * Category IDs used for the VIP badge and the purchased flag; it starts empty and is replaced
     * in onCreate when DataResource has a set.
     */
    private HashSet<String> myvips = new HashSet<>();

    /**
     * Page numbers start at 1. A bottom pull adds one, a top pull or a new search sets 1 again,
     * and a failed pull takes one back.
     */
    private int curVedioPage = 1;
    /**
     * True only between a pull and its reply, so the reply knows to stop the spinner and, on
     * failure, undo the page step.
     */
    private boolean isVedioDataRefreshing = false;

    private int curPracticePage = 1;
    private boolean isPracticeDataRefreshing = false;

    private int curWikiPage = 1;
    private boolean isWikiDataRefreshing = false;

    /**
     * Last text sent with the search button; pulls reuse it, so paging continues the same query
     * even if the box has been edited since.
     */
    String searchcontent;
    /**
     * Selected tab: 1 courses, 2 practice, 3 wiki. The tab handlers check it so that tapping the
     * tab already shown does nothing.
     */
    int currentSelectArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mysearch);
        // When DataResource has no set, the empty default is kept, so the contains() calls below
        // never run on null.
        if (DataResource.getInstance().getVipset() != null) {
            myvips = DataResource.getInstance().getVipset();
        }
        // Runs after setContentView, because every lookup in intView needs the inflated layout.
        intView();

    }


    /**
     * Binds every view and listener. The lists are looked up after the tab handlers that use them;
     * this works because those handlers run only on later clicks, by which time the fields are
     * set.
     */
    private void intView() {
        back = findLinearLayoutByID(R.id.ll_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchContent = findEditTextByID(R.id.et_searchcontent);

        searchTrigger = findTextViewByID(R.id.tv_search);
        searchTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field so that later pulls search for the same text.
                searchcontent = searchContent.getText().toString();
                // Only an exactly empty string is refused; text made only of spaces is still
                // searched.
                if(searchcontent.equals("")){
                    UtiltyHelper.AlertMsg(MySearchAct.this,"请输入搜索内容");
                }else{
                    // A new search from the button starts each category again at page 1.
                    curVedioPage = curPracticePage = curWikiPage = 1;
                    // All three groups are searched at once so that every tab label gets its
                    // count, not just the visible one.
                    setCourseListData();
                    setPracticeListData();
                    setWikiListData();
                }
            }
        });

        // Tab 1 starts selected, which matches the practice and wiki lists being set to GONE
        // further down.
        currentSelectArea = 1;
        vedioTabText = findTextViewByID(R.id.tv_vedio);
        practiceTabText = findTextViewByID(R.id.tv_practice);
        wikiTabText = findTextViewByID(R.id.tv_wiki);

        linearLayout1 = findLinearLayoutByID(R.id.ll_line1);
        linearLayout2 = findLinearLayoutByID(R.id.ll_line2);
        linearLayout3 = findLinearLayoutByID(R.id.ll_line3);

        selVediotab = (RelativeLayout) findViewById(R.id.rl_selvedio);
        selVediotab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectArea != 1) {
                    currentSelectArea = 1;
                    // Bars use INVISIBLE so the tab row keeps its layout, while the lists use GONE
                    // so the shown list takes all the space.
                    linearLayout2.setVisibility(View.INVISIBLE);
                    linearLayout3.setVisibility(View.INVISIBLE);
                    linearLayout1.setVisibility(View.VISIBLE);

                    practiceTabText.setTextColor(Color.parseColor("#969696"));
                    wikiTabText.setTextColor(Color.parseColor("#969696"));
                    vedioTabText.setTextColor(getResources().getColor(R.color.main));

                    lv_vedios.setVisibility(View.VISIBLE);
                    lv_practices.setVisibility(View.GONE);
                    lv_wikis.setVisibility(View.GONE);
                }
            }
        });
        selPractice = (RelativeLayout) findViewById(R.id.rl_selpractice);
        selPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectArea != 2) {
                    currentSelectArea = 2;
                    linearLayout1.setVisibility(View.INVISIBLE);
                    linearLayout2.setVisibility(View.VISIBLE);
                    linearLayout3.setVisibility(View.INVISIBLE);

                    vedioTabText.setTextColor(Color.parseColor("#969696"));
                    wikiTabText.setTextColor(Color.parseColor("#969696"));
                    practiceTabText.setTextColor(getResources().getColor(R.color.main));

                    lv_vedios.setVisibility(View.GONE);
                    lv_wikis.setVisibility(View.GONE);
                    lv_practices.setVisibility(View.VISIBLE);
                }
            }
        });

        selWikitab = (RelativeLayout) findViewById(R.id.rl_selwiki);
        selWikitab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectArea != 3) {
                    currentSelectArea = 3;
                    linearLayout1.setVisibility(View.INVISIBLE);
                    linearLayout2.setVisibility(View.INVISIBLE);
                    linearLayout3.setVisibility(View.VISIBLE);

                    vedioTabText.setTextColor(Color.parseColor("#969696"));
                    practiceTabText.setTextColor(Color.parseColor("#969696"));
                    wikiTabText.setTextColor(getResources().getColor(R.color.main));

                    lv_vedios.setVisibility(View.GONE);
                    lv_practices.setVisibility(View.GONE);
                    lv_wikis.setVisibility(View.VISIBLE);
                }
            }
        });


        //vedios listview define
        lv_vedios = (PullToRefreshListView) findViewById(R.id.lv_vedio);
        // Only the bottom pull is enabled, so a pull here loads the next page rather than
        // reloading.
        lv_vedios.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置上下拉刷新模式
        lv_vedios.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));// 下拉刷新
        lv_vedios.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));// 正在刷新
        lv_vedios.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));// 下拉刷新
        lv_vedios.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));// 上拉加载更多
        lv_vedios.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));// 正在加载
        lv_vedios.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));// 加载更多

        lv_vedios.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A top pull stamps the time and goes back to page 1. A bottom pull asks for the
                // next page, for example page 2 after the first search.
                if (lv_vedios.isHeaderShown()) {
                    // HH gives a 24-hour clock in the last-updated label.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sDateFormat.format(new Date());
                    lv_vedios.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
                            "最后更新时间：" + date);
                    curVedioPage = 1;
                } else {
                    curVedioPage++;
                }
                // Set before the request so the handler knows this reply ends a pull.
                isVedioDataRefreshing = true;
                setCourseListData();
            }
        });

        lv_vedios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the
             * data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param mposition   The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
                // The pull-to-refresh list counts its own header row as position 0, so the first
                // result arrives as 1 and reads entry 0.
                String courseid = vediolist.get(mposition - 1).get("ID");
                Bundle bundle = new Bundle();
                bundle.putString("courseid", courseid);
                boolean isPurchased = false;
                // A course counts as purchased when its Category_ID is in the VIP set, the same
                // test the row uses to hide its VIP badge.
                if (myvips.contains(vediolist.get(mposition - 1).get("Category_ID"))) {
                    isPurchased = true;
                }
                bundle.putBoolean("isPurchased", isPurchased);
                UtiltyHelper.StartAct(MySearchAct.this, CourseDeatilAct.class, bundle);
            }
        });
        // Type 1 makes this adapter read vediolist and inflate course rows.
        vedioadapter = new SearchAdadpter(1);
        lv_vedios.setAdapter(vedioadapter);


        //practices listview define
        lv_practices = (PullToRefreshListView) findViewById(R.id.lv_practice);
        lv_practices.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置上下拉刷新模式
        lv_practices.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));// 下拉刷新
        lv_practices.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));// 正在刷新
        lv_practices.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));// 下拉刷新
        lv_practices.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));// 上拉加载更多
        lv_practices.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));// 正在加载
        lv_practices.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));// 加载更多

        // Hidden at start because the course tab is the one selected.
        lv_practices.setVisibility(View.GONE);

        lv_practices.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (lv_practices.isHeaderShown()) {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sDateFormat.format(new Date());
                    lv_practices.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
                            "最后更新时间：" + date);
                    curPracticePage = 1;
                } else {
                    curPracticePage++;
                }
                isPracticeDataRefreshing = true;
                setPracticeListData();
            }
        });

        lv_practices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the
             * data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param mposition   The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
                // Same header offset as the course list: the tapped position minus one indexes
                // practicelist.
                String PID = practicelist.get(mposition - 1).getPID();
                String Title = practicelist.get(mposition - 1).getTitle();
                Bundle bundle = new Bundle();
                bundle.putString("PID", PID);
                bundle.putString("Title", Title);
                bundle.putInt("type",1);
                UtiltyHelper.StartAct(MySearchAct.this, PracticeDeatailAct.class, bundle);
            }
        });
        // Type 2 makes this adapter read practicelist and inflate practice rows.
        practicedapter = new SearchAdadpter(2);
        lv_practices.setAdapter(practicedapter);


        //wiki listview define
        lv_wikis = (PullToRefreshListView) findViewById(R.id.lv_wiki);
        lv_wikis.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置上下拉刷新模式
        lv_wikis.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.find_near_pulldownhint));// 下拉刷新
        lv_wikis.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.find_near_pulldownrefreshhint));// 正在刷新
        lv_wikis.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.find_near_pulldownreleasehint));// 下拉刷新
        lv_wikis.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.find_near_pulluphint));// 上拉加载更多
        lv_wikis.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.find_near_pulluprefreshhint));// 正在加载
        lv_wikis.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.find_near_pullupreleasehint));// 加载更多

        // Hidden at start, like the practice list.
        lv_wikis.setVisibility(View.GONE);

        lv_wikis.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (lv_wikis.isHeaderShown()) {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sDateFormat.format(new Date());
                    lv_wikis.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
                            "最后更新时间：" + date);
                    curWikiPage = 1;
                } else {
                    curWikiPage++;
                }
                isWikiDataRefreshing = true;
                setWikiListData();
            }
        });

        lv_wikis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the
             * data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param mposition   The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
                Bundle bundle = new Bundle();
                // The header offset applies here too, and the detail screen gets the entry's WID
                // and Title.
                bundle.putString("wid",wikilist.get(mposition - 1).get("WID"));
                bundle.putString("Title",wikilist.get(mposition - 1).get("Title"));
                UtiltyHelper.StartAct(MySearchAct.this, WikiAct.class,bundle);
            }
        });
        // Type 3 makes this adapter read wikilist and inflate wiki rows.
        wikiadapter = new SearchAdadpter(3);
        lv_wikis.setAdapter(wikiadapter);
    }


    /**
     * Requests page curVedioPage of course results (type 1) for searchcontent. The last argument
     * is true for a button search and false during a pull, while the practice and wiki requests
     * always pass false.
     */
    private void setCourseListData() {
        DataResource.getInstance().Search(
                searchcontent, 1, curVedioPage,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // 100 is the success code: msg.obj carries the list and msg.arg1 the
                            // total hit count, so arg1 = 12 gives the label 课程(12).
                            case 100:
                                // DataResource keeps the pages loaded so far in one list (page 1
                                // starts it again), so the reply holds every result up to this
                                // page.
                                vediolist = (ArrayList) msg.obj;
                                vedioTabText.setText("课程(" + String.valueOf(msg.arg1) + ")");
                                vedioadapter.notifyDataSetChanged();
                                // A button search never started a pull spinner, so only a pull
                                // needs onRefreshComplete.
                                if (isVedioDataRefreshing) {
                                    lv_vedios.onRefreshComplete();
                                    isVedioDataRefreshing = false;
                                }
                                break;
                            default:
                                // A failed load ends the pull and takes back the page it asked
                                // for, so the next pull asks for that page again.
                                if (isVedioDataRefreshing) {
                                    lv_vedios.onRefreshComplete();
                                    isVedioDataRefreshing = false;
                                    curVedioPage--;
                                }
                                break;
                        }
                    }
                }, this, !isVedioDataRefreshing);
    }

    /**
     * Same flow as setCourseListData for type 2, but the reply list holds PaperInfo objects and
     * the last argument is always false.
     */
    private void setPracticeListData() {
        DataResource.getInstance().Search(
                searchcontent, 2, curPracticePage,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 100:
                                // The reply list must hold PaperInfo items, because the adapter
                                // and the click handler call PaperInfo getters on its entries.
                                practicelist = (ArrayList) msg.obj;
                                // The practice tab label takes the hit count the same way, for
                                // example 题库(5) for arg1 = 5.
                                practiceTabText.setText("题库(" + String.valueOf(msg.arg1) + ")");
                                practicedapter.notifyDataSetChanged();
                                if (isPracticeDataRefreshing) {
                                    lv_practices.onRefreshComplete();
                                    isPracticeDataRefreshing = false;
                                }
                                break;
                            default:
                                // A failed load ends the pull and takes back the page it asked
                                // for, so the next pull asks for that page again.
                                if (isPracticeDataRefreshing) {
                                    lv_practices.onRefreshComplete();
                                    isPracticeDataRefreshing = false;
                                    curPracticePage--;
                                }
                                break;
                        }
                    }
                }, this, false);
    }


    /**
     * Same flow for wiki results (type 3); the entries are string maps keyed by WID, Title,
     * ViewCount, Intor, IsVip and CategoryID.
     */
    private void setWikiListData() {
        DataResource.getInstance().Search(
                searchcontent, 3, curWikiPage,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 100:
                                wikilist = (ArrayList) msg.obj;
                                wikiTabText.setText("讲义(" + String.valueOf(msg.arg1) + ")");
                                wikiadapter.notifyDataSetChanged();
                                if (isWikiDataRefreshing) {
                                    lv_wikis.onRefreshComplete();
                                    isWikiDataRefreshing = false;
                                }
                                break;
                            default:
                                // A failed load ends the pull and takes back the page it asked
                                // for, so the next pull asks for that page again.
                                if (isWikiDataRefreshing) {
                                    lv_wikis.onRefreshComplete();
                                    isWikiDataRefreshing = false;
                                    curWikiPage--;
                                }
                                break;
                        }
                    }
                }, this, false);
    }

    /**
     * Holds a course row's child views so a recycled row skips the findViewById lookups.
     */
    static class VedioViewHolder {
        public RelativeLayout parent;
        public ImageView itemImg;
        public TextView itemName;
        public TextView itemType;
        public TextView itemCount;
        public ImageView itemVip;
        public TextView itemViewCnt;
    }


    /**
     * Holds a practice row's child views, filled from PaperInfo getters.
     */
    static class PracticeViewHolder {
        public RelativeLayout parent;
        public TextView paperName;
        public TextView paperType;
        public TextView paperScore;
        public TextView paperDiff;
        public TextView paperAnswerCount;
    }


    /**
     * Holds a wiki row's child views, including the VIP badge image.
     */
    static class WikiViewHolder {
        public RelativeLayout parent;
        public ImageView wikiImg;
        public TextView itemName;
        public TextView itemIntro;
        public TextView itemTime;
        public ImageView itemVip;
    }


    /**
     * One adapter class serves all three lists. Its type of 1, 2 or 3 picks the list and row
     * layout; any other type gives a count of 0 and null items.
     */
    private class SearchAdadpter extends BaseAdapter {
        int type;

        private SearchAdadpter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            // Reads the activity's current list on each call, so a list swapped in by a reply is
            // counted straight away.
            int size = 0;
            if (type == 1) {
                size = vediolist.size();
            } else if (type == 2) {
                size = practicelist.size();
            } else if (type == 3) {
                size = wikilist.size();
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            Object obj = null;
            if (type == 1) {
                obj = vediolist.get(position);
            } else if (type == 2) {
                obj = practicelist.get(position);
            } else if (type == 3) {
                obj = wikilist.get(position);
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because the entries carry no numeric key here.
            return position;
        }

        /**
         * Builds or reuses a row. A new view stores its holder as the tag and a recycled view gets
         * that holder back; the row is then filled from the item at mposition, which the adapter
         * receives without the header offset.
         */
        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            if (type == 1) {
                VedioViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(MySearchAct.this, R.layout.item_courselist, null);
                    holder = new VedioViewHolder();

                    holder.parent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
                    holder.itemImg = (ImageView) convertView.findViewById(R.id.iv_courseimg);
                    holder.itemName = (TextView) convertView.findViewById(R.id.tv_coursename);
                    holder.itemType = (TextView) convertView.findViewById(R.id.tv_coursetype);
                    holder.itemCount = (TextView) convertView.findViewById(R.id.tv_coursetime);
                    holder.itemVip = (ImageView) convertView.findViewById(R.id.iv_level);
                    holder.itemViewCnt = (TextView) convertView.findViewById(R.id.tv_courseclick);

                    convertView.setTag(holder);
                } else {
                    holder = (VedioViewHolder) convertView.getTag();
                }
                HashMap<String, String> temp = vediolist.get(mposition);
                // Set on every bind, so recycled and new rows look the same.
                holder.parent.setBackgroundResource(R.color.mybackground);
                UtiltyHelper.DisplayImageViewFromURL(temp.get("CoverFile"), holder.itemImg);
                holder.itemName.setText(temp.get("Name"));
                holder.itemType.setText(temp.get("TypeName"));
                // For example, VideoCnt 8 and TimeCnt 120 give 8课时120分钟.
                holder.itemCount.setText(temp.get("VideoCnt") + "课时" + temp.get("TimeCnt") + "分钟");


                // IsVip picks the badge: "0" shows none, "1" shows the member badge, and "2" shows
                // the VIP badge unless the user holds that category.
                if (temp.get("IsVip").equals("0")) {
                    holder.itemVip.setVisibility(View.INVISIBLE);
                } else if (temp.get("IsVip").equals("1")) {
                    // The member badge shows only when UserHelper reports that the user is not
                    // authenticated.
                    if (!UserHelper.getInstance().IsAuth()) {
                        holder.itemVip.setVisibility(View.VISIBLE);
                        holder.itemVip.setImageResource(R.mipmap.level_huiyuan);
                    } else {
                        holder.itemVip.setVisibility(View.INVISIBLE);
                    }
                } else if (temp.get("IsVip").equals("2")) {


                    // The VIP badge is hidden when the course's category is in the set; the null
                    // check covers the set itself.
                    if (myvips == null || myvips.contains(temp.get("Category_ID"))) {
                        holder.itemVip.setVisibility(View.INVISIBLE);
                    } else {
                        holder.itemVip.setVisibility(View.VISIBLE);
                        holder.itemVip.setImageResource(R.mipmap.level_vip);
                    }

                }

                // The view count is shown as the server's text, without any formatting.
                holder.itemViewCnt.setText(temp.get("ViewCnt"));
            } else if (type == 2) {
                PracticeViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(MySearchAct.this, R.layout.item_practice, null);
                    holder = new PracticeViewHolder();

                    holder.parent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
                    holder.paperName = (TextView) convertView.findViewById(R.id.tv_papername);
                    holder.paperType = (TextView) convertView.findViewById(R.id.tv_papertype);
                    holder.paperScore = (TextView) convertView.findViewById(R.id.tv_paperscore);
                    holder.paperDiff = (TextView) convertView.findViewById(R.id.tv_paperdiff);
                    holder.paperAnswerCount = (TextView) convertView.findViewById(R.id.tv_answercount);

                    convertView.setTag(holder);
                } else {
                    holder = (PracticeViewHolder) convertView.getTag();
                }
                // Practice rows take every text from PaperInfo getters and have no VIP badge
                // logic.
                holder.parent.setBackgroundResource(R.color.mybackground);
                PaperInfo temp = practicelist.get(mposition);
                holder.paperName.setText(temp.getTitle());
                holder.paperType.setText(temp.getPaperTypeName());
                holder.paperScore.setText(temp.getTotalScore());
                holder.paperDiff.setText(temp.getDiffName());
                holder.paperAnswerCount.setText(temp.getViewCount());

            } else if (type == 3) {
                WikiViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(MySearchAct.this, R.layout.item_wiki, null);
                    holder = new WikiViewHolder();

                    holder.parent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
                    holder.itemName = (TextView) convertView.findViewById(R.id.tv_wikiname);
                    holder.itemIntro = (TextView) convertView.findViewById(R.id.tv_wikiintro);
                    holder.itemTime = (TextView) convertView.findViewById(R.id.tv_wikitime);
                    holder.itemVip = (ImageView) convertView.findViewById(R.id.iv_level);
                    holder.wikiImg = (ImageView) convertView.findViewById(R.id.iv_wikiimg);

                    convertView.setTag(holder);
                } else {
                    holder = (WikiViewHolder) convertView.getTag();
                }
                holder.parent.setBackgroundResource(R.color.mybackground);
                HashMap<String, String> temp = wikilist.get(mposition);
                // The icon is always the view-count image, and the itemTime field shows the
                // ViewCount value beside it.
                holder.wikiImg.setImageResource(R.mipmap.viewcount);
                holder.itemTime.setText(temp.get("ViewCount"));
                holder.itemName.setText(temp.get("Title"));
                holder.itemIntro.setText(temp.get("Intor"));

                // Same IsVip rules as course rows.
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
                    // Wiki rows look up CategoryID, without the underscore used by course rows.
                    if (myvips == null || myvips.contains(temp.get("CategoryID"))) {
                        holder.itemVip.setVisibility(View.INVISIBLE);
                    } else {
                        holder.itemVip.setVisibility(View.VISIBLE);
                        holder.itemVip.setImageResource(R.mipmap.level_vip);
                    }

                }

            }
            // Returns the reused or newly inflated row; a type outside 1 to 3 returns convertView
            // unchanged.
            return convertView;

        }

    }

}
