/*
 * Shows one wiki entry as a set of HTML pages with a slide-in table of contents. onCreate reads
 * the entry id and title from the intent; intViews wires the views and asks DataResource for the
 * content. The reply handler takes two messages, one carrying the menu and one carrying the pages.
 * The WebView, the previous/next buttons and the menu list all move the shared curposition index,
 * and after every page change showNextOrLast updates the buttons to match.
 */
package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.WikiInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WikiAct extends BaseAct {

    private WebView info;

    private String wid;

    private String wtitle;

    private Title title;// 标题

    private TextView last;

    private TextView next;

    private RelativeLayout contentMark;

    private ImageView wikicat;

    private RelativeLayout popupLeft;

    private ListView wikicatlist;

    /**
     * Replaced wholesale by the reply handler. The adapter reads this field on every call, so
     * after a reassignment notifyDataSetChanged shows the new list.
     */
    private List<WikiInfo> wikimenu;

    /**
     * One map per page; the "Body" value is the HTML loaded into the WebView.
     */
    private List<HashMap<String, String>> wikicontent;

    private WikiInfoAdadpter wikiinfoAdapter;

    /**
     * Index into wikicontent of the page on screen. The previous/next guards keep it between 0 and
     * size-1.
     */
    private int curposition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wiki);
        // The launching intent must carry extras; getExtras() is dereferenced directly.
        wid = getIntent().getExtras().getString("wid");
        wtitle = getIntent().getExtras().getString("Title");
        intViews();
    }

    private void intViews() {
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {

            @Override
            public void onRightTitleClick(View v) {

            }

            @Override
            public void onMyLiveClick(View v) {
            }

            @Override
            public void onLeftTitleClick(View v) {
                // With the menu open, the back title button only closes the menu; a second tap
                // leaves the screen.
                if (popupLeft.getVisibility() == View.VISIBLE) {
                    DismissPopupLeft();
                } else {
                    WikiAct.this.finish();
                }
            }

            @Override
            public void onAllLiveClick(View v) {
            }
        });
        title.ChangeTitle(wtitle);
        info = (WebView) findViewById(R.id.wv_wikiinfo);
        // Lets scripts inside the page bodies run.
        info.getSettings().setJavaScriptEnabled(true);
        popupLeft = (RelativeLayout) findViewById(R.id.rl_popupleft);
        wikimenu = new ArrayList<WikiInfo>();
        wikicontent = new ArrayList<HashMap<String, String>>();
        wikiinfoAdapter = new WikiInfoAdadpter();
        wikicatlist = (ListView) findViewById(R.id.lv_wikicat);
        wikicatlist.setAdapter(wikiinfoAdapter);
        wikicatlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Menu rows with an empty PageNumber do nothing. Others are 1-based, so "3" loads
                // wikicontent index 2, closes the menu and updates the buttons.
                if (!"".equals(wikimenu.get(position).getPageNumber())) {
                    curposition = Integer.valueOf(wikimenu.get(position).getPageNumber()) - 1;
                    // The page HTML is passed as-is with a null base URL.
                    info.loadDataWithBaseURL(null, wikicontent.get(curposition).get("Body"), "text/html", "UTF-8", null);
                    DismissPopupLeft();
                    showNextOrLast();
                }
            }
        });
        last = findTextViewByID(R.id.tv_last);
        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first page; at 0 a tap changes nothing.
                if (curposition > 0) {
                    curposition -= 1;
                    info.loadDataWithBaseURL(null, wikicontent.get(curposition).get("Body"), "text/html", "UTF-8", null);
                    showNextOrLast();
                }
            }
        });
        next = findTextViewByID(R.id.tv_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last page; with 3 pages, index 2 is the limit.
                if (curposition < wikicontent.size() - 1) {
                    curposition += 1;
                    info.loadDataWithBaseURL(null, wikicontent.get(curposition).get("Body"), "text/html", "UTF-8", null);
                    showNextOrLast();
                }
            }
        });
        contentMark = (RelativeLayout) findViewById(R.id.rl_contentmark);
        // Alpha 100 out of 255 makes the overlay behind the menu translucent; tapping it closes
        // the menu.
        contentMark.getBackground().setAlpha(100);
        contentMark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DismissPopupLeft();
            }
        });
        wikicat = findImageViewByID(R.id.btn_wikicat);
        wikicat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenPopupLeft();
            }
        });
        // The reply can come as what 100 with the menu list or what 110 with the page list; other
        // codes are ignored.
        DataResource.getInstance().WikiContent(wid, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        wikimenu = (List<WikiInfo>) msg.obj;
                        wikiinfoAdapter.notifyDataSetChanged();
                        break;
                    case 110:
                        wikicontent = (List<HashMap<String, String>>) msg.obj;
                        // New content always opens at its first page.
                        curposition = 0;
                        info.loadDataWithBaseURL(null, wikicontent.get(curposition).get("Body"), "text/html", "UTF-8", null);
                        showNextOrLast();
                        break;

                    default:
                        break;
                }
            }
        }, WikiAct.this);

    }

    class ViewHolder {
        public TextView itemName;
        public ImageView rightArr;
    }

    /**
     * Slides the menu from its place to one full own width to the left over 500 ms and hides the
     * overlay. The visibility check makes repeated calls do nothing.
     */
    private void DismissPopupLeft() {
        if (popupLeft != null && popupLeft.getVisibility() == View.VISIBLE) {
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

    /**
     * Reverse of DismissPopupLeft: shows the overlay, then slides the menu in from one own width
     * to the left. It acts only when the menu is GONE.
     */
    private void OpenPopupLeft() {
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
    }

    /**
     * Sets the buttons from curposition. With one page, both are hidden. At the first page, only
     * next shows; at the last, only previous. In between, both show: with 3 pages, index 1 shows
     * both and index 2 hides next.
     */
    private void showNextOrLast() {
        if (wikicontent.size() == 1) {
            next.setVisibility(View.INVISIBLE);
            next.setClickable(false);
            last.setVisibility(View.INVISIBLE);
            last.setClickable(false);
        } else {
            if (curposition == 0) {
                next.setVisibility(View.VISIBLE);
                next.setClickable(true);
                last.setVisibility(View.INVISIBLE);
                last.setClickable(true);
            } else {
                if (curposition == wikicontent.size() - 1) {
                    next.setVisibility(View.INVISIBLE);
                    next.setClickable(false);
                    last.setVisibility(View.VISIBLE);
                    last.setClickable(true);
                } else {
                    if (curposition > 0 && curposition < wikicontent.size() - 1) {
                        last.setVisibility(View.VISIBLE);
                        last.setClickable(true);
                        next.setVisibility(View.VISIBLE);
                        next.setClickable(true);
                    }
                }
            }
        }

    }

    /**
     * Has no list of its own and reads the activity's wikimenu field, so it follows each
     * reassignment.
     */
    private class WikiInfoAdadpter extends BaseAdapter {

        @Override
        public int getCount() {
            return wikimenu.size();
        }

        @Override
        public Object getItem(int position) {
            return wikimenu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its tagged holder and only sets the title text.
         */
        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = View.inflate(WikiAct.this,
                        R.layout.item_simpletext, null);
                holder = new ViewHolder();
                holder.itemName = (TextView) convertView.findViewById(R.id.tv_itemname);
                holder.rightArr = (ImageView) convertView.findViewById(R.id.iv_rightiv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WikiInfo temp = wikimenu.get(mposition);
            holder.itemName.setText(temp.getTitle());
            return convertView;
        }

    }
}
