/*
 * Runs once per process start: installs the crash handler, registers a connectivity-change
 * receiver, configures the shared image loader, sets up and starts the Polyv video SDK service,
 * and initialises RongIM. The application context is kept in a static field so code without its
 * own Context can reach it through getAppContext. initImageLoader chains straight into
 * initPolyvClient, so image-loader setup and video-client setup always run together. onTerminate
 * undoes the two long-lived registrations: the SDK service and the receiver.
 */
package com.elvinex.waiws.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.elvinex.waiws.helper.ConnectionChangeReceiver;
import com.elvinex.waiws.helper.CrashHandler;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.service.PolyvService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.rong.imkit.RongIM;

import java.io.File;

public class WSApplication extends Application {
    /**
     * Null until onCreate runs; getAppContext returns whatever is stored here.
     */
    private static Context context;
    public static int QYClientVersion = 1200;
    /**
     * Kept so onTerminate unregisters the very instance that registerNetReceiver registered.
     */
    private ConnectionChangeReceiver myReceiver;

    @Override
    public void onTerminate() {
        super.onTerminate();
        //停止SDK的服务
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        client.stopService(getApplicationContext(), PolyvService.class);
        unregisterReceiver(myReceiver);//取消监听
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        CrashHandler mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.setCustomCrashHandler(context);
        Log.d("TT", "Init TT Application");
        registerNetReceiver();  // 在Application中注册broadcast receiver
        initImageLoader(context);
        RongIM.init(this);
    }

    public static Context getAppContext() {
        return WSApplication.context;
    }

    /**
     * Worker threads run at priority 3 (NORM_PRIORITY 5 minus 2), the memory cache keeps one size
     * per image, disc-cache file names are MD5 hashes, and the most recently queued task is served
     * first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        initPolyvClient(context);
    }

    private static void initPolyvClient(Context context) {
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        client.setConfig("POLYV_SDK_CONFIG_PLACEHOLDER");
        // Downloads go under the Vedio subfolder of the path returned by
        // WSHttpRequest.GetDownloadPath().
        client.setDownloadDir(new File(WSHttpRequest.GetDownloadPath()+"/Vedio"));
        // 初始化数据库服务
        client.initDatabaseService(context);
        client.initCrashReport(context);
        //服务在onTerminate中停止
        client.startService(context, PolyvService.class);
    }
    
    private void registerNetReceiver() {
        // 实例化IntentFilter对象
        IntentFilter filter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        myReceiver = new ConnectionChangeReceiver();
        //registerReceiver()用来将创建的接收器注册到系统中
        registerReceiver(myReceiver, filter);
    }

}
