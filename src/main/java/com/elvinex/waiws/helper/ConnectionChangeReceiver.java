/*
 * Reconciles the signed-in user's video downloads with the network whenever a connectivity
 * broadcast arrives. On Wi-Fi it stops the downloader for each row stored with status 4 and
 * rewrites that row to status 1. On a mobile connection it may stop the downloaders for status-1
 * rows and rewrite them to status 4. Rows are read and written through DownloadDBservice, and each
 * downloader is looked up by its row's vid. Nothing changes when no user is signed in.
 */
package com.elvinex.waiws.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.service.DownloadDBservice;

import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo=conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        DownloadDBservice downloadDBservice = new DownloadDBservice(context);
        // Wi-Fi is checked first, so when both networks report connected the Wi-Fi branch runs and
        // the mobile branch is skipped.
        if(wifiNetInfo.isConnected())
        {
            //如果用户已登录
            if (UserHelper.getInstance().IsAuth()) {
              //获取暂停的下载视频，改为等待下载
                 List<DownloadInfo> downloadInfos  = downloadDBservice.getDownloadFilesByStatus(UserHelper.getInstance().getUserID(), 4);
                 for (int i = 0;i<downloadInfos.size();i++)
                 {
                     // Both branches fetch the downloader by the row's vid with the same second
                     // argument, 1, and stop it before rewriting the row's status.
                     PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(downloadInfos.get(i).getVid(),1);
                     downloader.stop();
                     downloadDBservice.updateStatus(downloadInfos.get(i),1);
                 }
            }
        }
        else {
            // Mobile downloads are paused only when the user setting "isAllow4gdownloadOpened" is
            // off; with it on, running downloads continue. A device without a mobile radio has no
            // mobile network info.
            if (mobNetInfo != null && mobNetInfo.isConnected())
            {
                if (UserHelper.getInstance().IsAuth()) {

                    boolean isallowdownload4G = UtiltyHelper.GetUserSetting("isAllow4gdownloadOpened",context);
                    if (!isallowdownload4G)
                    {
                        //获取正在下载的视频，改为暂停
                        List<DownloadInfo> downloadInfos  = downloadDBservice.getDownloadFilesByStatus(UserHelper.getInstance().getUserID(),1);
                        for (int i = 0;i<downloadInfos.size();i++)
                        {
                            PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(downloadInfos.get(i).getVid(),1);
                            downloader.stop();
                            downloadDBservice.updateStatus(downloadInfos.get(i),4);
                        }
                    }
                }
            }
        }
    }
}
