/*
 * Keeps a list of live Activities behind one synchronized singleton so that all of them, or all
 * but one, can be finished together.
 */
package com.elvinex.waiws.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的页面（BaseFragmentAct 创建时加入、销毁时移除），用来整体关闭。
 */
public class ExitAppUtils {
	private static ExitAppUtils instance = new ExitAppUtils();
	private List<Activity> mActivityList = new ArrayList<Activity>();

	private ExitAppUtils() {
	}

	public static ExitAppUtils getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity act) {
		// Duplicates are kept; each delActivity call removes one occurrence.
		mActivityList.add(act);
	}

	public synchronized void delActivity(Activity act) {
		mActivityList.remove(act);
	}

	/**
	 * 关闭除 act 以外的所有页面。可能在融云的回调线程里调用，所以遍历副本。
	 */
	public synchronized void delActivityOverOne(Activity act) {
		for (Activity a : new ArrayList<Activity>(mActivityList)) {
			if (a != act) {
				a.finish();
			}
		}
	}

	/**
	 * 退出程序：关闭所有页面。
	 */
	public synchronized void exit() {
		// Passing null excludes no entry, so the a != act test lets every recorded Activity
		// finish.
		delActivityOverOne(null);
	}
}
