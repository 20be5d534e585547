/*
 * Static helpers shared across screens: JSON string cleanup, time and duration formatting, dialogs
 * that answer through a Handler, image loading, screen starts and settings reads. Dialogs report
 * the choice as a Handler message, 1/0 for confirm and 100 with a payload for lists and photos,
 * not as a return value. The photo picker keeps its handler and crop flag in static fields, so a
 * picked photo goes only to the handler from the most recent ShowPhotoUploadSelectDlg call.
 */
package com.elvinex.waiws.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvinex.waiws.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;

import io.rong.imkit.RongIM;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 通用的静态工具方法：JSON 取值、时间格式、提示框、页面跳转、设置读取等。
 */
public class UtiltyHelper {

	/** 头像选择的请求码，由 BaseAct.onActivityResult 接收（0 和 1 已被各页面占用） */
	public static final int PHOTO_CAMERA = 2001;
	public static final int PHOTO_GALLERY = 2002;
	/** ShowPhotoUploadSelectDlg 的接收者和是否裁成正方形，选图返回时由 BaseAct 使用 */
	public static Handler mPhotoHandler;
	public static boolean mPhotoSquare;

	/**
	 * Time of the last back press that showed the exit hint; static, so shared by all Activities.
	 */
	private static long exitTime = 0;

	/** 服务器常用的时间格式，按从长到短的顺序尝试 */
	private static final String[] TIME_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd" };

	/** 地址为空或加载失败时显示灰色占位图 */
	private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
			.cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * null 和 JSON 的 "null" 都变成字面量 ""（调用处有按引用和 "" 比较的），其它原样返回。
	 */
	public static String HandleJsonEmpty(String s) {
		// Only the exact lowercase text "null" is mapped; "NULL" or " null" pass through
		// unchanged.
		if (s == null || s.equals("null")) {
			return "";
		}
		return s;
	}

	/**
	 * 取 key 对应的文字，缺少或为 null 时返回 ""。
	 */
	public static String ParseJsonStringData(JSONObject obj, String key) {
		// A missing key gives the "" fallback, and a JSON null may come back as the text "null",
		// which HandleJsonEmpty then turns into "".
		return HandleJsonEmpty(obj.optString(key, ""));
	}

	/**
	 * URL 参数编码（UTF-8），null 返回 ""。
	 */
	public static String urlCodeString(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String NowTime() {
		// Formats with the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 把服务器的时间文字转成 pattern 格式，认不出时原样返回。
	 */
	public static String parseTime(String src, String pattern) {
		// The first pattern that parses wins, and parse accepts a match on a prefix, so longer
		// patterns come first; otherwise a date with a time would match yyyy-MM-dd and lose the
		// time. A null src fails every parse and comes back as null.
		for (String p : TIME_PATTERNS) {
			try {
				Date d = new SimpleDateFormat(p).parse(src);
				return new SimpleDateFormat(pattern).format(d);
			} catch (Exception e) {
			}
		}
		return src;
	}

	/**
	 * 秒数转成 "X小时Y分钟"，不足一小时只显示 "Y分钟"。
	 */
	public static String Second2Date(int seconds) {
		// Leftover seconds are dropped: 3725 s is 62 minutes, giving "1小时2分钟"; 59 s gives "0分钟".
		int minutes = seconds / 60;
		if (minutes >= 60) {
			return minutes / 60 + "小时" + minutes % 60 + "分钟";
		}
		return minutes + "分钟";
	}

	/**
	 * 提示信息用 Toast，页面关闭后仍能看到。
	 */
	public static void AlertMsg(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示并返回一个读取框；不是 Activity 时无法显示，返回 null。
	 */
	public static ProgressDialog ShowLoadingDlg(Context ctx, String msg) {
		// Callers must handle null, for example when they pass an Application context.
		if (!(ctx instanceof Activity)) {
			return null;
		}
		return ProgressDialog.show(ctx, null, msg);
	}

	/**
	 * 确认框：确定发 1，取消发 0。不能用返回键跳过（强制升级依靠取消来关闭）。
	 */
	public static void ConfirmDlg(Context ctx, String msg, final Handler h) {
		new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// h must be non-null; the message runs on the thread that h belongs to.
						h.sendEmptyMessage(1);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						h.sendEmptyMessage(0);
					}
				}).show();
	}

	/**
	 * 没有播放权限时询问是否购买会员：购买发 1，取消发 0。
	 */
	public static void ConfirmBuyDlg(Activity act, final Handler h) {
		// Unlike ConfirmDlg this dialog is cancelable, so pressing back closes it with no message
		// sent.
		new AlertDialog.Builder(act).setMessage("您还不是会员，无法观看，是否现在购买会员？")
				.setPositiveButton("购买", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						h.sendEmptyMessage(1);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						h.sendEmptyMessage(0);
					}
				}).show();
	}

	/**
	 * 列表选择框，点中后发 100，obj 为所选序号。
	 */
	public static void ShowListViewDialog(List<String> items, final Handler h, Context ctx, String title) {
		new AlertDialog.Builder(ctx).setTitle(title)
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index arrives as an Integer in msg.obj and follows the order of
						// items.
						h.obtainMessage(100, which).sendToTarget();
					}
				}).show();
	}

	/**
	 * 头像来源选择：拍照或相册。选好的图片由 BaseAct.onActivityResult 存到
	 * WSHttpRequest.PhotoResultPath，再把 Bitmap 用 100 发给 h。square 为 true 时裁成正方形。
	 */
	public static AlertDialog ShowPhotoUploadSelectDlg(final Activity act, boolean square, Handler h) {
		// Stored before the dialog shows, because the picked photo returns later through the
		// Activity's onActivityResult, which has no other route to h.
		mPhotoHandler = h;
		mPhotoSquare = square;
		return new AlertDialog.Builder(act).setTitle("上传头像")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO_CAMERA);
						} else {
							act.startActivityForResult(new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_GALLERY);
						}
					}
				}).show();
	}

	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 before the cast rounds to nearest: 3dp at density 1.5 is 4.5, plus 0.5 gives
		// 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 状态栏高度（px）。
	 */
	public static int getStatusHeight(Activity act) {
		int id = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the system resource is absent, and then the height falls
		// back to 0 px.
		return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
	}

	public static void DisplayImageViewFromURL(String url, ImageView iv) {
		// ImageLoader must have been set up with init before this first runs.
		ImageLoader.getInstance().displayImage(url, iv, imageOptions);
	}

	public static void StartAct(Context ctx, Class<?> c) {
		StartAct(ctx, c, null);
	}

	public static void StartAct(Context ctx, Class<?> c, Bundle bundle) {
		Intent it = new Intent(ctx, c);
		if (bundle != null) {
			it.putExtras(bundle);
		}
		ctx.startActivity(it);
	}

	/**
	 * 读 MySeetingAct 保存在 "usersetting" 里的开关，没保存过为 false。
	 */
	public static boolean GetUserSetting(String key, Context ctx) {
		return ctx.getSharedPreferences("usersetting", Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static boolean ContainsUserSetting(String key, Context ctx) {
		// Tells a switch that was never saved apart from one saved as false, which GetUserSetting
		// cannot.
		return ctx.getSharedPreferences("usersetting", Context.MODE_PRIVATE).contains(key);
	}

	/**
	 * "userlocal" 里缺城市或科目时需要先选择地区。
	 */
	public static boolean isNeededLocal(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("userlocal", Context.MODE_PRIVATE);
		// A missing value and an empty one both count as not chosen.
		return preferences.getString("city", "").isEmpty() || preferences.getString("kemu", "").isEmpty();
	}

	/**
	 * 打开或关闭课程提醒推送，不保存设置。
	 */
	public static void OpenCourseAlert(boolean open, Context ctx) {
		if (open) {
			PushAgent.getInstance(ctx).enable();
		} else {
			PushAgent.getInstance(ctx).disable();
		}
	}

	/**
	 * 返回键：2 秒内按两次退出程序；其它键不处理。
	 */
	public static boolean onBackKeyDownForExit(int keyCode, KeyEvent event, Activity act) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// exitTime starts at 0, so the first press always shows the hint; presses at 0 ms and 1500
		// ms exit, presses at 0 ms and 2500 ms show the hint again.
		if (System.currentTimeMillis() - exitTime > 2000) {
			AlertMsg(act, "再按一次退出程序");
			exitTime = System.currentTimeMillis();
		} else {
			ExitAppUtils.getInstance().exit();
		}
		// Back is consumed on every press, so the Activity is never closed by it directly.
		return true;
	}

	/**
	 * 断开融云并清除连接标志。
	 */
	public static void disconnectRongyun(Context ctx) {
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().disconnect();
		}
		// The flag is cleared even when RongIM has no instance.
		DataResource.getInstance().setIsRcConnect(false);
	}
}
