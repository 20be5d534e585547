/*
 * Checkout screen that reads the chosen items, total, purchase ID, group ID and pay type from the
 * starting intent, lists the items and lets the user pick one of two pay channels. The confirm
 * button sends an order to DataResource.CreateOrder, and the returned charge string is handed to a
 * payment activity inside the app. When payment succeeds, it returns "finished" = "true" to the
 * caller, refreshes or signals the screens that depend on the purchase according to paytype, and
 * finishes. Other payment outcomes only show a message.
 */
package com.elvinex.waiws.subviews;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PurchaseInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MyVipPurchaseAct extends BaseAct {
    /**
     * Request code for the payment activity, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private Title title;
    private PullToRefreshListView lv_mypurchases;
    private TextView tv_totalPrice;
    private Button purchaseBtn;
    private LinearLayout selZFB;
    private ImageView isselZFB;
    private LinearLayout selWX;
    private ImageView isselWX;
    SubvipAdadpter purchasesAdapter;

    private List<PurchaseInfo> purchases=new ArrayList<PurchaseInfo>();
    private String totalPrice="";
    private String PurchaseID="";
    private String GroupID="";
    /**
     * "1" is what MyVipAct sends for a single item; onActivityResult also acts on "2", which
     * signals the live list.
     */
    private String paytype="";

    /**
     * Selected pay channel: 1 sends "alipay" and 2 sends "wx" as PayChannel; it starts at 1 in
     * intView.
     */
    private int zfmethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myvippurchase);
        purchases=(List<PurchaseInfo>) getIntent().getExtras().getSerializable("purchaselist");
        // The float total is turned into display text with a trailing ".0" stripped, for example
        // 30.0f gives "30.0" and then "30", while 12.5f stays "12.5".
        totalPrice=String.valueOf(getIntent().getExtras().getFloat("totalprice")).replace(".00","").replace(".0","");
        PurchaseID=getIntent().getExtras().getString("PurchaseID");
        GroupID=getIntent().getExtras().getString("GroupID");
        paytype=getIntent().getExtras().getString("paytype");
        intView();
    }
    private void intView(){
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

        lv_mypurchases =(PullToRefreshListView) findViewById(R.id.lv_mysubvip);
        lv_mypurchases.setMode(PullToRefreshBase.Mode.DISABLED);
        lv_mypurchases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
            }
        });

        purchasesAdapter=new SubvipAdadpter();
        lv_mypurchases.setAdapter(purchasesAdapter);

        tv_totalPrice=findTextViewByID(R.id.tv_ordertotal);
        tv_totalPrice.setText(totalPrice);

        zfmethod=1;
        selZFB=findLinearLayoutByID(R.id.ll_selzfb);
        isselZFB=findImageViewByID(R.id.iv_isselectzfb);

        selWX=findLinearLayoutByID(R.id.ll_selwx);
        isselWX=findImageViewByID(R.id.iv_isselectwx);

        // The two channel rows act as a radio pair: tapping the unselected one sets zfmethod and
        // swaps the selected and unselected icons.
        selZFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(zfmethod!=1){
                    zfmethod=1;
                    isselZFB.setImageResource(R.mipmap.myvipselect);
                    isselWX.setImageResource(R.mipmap.myvipunselect);
                }
            }
        });
        selWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(zfmethod!=2){
                    zfmethod=2;
                    isselWX.setImageResource(R.mipmap.myvipselect);
                    isselZFB.setImageResource(R.mipmap.myvipunselect);
                }
            }
        });

        purchaseBtn=findButtonByID(R.id.btn_concfirmpurchase);
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order fields sent to the server: the pay type, the channel from zfmethod, the
                // purchase and group IDs, and the fixed device name "android".
                HashMap<String,String> orderdata=new HashMap<String,String>();
                orderdata.put("Type",paytype);
                if (zfmethod==1){
                    orderdata.put("PayChannel","alipay");
                }else if(zfmethod==2){
                    orderdata.put("PayChannel","wx");
                }
                orderdata.put("PurchaseID",PurchaseID);
                orderdata.put("GroupID",GroupID);
                orderdata.put("DeviceName","android");
                DataResource.getInstance().CreateOrder(orderdata, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 100:
                                // On message 100 the server's charge string is passed on unchanged
                                // to the payment activity under its CHARGE extra key.
                                String order=(String)msg.obj;
                                Intent intent = new Intent();
                                String packageName = getPackageName();
                                // The payment activity is addressed by the app's own package name
                                // plus ".wxapi.WXPayEntryActivity", so that class has to exist
                                // under the app's package.
                                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                                intent.setComponent(componentName);
                                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", order);
                                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                                break;
                        }
                    }
                }, MyVipPurchaseAct.this, true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            // Only RESULT_OK is handled; any other result code leaves the screen open and shows
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                // 错误信息
                data.getExtras().getString("error_msg");
                // 错误信息的详细描述
                String extraMsg = data.getExtras().getString("extra_msg");
                // The pay_result string chooses the message shown; on "success" the message is
                // replaced, and any value not listed keeps the extra_msg text from the result.
                if (result.equals("success")) {
                    extraMsg = "支付成功！";
                    Intent mIntent = new Intent();
                    mIntent.putExtra("finished","true");
                    // MyVipAct checks only the request code and the "finished" extra, so the
                    // result code passed here has no effect there.
                    setResult(0, mIntent);
                    // For a membership purchase, reloads the membership list, collects each row's
                    // PurchaseVal into a set, stores it with setVipset and sends message 800 with
                    // that set to each registered page handler that is not null.
                    if(paytype.equals("1")){
                        DataResource.getInstance().LoadMyVipList(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 100:
                                        List<HashMap<String,String>> myvips=(List<HashMap<String,String>>)msg.obj;
                                        HashSet<String> myvipids=new HashSet<>();
                                        for(int i=0;i<myvips.size();i++){
                                            myvipids.add(myvips.get(i).get("PurchaseVal"));
                                        }
                                        DataResource.getInstance().setVipset(myvipids);
                                        if(DataResource.getInstance().mMainPageHandler!=null) {
                                            DataResource.getInstance().mMainPageHandler.obtainMessage(800, myvipids).sendToTarget();
                                        }
                                        if(DataResource.getInstance().mCourseHandler!=null) {
                                            // The course handler gets the set through the
                                            // four-argument form with both int arguments set to
                                            // -1, while the other handlers get it as obj alone.
                                            DataResource.getInstance().mCourseHandler.obtainMessage(800, -1, -1, myvipids).sendToTarget();
                                        }
                                        if(DataResource.getInstance().mCourseDetailHandler!=null) {
                                            DataResource.getInstance().mCourseDetailHandler.obtainMessage(800, myvipids).sendToTarget();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        },MyVipPurchaseAct.this);
                    }
                    if(paytype.equals("2")){
                        // For pay type "2", the live list handler, if registered, gets message 800
                        // with no payload.
                        if(DataResource.getInstance().mLiveListHandler!=null){
                            DataResource.getInstance().mLiveListHandler.obtainMessage(800).sendToTarget();
                        }
                    }
                    finish();
                } else if (result.equals("fail")) {
                    extraMsg = "支付失败！";
                } else if (result.equals("cancel")) {
                    extraMsg = "取消支付！";
                } else if (result.equals("invalid")) {
                    extraMsg = "无效请求！";
                }
                UtiltyHelper.AlertMsg(this, extraMsg);
            }
        }
    }

    class ViewHolder {
        public TextView itemname;
        public TextView itemprice;
        public TextView itemdes;
    }

    private class SubvipAdadpter extends BaseAdapter {
        @Override
        public int getCount() {
            return  purchases.size();
        }

        @Override
        public Object getItem(int position) {
            return purchases.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills each row with the item's name, money and description, reusing the cached views
         * when a recycled row is given.
         */
        @Override
        public View getView(int mposition, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(MyVipPurchaseAct.this,R.layout.item_myvippurchase, null);
                holder=new ViewHolder();
                holder.itemname=(TextView) convertView.findViewById(R.id.tv_itemname);
                holder.itemprice=(TextView) convertView.findViewById(R.id.tv_itemprice);
                holder.itemdes=(TextView) convertView.findViewById(R.id.tv_itemdes);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder) convertView.getTag();
            }
            holder.itemname.setText(purchases.get(mposition).getName());
            holder.itemprice.setText(purchases.get(mposition).getMoney());
            holder.itemdes.setText(purchases.get(mposition).getDesText());
            return convertView;
        }
    }
}
