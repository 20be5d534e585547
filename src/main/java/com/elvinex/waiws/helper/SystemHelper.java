/*
 * Handles app self-update. GetServerVersion asks the server for version data and reports it to a
 * caller Handler, and its ApkUrl is the input DownLoadUpdateAndInstall takes.
 * DownLoadUpdateAndInstall downloads the APK on a background thread, checks that it is signed like
 * the installed app, and hands it to the system installer. Both methods answer through the
 * caller's Handler with message code 100 on success; the download path also sends 999 on any
 * failure.
 */
package com.elvinex.waiws.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elvinex.waiws.network.WSHttpRequest;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class SystemHelper {
    private static SystemHelper _sysHelper = null;

    private SystemHelper() {
    }

    /**
     * Creates the single instance on the first call; the class keeps no other state.
     */
    public static SystemHelper getInstance() {
        if (_sysHelper == null) {
            _sysHelper = new SystemHelper();
        }
        return _sysHelper;
    }

    public void GetServerVersion(final Context context, final Handler h) {
        String url = "api/System/SystemInfo";

        // Only a Success result whose Result field is the string "true" reaches h. Any other
        // result, a false Result or a parse error sends nothing, so the caller gets no reply in
        // those cases.
        WSHttpRequest.HttpGet(url, null, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                WSHttpRequest.TTHttpTask task = (WSHttpRequest.TTHttpTask) msg.obj;
                switch (task.result) {
                    case Success: {
                        try {
                            JSONObject info = (JSONObject) task.obj;
                            if (info.getString("Result").equals("true")) {
                                JSONObject data = info.getJSONObject("Data");
                                // Packs the reply into one message: what 100, arg1 the minimum
                                // version, arg2 the latest version, obj the APK URL.
                                h.obtainMessage(100, data.getInt("MinVersion"), data.getInt("Version"), data.getString("ApkUrl")).sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }, context, false);
    }

    public void DownLoadUpdateAndInstall(final String apkUrl, final Context context, final Handler h) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("下载中");
        pd.setCancelable(false);
        pd.show();
        // Download, check and launch run off the main thread; the progress dialog shown above is
        // passed to SyncDownloadFile.
        new Thread() {
            @Override
            public void run() {
                try {
                    String filepath = WSHttpRequest.BaseLocalPath + "/updata.apk";
                    File installfile = new File(filepath);
                    if (!installfile.exists()) {
                        installfile.createNewFile();
                    }
                    File file = WSHttpRequest.SyncDownloadFile(apkUrl, filepath, pd);
                    // The installer is never launched unless the package name and signatures match
                    // the running app. The thrown exception falls into the catch below, so h
                    // receives 999.
                    if (!isSignedAsThisApp(context, file)) {
                        throw new SecurityException("update package signature does not match");
                    }
                    sleep(3000);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                    // h gets 100 only after startActivity has returned without throwing.
                    h.obtainMessage(100).sendToTarget();
                    pd.dismiss();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                    h.obtainMessage(999).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Returns true only when the archive can be parsed, declares this app's package name, carries
     * at least one signature, and has a signature array equal to the installed one element by
     * element in order. If the app's own package cannot be found, NameNotFoundException propagates
     * to the caller.
     */
    private static boolean isSignedAsThisApp(Context context, File apk) throws PackageManager.NameNotFoundException {
        if (apk == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        return archive != null
                && context.getPackageName().equals(archive.packageName)
                && archive.signatures != null && archive.signatures.length > 0
                && Arrays.equals(archive.signatures, installed.signatures);
    }
}
