/*
 * Serves as the app's single access point for server data, plus a small local chat-message table.
 * Each fetch method builds a relative URL and sends it through WSHttpRequest with the header from
 * UserHelper. It reads the reply in an anonymous Handler: a JSON object whose Result "true"
 * carries Data, and otherwise Infomation holds alert text. Results go to the caller's Handler as
 * Message codes, mostly 100 for the main payload, 110 for a companion one and 200 for failure.
 * Caches and paged lists live in fields of the one instance, and three methods use a table through
 * DataBaseHelper.
 */
package com.elvinex.waiws.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.elvinex.waiws.bean.PaperDetailInfo;
import com.elvinex.waiws.bean.PaperInfo;
import com.elvinex.waiws.bean.PurchaseInfo;
import com.elvinex.waiws.bean.QuestionListInfo;
import com.elvinex.waiws.bean.WikiInfo;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.network.WSHttpRequest.TTHttpTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here returns its data; each reply arrives later as a Message on the Handler passed in,
 * so a caller must wait for that message before reading what a shared list or cache holds.
 */
public class DataResource {
	
	//===========================================静态属性=============================================
	private static DataResource _instance;
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * caches, paged lists and chat ids below are shared by every caller.
	 */
	public static DataResource getInstance(){
		if(_instance == null){
			_instance = new DataResource();
		}
		return _instance;
	}
	
	//===========================================公共属性=============================================
	public boolean async_state = false; //异步状态
	public Handler mMainPageHandler = null;	//mainpage回调
	public Handler mCourseHandler = null; //Course回调
	public Handler mCourseDetailHandler = null; //CourseDetail回调
	public Handler mPracticeHandler = null; //Practice回调
	public Handler mPracticeFinishHandler = null;	//PracticeFinish回调
	public Handler mLiveListHandler = null;	//LiveList回调
	public Handler mLiveActHandler = null; //LiveAct回调
	public Handler mMyHandler = null;	//My回调
	public Handler mDownloadHandler = null; //Download回调
	public String deviceId = "";
	public List<QuestionListInfo> questions = null;
	
	//===========================================缓存属性=============================================
	JSONArray CityList = null;
	JSONArray CategoryTree = null;
	/**
	 * Category codes from the MyVipList reply field, filled by CategoryTree or setVipset;
	 * getVipset hands out this same set, so a clear by clearUserData is seen by anyone holding it.
	 */
	HashSet<String> vipset = null;
	/**
	 * This list and the four under it are each one object reused across pages: page 1 of its load
	 * method clears it, later pages append, and the whole list is sent on every reply, so a screen
	 * can keep showing the same reference.
	 */
	private List<HashMap<String, String>> courseList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> viewcourseList = new ArrayList<HashMap<String, String>>();
	private List<PaperInfo> papersList = new ArrayList<PaperInfo>(); 
	private List<PaperInfo> myPapersList = new ArrayList<PaperInfo>();
	private List<PaperInfo> myFavPapersList = new ArrayList<PaperInfo>();
	/**
	 * CourseList, CourseInfo and courseid together cache one course: CourseDetail serves the pair
	 * without a request while courseid equals the asked id, and all three are replaced when
	 * another id is fetched.
	 */
	List<HashMap<String, String>> CourseList;
	HashMap<String, String> CourseInfo;
	String courseid = "";
	/**
	 * Accumulator for getWikis; each top call starts a new list, so the list WikiContent hands to
	 * its Handler stays that wiki's menu when a later WikiContent call fills the next one.
	 */
	List<WikiInfo> menuResult = new ArrayList<WikiInfo>();
	/**
	 * Paged like courseList: page 1 of LoadLive or LoadMyLive clears its list, later pages append.
	 */
	private List<HashMap<String, String>> liveList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> myLiveList = new ArrayList<HashMap<String, String>>();
	/**
	 * One result list per Search type (1 courses, 2 papers, 3 wikis); a page-1 search clears only
	 * the list of its own type.
	 */
	List<HashMap<String, String>> searchCourseList = new ArrayList<HashMap<String, String>>();
	List<PaperInfo> searchPracticeList = new ArrayList<PaperInfo>(); 
	List<HashMap<String, String>> searchWikiList = new ArrayList<HashMap<String, String>>();
	/**
	 * Chat state kept for callers through the accessors below; SaveTeacherMessage stores
	 * RC_GroupID with each message.
	 */
	private boolean isRcConnect = false;
	private String RC_TeacherID;	//教师聊RCID
	private String RC_GroupID;	//课程聊天组RCID
	/**
	 * Purchase cache filled by LoadPurchaseList; both lists must be non-empty to be served from
	 * cache, and clearUserData empties them so the next call fetches again.
	 */
	private List<String> Categories = null;
	private List<List<List<PurchaseInfo>>> Purchases = null;
	/**
	 * Current nesting level while getWikis walks a menu tree; 0 at the top level, used to indent
	 * titles.
	 */
	private int deepindex;	//知识点递归深度
	
	/**
	 * Paged notice list for LoadMyNotice, cleared on page 1 and appended to afterwards.
	 */
	List<HashMap<String, String>> noticedata = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Drops the per-user data: the VIP set and both purchase lists. The city list, category tree
	 * and course cache are kept. If vipset was set it stays non-null but empty, so CategoryTree
	 * still answers from cache with an empty set whenever its tree is cached, while
	 * LoadPurchaseList now sees empty lists and fetches again.
	 */
	public void clearUserData(){
		if(vipset != null){
			vipset.clear();
		}
		if(Categories != null){
			Categories.clear();
		}
		if(Purchases != null){
			Purchases.clear();
		}
	}
	
	/**
	 * Replies 100 with the city array, from cache if filled, else after one fetch; 200 on network
	 * failure. A server error only shows an alert, and the Handler then gets no message at all.
	 */
	public void CityTree(final Handler h,final Context context,boolean showhub){
		// A cache hit queues the reply at once and makes no request.
		if(CityList != null && CityList.length() > 0){
			h.obtainMessage(100, CityList).sendToTarget();
		}
		else{
			String url = "api/Resource/CityTree";
			WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Each request's outcome arrives as a TTHttpTask in msg.obj, read the same way
					// in every method below: on Success task.obj is the parsed reply object, and
					// only Success and Failed are handled.
					TTHttpTask task = (TTHttpTask)msg.obj;
					switch(task.result){
					case Success:
						try {
							// Set before the Result check, so after a Result=false reply CityList
							// is an empty array rather than null; the next call does not take an
							// empty array as the cache and fetches again.
							CityList = new JSONArray();
							JSONObject info = (JSONObject)task.obj;
							// Result is compared as the text "true"; getString also renders a JSON
							// boolean true as that text, so either form passes.
							if(info.getString("Result").equals("true")){
								CityList = info.getJSONArray("Data");
								//成功赋值
								h.obtainMessage(100, CityList).sendToTarget();
							}
							else{
								String text = info.getString("Infomation");
								UtiltyHelper.AlertMsg(context, text);
							} 
						} catch (Exception e) {
						}
						break;
					case Failed:
						h.obtainMessage(200).sendToTarget();
						break;
					}
				}
			}, context, showhub);
		}
	}
	
	public void setVipset(HashSet<String> vipset) {
		this.vipset = vipset;
	}
	
	public HashSet<String> getVipset(){
		return vipset;
	}
	
	/**
	 * Replies 110 with the VIP set and then 100 with the category array, from cache when both
	 * fields are set, else after one fetch of the top-level tree. A server refusal only alerts and
	 * sends nothing; a network failure sends 200.
	 */
	public void CategoryTree(final Handler h,final Context context,boolean showhub){
		if(CategoryTree != null && vipset != null){
			h.obtainMessage(110, vipset).sendToTarget();
			h.obtainMessage(100, CategoryTree).sendToTarget();
		}
		else{
			String url = "api/Resource/CategoryTree?parentId=0";
			WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					TTHttpTask task = (TTHttpTask)msg.obj;
					switch(task.result){
					case Success:
						try {
							// Reset before the Result check as in CityList, but the cache test
							// here only checks for null: after a Result=false reply the empty
							// array counts as cached once vipset is set, and later calls reply
							// with it without fetching.
							CategoryTree = new JSONArray();
							JSONObject info = (JSONObject)task.obj;
							if(info.getString("Result").equals("true")){
								CategoryTree = info.getJSONObject("Data").getJSONArray("CategoryTree");
								vipset = new HashSet<String>();
								// The comma-joined MyVipList becomes a fresh set; for example
								// "3,7,3" gives {"3","7"}, since duplicates collapse.
								String[] MyVipList = info.getJSONObject("Data").getString("MyVipList").split(",");
								for(int i=0;i<MyVipList.length;i++){
									vipset.add(MyVipList[i]);
								}
								//成功赋值
								h.obtainMessage(110, vipset).sendToTarget();
								h.obtainMessage(100, CategoryTree).sendToTarget();
							}
							else{
								String text = info.getString("Infomation");
								UtiltyHelper.AlertMsg(context, text);
							} 
						} catch (Exception e) {
						}
						break;
					case Failed:
						h.obtainMessage(200).sendToTarget();
						break;
					}
				}
			}, context, showhub);
		}
	}
	
	/**
	 * Loads one page of courses for a city and category. Page 1 empties courseList first, and each
	 * row becomes a map of string fields with cover paths prefixed by IconPath. The 100 reply
	 * carries CurrentPage in arg1, PageCount in arg2 and the whole accumulated list. Result=false
	 * only alerts; 200 comes only from a network failure.
	 */
	public void LoadCourse(String cityId,String catId,final int page,boolean isInitialized,final Handler h,final Context context){
		
		// Cleared before the request, so a failed page-1 load leaves the list empty rather than
		// holding the previous query's rows.
		if(page == 1){
			courseList.clear();
		}
		
		// cityId and catId go into the query string as given, without the URL encoding that Search
		// applies to its text.
		String url = "api/Course/LoadCourse?catId="+catId+"&cityId="+cityId+"&page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject alldata = info.getJSONObject("Data");
							// Rows are appended in reply order after any earlier pages.
							JSONArray data = alldata.getJSONArray("DataList");
							for(int i=0;i<data.length();i++){
								JSONObject temp = data.getJSONObject(i);
								HashMap<String, String> tempdata = new HashMap<String, String>();
								// A row missing any of these keys throws: rows read before it stay
								// in courseList, but the loop stops and no message is sent for
								// that page.
								tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
								tempdata.put("Name", UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
								tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile")));
								tempdata.put("CoverFile_Mobile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile_Mobile")));
								tempdata.put("DiffName", UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
								tempdata.put("ViewCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCnt")));
								tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
								tempdata.put("TypeName", UtiltyHelper.HandleJsonEmpty(temp.getString("TypeName")));
								tempdata.put("VideoCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("VideoCnt")));
								tempdata.put("TimeCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("TimeCnt")));
								tempdata.put("Category_ID", UtiltyHelper.HandleJsonEmpty(temp.getString("Category_ID")));
								courseList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100, alldata.getInt("CurrentPage"),alldata.getInt("PageCount"),courseList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, isInitialized?false:true);
	}
	
	/**
	 * Same paging and reply shape as LoadCourse, for the viewing-history list in viewcourseList;
	 * rows here carry no CoverFile_Mobile.
	 */
	public void LoadMyLookHistory(final int page,boolean isInitialized,final Handler h,final Context context){
		
		if(page == 1){
			viewcourseList.clear();
		}
		
		String url = "api/Users/LoadMyLookHistory?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject alldata = info.getJSONObject("Data");
							JSONArray data = alldata.getJSONArray("DataList");
							for(int i=0;i<data.length();i++){
								JSONObject temp = data.getJSONObject(i);
								HashMap<String, String> tempdata = new HashMap<String, String>();
								tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
								tempdata.put("Name", UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
								tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile")));
								tempdata.put("DiffName", UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
								tempdata.put("Category_ID", UtiltyHelper.HandleJsonEmpty(temp.getString("Category_ID")));
								tempdata.put("ViewCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCnt")));
								tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
								tempdata.put("TypeName", UtiltyHelper.HandleJsonEmpty(temp.getString("TypeName")));
								tempdata.put("VideoCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("VideoCnt")));
								tempdata.put("TimeCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("TimeCnt")));
								viewcourseList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100, alldata.getInt("CurrentPage"),alldata.getInt("PageCount"),viewcourseList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, isInitialized?false:true);
	}
	
	/**
	 * Paged papers as PaperInfo objects; the 100 reply has CurrentPage in arg1 and PageCount in
	 * arg2, and papersList keeps earlier pages until a page-1 call.
	 */
	public void LoadPapers(String cityId,String catId,final int page,boolean isInitialized,final Handler h,final Context context){
		
		if(page == 1){
			papersList.clear();
		}
		
		String url = "LoadPapers?catId="+catId+"&cityId="+cityId+"&page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject alldata = info.getJSONObject("Data");
							JSONArray data = alldata.getJSONArray("DataList");
							for(int i=0;i<data.length();i++){
								JSONObject temp = data.getJSONObject(i);
								PaperInfo tempdata = new PaperInfo();
								tempdata.setDiffName(UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
								tempdata.setPaperTypeName(UtiltyHelper.HandleJsonEmpty(temp.getString("PaperTypeName")));
								tempdata.setPID(UtiltyHelper.HandleJsonEmpty(temp.getString("PID")));
								tempdata.setTitle(UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
								tempdata.setTotalScore(UtiltyHelper.HandleJsonEmpty(temp.getString("TotalScore")));
								tempdata.setViewCount(UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCount")));
								papersList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100, alldata.getInt("CurrentPage"),alldata.getInt("PageCount"),papersList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, isInitialized?false:true);
	}
	
	/**
	 * Fetches one paper's detail into a fresh PaperDetailInfo sent with 100. Unlike most methods,
	 * a refusal sends 200 with the server text as obj and a network failure sends 200 with a fixed
	 * text, so obj on 200 is a string here. A parse error sends nothing.
	 */
	public void PaperDetail(String pid,final Handler h,final Context context,boolean showhub){
		
		String url = "PaperDetail?pid="+pid;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject alldata = info.getJSONObject("Data");
							PaperDetailInfo temp = new PaperDetailInfo();
							JSONObject data = alldata.getJSONObject("PaperInfo");
							// These fields skip HandleJsonEmpty, so they hold the reply's values
							// as read.
							temp.setHasFav(data.getBoolean("HasFav"));
							temp.setPackageState(data.getString("PackageState"));
							temp.setPaperFile(data.getString("PaperFile"));
							temp.setPID(data.getString("PID"));
							temp.setTitle(data.getString("Title"));
							//成功赋值
							h.obtainMessage(100,temp).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							h.obtainMessage(200,text).sendToTarget();
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200,"获取失败").sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Starts a paper attempt by POST with no form data and sends the Data string with 100. A
	 * refusal, a parse error and a network failure each show an alert and send 200, so unlike most
	 * methods a parse error also reaches the caller.
	 */
	public void StartPaper(String pid,final Handler h,final Context context,boolean showhub){
		
		String url = "StartPaper?pid="+pid;
		WSHttpRequest.HttpPost(url, null, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							String data = info.getString("Data");
							//成功赋值
							h.obtainMessage(100,data).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
						UtiltyHelper.AlertMsg(context, "初始化失败");
						h.obtainMessage(200).sendToTarget();
					}
					break;
				case Failed:
					UtiltyHelper.AlertMsg(context, "初始化失败");
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);	
	}
	
	/**
	 * Posts the answer form and replies 100 with the rounded percentage correct in arg1, 0 in
	 * arg2, and a map from QContentID to that question's Answer and IsCorrect strings. As in
	 * StartPaper, a refusal, a parse error and a network failure each alert and send 200.
	 */
	public void PostAnswers(HashMap<String, String> submitdata,final Handler h,final Context context,boolean showhub){
		
		String url = "PostAnswers";
		WSHttpRequest.HttpPost(url, submitdata, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray answerlist = info.getJSONObject("Data").getJSONArray("AnswerList");
							// Keyed by QContentID, so a repeated id keeps only its last entry.
							HashMap<String, HashMap<String,String>> subresult = new HashMap<String, HashMap<String,String>>();
							for(int i = 0;i<answerlist.length();i++){
								HashMap<String, String> temp = new HashMap<String,String>();
								JSONObject tempdata = answerlist.getJSONObject(i);
								temp.put("Answer", UtiltyHelper.HandleJsonEmpty(tempdata.getString("Answer")));
								temp.put("IsCorrect", UtiltyHelper.HandleJsonEmpty(tempdata.getString("IsCorrect")));
								subresult.put(UtiltyHelper.HandleJsonEmpty(tempdata.getString("QContentID")), temp);
							}
							// CorrectRate is a fraction turned into a whole percent: "0.756"
							// parses to about 0.756f, times 100 is about 75.6, and HALF_UP at
							// scale 0 gives 76; "0.5" gives 50. The product goes through
							// BigDecimal and its text before parseInt reads it back.
							int passrate = Integer.parseInt(String.valueOf(new BigDecimal(Float.valueOf(info.getJSONObject("Data").getString("CorrectRate")).floatValue()*100).setScale(0,BigDecimal.ROUND_HALF_UP)));
							//成功赋值
							h.obtainMessage(100,passrate,0,subresult).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
						UtiltyHelper.AlertMsg(context, "初始化失败");
						h.obtainMessage(200).sendToTarget();
					}
					break;
				case Failed:
					UtiltyHelper.AlertMsg(context, "初始化失败");
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);	
	}
	
	/**
	 * Loads the user's finished papers into myPapersList, with page 1 clearing it. Data here is a
	 * plain array with no paging fields, so the 100 reply carries only the list. Result=false
	 * alerts and sends 200.
	 */
	public void LoadMyPapers(final int page,final Handler h,final Context context,boolean showhub){
		
		if(page == 1){
			myPapersList.clear();
		}
		
		String url = "LoadMyPapers?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray alldata = info.getJSONArray("Data");
							for(int i=0;i<alldata.length();i++){
								JSONObject temp = alldata.getJSONObject(i);
								PaperInfo tempdata = new PaperInfo();
								Float rate = Float.parseFloat(temp.getString("CorrectRate"));
								// Same fraction-to-percent rounding as PostAnswers, kept as text:
								// "0.25" becomes "25".
								tempdata.setPassRate(String.valueOf(new BigDecimal(rate.floatValue()*100).setScale(0,BigDecimal.ROUND_HALF_UP)));
								// TotalTime is taken as whole minutes: "0" gets a fixed text
								// label, and "3" reaches Second2Date as 180 seconds. A non-numeric
								// value throws, and the whole reply is dropped with no message.
								if(temp.getString("TotalTime").equals("0")){
									tempdata.setAnswerTime("小于1分钟");
								}
								else{
									tempdata.setAnswerTime(UtiltyHelper.Second2Date(Integer.parseInt(temp.getString("TotalTime"))*60));
								}
								// The reply's CorrectCount is stored as the answer count.
								tempdata.setAnswerCount(temp.getString("CorrectCount"));
								tempdata.setTotalQuestionCount(temp.getString("QuestionCount"));
								tempdata.setPID(temp.getString("PID"));
								tempdata.setExID(temp.getString("ExID"));
								tempdata.setTitle(temp.getString("Title"));
								myPapersList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100,myPapersList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Adds or removes a favorite paper by POST, with isRemove sent as given. Locally only "0"
	 * counts as adding when the alert text is chosen; any other value gets the removal text.
	 * Success sends 100 with no payload.
	 */
	public void AddFavoritePapers(final String PaperID,final String isRemove,final Handler h,final Context context,boolean showhub){
		
		String url = "AddFavoritePapers?PaperID="+PaperID+"&isRemove="+isRemove;
		WSHttpRequest.HttpPost(url, null, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							if("0".equals(isRemove))
							{
								UtiltyHelper.AlertMsg(context, "收藏成功");	
							}
							else{
								UtiltyHelper.AlertMsg(context, "取消收藏成功");
							}
							//成功赋值
							h.obtainMessage(100).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Paged favorites, with rows built as in LoadPapers; page 1 clears myFavPapersList, and the
	 * 100 reply carries only the list, without page numbers.
	 */
	public void LoadFavoritePapers(final int page,final Handler h,final Context context,boolean showhub){
		
		if(page == 1)
		{
			myFavPapersList.clear();
		}
		
		String url = "LoadFavoritePapers?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray alldata = info.getJSONObject("Data").getJSONArray("DataList");
							for(int i=0;i<alldata.length();i++){
								JSONObject temp = alldata.getJSONObject(i);
								PaperInfo tempdata = new PaperInfo();
								tempdata.setDiffName(UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
								tempdata.setPaperTypeName(UtiltyHelper.HandleJsonEmpty(temp.getString("PaperTypeName")));
								tempdata.setPID(UtiltyHelper.HandleJsonEmpty(temp.getString("PID")));
								tempdata.setTitle(UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
								tempdata.setTotalScore(UtiltyHelper.HandleJsonEmpty(temp.getString("TotalScore")));
								tempdata.setViewCount(UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCount")));
								myFavPapersList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100,myFavPapersList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Fetches one page of wrong-question ids, building a fresh list on each call rather than
	 * accumulating pages. The reply uses code 500, with TotalCount in arg1 and a list of
	 * QuestionListInfo objects that each hold only a QCID.
	 */
	public void LoadMyWrongQuestions(final int page,final Handler h,final Context context,boolean showhub){
		
		String url = "LoadMyWrongQuestions?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject alldata = info.getJSONObject("Data");
							List<QuestionListInfo> myWrongQuestions = new ArrayList<QuestionListInfo>();
							// TotalCount is read before DataList, so it goes out even when this
							// page is empty.
							int totalcount = alldata.getInt("TotalCount");
							JSONArray datalist = alldata.getJSONArray("DataList");
							for(int i=0;i<datalist.length();i++){
								QuestionListInfo qli = new QuestionListInfo();
								// DataList holds bare id values, read by index rather than as
								// objects.
								qli.setQCID(UtiltyHelper.HandleJsonEmpty(datalist.getString(i)));
								myWrongQuestions.add(qli);
							}
							//成功赋值
							h.obtainMessage(500,totalcount,0,myWrongQuestions).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Fetches one question's content and replies 600 with the QCID parsed to an int in arg1, so
	 * replies for several ids can each be matched to their request. A QCID that is not a decimal
	 * int throws inside the try, and no message is sent.
	 */
	public void GetOneQuestionContent(final String QCID,final Handler h,final Context context,boolean showhub){
		
		String url = "GetOneQuestionContent?QCID="+QCID;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							String content = UtiltyHelper.HandleJsonEmpty(info.getString("Data"));
							//成功赋值
							h.obtainMessage(600,Integer.parseInt(QCID),0,content).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Fetches a finished exam's answers as a fresh list of maps, one per AnswerList entry in reply
	 * order, each holding the Answer and QuestionAnswer strings, sent with 100.
	 */
	public void GetExamResult(String exid,String pid,final Handler h,final Context context,boolean showhub){
		
		String url = "GetExamResult?exid="+exid+"&pid="+pid;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray answerlist = info.getJSONObject("Data").getJSONArray("AnswerList");
							for(int i = 0;i<answerlist.length();i++){
								HashMap<String, String> temp = new HashMap<String,String>();
								temp.put("Answer", UtiltyHelper.HandleJsonEmpty(answerlist.getJSONObject(i).getString("Answer")));
								temp.put("QuestionAnswer", UtiltyHelper.HandleJsonEmpty(answerlist.getJSONObject(i).getString("QuestionAnswer")));
								result.add(temp);
							}
							//成功赋值
							h.obtainMessage(100,result).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Replies 110 with the course info map and then 100 with its content list, in that order on a
	 * cache hit and after a fetch alike. A Result=false reply only alerts; a network failure sends
	 * 200.
	 */
	public void CourseDetail(final String courseId,final Handler h,final Context context){
		
		// courseId must not be null, since equals is called on it.
		if(courseId.equals(courseid) && CourseList != null && CourseInfo != null){
			h.obtainMessage(110, CourseInfo).sendToTarget();
			h.obtainMessage(100, CourseList).sendToTarget();
		}
		else{
			// The id is cleared before the fetch and stored only once the reply is read in full,
			// so after a failed or error reply no course matches the empty or partial cache pair.
			courseid = "";
			String url = "api/Course/CourseDetail?courseId="+courseId;
			WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					TTHttpTask task = (TTHttpTask)msg.obj;
					switch(task.result){
					case Success:
						try {
							// Fresh objects rather than cleared ones, so a map or list already
							// sent to a caller's Handler is left as it was.
							CourseList = new ArrayList<HashMap<String,String>>();
							CourseInfo = new HashMap<String,String>();
							JSONObject info = (JSONObject)task.obj;
							if(info.getString("Result").equals("true")){
								JSONObject data = info.getJSONObject("Data");
								JSONObject Info = data.getJSONObject("CourseInfo");
								CourseInfo.put("Name", Info.getString("Name"));	
								CourseInfo.put("ViewCnt", Info.getString("ViewCnt"));	
								// Prefers the mobile cover when the reply has a non-empty one,
								// else falls back to CoverFile; either way the value gets the
								// IconPath prefix.
								if(!UtiltyHelper.HandleJsonEmpty(Info.getString("CoverFile_Mobile")).equals("")){
									CourseInfo.put("CoverFile", WSHttpRequest.IconPath+Info.getString("CoverFile_Mobile"));
								}
								else{
									CourseInfo.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(Info.getString("CoverFile")));
								}
								CourseInfo.put("TypeName",Info.getString("TypeName"));
								CourseInfo.put("Category_ID",Info.getString("Category_ID"));
								JSONArray ContentList = data.getJSONArray("ContentList");
								for (int i = 0; i < ContentList.length(); i++) {
									JSONObject item = ContentList.getJSONObject(i);
									HashMap<String,String> mtemp = new HashMap<String, String>();
									mtemp.put("CContentID", UtiltyHelper.HandleJsonEmpty(item.getString("CContentID")));
									mtemp.put("Title", UtiltyHelper.HandleJsonEmpty(item.getString("Title")));
									mtemp.put("Price", UtiltyHelper.HandleJsonEmpty(item.getString("Price")));
									mtemp.put("IsVip", UtiltyHelper.HandleJsonEmpty(item.getString("IsVip")));
									// Every row records the id that was asked for, not a value
									// read from the reply.
									mtemp.put("Course_ID", courseId);
									mtemp.put("ContentTime", UtiltyHelper.HandleJsonEmpty(item.getString("ContentTime")));
									mtemp.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(item.getString("CoverFile")));
									mtemp.put("Intor", UtiltyHelper.HandleJsonEmpty(item.getString("Intor")));
									CourseList.add(mtemp);
								}
								courseid = courseId;
								//成功赋值
								h.obtainMessage(110, CourseInfo).sendToTarget();
								h.obtainMessage(100, CourseList).sendToTarget();
							}
							else{
								String inforesult = info.getString("Infomation");
								UtiltyHelper.AlertMsg(context, inforesult);
							}
						} catch (Exception e) {
						}
						break;
					case Failed:
						h.obtainMessage(200).sendToTarget();
						break;
					}
				}
			}, context, false);
		}
	}

	/**
	 * Asks for the playable vid of one content item and sends it with 100. On refusal, the server
	 * text and isvip go to UserHelper's permission check, which needs context to be an Activity.
	 * 200 follows whatever that check returns, and a context that is not an Activity throws the
	 * cast exception, so no message is sent.
	 */
	public void PlayCourseVideo(String contentId,final int isvip,final Handler h,final Context context){
		
		String url = "api/Course/PlayCourseVideo?contentId="+contentId;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							// The vid sits inside the Data object, not at the top level.
							String vid = info.getJSONObject("Data").getString("vid");
							//成功赋值
							h.obtainMessage(100, vid).sendToTarget();
						}
						else{
							String inforesult = info.getString("Infomation");
							if(UserHelper.getInstance().CheckUserPermission(isvip,inforesult,(Activity)context)){
							}
							h.obtainMessage(200).sendToTarget();
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Loads wikis related to an id of a given type as a fresh list of maps sent with 100;
	 * Result=false only alerts.
	 */
	public void LoadRelateWiki(String id,String type,final Handler h,final Context context){
		
		String url = "LoadRelateWiki?id="+id+"&type="+type;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						List<HashMap<String,String>> temp = new ArrayList<HashMap<String,String>>();
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray data = info.getJSONArray("Data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject item = data.getJSONObject(i);
								HashMap<String,String> mtemp = new HashMap<String, String>();
								mtemp.put("WID", UtiltyHelper.HandleJsonEmpty(item.getString("WID")));
								mtemp.put("Title", UtiltyHelper.HandleJsonEmpty(item.getString("Title")));
								mtemp.put("IsVip", UtiltyHelper.HandleJsonEmpty(item.getString("IsVip")));
								mtemp.put("Intor", UtiltyHelper.HandleJsonEmpty(item.getString("Intor")));
								// The reply's ViewCnt is stored under ViewCount, the key that
								// Search type 3 also uses.
								mtemp.put("ViewCount", UtiltyHelper.HandleJsonEmpty(item.getString("ViewCnt")));
								temp.add(mtemp);
							}
							//成功赋值
							h.obtainMessage(100, temp).sendToTarget();
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Loads one wiki page. Its menu tree, flattened by getWikis, goes out with 100, and then its
	 * content pages go out with 110. Each page's Body is the reply's template string with {BODY}
	 * replaced by that page's body.
	 */
	public void WikiContent(String wid,final Handler h,final Context context){
		
		String url = "WikiContent?wid="+wid;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject data = info.getJSONObject("Data");
							String template = data.getString("template");
							// A local with the field's name: getWikis returns the new list it just
							// put in the field, and this captures it.
							List<WikiInfo> menuResult = getWikis(data.getJSONArray("MenuList"),true);
							JSONArray contents = data.getJSONArray("contents");
							List<HashMap<String,String>> contentresult = new ArrayList<HashMap<String,String>>();
							for (int i = 0; i < contents.length(); i++) {
								JSONObject item = contents.getJSONObject(i);
								HashMap<String, String> tempcontent = new HashMap<String,String>();
								tempcontent.put("ID", UtiltyHelper.HandleJsonEmpty(item.getString("ID")));
								tempcontent.put("PageNumber", UtiltyHelper.HandleJsonEmpty(item.getString("PageNumber")));
								// String.replace swaps every {BODY} in the template, not only the
								// first.
								tempcontent.put("Body", template.replace("{BODY}", UtiltyHelper.HandleJsonEmpty(item.getString("Body"))));
								contentresult.add(tempcontent);
							}
							//成功赋值
							h.obtainMessage(100,menuResult).sendToTarget();
							h.obtainMessage(110,contentresult).sendToTarget();
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, true);
	}
	
	/**
	 * Depth-first flattening of a menu tree into menuResult, each child placed right after its
	 * parent. isFirst must be true only for the top call, since it starts a new list and resets
	 * the depth. Example: A with child B gives [A, "    B"].
	 */
	private List<WikiInfo> getWikis(JSONArray data,boolean isFirst){
		if(isFirst){
			menuResult = new ArrayList<WikiInfo>();
			deepindex = 0;
		}
		// An entry whose item fields fail to read is left out. An entry without subItems is kept
		// but has no children read. Either way the loop goes on to its siblings.
		for (int i = 0; i < data.length(); i++) {
			try {
				WikiInfo temp = new WikiInfo();
				JSONObject item = data.getJSONObject(i).getJSONObject("item");
				temp.setBody(UtiltyHelper.HandleJsonEmpty(item.getString("Body")));
				temp.setContentType(UtiltyHelper.HandleJsonEmpty(item.getString("ContentType")));
				temp.setCreateTime(UtiltyHelper.HandleJsonEmpty(item.getString("CreateTime")));
				temp.setIsVip(UtiltyHelper.HandleJsonEmpty(item.getString("IsVip")));
				temp.setParentID(UtiltyHelper.HandleJsonEmpty(item.getString("ParentID")));
				// Indents by depth; for example, a grandchild at depth 2 gets eight spaces before
				// its title.
				temp.setTitle(getSpace(deepindex)+UtiltyHelper.HandleJsonEmpty(item.getString("Title")));
				temp.setWCID(UtiltyHelper.HandleJsonEmpty(item.getString("WCID")));
				temp.setWiki_ID(UtiltyHelper.HandleJsonEmpty(item.getString("Wiki_ID")));
				temp.setPageNumber(UtiltyHelper.HandleJsonEmpty(item.getString("PageNumber")));
				temp.setIsSelected(false);
				menuResult.add(temp);
				// Depth rises only around the recursive call, so siblings after a subtree are
				// indented at their own level again; the call passes false so it appends to the
				// same list.
				if(data.getJSONObject(i).getJSONArray("subItems").length() > 0){
					deepindex += 1;
					getWikis(data.getJSONObject(i).getJSONArray("subItems"), false);
					deepindex -= 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return menuResult;
	}
	
	/**
	 * Builds four spaces per level; a length of 0 gives an empty string.
	 */
	private String getSpace(int length){
		String result = "";
		for(int i=0;i<length;i++){
			result += "    ";
		}
		return result;
	}
	
	/**
	 * Loads a page of live sessions into liveList, with page 1 clearing it. A row may lack UID,
	 * which is then stored as an empty string. Unlike the course lists, a refusal or a parse error
	 * also sends 200.
	 */
	public void LoadLive(final int page,final Handler h,final Context context){
		
		if(page == 1){
			liveList.clear();
		}
		
		String url = "LoadLive?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						String ret = info.getString("Result");
						// Data and DataList are read before Result is checked, so an error reply
						// without them throws. It is then swallowed with no alert; the caller gets
						// 200, as for a refused or failed request.
						JSONObject alldata = info.getJSONObject("Data");
						alldata.getJSONArray("DataList");
						// The 100 reply here carries PageCount in arg1 and TotalCount in arg2, not
						// CurrentPage and PageCount as in LoadCourse and LoadMyLive.
						if(ret.equals("true")){
							JSONArray data = alldata.getJSONArray("DataList");
							for(int i=0;i<data.length();i++){
								JSONObject temp = data.getJSONObject(i);
								HashMap<String, String> tempdata = new HashMap<String, String>();
								tempdata.put("SubCount", UtiltyHelper.HandleJsonEmpty(temp.getString("SubCount")));
								tempdata.put("LiveEndTime", UtiltyHelper.HandleJsonEmpty(temp.getString("LiveEndTime")));
								tempdata.put("Money", UtiltyHelper.HandleJsonEmpty(temp.getString("Money")));
								tempdata.put("Title", UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
								tempdata.put("LiveDate", UtiltyHelper.HandleJsonEmpty(temp.getString("LiveDate")));
								tempdata.put("State", UtiltyHelper.HandleJsonEmpty(temp.getString("State")));
								tempdata.put("CourseID", UtiltyHelper.HandleJsonEmpty(temp.getString("CourseID")));
								tempdata.put("CreateTime", UtiltyHelper.HandleJsonEmpty(temp.getString("CreateTime")));
								tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
								if(temp.has("UID")){
									tempdata.put("UID", UtiltyHelper.HandleJsonEmpty(temp.getString("UID")));	
								}
								else{
									tempdata.put("UID", "");	
								}
								tempdata.put("Intor", UtiltyHelper.HandleJsonEmpty(temp.getString("Intor")));
								tempdata.put("RC_TeacherID", UtiltyHelper.HandleJsonEmpty(temp.getString("RC_TeacherID")));
								tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
								tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile")));
								liveList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100, alldata.getInt("PageCount"),alldata.getInt("TotalCount"),liveList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
						h.obtainMessage(200).sendToTarget();
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Loads a page of the user's own live sessions into myLiveList. Rows carry LiveUrl and
	 * RC_Group, which LoadLive does not read, and no UID. The 100 reply carries CurrentPage in
	 * arg1 and PageCount in arg2, and any failure sends 200.
	 */
	public void LoadMyLive(final int page,final Handler h,final Context context){
		
		if(page == 1){
			myLiveList.clear();
		}
		
		String url = "api/Users/LoadMyLive?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						String ret = info.getString("Result");
						// Data is read before Result, so an error reply without Data goes to the
						// catch and sends 200 with no alert.
						JSONObject alldata = info.getJSONObject("Data");
						if(ret.equals("true")){
							JSONArray data = alldata.getJSONArray("DataList");
							for(int i=0;i<data.length();i++){
								JSONObject temp = data.getJSONObject(i);
								HashMap<String, String> tempdata = new HashMap<String, String>();
								tempdata.put("SubCount", UtiltyHelper.HandleJsonEmpty(temp.getString("SubCount")));
								tempdata.put("LiveEndTime", UtiltyHelper.HandleJsonEmpty(temp.getString("LiveEndTime")));
								tempdata.put("LiveUrl", UtiltyHelper.HandleJsonEmpty(temp.getString("LiveUrl")));
								tempdata.put("Money", UtiltyHelper.HandleJsonEmpty(temp.getString("Money")));
								tempdata.put("RC_TeacherID", UtiltyHelper.HandleJsonEmpty(temp.getString("RC_TeacherID")));
								tempdata.put("Title", UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
								tempdata.put("LiveDate", UtiltyHelper.HandleJsonEmpty(temp.getString("LiveDate")));
								tempdata.put("State", UtiltyHelper.HandleJsonEmpty(temp.getString("State")));
								tempdata.put("CourseID", UtiltyHelper.HandleJsonEmpty(temp.getString("CourseID")));
								tempdata.put("RC_Group", UtiltyHelper.HandleJsonEmpty(temp.getString("RC_Group")));
								tempdata.put("CreateTime", UtiltyHelper.HandleJsonEmpty(temp.getString("CreateTime")));
								tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
								tempdata.put("Intor", UtiltyHelper.HandleJsonEmpty(temp.getString("Intor")));
								tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
								tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile")));
								myLiveList.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100, alldata.getInt("CurrentPage"),alldata.getInt("PageCount"),myLiveList).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
						h.obtainMessage(200).sendToTarget();
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Reads four detail strings of one live session into a fresh map sent with 100; a Result=false
	 * reply only alerts.
	 */
	public void GetLiveDetail(String liveID,final Handler h,final Context context){
		
		String url = "GetLiveDetail?liveID="+liveID;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						HashMap<String,String> temp = new HashMap<String,String>();
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject data = info.getJSONObject("Data");
							temp.put("ID", UtiltyHelper.HandleJsonEmpty(data.getString("ID")));
							temp.put("LiveID", UtiltyHelper.HandleJsonEmpty(data.getString("LiveID")));
							temp.put("DesBody", UtiltyHelper.HandleJsonEmpty(data.getString("DesBody")));
							temp.put("TeacherDes", UtiltyHelper.HandleJsonEmpty(data.getString("TeacherDes")));
							//成功赋值
							h.obtainMessage(100,temp).sendToTarget();
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Subscribes to a live session by GET, and Data.ret decides the reply. A ret of 0 sends 110
	 * with no payload. A ret of 1 alerts the server text and sends 100 with the first liveObj
	 * entry as a map, or an empty map if liveObj is empty. Any other ret sends nothing.
	 */
	public void SubscribeLive(String liveID,final Handler h,final Context context){
		String url = "SubscribeLive?liveID="+liveID;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						HashMap<String,String> temp = new HashMap<String,String>();
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject data = info.getJSONObject("Data");
							// get returns the parsed value, and equals(0) matches only an Integer
							// zero, so ret must arrive as a JSON integer for either branch to run.
							if(data.get("ret").equals(0)){
								//成功赋值
								h.obtainMessage(110).sendToTarget();
							}
							else if(data.get("ret").equals(1)){
								String inforesult = info.getString("Infomation");
								UtiltyHelper.AlertMsg(context, inforesult);
								HashMap<String,String> tempdata = new HashMap<String,String>();
								// Only the first liveObj entry is read; any further entries are
								// ignored.
								if(data.getJSONArray("liveObj").length()>0){
									JSONObject jstemp = data.getJSONArray("liveObj").getJSONObject(0);
									tempdata.put("SubCount", UtiltyHelper.HandleJsonEmpty(jstemp.getString("SubCount")));
									tempdata.put("LiveEndTime", UtiltyHelper.HandleJsonEmpty(jstemp.getString("LiveEndTime")));
									tempdata.put("LiveUrl", UtiltyHelper.HandleJsonEmpty(jstemp.getString("LiveUrl")));
									tempdata.put("Vid", UtiltyHelper.HandleJsonEmpty(jstemp.getString("Vid")));
									tempdata.put("VideoUID", UtiltyHelper.HandleJsonEmpty(jstemp.getString("VideoUID")));
									tempdata.put("Money", UtiltyHelper.HandleJsonEmpty(jstemp.getString("Money")));
									tempdata.put("RC_TeacherID", UtiltyHelper.HandleJsonEmpty(jstemp.getString("RC_TeacherID")));
									tempdata.put("Title", UtiltyHelper.HandleJsonEmpty(jstemp.getString("Title")));
									tempdata.put("LiveDate", UtiltyHelper.HandleJsonEmpty(jstemp.getString("LiveDate")));
									tempdata.put("State", UtiltyHelper.HandleJsonEmpty(jstemp.getString("State")));
									tempdata.put("CourseID", UtiltyHelper.HandleJsonEmpty(jstemp.getString("CourseID")));
									tempdata.put("RC_Group", UtiltyHelper.HandleJsonEmpty(jstemp.getString("RC_Group")));
									tempdata.put("CreateTime", UtiltyHelper.HandleJsonEmpty(jstemp.getString("CreateTime")));
									tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(jstemp.getString("ID")));
									tempdata.put("Intor", UtiltyHelper.HandleJsonEmpty(jstemp.getString("Intor")));
									tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(jstemp.getString("IsVip")));
									tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(jstemp.getString("CoverFile")));	
								}
								//成功赋值
								h.obtainMessage(100,tempdata).sendToTarget();								
							}
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
						
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}

	/**
	 * Requests a chat token for a live session and sends the RCToken string with 100; Result=false
	 * only alerts.
	 */
	public void JoinLiveChat(String liveID,final Handler h,final Context context){
		String url = "JoinLiveChat?liveID="+liveID;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						HashMap<String,String> temp = new HashMap<String,String>();
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							String RCToken = info.getJSONObject("Data").getString("RCToken");
							//成功赋值
							h.obtainMessage(100,RCToken).sendToTarget();	
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
						
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, false);
	}
	
	/**
	 * Hands the file straight to WSHttpRequest.UploadFile under the form field name
	 * profile_picture, so the caller's Handler gets the upload's messages directly, with no
	 * parsing here. url comes after filePath in this method but later in UploadFile's argument
	 * list.
	 */
	public void UploadUserIcon(String filePath,String url,Context context,Handler h,boolean showhub){
		WSHttpRequest.UploadFile(filePath, "profile_picture", UserHelper.getInstance().GetAuthHeader(), url, context, h, showhub);
	}
	
	/**
	 * Searches by text for type 1 (courses as maps), 2 (papers as PaperInfo) or 3 (wikis as maps),
	 * paging into that type's own list. The 100 reply has TotalCount in arg1 and the accumulated
	 * list; a refusal alerts and sends 200. Any other type clears nothing and, on success, sends
	 * nothing.
	 */
	public void Search(String search,final int type,final int page,final Handler h,final Context context,boolean showhub){
		// Only page 1 clears, and only the list of the asked type, so result lists of other types
		// survive.
		if(page == 1){
			if(type == 1){
				searchCourseList.clear();	
			}
			else if(type == 2)
			{
				searchPracticeList.clear();
			}
			else if(type == 3){
				searchWikiList.clear();
			}
		}
		// The search text is URL-encoded, so spaces, &, # or non-ASCII characters reach the
		// server as typed.
		String url = "api/Users/Search?search="+UtiltyHelper.urlCodeString(search)+"&type="+type+"&page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONObject data = info.getJSONObject("Data");
							JSONArray DataList = data.getJSONArray("DataList");
							// TotalCount is read once, before the branch, and goes out in arg1 for
							// every type.
							int totalcount = data.getInt("TotalCount");
							if(type == 1){
								for(int i=0;i<DataList.length();i++){
									JSONObject temp = DataList.getJSONObject(i);
									HashMap<String, String> tempdata = new HashMap<String, String>();
									tempdata.put("ID", UtiltyHelper.HandleJsonEmpty(temp.getString("ID")));
									tempdata.put("Name", UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
									tempdata.put("CoverFile", WSHttpRequest.IconPath+UtiltyHelper.HandleJsonEmpty(temp.getString("CoverFile")));
									tempdata.put("DiffName", UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
									tempdata.put("ViewCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCnt")));
									tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
									tempdata.put("TypeName", UtiltyHelper.HandleJsonEmpty(temp.getString("TypeName")));
									tempdata.put("VideoCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("VideoCnt")));
									tempdata.put("TimeCnt", UtiltyHelper.HandleJsonEmpty(temp.getString("TimeCnt")));
									tempdata.put("Category_ID", UtiltyHelper.HandleJsonEmpty(temp.getString("Category_ID")));
									searchCourseList.add(tempdata);
								}
								//成功赋值
								h.obtainMessage(100,totalcount,0,searchCourseList).sendToTarget();
							}
							else if(type == 2){
								for(int i=0;i<DataList.length();i++){
									JSONObject temp = DataList.getJSONObject(i);
									PaperInfo tempdata = new PaperInfo();
									tempdata.setDiffName(UtiltyHelper.HandleJsonEmpty(temp.getString("DiffName")));
									tempdata.setPaperTypeName(UtiltyHelper.HandleJsonEmpty(temp.getString("PaperTypeName")));
									tempdata.setPID(UtiltyHelper.HandleJsonEmpty(temp.getString("PID")));
									tempdata.setTitle(UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
									tempdata.setTotalScore(UtiltyHelper.HandleJsonEmpty(temp.getString("TotalScore")));
									tempdata.setViewCount(UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCount")));
									searchPracticeList.add(tempdata);
								}
								//成功赋值
								h.obtainMessage(100,totalcount,0,searchPracticeList).sendToTarget();
							}
							else if(type == 3){
								for(int i=0;i<DataList.length();i++){
									JSONObject temp = DataList.getJSONObject(i);
									HashMap<String,String> tempdata = new HashMap<String,String>();
									tempdata.put("WID", UtiltyHelper.HandleJsonEmpty(temp.getString("WID")));
									tempdata.put("Title", UtiltyHelper.HandleJsonEmpty(temp.getString("Title")));
									tempdata.put("IsVip", UtiltyHelper.HandleJsonEmpty(temp.getString("IsVip")));
									tempdata.put("Intor", UtiltyHelper.HandleJsonEmpty(temp.getString("Intor")));
									// ViewCnt is stored as ViewCount, and CategoryID is added
									// beyond what LoadRelateWiki keeps.
									tempdata.put("ViewCount", UtiltyHelper.HandleJsonEmpty(temp.getString("ViewCnt")));
									tempdata.put("CategoryID", UtiltyHelper.HandleJsonEmpty(temp.getString("CategoryID")));
									searchWikiList.add(tempdata);
								}
								//成功赋值
								h.obtainMessage(100,totalcount,0,searchWikiList).sendToTarget();
							}
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
							h.obtainMessage(200).sendToTarget();
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}

	public boolean isRcConnect() {
		return isRcConnect;
	}

	public void setIsRcConnect(boolean isRcConnect) {
		this.isRcConnect = isRcConnect;
	}

	public String getRC_TeacherID() {
		return RC_TeacherID;
	}

	public void setRC_TeacherID(String rCTeacherID) {
		RC_TeacherID = rCTeacherID;
	}

	public String getRC_GroupID() {
		return RC_GroupID;
	}

	public void setRC_GroupID(String rCGroupID) {
		RC_GroupID = rCGroupID;
	}

	/**
	 * Appends one chat message for the current user to Kc_TeacherMessage, tagged with the current
	 * RC_GroupID and the time from NowTime. All values are bound as parameters, not joined into
	 * the SQL text.
	 */
	public void SaveTeacherMessage(String senderid,String sendername,String message){
		String lasttime = UtiltyHelper.NowTime();
		String sql = "insert into Kc_TeacherMessage(uid,groupid,senderid,sendername,message,lasttime) values(?,?,?,?,?,?)";
		// String.valueOf turns a null argument, such as an RC_GroupID that was never set, into the
		// text "null", which is then stored as it is.
		DataBaseHelper.Instance().getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(UserHelper.getInstance().getUserID()),String.valueOf(DataResource.getInstance().getRC_GroupID()),String.valueOf(senderid),String.valueOf(sendername),String.valueOf(message),String.valueOf(lasttime)});
	}
	
	/**
	 * Removes every stored message of the current user in that group; other users' rows stay.
	 */
	public void DeleteTeacherMessage(String groupid){
		String sql = "delete from Kc_TeacherMessage where uid=? and groupid=?";
		DataBaseHelper.Instance().getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(UserHelper.getInstance().getUserID()),String.valueOf(groupid)});
	}
	
	/**
	 * Returns the current user's messages for a group as maps with name and message keys, in the
	 * order the query yields rows, since no ORDER BY is given. A group with no rows gives an empty
	 * list.
	 */
	public List<HashMap<String, String>> getTeachermessage(String groupid){
		List<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
		String sqlString = "select * from Kc_TeacherMessage where uid=? and groupid=?";
		Cursor c = DataBaseHelper.Instance().getReadableDatabase().rawQuery(sqlString, new String[]{String.valueOf(UserHelper.getInstance().getUserID()),String.valueOf(groupid)});
		while(c.moveToNext()){
			HashMap<String,String> temp = new HashMap<String,String>();
			temp.put("name", c.getString(c.getColumnIndex("sendername")));
			temp.put("message", c.getString(c.getColumnIndex("message")));
			result.add(temp);
		}
		c.close();
		return result;
	}

	public void LoadPurchaseList(final Handler h,final Context context){
		// Both lists must exist and be non-empty to count as cached; then categories go out with
		// 100 before purchases with 110, the same order as after a fetch.
		if(Categories != null && Purchases != null && Categories.size() != 0 && Purchases.size() != 0){
			h.obtainMessage(100,Categories).sendToTarget();
			h.obtainMessage(110,Purchases).sendToTarget();
		}
		else
		{
			// New empty lists are assigned before the request, so a refused or failed reply leaves
			// them empty and the next call fetches again.
			Categories = new ArrayList<String>();
			Purchases = new ArrayList<List<List<PurchaseInfo>>>();
			String url = "Order/LoadPurchaseList?deviceName=android";
			WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					TTHttpTask task = (TTHttpTask)msg.obj;
					switch(task.result){
					case Success:
						try {
							JSONObject info = (JSONObject)task.obj;
							String ret = info.getString("Result");
							if(ret.equals("true")){
								JSONObject data = info.getJSONObject("Data");
								// purchase is three levels deep: Purchases.get(i) holds the
								// sections of the i-th entry, each section is a list of
								// PurchaseInfo, and every item is stamped with its section's name.
								JSONArray purchase = data.getJSONArray("purchase");
								for(int i=0;i<purchase.length();i++){
									JSONArray clist = purchase.getJSONArray(i);
									List<List<PurchaseInfo>> cpurchases = new ArrayList<List<PurchaseInfo>>();
									for(int j=0;j<clist.length();j++){
										List<PurchaseInfo> ccpurchases = new ArrayList<PurchaseInfo>();
										JSONArray alllist = clist.getJSONObject(j).getJSONArray("list");
										String section = clist.getJSONObject(j).getString("section");
										for(int k=0;k<alllist.length();k++){
											JSONObject temp = alllist.getJSONObject(k);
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
											purchaseInfo.setSection(UtiltyHelper.HandleJsonEmpty(section));
											ccpurchases.add(purchaseInfo);
										}
										cpurchases.add(ccpurchases);
									}
									Purchases.add(cpurchases);
								}
								// Category names come from a separate array, read only after all
								// purchases are built.
								JSONArray categories = data.getJSONArray("category");
								for(int i = 0;i<categories.length();i++){
									Categories.add(UtiltyHelper.HandleJsonEmpty(categories.getString(i)));
								}
								//成功赋值
								h.obtainMessage(100,Categories).sendToTarget();
								h.obtainMessage(110,Purchases).sendToTarget();
							}
							else{
								String inforesult = info.getString("Infomation");
								UtiltyHelper.AlertMsg(context, inforesult);
							}
						} catch (Exception e) {
						}
						break;
					case Failed:
						h.obtainMessage(200).sendToTarget();
						break;
					}
				}
			}, context, true);
		}
	}

	/**
	 * Creates an order by POST with the given form fields and replies 100 with the Data string; a
	 * refusal, a parse error and a network failure each alert and send 200.
	 */
	public void CreateOrder(HashMap<String, String> orderdata,final Handler h,final Context context,boolean showhub){
		String url = "Order/CreateOrder";
		WSHttpRequest.HttpPost(url, orderdata, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							String data = info.getString("Data");
							//成功赋值
							h.obtainMessage(100,data).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
						UtiltyHelper.AlertMsg(context, "创建订单失败");
						h.obtainMessage(200).sendToTarget();
					}
					break;
				case Failed:
					UtiltyHelper.AlertMsg(context, "初始化失败");
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);	
	}
	
	/**
	 * Fetches the user's VIP entries (Name, EndDate, PurchaseVal) into a fresh list sent with 100;
	 * nothing is cached, and vipset is not touched.
	 */
	public void LoadMyVipList(final Handler h,final Context context){
		String url = "api/Users/LoadMyVipList";
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray data = info.getJSONArray("Data");
							List<HashMap<String,String>> myvips = new ArrayList<HashMap<String,String>>();
							for(int i = 0;i<data.length();i++){
								HashMap<String,String> myvip = new HashMap<String,String>();
								JSONObject temp = data.getJSONObject(i);
								myvip.put("Name", UtiltyHelper.HandleJsonEmpty(temp.getString("Name")));
								myvip.put("EndDate", UtiltyHelper.HandleJsonEmpty(temp.getString("EndDate")));
								myvip.put("PurchaseVal", UtiltyHelper.HandleJsonEmpty(temp.getString("PurchaseVal")));
								myvips.add(myvip);
							}
							//成功赋值
							h.obtainMessage(100,myvips).sendToTarget();
						}
						else{
							String inforesult = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, inforesult);
						}
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
				
			}
		}, context, false);
	}
	
	/**
	 * Pages notices into noticedata, with page 1 clearing it; the 100 reply carries only the list,
	 * and a refusal alerts and sends 200.
	 */
	public void LoadMyNotice(final int page,final Handler h,final Context context,boolean showhub){
		
		if(page == 1){
			noticedata.clear();
		}
		
		String url = "api/Users/LoadMyNotice?page="+page;
		WSHttpRequest.HttpGet(url, UserHelper.getInstance().GetAuthHeader(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				TTHttpTask task = (TTHttpTask)msg.obj;
				switch(task.result){
				case Success:
					try {
						JSONObject info = (JSONObject)task.obj;
						if(info.getString("Result").equals("true")){
							JSONArray alldata = info.getJSONObject("Data").getJSONArray("DataList");
							for(int i=0;i<alldata.length();i++){
								JSONObject temp = alldata.getJSONObject(i);
								HashMap<String, String> tempdata = new HashMap<String, String>();
								tempdata.put("NoticeTitle", UtiltyHelper.HandleJsonEmpty(temp.getString("NoticeTitle")));
								tempdata.put("NoticeBody", UtiltyHelper.HandleJsonEmpty(temp.getString("NoticeBody")));
								tempdata.put("CreateBy", UtiltyHelper.HandleJsonEmpty(temp.getString("CreateBy")));
								// CreateTime is passed through parseTime with the pattern
								// yyyy/MM/dd HH:mm:ss before it is stored.
								tempdata.put("CreateTime", UtiltyHelper.parseTime(UtiltyHelper.HandleJsonEmpty(temp.getString("CreateTime")),"yyyy/MM/dd HH:mm:ss"));
								noticedata.add(tempdata);
							}
							//成功赋值
							h.obtainMessage(100,noticedata).sendToTarget();
						}
						else{
							String text = info.getString("Infomation");
							UtiltyHelper.AlertMsg(context, text);
							h.obtainMessage(200).sendToTarget();
						} 
					} catch (Exception e) {
					}
					break;
				case Failed:
					h.obtainMessage(200).sendToTarget();
					break;
				}
			}
		}, context, showhub);
	}
	
	/**
	 * Posts the crash fields with a null header argument instead of GetAuthHeader, and h receives
	 * WSHttpRequest's messages directly, unparsed.
	 */
	public void SendCrashReportsToServer(final Handler h, Context context,HashMap<String, String> mCrashData){
		String url = "api/CrashCatch";
		WSHttpRequest.HttpPost(url, mCrashData, null, h, context, false);
	}
}
