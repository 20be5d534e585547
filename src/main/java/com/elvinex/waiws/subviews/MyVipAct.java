/*
 * Shows two tabs: a catalogue of purchasable items, built at run time inside a scroll view, and a
 * list of the user's current memberships with their end dates. onCreate wires the views first and
 * then asks DataResource for both data sets through Handlers. The category list arrives as message
 * 100 and the nested purchase groups as message 110, which starts category selection and then
 * builds the rows for one category. Tapping an item opens either a sub-list screen or the purchase
 * screen with request code 0, and a returned "finished" extra of "true" closes this screen as
 * well.
 */
package com.elvinex.waiws.subviews;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PurchaseInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyVipAct extends BaseAct{
    private PullToRefreshListView myvip;
    private ScrollView sv_allvip;
    private LinearLayout allvip;

    /**
     * Categories and Purchases are parallel by index: Purchases.get(i) holds the groups for
     * category i, and each group is a list of PurchaseInfo shown together under one section
     * header.
     */
    private List<String> Categories=null;
    private List<List<List<PurchaseInfo>>> Purchases=null;
    /**
     * Each membership row is a map read by the adapter under the keys "Name" and "EndDate".
     */
    private List<HashMap<String,String>> myvips=null;
    private MyvipAdadpter myvipsAdapter;

    private TextView allvipTabText;
    private TextView myvipTabText;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    private RelativeLayout selAllviptab;
    private RelativeLayout selMyviptab;

    /**
     * Tab state: 1 means the catalogue scroll view is showing and 2 means the membership list is
     * showing; each tab handler does nothing when its tab is already current.
     */
    int currentSelectArea;
    private Title title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myvip);
        intView();
        intiData();
    }

    private void intView() {
        title=(Title) findViewById(R.id.tv_name);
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
        // Starts on the catalogue tab, which matches the membership list being hidden at the end
        // of this method.
        currentSelectArea=1;
        sv_allvip=(ScrollView) findViewById(R.id.sv_allvip);
        allvipTabText=findTextViewByID(R.id.tv_allvip);
        myvipTabText=findTextViewByID(R.id.tv_myvip);
        linearLayout1=findLinearLayoutByID(R.id.ll_line1);
        linearLayout2=findLinearLayoutByID(R.id.ll_line2);
        selAllviptab=(RelativeLayout) findViewById(R.id.rl_selallvip);
        selAllviptab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the catalogue tab moves the underline to ll_line1, greys the other
                // label, highlights this one and swaps which container is visible.
                if(currentSelectArea!=1){
                    currentSelectArea=1;
                    linearLayout2.setVisibility(View.INVISIBLE);
                    myvipTabText.setTextColor(Color.parseColor("#969696"));
                    linearLayout1.setVisibility(View.VISIBLE);
                    allvipTabText.setTextColor(getResources().getColor(R.color.main));
                    sv_allvip.setVisibility(View.VISIBLE);
                    myvip.setVisibility(View.GONE);
                }
            }
        });
        selMyviptab=(RelativeLayout) findViewById(R.id.rl_selmyvip);
        selMyviptab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentSelectArea!=2){
                    currentSelectArea=2;
                    linearLayout1.setVisibility(View.INVISIBLE);
                    allvipTabText.setTextColor(Color.parseColor("#969696"));
                    linearLayout2.setVisibility(View.VISIBLE);
                    myvipTabText.setTextColor(getResources().getColor(R.color.main));
                    sv_allvip.setVisibility(View.GONE);
                    myvip.setVisibility(View.VISIBLE);
                }
            }
        });

        allvip=findLinearLayoutByID(R.id.ll_allvip);
        // Created before the adapter is attached because getCount reads myvips.size() as soon as
        // the list asks for rows.
        myvips=new ArrayList<HashMap<String,String>>();
        myvipsAdapter=new MyvipAdadpter();
        myvip=(PullToRefreshListView) findViewById(R.id.lv_myvip);
        // Pull-to-refresh is turned off, so the widget works as a plain list.
        myvip.setMode(PullToRefreshBase.Mode.DISABLED);
        myvip.setAdapter(myvipsAdapter);
        myvip.setVisibility(View.GONE);

    }

    private void intiData(){
        // Empty lists are set first so CategorySelect finds a list rather than null if the groups
        // arrive before any categories.
        Categories=new ArrayList<String>();
        Purchases=new ArrayList<List<List<PurchaseInfo>>>();
        DataResource.getInstance().LoadPurchaseList(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        // CategorySelect, which runs on message 110, reads this list, so the
                        // categories are expected to arrive before the groups; if they do not, the
                        // empty list from above leads to nothing being built.
                        Categories = (List<String>) msg.obj;
                        break;
                    case 110:
                        Purchases = (List<List<List<PurchaseInfo>>>) msg.obj;
                        CategorySelect();
                        break;
                    default:
                        break;
                }
            }
        }, this);

        DataResource.getInstance().LoadMyVipList(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        // The adapter reads the myvips field on every call, so replacing the
                        // reference and notifying is enough to redraw with the new rows.
                        myvips= (List<HashMap<String,String>>) msg.obj;
                        myvipsAdapter.notifyDataSetChanged();
                        break;
                }
            }
        },this);
    }
      //科目选择
    private void CategorySelect(){
        // More than one category shows a picker dialog, exactly one builds its items straight
        // away, and zero builds nothing.
        if(Categories.size()>1) {
            UtiltyHelper.ShowListViewDialog(Categories, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 100:
                            // The dialog sends back the chosen row index as msg.obj, which is
                            // parsed back to an int and used as the index into Purchases.
                            int position=Integer.parseInt(msg.obj.toString());
                            intiPurchaseUI(position);
                        default:
                            break;

                    }
                }
            },this,"请选择科目：");

        }else if(Categories.size()==1){
            intiPurchaseUI(0);
        }
    }

    /**
     * Builds one white vertical card per group inside allvip: a header TextView, then for each
     * item a divider line followed by an inflated item_myvip row.
     */
    private void intiPurchaseUI(int position){
        List<List<PurchaseInfo>> allpurchasedata=Purchases.get(position);
        //创建view
        for(int i=0;i<allpurchasedata.size();i++){
            LinearLayout parent=new LinearLayout(this);
            LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only the first card sits flush; each later card gets a 30 pixel top margin to
            // separate the groups.
            if(i!=0){
                LP_FW.setMargins(0, 30, 0, 0);
            }
            parent.setLayoutParams(LP_FW);
            parent.setBackgroundColor(getResources().getColor(R.color.white));
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setPadding(20,0,20,0);
            allvip.addView(parent);
            //parent添加定制名称
            TextView section=new TextView(this);
            section.setTextSize(16);
            section.setTextColor(getResources().getColor(R.color.common_okbutton_background));
            LinearLayout.LayoutParams section_FW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            section_FW.setMargins(0, 25, 0, 25);
            section.setLayoutParams(section_FW);
            parent.addView(section);
            //添加子项目
            final List<PurchaseInfo> purchaselist=allpurchasedata.get(i);
            for(int j=0;j<purchaselist.size();j++){
                final PurchaseInfo purchaseInfo=purchaselist.get(j);
                // The header text comes from the first item's section, so an empty group leaves
                // its header blank.
                if(j==0){
                    section.setText(purchaseInfo.getSection());
                }
                LinearLayout line=new LinearLayout(this);
                RelativeLayout.LayoutParams line_FW = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                line.setLayoutParams(line_FW);
                line.setPadding(20,0,20,0);
                line.setBackgroundResource(R.drawable.divider_medium_horizontal);
                parent.addView(line);
                View subView = View.inflate(this, R.layout.item_myvip, null);
                TextView name=(TextView) subView.findViewById(R.id.tv_itemname);
                TextView price=(TextView) subView.findViewById(R.id.tv_price);
                ImageView rightArr=(ImageView) subView.findViewById(R.id.iv_rightiv);
                name.setText(purchaseInfo.getName());
                price.setText(purchaseInfo.getMoney());
                // A non-empty SubPurchaseItem marks an item with sub-options: it shows the arrow
                // and, when tapped, opens the sub-list instead of the purchase screen.
                if(!"".equals(purchaseInfo.getSubPurchaseItem())){
                    rightArr.setVisibility(View.VISIBLE);
                }else{
                    rightArr.setVisibility(View.INVISIBLE);
                }
                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!"".equals(purchaseInfo.getSubPurchaseItem())) {
                            // Passes the sub-item data and this item's ID as GroupID so the
                            // sub-list screen can build its own purchase.
                            Bundle bundle = new Bundle();
                            bundle.putString("SubPurchaseItem",purchaseInfo.getSubPurchaseItem());
                            bundle.putString("GroupID", purchaseInfo.getID());
                            Intent intent = new Intent();
                            intent.setClass(MyVipAct.this,MyVipSublistAct.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        } else {
                            // A leaf item is bought on its own: a one-element list is passed, and
                            // the total is its money string parsed as a float, for example "30"
                            // becomes 30.0f.
                            List<PurchaseInfo> data = new ArrayList<PurchaseInfo>();
                            data.add(purchaseInfo);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("purchaselist", (Serializable) data);
                            bundle.putFloat("totalprice", Float.parseFloat(purchaseInfo.getMoney()));
                            bundle.putString("PurchaseID",purchaseInfo.getID());
                            // An empty GroupID and paytype "1" go with a single item bought
                            // directly from this screen.
                            bundle.putString("GroupID","");
                            bundle.putString("paytype","1");
                            Intent intent = new Intent();
                            intent.setClass(MyVipAct.this, MyVipPurchaseAct.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        }
                    }
                });
                parent.addView(subView);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Both child screens are started with request code 0, so a result from either one is
            // handled here.
            case 0:
                if(data!=null) {
                    // The purchase screen sets "finished" to "true" after a successful payment, so
                    // this screen closes along with it.
                    if (data.getStringExtra("finished").equals("true")) {
                        finish();
                    }
                }
                break;
        }
    }

    class ViewHolder {
        public TextView itemname;
        public TextView itemprice;
        public ImageView itemselect;
    }

    /**
     * Row 0 is a column header and data rows follow it, so the count is one more than the data:
     * two memberships give three rows.
     */
    private class MyvipAdadpter extends BaseAdapter{
        @Override
        public int getCount() {
            return myvips.size()+1;
        }

        @Override
        public Object getItem(int position) {
            if(position==0){
                return  null;
            }else{
                // row 0 is the header, so data rows are shifted by one
                return myvips.get(position-1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            MyVipAct.ViewHolder holder;
            // Inflates the row and caches its views in a ViewHolder tag only when no recycled view
            // is given; later calls reuse the cached views.
            if (convertView == null) {
                convertView = View.inflate(MyVipAct.this,R.layout.item_myvipsublist, null);
                holder=new ViewHolder();
                holder.itemname=(TextView) convertView.findViewById(R.id.tv_itemname);
                holder.itemprice=(TextView) convertView.findViewById(R.id.tv_price);
                holder.itemselect=(ImageView)convertView.findViewById(R.id.iv_isselect);
                convertView.setTag(holder);
            } else {
                holder=(MyVipAct.ViewHolder) convertView.getTag();
            }
            // Recycled views can move between the header row and data rows, so both branches set
            // the text, size and colour every time.
            if(mposition==0){
                holder.itemname.setText("名称");
                holder.itemname.setTextSize(16);
                holder.itemname.setTextColor(getResources().getColor(R.color.common_okbutton_background));
                holder.itemprice.setText("到期日期");
                holder.itemprice.setTextSize(16);
                holder.itemprice.setTextColor(getResources().getColor(R.color.common_okbutton_background));
            }else{
                holder.itemname.setText(myvips.get(mposition-1).get("Name"));
                holder.itemname.setTextSize(14);
                holder.itemname.setTextColor(getResources().getColor(R.color.common_text));
                holder.itemprice.setTextSize(14);
                // The raw EndDate value is formatted as yyyy-MM-dd before it is shown in the price
                // slot.
                holder.itemprice.setText(UtiltyHelper.parseTime(myvips.get(mposition-1).get("EndDate"),"yyyy-MM-dd"));
                holder.itemprice.setTextColor(getResources().getColor(R.color.common_text));
            }
            // The price view is pinned to the right edge of the row and the selection icon from
            // the shared row layout is hidden.
            RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) holder.itemprice.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.itemprice.setLayoutParams(lp);
            holder.itemselect.setVisibility(View.GONE);
            return convertView;
        }
    }
}
