/*
 * Keeps the signed-in user's session in static fields backed by a single-row Kc_Login table, and
 * wraps the user-related web API calls. Logging in takes two steps. LogonUser or LogonVenderUser
 * sends the request and the reply goes to the caller's Handler. The caller then hands the reply
 * JSON to LogonDone, which saves the row through SaveAuth, reloads the static fields through
 * LoadAuthCache, and posts message 800 to each screen handler registered in DataResource.
 * LogoffUser reverses this: ClearAuth empties the table and the fields, then it posts 900 (700 to
 * the main page) and clears DataResource's user data. GetAuthHeader turns the cached token into
 * the header the authenticated calls attach, and the profile is cached in userInfo.
 */
package com.elvinex.waiws.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.elvinex.waiws.bean.UserInfo;
import com.elvinex.waiws.main.LogonAct;
import com.elvinex.waiws.main.UserLocalAct;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.subviews.MyVipAct;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关的管理类，
 * 涵盖了用户管理，登陆，注销，用户信息的获取，用户登录状态验证
 */
public class UserHelper {
    /**
     * Single shared instance created lazily by getInstance; the session values themselves live in
     * static fields, so they belong to the class rather than to this object.
     */
    private static UserHelper _userMgr = null;

    /**
     * Value of the login reply's userInfo.RCToken, stored in the rctoken column of Kc_Login and
     * reset to an empty string by ClearAuth.
     */
    private static String rctoken;

    public String getRctoken() {return rctoken;}


    /**
     * Session token; null or empty means signed out, which is what IsAuth tests. It is set only by
     * LoadAuthCache and is sent as auth_token by GetAuthHeader.
     */
    private static String tokenstring;

    public String getTokenstring() {
        return tokenstring;
    }


    /**
     * Copied from the isVendorLogin column: whatever LogonDone's caller passed as isVendorLogon is
     * saved there and read back here.
     */
    private static int isVendorLogin;
    /**
     * Any non-zero value counts as a vendor login, so 1 and 2 both give true and only 0 gives
     * false.
     */
    public Boolean isVendorLogin(){ return isVendorLogin==0?false:true;}



    /**
     * Signed-in user's ID. It starts as null and ClearAuth sets it to an empty string; the getter
     * maps null to an empty string, so callers see the same value in both cases.
     */
    private static String UserID;
    public String getUserID() {
        return UserID==null?"":UserID;
    }

    /**
     * Cached profile. It stays null until GetUserInfo, GetUserInfoFromNet or GetUserInfoSync fills
     * it, and it goes back to null on logoff, on a false reply or on a failed request.
     */
    private static UserInfo userInfo = null;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    private UserHelper() {
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static UserHelper getInstance() {
        if (_userMgr == null) {
            _userMgr = new UserHelper();
        }
        return _userMgr;
    }


    /**
     * Only sends the request and changes no session state; the reply reaches h, and the caller
     * must pass a successful reply to LogonDone for the user to be signed in.
     */
    public void LogonUser(String u, String p,Handler h,Context cnx){
        // The push registration id is fetched only while deviceId is still empty, and later logins
        // reuse the cached id as deviceToken.
        if(DataResource.getInstance().deviceId=="") {
            DataResource.getInstance().deviceId = UmengRegistrar.getRegistrationId(cnx);
        }

        // posted in the form body, so the password is not in the URL that servers, proxies and logs keep
        HashMap<String, String> params = new HashMap<>();
        params.put("account", u);
        params.put("password", p);
        params.put("deviceName", "android");
        params.put("deviceToken", DataResource.getInstance().deviceId);
        WSHttpRequest.HttpPost("api/Users/Login", params, null, h, cnx, true);
    }

    /**
     * Third-party login. Each value is URL-encoded into the query string of a GET, and as with
     * LogonUser the reply must be passed to LogonDone before any session exists.
     */
    public void LogonVenderUser(String openId,String Name,String gender,String picUrl,String loginType,Handler h, Context cnx) {
        WSHttpRequest.HttpGet("api/Users/VenderLogin?openId="+UtiltyHelper.urlCodeString(openId)
                +"&Name="+UtiltyHelper.urlCodeString(Name)
                +"&gender="+UtiltyHelper.urlCodeString(gender)
                +"&picUrl="+UtiltyHelper.urlCodeString(picUrl)
                +"&loginType="+UtiltyHelper.urlCodeString(loginType),null,h,cnx,true);
    }


    /**
     * ClearAuth runs before the messages are posted. Posted messages are handled later on their
     * handlers' threads, so the screens reacting to them find the session already cleared. A
     * handler that is null because its screen does not exist is skipped.
     */
    public void LogoffUser( Context cnx) {
        // retract the user info
        ClearAuth();
        //send events
        if( DataResource.getInstance().mMyHandler != null){
            DataResource.getInstance().mMyHandler.obtainMessage(900).sendToTarget();
        }
        if (DataResource.getInstance().mLiveListHandler != null){
            DataResource.getInstance().mLiveListHandler.obtainMessage(900).sendToTarget();
        }
        if(DataResource.getInstance().mMainPageHandler != null){
            // The main page is told about logoff with 700, while the other screens get 900.
            DataResource.getInstance().mMainPageHandler.obtainMessage(700).sendToTarget();
        }
        if (DataResource.getInstance().mCourseHandler != null) {
            DataResource.getInstance().mCourseHandler.obtainMessage( 900).sendToTarget();
        }

        // clear many data info of user, from DataResource
        DataResource.getInstance().clearUserData();

        // Disconnecting comes last, after both the local session and DataResource's user data are
        // gone.
        UtiltyHelper.disconnectRongyun(cnx);
    }

    // 用户成功登陆的处理
    public  void LogonDone(JSONObject obj,Activity cnx,int isVendorLogon) {
        int cityid = 0;
        int kemuid = 0;
        HashSet<String> vipList = new HashSet<>();
        try {
            String access_token =UtiltyHelper.ParseJsonStringData(obj,"token");
            String RCToken =UtiltyHelper.ParseJsonStringData(obj.getJSONObject("userInfo"),"RCToken");
            String ID =UtiltyHelper.ParseJsonStringData(obj.getJSONObject("userInfo"),"ID");

            String scityid = UtiltyHelper.ParseJsonStringData(obj.getJSONObject("userInfo"),"CityID");
            // An empty CityID becomes 0 and any other value is parsed, so "" gives 0 and "12"
            // gives 12. TargetCatID below is handled the same way.
            if (scityid.isEmpty()) cityid = 0;
            else cityid = Integer.parseInt(scityid);

            String scatid = UtiltyHelper.ParseJsonStringData(obj.getJSONObject("userInfo"),"TargetCatID");
            if (scatid.isEmpty()) kemuid = 0;
            else kemuid = Integer.parseInt(scatid);

            String vipStr = UtiltyHelper.ParseJsonStringData(obj.getJSONObject("userInfo"),"MyVipList");
            // Splits the comma list into the VIP set, so "3,7" gives {"3","7"}. An empty string
            // splits into one element, so the set then holds a single empty string.
            String[] MyVipList = vipStr.split(",");
            for(int i=0; i<MyVipList.length; i++) {
                vipList.add(MyVipList[i]);
            }

            // Reached only after every field has parsed, so the table is rewritten only for a
            // complete reply.
            SaveAuth(ID,access_token,RCToken,isVendorLogon);

        }
        catch (JSONException e) {
            e.printStackTrace();
            return; }

        // Reloads the fields from the row just written. This is the only place tokenstring gets
        // set, so without this call IsAuth would stay false after a login; it also discards
        // pending registration data.
        LoadAuthCache(cnx);

        // When isNeededLocal returns true, UserLocalAct is started before the calling activity
        // finishes at the end.
        if (UtiltyHelper.isNeededLocal(cnx)) {
            UtiltyHelper.StartAct(cnx, UserLocalAct.class);
        }
        DataResource.getInstance().setVipset(vipList);

        //登录成功后刷新各界面
        if (DataResource.getInstance().mMainPageHandler !=null) {
            DataResource.getInstance().mMainPageHandler.obtainMessage(800,vipList).sendToTarget();
        }
        if (DataResource.getInstance().mCourseHandler !=null) {
            DataResource.getInstance().mCourseHandler.obtainMessage(800,cityid,kemuid,vipList).sendToTarget();
        }
        if (DataResource.getInstance().mPracticeHandler !=null) {
            DataResource.getInstance().mPracticeHandler.obtainMessage(800,cityid,kemuid).sendToTarget();
        }
        if (DataResource.getInstance().mLiveListHandler !=null) {
            DataResource.getInstance().mLiveListHandler.obtainMessage(800).sendToTarget();
        }
        if( DataResource.getInstance().mMyHandler != null) {
            DataResource.getInstance().mMyHandler.obtainMessage(800).sendToTarget();
        }
        if (DataResource.getInstance().mCourseDetailHandler !=null) {
            DataResource.getInstance().mCourseDetailHandler.obtainMessage(800,vipList).sendToTarget();
        }
        // The calling activity is finished only after all refresh messages are queued.
        cnx.finish();
        //刷新各界面End
    }

    //save the login info
    public void SaveAuth(String uid, String token, String rctoken,int isVendorLogin ) {
        String sql = "delete from Kc_Login";
        DataBaseHelper.Instance().getWritableDatabase().execSQL(sql);

        String lasttime =UtiltyHelper.NowTime();
        sql = "insert into Kc_Login(uid,token,rctoken,isVendorLogin,lasttime) values(?,?,?,?,?)";

        DataBaseHelper.Instance().getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(uid),
                String.valueOf(token), String.valueOf(rctoken), isVendorLogin, lasttime});
    }

    //clear the login info
    public void ClearAuth() {

        String sql = "delete from Kc_Login";
        DataBaseHelper.Instance().getWritableDatabase().execSQL(sql);

        tokenstring = null;
        UserID = "";
        rctoken = "";
        isVendorLogin = 0;
        userInfo = null;
    }

    // 从本地缓存读取登录信息
    public boolean LoadAuthCache(Activity cnx) {
        boolean result = false;

        String uid = "";
        String mtoken = "";
        String mrctoken = "";
        int isVendorLogin = 0;

        String sqlString = "select * from Kc_Login limit 1";
        Cursor c = DataBaseHelper.Instance().getReadableDatabase().
                rawQuery(sqlString,null);

        // Because of limit 1 the loop body runs at most once. With no row the locals keep their
        // empty defaults, so the token test below fails.
        while(c.moveToNext())  {
            uid = c.getString(c.getColumnIndex("uid"));
            mtoken = c.getString(c.getColumnIndex("token"));
            mrctoken = c.getString(c.getColumnIndex("rctoken"));
            isVendorLogin = c.getInt(c.getColumnIndex("isVendorLogin"));
        }
        c.close();

        if (!mtoken.equals("")) {
            tokenstring = mtoken;
            UserID = uid;
            rctoken = mrctoken;
            UserHelper.isVendorLogin = isVendorLogin;

            // A restored session ends any registration in progress, so data gathered for
            // registration is dropped.
            ClearPrepareRegistItem();
            result = true;
        }

        return result;
    }

    /**
     * Holds registration fields collected before submitting. The map is created on the first put
     * and set back to null by ClearPrepareRegistItem.
     */
    public HashMap<String, String> mPrepareRegistData;
    public void PrepareRegistItem(String key,String val){
        if( mPrepareRegistData == null){
            mPrepareRegistData = new HashMap<>();
        }
        // Empty values are ignored instead of stored, so they never overwrite earlier input. After
        // put("name","A") a later put("name","") still leaves "A".
        if( !val.equals("")){
            mPrepareRegistData.put(key, val);
        }
    }

    /**
     * The map is nulled, not just emptied, so the next PrepareRegistItem starts a fresh one.
     */
    public void ClearPrepareRegistItem() {
        if( mPrepareRegistData != null) {
            mPrepareRegistData.clear();
            mPrepareRegistData = null;
        }
    }

    /**
     * True only for a non-null, non-empty token; UserID plays no part here.
     */
    public boolean IsAuth() {
        return !(tokenstring==null || tokenstring.isEmpty());
    }

    /**
     * Returns null while there is no user ID, and authenticated calls then send no header. The
     * check is on UserID, while the header value is tokenstring.
     */
    public HashMap<String,String> GetAuthHeader() {
        if( UserID == null || UserID == ""){
            return null;
        }
        HashMap<String,String> h = new HashMap<>();
        h.put("auth_token",tokenstring);
        return h;
    }

    /**
     * Asks the server to send an SMS verification code; no auth header is attached and the reply
     * goes to h.
     */
    public void GetPhoneVerifyCode(String phoneNumber,Handler h,Context cnx) {
        WSHttpRequest.HttpGet("api/Users/VerifySmsCode?phoneNumber="+UtiltyHelper.urlCodeString(phoneNumber),null,h,cnx,false);
    }

    /**
     * Sends the registration values URL-encoded in the query string of a POST with no body and no
     * auth header. It does not sign the user in.
     */
    public void UserRegist(Handler h,Context cnx,String phoneNumber, String password,String verifyCode) {
        String url = "api/Users/Register?phoneNumber="+UtiltyHelper.urlCodeString(phoneNumber)
                +"&password="+UtiltyHelper.urlCodeString(password)
                +"&verifyCode="+UtiltyHelper.urlCodeString(verifyCode);

        WSHttpRequest.HttpPost(url,null,null,h,cnx,true);
    }

    //忘记密码
    public void ForgetPassword(Handler h,Context cnx,String phoneNumber) {
        // Only the phone number is sent, URL-encoded into the query string, and the reply goes to
        // h.
        String url = "api/Users/ForgetPassword?phoneNumber="+UtiltyHelper.urlCodeString(phoneNumber);
        WSHttpRequest.HttpPost(url,null,null,h,cnx,true);
    }

    /**
     * Callers must handle two codes: 100 with the UserInfo as obj, and 200 for failure from the
     * network path. A cached profile is answered at once without a request.
     */
    public void GetUserInfo(final Handler overhandler,Context context) {
        if(userInfo != null) {
            overhandler.obtainMessage(100,userInfo).sendToTarget();
        }
        else {
            GetUserInfoFromNet(context,overhandler);
        }
    }

    /**
     * Blocks the calling thread until SyncHttpGet returns. It returns the cached object when
     * present, otherwise the profile fetched with the current auth header.
     */
    public UserInfo GetUserInfoSync() {
        if(userInfo != null) {
            return userInfo;
        } else {
            // The new object is assigned before the request. If the Result value is neither "true"
            // nor "false", or parsing throws part-way, the method returns and caches this object
            // with only the fields set so far.
            userInfo = new UserInfo();

            String url = "api/Users/GetUserInfo";
            JSONObject resultData = WSHttpRequest.SyncHttpGet(url, getInstance().GetAuthHeader());

            try {
                // Result is compared as text. "true" copies each field through HandleJsonEmpty,
                // and "false" drops the cache so the method returns null.
                String result = resultData.getString("Result");
                switch(result) {
                    case "true":{
                        JSONObject temp = resultData.getJSONObject("Data");
                        userInfo.setID(UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
                        userInfo.setUserLabelName(UtiltyHelper.HandleJsonEmpty(temp.getString("UserLabelName")));
                        userInfo.setAccount(UtiltyHelper.HandleJsonEmpty(temp.getString("Account")));
                        userInfo.setName(UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
                        userInfo.setPassword(UtiltyHelper.HandleJsonEmpty(temp.getString("Password")));
                        userInfo.setEmail(UtiltyHelper.HandleJsonEmpty(temp.getString("Email")));
                        userInfo.setPhoneNumber(UtiltyHelper.HandleJsonEmpty(temp.getString("PhoneNumber")));
                        userInfo.setVIPLevel(UtiltyHelper.HandleJsonEmpty(temp.getString("VIPLevel")));
                        userInfo.setUserMoney(UtiltyHelper.HandleJsonEmpty(temp.getString("UserMoney")));
                        userInfo.setQQ(UtiltyHelper.HandleJsonEmpty(temp.getString("QQ")));
                        userInfo.setQQWeibo(UtiltyHelper.HandleJsonEmpty(temp.getString("QQWeibo")));
                        userInfo.setSinaWeibo(UtiltyHelper.HandleJsonEmpty(temp.getString("SinaWeibo")));
                        userInfo.setCreateTime(UtiltyHelper.HandleJsonEmpty(temp.getString("CreateTime")));
                        userInfo.setModifyTime(UtiltyHelper.HandleJsonEmpty(temp.getString("ModifyTime")));
                        userInfo.setLastLogonTime(UtiltyHelper.HandleJsonEmpty(temp.getString("LastLogonTime")));
                        userInfo.setPicFileName(UtiltyHelper.HandleJsonEmpty(temp.getString("PicFileName")));
                        userInfo.setRoleID(UtiltyHelper.HandleJsonEmpty((temp.getString("RoleID"))));
                        userInfo.setBirthday(UtiltyHelper.HandleJsonEmpty(temp.getString("Birthday")));
                        userInfo.setGender(UtiltyHelper.HandleJsonEmpty(temp.getString("Gender")));
                        userInfo.setCompanyName(UtiltyHelper.HandleJsonEmpty(temp.getString("CompanyName")));
                        userInfo.setWorkingTime(UtiltyHelper.HandleJsonEmpty(temp.getString("WorkingTime")));
                        userInfo.setOnJobTime(UtiltyHelper.HandleJsonEmpty(temp.getString("OnJobTime")));
                        userInfo.setJobType(UtiltyHelper.HandleJsonEmpty(temp.getString("JobType")));
                        userInfo.setVipExpired(UtiltyHelper.HandleJsonEmpty(temp.getString("VipExpired")));
                        userInfo.setJobExpect(UtiltyHelper.HandleJsonEmpty(temp.getString("JobExpect")));
                        userInfo.setByzsFile(UtiltyHelper.HandleJsonEmpty(temp.getString("ByzsFile")));
                        userInfo.setJszgzFile(UtiltyHelper.HandleJsonEmpty(temp.getString("JszgzFile")));
                        userInfo.setLogonSign(UtiltyHelper.HandleJsonEmpty(temp.getString("LogonSign")));
                        userInfo.setAddress(UtiltyHelper.HandleJsonEmpty(temp.getString("Address")));
                        userInfo.setLoginType(UtiltyHelper.HandleJsonEmpty(temp.getString("LoginType")));
                        userInfo.setStudyLevelID(UtiltyHelper.HandleJsonEmpty(temp.getString("StudyLevelID")));
                        userInfo.setNickName(UtiltyHelper.HandleJsonEmpty(temp.getString("NickName")));
                        userInfo.setInvitor(UtiltyHelper.HandleJsonEmpty(temp.getString("Invitor")));
                        userInfo.setInvitorID(UtiltyHelper.HandleJsonEmpty(temp.getString("InvitorID")));
                        userInfo.setCityID(UtiltyHelper.HandleJsonEmpty(temp.getString("CityID")));
                        userInfo.setTargetCatID(UtiltyHelper.HandleJsonEmpty(temp.getString("TargetCatID")));
                        userInfo.setExpressCount(UtiltyHelper.HandleJsonEmpty(temp.getString("ExpressCount")));
                        userInfo.setTotalRegistDays(UtiltyHelper.HandleJsonEmpty(temp.getString("TotalRegistDays")));
                        break;
                    }
                    case "false":{
                        userInfo = null;
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userInfo;
    }

    /**
     * The callback Handler is created on the calling thread's looper, so the reply is parsed
     * there. On success it sends 100 with the filled profile; a false Result, a JSON error or a
     * Failed request all send 200 and reset the cache to null.
     */
    public void GetUserInfoFromNet(Context context,final Handler overhandler) {

        // The cache is replaced by an empty object at once. Until the reply arrives, GetUserInfo
        // finds it non-null and answers with these unfilled fields.
        userInfo = new UserInfo();

        String url = "api/Users/GetUserInfo";
        WSHttpRequest.HttpGet(url, getInstance().GetAuthHeader(), new Handler(){
            @Override
            public void handleMessage(Message msg){
                // msg.obj carries the request task: result tells Success from Failed, and obj
                // holds the parsed JSON reply.
                WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;

                switch (task.result ){
                    case Success:{
                        try {

                            JSONObject resultData = (JSONObject) task.obj;

                            String result = resultData.getString("Result");
                            switch(result) {
                                case "true":{
                                    JSONObject temp = resultData.getJSONObject("Data");
                                    userInfo.setID(UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
                                    userInfo.setUserLabelName(UtiltyHelper.HandleJsonEmpty(temp.getString("UserLabelName")));
                                    userInfo.setAccount(UtiltyHelper.HandleJsonEmpty(temp.getString("Account")));
                                    userInfo.setName(UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
                                    userInfo.setPassword(UtiltyHelper.HandleJsonEmpty(temp.getString("Password")));
                                    userInfo.setEmail(UtiltyHelper.HandleJsonEmpty(temp.getString("Email")));
                                    userInfo.setPhoneNumber(UtiltyHelper.HandleJsonEmpty(temp.getString("PhoneNumber")));
                                    userInfo.setVIPLevel(UtiltyHelper.HandleJsonEmpty(temp.getString("VIPLevel")));
                                    userInfo.setUserMoney(UtiltyHelper.HandleJsonEmpty(temp.getString("UserMoney")));
                                    userInfo.setQQ(UtiltyHelper.HandleJsonEmpty(temp.getString("QQ")));
                                    userInfo.setQQWeibo(UtiltyHelper.HandleJsonEmpty(temp.getString("QQWeibo")));
                                    userInfo.setSinaWeibo(UtiltyHelper.HandleJsonEmpty(temp.getString("SinaWeibo")));
                                    userInfo.setCreateTime(UtiltyHelper.HandleJsonEmpty(temp.getString("CreateTime")));
                                    userInfo.setModifyTime(UtiltyHelper.HandleJsonEmpty(temp.getString("ModifyTime")));
                                    userInfo.setLastLogonTime(UtiltyHelper.HandleJsonEmpty(temp.getString("LastLogonTime")));
                                    userInfo.setPicFileName(UtiltyHelper.HandleJsonEmpty(temp.getString("PicFileName")));
                                    userInfo.setRoleID(UtiltyHelper.HandleJsonEmpty((temp.getString("RoleID"))));
                                    userInfo.setBirthday(UtiltyHelper.HandleJsonEmpty(temp.getString("Birthday")));
                                    userInfo.setGender(UtiltyHelper.HandleJsonEmpty(temp.getString("Gender")));
                                    userInfo.setCompanyName(UtiltyHelper.HandleJsonEmpty(temp.getString("CompanyName")));
                                    userInfo.setWorkingTime(UtiltyHelper.HandleJsonEmpty(temp.getString("WorkingTime")));
                                    userInfo.setOnJobTime(UtiltyHelper.HandleJsonEmpty(temp.getString("OnJobTime")));
                                    userInfo.setJobType(UtiltyHelper.HandleJsonEmpty(temp.getString("JobType")));
                                    userInfo.setVipExpired(UtiltyHelper.HandleJsonEmpty(temp.getString("VipExpired")));
                                    userInfo.setJobExpect(UtiltyHelper.HandleJsonEmpty(temp.getString("JobExpect")));
                                    userInfo.setByzsFile(UtiltyHelper.HandleJsonEmpty(temp.getString("ByzsFile")));
                                    userInfo.setJszgzFile(UtiltyHelper.HandleJsonEmpty(temp.getString("JszgzFile")));
                                    userInfo.setLogonSign(UtiltyHelper.HandleJsonEmpty(temp.getString("LogonSign")));
                                    userInfo.setAddress(UtiltyHelper.HandleJsonEmpty(temp.getString("Address")));
                                    userInfo.setLoginType(UtiltyHelper.HandleJsonEmpty(temp.getString("LoginType")));
                                    userInfo.setStudyLevelID(UtiltyHelper.HandleJsonEmpty(temp.getString("StudyLevelID")));
                                    userInfo.setNickName(UtiltyHelper.HandleJsonEmpty(temp.getString("NickName")));
                                    userInfo.setInvitor(UtiltyHelper.HandleJsonEmpty(temp.getString("Invitor")));
                                    userInfo.setInvitorID(UtiltyHelper.HandleJsonEmpty(temp.getString("InvitorID")));
                                    userInfo.setCityID(UtiltyHelper.HandleJsonEmpty(temp.getString("CityID")));
                                    userInfo.setTargetCatID(UtiltyHelper.HandleJsonEmpty(temp.getString("TargetCatID")));
                                    userInfo.setExpressCount(UtiltyHelper.HandleJsonEmpty(temp.getString("ExpressCount")));
                                    userInfo.setTotalRegistDays(UtiltyHelper.HandleJsonEmpty(temp.getString("TotalRegistDays")));

                                    // Posted only after every field has been copied, so the
                                    // receiver gets a complete object.
                                    overhandler.obtainMessage(100,userInfo).sendToTarget();
                                    break;
                                }
                                case "false":{
                                    userInfo = null;
                                    overhandler.obtainMessage(200).sendToTarget();
                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            userInfo = null;
                            overhandler.obtainMessage(200).sendToTarget();
                        }
                        break;
                    }

                    // A failed request clears the cache as well, so the next GetUserInfo tries the
                    // network again instead of answering with the empty object.
                    case Failed:{
                        userInfo = null;
                        overhandler.obtainMessage(200).sendToTarget();
                        break;
                    }
                }
            }
        }, context, true);
    }

    //修改用户考试科目、城市信息
    public void UpdateUserTargetInfo(Handler h,Context cnx,String uid,String cityId,String catId) {
        // The ids go URL-encoded in the query string with the auth header attached. The cached
        // userInfo is not updated, so its CityID and TargetCatID keep their old values until the
        // profile is fetched again.
        String url = "api/Users/UpdateUserTargetInfo?uid="+UtiltyHelper.urlCodeString(uid)
                +"&cityId="+UtiltyHelper.urlCodeString(cityId)
                +"&catId="+UtiltyHelper.urlCodeString(catId);

        WSHttpRequest.HttpPost(url,null,getInstance().GetAuthHeader(),h,cnx,false);
    }

    //更新对话的用户信息
    public void SaveChatUsers(String uid,String username,String userplatform,String userimg) {
        String sql = "delete from Kc_ChatUsers where uid=?";
        DataBaseHelper.Instance().getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(uid)});

        String lasttime =UtiltyHelper.NowTime();
        sql = "insert into Kc_ChatUsers(uid,username,userplatform,userimg,lasttime) values(?,?,?,?,?)";

        DataBaseHelper.Instance().getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(uid),
                String.valueOf(username), String.valueOf(userplatform), String.valueOf(userimg), lasttime});
    }

    //获取聊天用户信息
    public HashMap<String,String> GetChatUser(String uid) {
        // Returns an empty map when no row matches the uid; otherwise the map has the keys uid,
        // username, userplatform and userimg.
        HashMap<String,String> result = new HashMap<>();

        String sql = "select * from Kc_ChatUsers where uid=? limit 1";
        sql = String.format(sql,uid);
        // The uid is passed as a bound argument for the placeholder, and limit 1 means the loop
        // runs at most once.
        Cursor c =  DataBaseHelper.Instance().getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(uid)});

        while(c.moveToNext() )
        {
            result.put("uid", c.getString(c.getColumnIndex("uid")));
            result.put("username", c.getString(c.getColumnIndex("username")));
            result.put("userplatform", c.getString(c.getColumnIndex("userplatform")));
            result.put("userimg", c.getString(c.getColumnIndex("userimg")));
        }
        c.close();

        return result;
    }

    //修改我的信息
    public void UpdateMyProfile(HashMap<String, String> params, final Handler h, Context context){
        String url = "api/Users/UpdateUserBaseInfo";
        // params go as the form body with the auth header attached. The cached userInfo is not
        // refreshed, so GetUserInfo keeps returning the old values until it is reloaded.
        WSHttpRequest.HttpPost(url, params, getInstance().GetAuthHeader(), h, context, true);
    }

    //修改密码
    public void ChangePassword(String oldPass,String newPass,Handler h,Context cnx) {
        // Both passwords are URL-encoded into the query string of a POST that carries the auth
        // header; the session token is left as it is.
        String url = "api/Users/ChangePassword?oldPass="+UtiltyHelper.urlCodeString(oldPass)
                +"&newPass="+UtiltyHelper.urlCodeString(newPass);

        WSHttpRequest.HttpPost(url,null,getInstance().GetAuthHeader(),h,cnx,true);
    }

    //检测用户权限
    public boolean CheckUserPermission(int viplevel,String vipstatus,Activity act) {
        //判断会员是否可以访问：未登录则跳转到登录页，无权限则提示购买
        boolean isAccessed = true;
        // A viplevel of 0 or less is open to everyone and returns true. Above 0, a signed-out user
        // is sent to LogonAct; for example, viplevel 2 while signed out returns false.
        if (Integer.valueOf(viplevel)!=null && viplevel>0) {
            if(!getInstance().IsAuth()) {
                UtiltyHelper.StartAct(act, LogonAct.class);
                isAccessed = false;
            } else if (vipstatus.equals("没有权限播放")) {
                UtiltyHelper.ConfirmBuyDlg(act, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only what == 1 from the buy dialog opens MyVipAct. Other answers do
                        // nothing, and the method has already returned false either way.
                        switch (msg.what) {
                            case 1:
                                UtiltyHelper.StartAct(act,MyVipAct.class);
                                break;
                            default:
                                break;
                        }
                    }
                });
                isAccessed = false;
            }
        }

        return isAccessed;

    }

}
