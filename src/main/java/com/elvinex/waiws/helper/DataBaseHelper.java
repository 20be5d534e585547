/*
 * Defines the app's SQLite database file and its five tables through the platform's
 * SQLiteOpenHelper: login records, chat users, downloaded courses, downloaded videos and teacher
 * messages. Instance() builds a shared helper lazily from the application context, while the
 * public constructor lets callers open the same file with their own context. Creation and upgrade
 * share one path, because onUpgrade reruns onCreate.
 */
package com.elvinex.waiws.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvinex.waiws.app.WSApplication;

public class DataBaseHelper
        extends SQLiteOpenHelper {
    private static DataBaseHelper dbInstance = null;
    private static final String DB_NAME = "waiws.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time it opens a database
     * stored with a lower version.
     */
    private static final int version = 11;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, version);
    }

    /**
     * Creates the shared helper on the first call and returns that same object on later calls.
     */
    public static DataBaseHelper Instance() {
        if (dbInstance == null) {
            dbInstance = new DataBaseHelper(WSApplication.getAppContext());
        }
        return dbInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 第一次运行则建立表格
        String sql = "CREATE TABLE IF NOT EXISTS Kc_Login" +
                "(pkid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid VARCHAR," +
                "token VARCHAR," +
                "rctoken VARCHAR," +
                "isVendorLogin INTEGER," +
                "lasttime DateTime)";
        db.execSQL(sql);

        String userssql = "CREATE TABLE IF NOT EXISTS Kc_ChatUsers" +
                "(pkid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid VARCHAR," +
                "username VARCHAR," +
                "userplatform VARCHAR," +
                "userimg VARCHAR," +
                "lasttime DateTime)";
        db.execSQL(userssql);

        String downloadcoursesql = "CREATE TABLE IF NOT EXISTS Kc_DownloadCourses" +
                "(pkid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid VARCHAR," +
                "courseid VARCHAR," +
                "coursename VARCHAR," +
                "courseimg VARCHAR," +
                "downloadcount VARCHAR," +
                "lasttime DateTime)";
        db.execSQL(downloadcoursesql);

        String downloadvediosql = "CREATE TABLE IF NOT EXISTS Kc_DownloadVedios" +
                "(pkid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid VARCHAR," +
                "vid VARCHAR," +
                "courseid VARCHAR," +
                "contentid VARCHAR," +
                "contentname VARCHAR," +
                "contenttime VARCHAR," +
                "contentcover VARCHAR," +
                "status INTEGER," +
                "percent VARCHAR," +
                "lasttime DateTime)";
        db.execSQL(downloadvediosql);

        String teachersql = "CREATE TABLE IF NOT EXISTS Kc_TeacherMessage" +
                "(pkid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid VARCHAR," +
                "groupid VARCHAR," +
                "senderid VARCHAR," +
                "sendername VARCHAR," +
                "message VARCHAR," +
                "lasttime DateTime)";
        db.execSQL(teachersql);
    }

    /**
     * Every CREATE statement uses IF NOT EXISTS, so an upgrade only adds tables missing from the
     * old file. Tables that already exist keep their old columns and rows, so a column added to
     * one of these statements never reaches an existing install.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //升级数据库
        onCreate(db);
    }

}
