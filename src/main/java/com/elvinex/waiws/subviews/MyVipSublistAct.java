/*
 * Shows the sub-purchase items handed in as a JSON array string, lets the user tick any of them,
 * and on confirm sends the ticked items to MyVipPurchaseAct. Those items go along with their
 * summed price, their comma-joined IDs, the incoming group ID and pay type "1". isVipSelected runs
 * parallel to subvips, index for index, and ViewList keeps one inflated row per position, so a tap
 * can flip a flag and repaint that row's image directly. When the purchase screen replies with
 * "finished" set to "true", this screen passes the same reply up and closes.
 */
package com.elvinex.waiws.subviews;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PurchaseInfo;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVipSublistAct extends BaseAct{

    private Title title;
    private List<PurchaseInfo> subvips;
    /**
     * Selection flag per item, kept at the same index as subvips; both lists grow together in
     * intiData and start all false.
     */
    private List<Boolean> isVipSelected;
    private PullToRefreshListView lv_myvips;
    /**
     * Row view per list position; rows are never recycled, so this is how the tap handler reaches
     * the image of a row.
     */
    private HashMap<Integer, View> ViewList;
    private SubvipAdadpter subvipsAdapter;
    private Button nextbtn;
    /**
     * Taken from the launching intent and passed on unchanged to the purchase screen.
     */
    private String GroupID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myvipsublist);
        intView();
        // intView must run first: intiData ends with notifyDataSetChanged on the adapter that
        // intView creates.
        intiData(getIntent().getExtras().getString("SubPurchaseItem"));
        GroupID = getIntent().getExtras().getString("GroupID");
    }

    /**
     * 初始化控件
     */
    private void intView() {
        title = (Title) findViewById(R.id.tv_name);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                MyVipSublistAct.this.finish();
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

        subvips  = new ArrayList<>();
        isVipSelected  = new ArrayList<>();
        ViewList = new HashMap<>();
        lv_myvips = (PullToRefreshListView) findViewById(R.id.lv_mysubvip);
        // Pull-to-refresh is switched off; the list only ever holds the items parsed at start.
        lv_myvips.setMode(PullToRefreshBase.Mode.DISABLED);
        lv_myvips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {

                // The list reports the first item at position 1, so one is subtracted to index
                // subvips, isVipSelected and ViewList; ViewList already holds the row because
                // getView drew it before it could be tapped.
                Boolean isSelect = isVipSelected.get(mposition-1);
                if (isSelect){
                    // Flips the flag and swaps the row's image in place rather than calling
                    // notifyDataSetChanged.
                    isVipSelected.set(mposition - 1,isSelect ? false : true);
                    ((ImageView) ViewList.get(mposition - 1).findViewById(R.id.iv_isselect)).setImageResource(R.mipmap.myvipunselect);
                }else{
                    isVipSelected.set(mposition - 1,isSelect ? false : true);
                    ((ImageView) ViewList.get(mposition - 1).findViewById(R.id.iv_isselect)).setImageResource(R.mipmap.myvipselect);
                }
            }
        });
        subvipsAdapter = new SubvipAdadpter();
        lv_myvips.setAdapter(subvipsAdapter);

        nextbtn = findButtonByID(R.id.btn_concfirmsubvip);
        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks the flags in list order, so data, the sum and the ID string follow the
                // order items appear on screen.
                List<PurchaseInfo> data = new ArrayList<>();
                String PurchaseID = "";
                float totalprice = 0;
                for (int i = 0 ; i< isVipSelected.size() ; i++){
                    if (isVipSelected.get(i)){
                        data.add(subvips.get(i));
                        // Money is parsed as a float; a Money string that is not a number throws
                        // NumberFormatException here. Example: ticking items with Money "30" and
                        // "50.5" and IDs 12 and 15 gives totalprice 80.5 and PurchaseID ",12,15".
                        totalprice = totalprice + Float.parseFloat(subvips.get(i).getMoney());
                        PurchaseID =  PurchaseID + "," +subvips.get(i).getID();
                    }
                }
                // With nothing ticked the user gets a prompt and no screen is opened.
                if (data.size() == 0){
                    UtiltyHelper.AlertMsg(MyVipSublistAct.this,"请选择至少一个购买项。");
                }
                else
                {
                    // Reached only with at least one item ticked, so the string starts with a
                    // comma; dropping it turns ",12,15" into "12,15".
                    PurchaseID = PurchaseID.substring(1);
                    Bundle bundle=new Bundle();
                    // The list built above is an ArrayList, which implements Serializable, so the
                    // cast holds.
                    bundle.putSerializable("purchaselist",(Serializable) data);
                    bundle.putFloat("totalprice",totalprice);
                    bundle.putString("GroupID",GroupID);
                    bundle.putString("PurchaseID",PurchaseID);
                    bundle.putString("paytype","1");
                    Intent intent=new Intent();
                    intent.setClass(MyVipSublistAct.this, MyVipPurchaseAct.class);
                    intent.putExtras(bundle);
                    // Request code 0 is the case onActivityResult checks for.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void intiData(String splist) {
        try {
            // Each element must be an object holding every key read below; a missing key makes
            // getString throw, and the catch then stops parsing, leaving the items read before it.
            JSONArray SubPurchaseItem =  new JSONArray(splist);
            for (int i =0 ;i<SubPurchaseItem.length();i++) {
                JSONObject temp = SubPurchaseItem.getJSONObject(i);
                PurchaseInfo purchaseInfo = new PurchaseInfo();
                purchaseInfo.setTimeExpire(UtiltyHelper.HandleJsonEmpty(temp.getString("TimeExpire")));
                purchaseInfo.setMoney(UtiltyHelper.HandleJsonEmpty(temp.getString("Money")));
                purchaseInfo.setDesText(UtiltyHelper.HandleJsonEmpty(temp.getString("DesText")));
                purchaseInfo.setSubPurchaseItem(UtiltyHelper.HandleJsonEmpty(temp.getString("SubPurchaseItem")));
                purchaseInfo.setGroupID(UtiltyHelper.HandleJsonEmpty(temp.getString("GroupID")));
                purchaseInfo.setDisplayName(UtiltyHelper.HandleJsonEmpty(temp.getString("DisplayName")));
                purchaseInfo.setAgreeInfoID(UtiltyHelper.HandleJsonEmpty(temp.getString("AgreeInfoID")));
                purchaseInfo.setPurchaseType(UtiltyHelper.HandleJsonEmpty(temp.getString("PurchaseType")));
                purchaseInfo.setPlatformType(UtiltyHelper.HandleJsonEmpty(temp.getString("PlatformType")));
                purchaseInfo.setName(UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
                purchaseInfo.setAgreeNeed(UtiltyHelper.HandleJsonEmpty(temp.getString("AgreeNeed")));
                purchaseInfo.setTimeType(UtiltyHelper.HandleJsonEmpty(temp.getString("TimeType")));
                purchaseInfo.setID(UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
                // The flag and the item are added only after all reads succeed, so the two lists
                // stay the same length even when parsing stops early.
                isVipSelected.add(false);
                subvips.add(purchaseInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a parse error too, so whatever rows were read still show.
        subvipsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                //从某个Activity返回执行方法
                if (data != null) {
                    // Only a reply whose "finished" extra is "true" closes this screen, handing
                    // the same flag to its own caller with result code 0.
                    if (data.getStringExtra("finished").equals("true")) {
                        Intent mIntent = new Intent();
                        mIntent.putExtra("finished", "true");
                        setResult(0, mIntent);
                        this.finish();
                    }
                }
                break;
        }
    }

    /**
     * Binds subvips to the list, reading isVipSelected for each row's tick image.
     */
    private class SubvipAdadpter extends BaseAdapter {
        @Override
        public int getCount() {
            return subvips.size();
        }

        @Override
        public Object getItem(int position) {
            return subvips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the view cached for this exact position instead of convertView, so each item
            // keeps the one view that the tap handler repaints.
            if (!ViewList.containsKey(mposition)) {
                convertView = View.inflate(MyVipSublistAct.this, R.layout.item_myvipsublist, null);
                holder = new ViewHolder();
                holder.itemname = (TextView) convertView.findViewById(R.id.tv_itemname);
                holder.itemprice = (TextView) convertView.findViewById(R.id.tv_price);
                holder.itemselect = (ImageView) convertView.findViewById(R.id.iv_isselect);
                convertView.setTag(holder);
                ViewList.put(mposition, convertView);
            } else {
                holder = (ViewHolder) ViewList.get(mposition).getTag();
                convertView = ViewList.get(mposition);
            }

            holder.itemname.setText(subvips.get(mposition).getName());
            holder.itemprice.setText(subvips.get(mposition).getMoney());
            // Redrawing a row takes its image from the flag, so it matches what the tap handler
            // last set.
            if (isVipSelected.get(mposition)) {
                holder.itemselect.setImageResource(R.mipmap.myvipselect);
            } else {
                holder.itemselect.setImageResource(R.mipmap.myvipunselect);
            }

            return convertView;
        }

    }

    /**
     * Row's name, price and tick image views, stored as the row view's tag.
     */
    class ViewHolder {
        public TextView itemname;
        public TextView itemprice;
        public ImageView itemselect;
    }

}
