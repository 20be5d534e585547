/*
 * Keeps the download records for videos and for the courses that group them in two SQLite tables,
 * Kc_DownloadVedios and Kc_DownloadCourses, both keyed by user id and course id. A video row is
 * inserted once per uid/contentid/courseid and then has its percent and status updated in place. A
 * course row holds a downloadcount that updateCourseCount recomputes from that course's video
 * rows. Deleting a video also deletes the local Polyv file. When a course loses its last video,
 * its row is dropped and the shared handler in DataResource gets message 100; otherwise it can get
 * 200. Every method fetches a database from the helper on each call.
 */
package com.elvinex.waiws.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.helper.DataBaseHelper;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadDBservice {

	/**
	 * Helper taken from DataBaseHelper.Instance(); every query and update in this class goes
	 * through it.
	 */
	private DataBaseHelper dbOpenHelper;
	private static final String TAG = "DownloadDBservice";

	public DownloadDBservice(Context context) {
		 // The Context argument is not used; the helper comes from the static accessor instead.
		 dbOpenHelper = DataBaseHelper.Instance();
	}

	/**
	 * 向数据库写入要下载的文件信息
	 * 
	 * @param info
	 *            下载对象
	 * @param percent
	 *            下载百分比
	 */
	public void addDownloadFile(DownloadInfo info, int percent) {
		// 首先判断该记录是否已经插入了，若插入了，则不再重复插入
		if (!isAdd(info)) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			// The cover stored in the row is always built from the vid, whatever cover the
			// DownloadInfo carries.
			String filecover = "http://v.polyv.net/uc/video/getImage?vid="+ info.getVid();
			String sql = "insert into Kc_DownloadVedios(uid,vid,courseid,contentid,contentname,contenttime,contentcover,status,percent,lasttime) values(?,?,?,?,?,?,?,?,?,?)";
			// The percent parameter is stored, not the info's own percent, and the values must
			// stay in the same order as the column list above.
			db.execSQL(sql, new Object[] { info.getUid(), info.getVid(),info.getCourseid(), info.getContentid(),info.getContentname(), info.getContenttime(),filecover, info.getStatus(),percent, info.getLasttime() });
		} 
	}

	 /**
     * 删除下载的文件及其记录
     * 
     * @param info
     * @param isUpdateCount
     */
    public void deleteDownloadFile(DownloadInfo info,boolean isUpdateCount) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Rows are matched on the same uid/contentid/courseid triple that isAdd checks, so one
		// call removes every copy of that video in the course.
		String sqldel="delete from Kc_DownloadVedios where uid=? and contentid=? and courseid=?";
    	db.execSQL(sqldel,
                new Object[]{ info.getUid(),info.getContentid(),info.getCourseid()});
    	// The local file is removed through the Polyv downloader looked up by vid, with the value
    	// 1 passed to both calls.
    	PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(info.getVid(), 1);
    	downloader.deleteVideo(info.getVid(), 1);
    	
    	// Runs after the delete, so an empty list means the video just removed was the course's
    	// last one.
    	List<DownloadInfo> downloadFiles = getDownloadFiles(info.getUid(), info.getCourseid(),false);
    	if (downloadFiles.size()<1) {
			//如果课程里头已经没有内容了，就直接删除该课程，返回到我的课程界面
			//删除数据库的记录
			String sql = "delete from Kc_DownloadCourses where uid=? and courseid=?";
			// The course row goes with its last video; message 100 then tells the download screen
			// to leave the course.
			db.execSQL(sql, new Object[] { info.getUid(), info.getCourseid() });
			//返回到我的课程界面，刷新课程，停留在课程界面
			if (DataResource.getInstance().mDownloadHandler != null) {
				DataResource.getInstance().mDownloadHandler.obtainMessage(100).sendToTarget();
			}
		}else{
			/*最后，再更新一次课程里头的下载总个数*/
			updateCourseCount(UserHelper.getInstance().getUserID(), info.getCourseid(), "", "", "1");
			// deleteDownloadCourse passes false, so bulk deletion sends no 200 message per file.
			if (isUpdateCount) {
				if (DataResource.getInstance().mDownloadHandler != null) {
					DataResource.getInstance().mDownloadHandler.obtainMessage(200).sendToTarget();
				}
			}
		}
    }
    
    /**
     * Does nothing unless the course row exists. Each video is deleted through deleteDownloadFile,
     * and the last of those already drops the course row and posts message 100. The explicit
     * delete afterwards covers a course that had no video rows.
     */
    public void deleteDownloadCourse(String uid,String courseid){
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    	HashMap<String, String> temp = isAddCourse(uid, courseid);
    	if (temp != null && temp.containsKey("uid")&&temp.containsKey("courseid")) {
    		List<DownloadInfo> downloadFiles = getDownloadFiles(uid, courseid,false);
			for (int i = 0; i < downloadFiles.size(); i++) {
				deleteDownloadFile(downloadFiles.get(i),false);
			}
			String sql = "delete from Kc_DownloadCourses where uid=? and courseid=?";
			db.execSQL(sql, new Object[] { uid, courseid });
		}
    }
    
    /**
     * 更新文件的下载百分比
     * 
     * @param info
     * @param percent
     */
    public void updatePercent(DownloadInfo info, int percent) {
		// If no row matches the triple, the update changes nothing and raises no error.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update Kc_DownloadVedios set percent=? where uid=? and contentid=? and courseid=?";
		db.execSQL(sql,
                new Object[]{ percent,info.getUid(), info.getContentid(),info.getCourseid()});
    }
    
    /**
     * 更新文件的下载状态
     * 
     * @param info
     * @param status
     */
    public void updateStatus(DownloadInfo info, int status) {
		// Same matching as updatePercent; the status value is stored as given.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update Kc_DownloadVedios set status=? where uid=? and contentid=? and courseid=?";
		db.execSQL(sql,
                new Object[]{ status,info.getUid(), info.getContentid(),info.getCourseid()});
    }
	
	/**
	 * 检查此条记录是否已经插入数据库
	 * 
	 * @param info
	 *            下载对象
	 * @return 返回是否记录被插入
	 */
	public boolean isAdd(DownloadInfo info) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "select vid,contentname,contenttime,status,percent,lasttime from Kc_DownloadVedios where uid=? and contentid=? and courseid=?";
		Cursor cursor = db.rawQuery(
				sql,
				new String[] {info.getUid(),info.getContentid(), info.getCourseid() });
		
		// Returns true only when exactly one row matches; zero rows, or several, give false.
		if (cursor.getCount() == 1) {
			//数据库中有说明该视频文件已经被插入
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}
	
	/**
	 * 判断当前这门课程是否已经被添加到我的下载
	 * @param uid
	 * @param courseid
	 * @return
	 */
	public HashMap<String,String> isAddCourse(String uid,String courseid){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Because of limit 1 the count is 0 or 1, so the result is null when the course is absent
		// and a one-row map otherwise.
		String sql = "select * from Kc_DownloadCourses where uid=? and courseid=? limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { uid, courseid });
		HashMap<String,String> result=null;
		if (cursor.getCount()==1) {
			// All column values are read as strings, including downloadcount.
			result=new HashMap<String, String>();
			while (cursor.moveToNext()) {
				result.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
				result.put("courseid", cursor.getString(cursor.getColumnIndex("courseid")));
				result.put("coursename", cursor.getString(cursor.getColumnIndex("coursename")));
				result.put("courseimg", cursor.getString(cursor.getColumnIndex("courseimg")));
				result.put("downloadcount", cursor.getString(cursor.getColumnIndex("downloadcount")));
				result.put("lasttime", cursor.getString(cursor.getColumnIndex("lasttime")));
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * 向我的下载页面添加课程信息
	 * @param uid
	 * @param courseid
	 * @param coursename
	 * @param courseimg
	 * @param downloadcount
	 */
	public void addToCourse(String uid,String courseid,String coursename,String courseimg,String downloadcount){
		try {
			// Inserts only when no row exists for uid/courseid. The lasttime column is set to
			// UtiltyHelper.NowTime(), not taken from the caller.
			if (isAddCourse(uid, courseid)==null) {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
				String sql = "insert into Kc_DownloadCourses(uid,courseid,coursename,courseimg,downloadcount,lasttime) values(?,?,?,?,?,?)";
				db.execSQL(sql,
		                new Object[]{ uid,courseid,coursename,courseimg,downloadcount,UtiltyHelper.NowTime()});
			}
		} catch (Exception e) {
			// Any exception, including from the insert, is caught and dropped here, so the caller
			// cannot tell whether the row was written.
			e.toString();
		}
	}
	
	/**
	 * Builds one map per course row of the user, with the same keys as isAddCourse; an empty list
	 * means no courses.
	 */
	public List<HashMap<String,String>> getMyDownloadCourses(String uid){
		List<HashMap<String,String>> infos=new ArrayList<HashMap<String,String>>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql="select uid,courseid,coursename,courseimg,downloadcount,lasttime from Kc_DownloadCourses where uid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uid) });
		while (cursor.moveToNext()) {
			HashMap<String, String> temp=new HashMap<String, String>();
			temp.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
			temp.put("courseid", cursor.getString(cursor.getColumnIndex("courseid")));
			temp.put("coursename", cursor.getString(cursor.getColumnIndex("coursename")));
			temp.put("courseimg", cursor.getString(cursor.getColumnIndex("courseimg")));
			temp.put("downloadcount", cursor.getString(cursor.getColumnIndex("downloadcount")));
			temp.put("lasttime", cursor.getString(cursor.getColumnIndex("lasttime")));
			infos.add(temp);// 将每条记录循环存入到list集合当中
		}
		
		cursor.close();
		return infos;
	}
	
	/**
	 * 更新课程中下载文件的数量
	 * @param uid
	 * @param courseid
	 * @param coursename
	 * @param courseimg
	 * @param downloadcount
	 */
	public void updateCourseCount(String uid,String courseid,String coursename,String courseimg,String downloadcount) {
		// If the row exists, the passed downloadcount is ignored and the count of all video rows
		// for the course is stored instead. For example, three video rows, finished or not, store
		// 3. The name and image are used only on the insert path.
		HashMap<String, String> data = isAddCourse(uid, courseid);
		if (data!=null) {
			int count = GetDownloadedVedio(uid, courseid,false).size();
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			String sql = "update Kc_DownloadCourses set downloadcount=? where uid=? and courseid=?";
			db.execSQL(sql,
	                new Object[]{ count,uid,courseid});
		}else{
			//在数据库中没有找到该课程记录，说明在下载的时候就没有把课程信息添加进去，先把课程信息添加进去
			addToCourse(uid, courseid, coursename, courseimg, downloadcount);
		}
	}
	
	public List<DownloadInfo> getDownloadFiles(String userid,
			String courseId, Boolean isFinish) {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql;
		// With isFinish true, only rows whose percent equals 100 are returned; otherwise every row
		// of the course is returned.
		if (isFinish) {
			sql = "select * from Kc_DownloadVedios where uid=?"
					+ " and courseid=? and percent='100'";
		} else {
			sql = "select * from Kc_DownloadVedios where uid=?"
					+ " and courseid=?";
		}
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userid), String.valueOf(courseId) });
		while (cursor.moveToNext()) {
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String vid = cursor.getString(cursor.getColumnIndex("vid"));
			String courseid = cursor.getString(cursor.getColumnIndex("courseid"));
			String contentid = cursor.getString(cursor.getColumnIndex("contentid"));
			String contentname = cursor.getString(cursor
					.getColumnIndex("contentname"));
			String contenttime = cursor.getString(cursor
					.getColumnIndex("contenttime"));
			String contentcover = cursor.getString(cursor.getColumnIndex("contentcover"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			String percent = cursor.getString(cursor.getColumnIndex("percent"));
			String lasttime = cursor.getString(cursor.getColumnIndex("lasttime"));
			// The third constructor argument is always an empty string here; all other fields come
			// from the row.
			DownloadInfo info = new DownloadInfo(uid, vid,"", courseid, contentid,
					contentname, contenttime,contentcover, status, percent,
					lasttime);
			infos.add(info);// 将每条记录循环存入到list集合当中
		}

		cursor.close();
		return infos;
	}

	/**
	 * 返回与特定的状态相关的下载对象
	 * 
	 * @param userid
	 * @param vstatus
	 * @return 返回状态码所对应的下载对象的集合
	 */
	public List<DownloadInfo> getDownloadFilesByStatus(String userid, int vstatus) {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "select * from Kc_DownloadVedios where uid=?"
				+ " and status=" + vstatus;
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userid) });
		while (cursor.moveToNext()) {
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String vid = cursor.getString(cursor.getColumnIndex("vid"));
			String courseid = cursor.getString(cursor.getColumnIndex("courseid"));
			String contentid = cursor.getString(cursor.getColumnIndex("contentid"));
			String contentname = cursor.getString(cursor
					.getColumnIndex("contentname"));
			String contenttime = cursor.getString(cursor
					.getColumnIndex("contenttime"));
			String contentcover = cursor.getString(cursor.getColumnIndex("contentcover"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			String percent = cursor.getString(cursor.getColumnIndex("percent"));
			String lasttime = cursor.getString(cursor.getColumnIndex("lasttime"));
			DownloadInfo info = new DownloadInfo(uid, vid,"", courseid, contentid,
					contentname, contenttime,contentcover, status, percent,
					lasttime);
			infos.add(info);// 将每条记录循环存入到list集合当中
		}

		cursor.close();
		return infos;
	}
	
	/**
     * 课程中视频的contentid集合，isFinish为true时只包含已经下载好了的视频
     * 
     * @return
     */
    public Set<String> GetDownloadedVedio(String uid, String cid,boolean isFinish) {
        // A set, so a contentid that appears in several rows is counted once; updateCourseCount
        // relies on this size.
        Set<String> result = new HashSet<String>();
        String sql;
        if (isFinish) {
        	sql = "select * from Kc_DownloadVedios where uid=?"
    				+ " and courseid=? and percent='100'";
		}else{
			sql = "select * from Kc_DownloadVedios where uid=?"
    				+ " and courseid=?";
		}
        sql = String.format(sql, uid, cid);
		// Reads through the readable database, unlike the other queries, and binds uid and course
		// id as parameters.
		Cursor c = dbOpenHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(uid), String.valueOf(cid) });
        while (c.moveToNext()) {
            result.add(c.getString(c.getColumnIndex("contentid")));
        }
        c.close();
        return result;
    }
}
