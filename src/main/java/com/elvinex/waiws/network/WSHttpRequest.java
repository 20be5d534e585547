/*
 * Sends the app's HTTP calls to one server and reports each outcome to an Android Handler as
 * message 1 carrying a TTHttpTask. HttpGet, HttpPost and UploadFile first check connectivity, then
 * build an AsyncHttpClient from a header map and queue the request. Each request's JSON handler
 * posts Success or Failed and then Finish, and it sits in the static waiting set from creation
 * until onFinish. SyncHttpGet and SyncDownloadFile instead block the calling thread and return
 * their result directly. Every request URL except the download's is BaseUrl plus "/" plus a
 * sub-path, and local files live under BaseLocalPath on external storage.
 */
package com.elvinex.waiws.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares the same base URL, paths and waiting set.
 */
public class WSHttpRequest {
	
	// Base URL for the server api.
	public static String BaseUrl = "http://www.service-host.example:8021";
	/**
	 * These paths are built from the external storage directory once, when the class is first
	 * loaded.
	 */
	public static String BaseLocalPath = Environment.getExternalStorageDirectory() + "/Waiws";
	public static String PhotoResultPath = Environment.getExternalStorageDirectory() + "/Waiws/temp.jpg";
	/**
	 * Unlike BaseUrl, this string carries no port and already ends with a slash, so a name is
	 * appended to it directly.
	 */
	public static String IconPath = "http://www.service-host.example/uploads/";
	private static String DownloadPath = BaseLocalPath + "/Download";
	// async-http 1.4.4 holds a response handler only weakly while its reply waits for the main
	// thread, so a garbage collection then loses the reply; each is kept here until onFinish.
	private static final java.util.HashSet<Object> waiting = new java.util.HashSet<Object>();
	/**
	 * Creates the download directory, with any missing parents, before returning its path, so a
	 * download can be written straight into it.
	 */
	public static String GetDownloadPath(){
		File file = new File(DownloadPath);
		if (!file.exists()){
			file.mkdirs();
		}
		return DownloadPath;
	}
	/**
	 * Service result task class.
	 */
	public static class TTHttpTask{
		/**
		 * Service running result enum value.
		 */
		public TTHttpResult result;
		/**
		 * Return result object.
		 */
		public Object obj;
	}
	/**
	 * Service running result enum.
	 */
	public enum TTHttpResult{
		/**
		 * Posting task is finished.
		 */
		Finish,
		/**
		 * Posting task success. 
		 */
		Success,
		/**
		 * Posting task failed.
		 */
		Failed,
	};
	
	/**
	 * Http GET method.
	 * @param url : API subURl
	 * @param header : Http header for auth_token.
	 * @param handler : Handler for processing service result.
	 * @param context : Context of android Application Context.
	 * @param showhub : If true, a progress hub will be displayed during requesting.
	 */
	public static void HttpGet(String url, HashMap<String, String> header, final Handler handler, final Context context, final boolean showhub)
	{
		
		// When offline, nothing is sent: the handler gets only a Failed task whose obj is the
		// string "offline", with no Finish message after it, and the user sees an alert.
		if (!WSHttpRequest.IsValidNetwork(context)) {
			
			TTHttpTask task = new TTHttpTask();
			task.result = TTHttpResult.Failed;
			task.obj = "offline";
			handler.obtainMessage(1, task).sendToTarget();
			UtiltyHelper.AlertMsg(context, "当前未链接到网络");
			
		}else{
			
			final String s = BaseUrl + "/" + url;
			AsyncHttpClient client = new AsyncHttpClient();
			
			// Each map entry is turned back into key=value text by its toString and then split
			// again. An auth_token entry keeps everything after its prefix, so auth_token=ab=c
			// sends ab=c. Any other entry is split on "=", and one with an empty value, such as
			// "k=", splits into a single piece and is dropped.
			if (header != null) {
				Iterator<?> i = header.entrySet().iterator();
				while(i.hasNext()) {
					Object o = i.next();
					String key = o.toString();
					if (key.startsWith("auth_token=")) {
						client.addHeader("auth_token", key.replace("auth_token=", ""));
					}else{
						String[] pk = key.split("=");
						if (pk.length >= 2) {
							client.addHeader(pk[0], pk[1]);
						}
					}
				}
			}
			
			// 300000 ms is five minutes, and it applies to this GET only; the POST and upload
			// clients keep the library default.
			client.setTimeout(300000);
			
			// Returns at once; the library runs the request in the background and calls onStart,
			// then onSuccess or onFailure, then onFinish.
			client.get (s, 
					new JsonHttpResponseHandler(){
						{ waiting.add(this); }
						
						// Belongs to this one request: it is created in onStart only when showhub
						// is true and is cancelled in onFinish.
						ProgressDialog pd = null;
						@Override
						public void onStart() {
							super.onStart();
							if (showhub) {
								pd = UtiltyHelper.ShowLoadingDlg(context, "读取中...");
							}
						}
						@Override
						public void onFinish() {
							super.onFinish();
							waiting.remove(this);
							if (pd != null) {
								pd.cancel();
							}
							// Finish is posted last, after the Success or Failed message, so a
							// receiver can treat it as the end of the request.
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Finish;
							task.obj = null;
							handler.obtainMessage(1, task).sendToTarget();
						}
						
						// Both success overloads post the parsed body unchanged, so a receiver
						// must check whether obj is a JSONArray or a JSONObject.
						@Override
						public void onSuccess(int statusCode, JSONArray response) {
							super.onSuccess(statusCode, response);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Success;
							task.obj = response;
							handler.obtainMessage(1, task).sendToTarget();
						}
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Success;
							task.obj = response;
							handler.obtainMessage(1, task).sendToTarget();
						}

						// Here obj is the raw response text rather than parsed JSON.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable e) {
							super.onFailure(statusCode, headers, responseBody, e);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Failed;
							task.obj = responseBody;
							handler.obtainMessage(1, task).sendToTarget();
						}
					}
					
			);
		}
		
	}
	/**
	 * Http POST method.
	 * @param url : API subURl
	 * @param params : Http post parameters for API.
	 * @param header : Http header for auth_token.
	 * @param handler : Handler for processing service result.
	 * @param context : Context of android Application Context.
	 * @param showhub : If true, a progress hub will be displayed during requesting.
	 */
	public static void HttpPost(String url, HashMap<String, String> params ,HashMap<String, String> header, final Handler handler, final Context context, final boolean showhub)
	{
		
		// Same offline path as HttpGet: one Failed task with obj "offline", and no Finish.
		if (!WSHttpRequest.IsValidNetwork(context)) {
			
			TTHttpTask task = new TTHttpTask();
			task.result = TTHttpResult.Failed;
			task.obj = "offline";
			handler.obtainMessage(1, task).sendToTarget();
			UtiltyHelper.AlertMsg(context, "当前未链接到网络");
			
		}else{
			
			final String s = BaseUrl + "/" + url;
			AsyncHttpClient client = new AsyncHttpClient();
			
			if (header != null) {
				Iterator<?> i = header.entrySet().iterator();
				while(i.hasNext()) {
					Object o = i.next();
					String key = o.toString();
					if (key.startsWith("auth_token=")) {
						client.addHeader("auth_token", key.replace("auth_token=", ""));
					}else{
						String[] pk = key.split("=");
						if (pk.length >= 2) {
							client.addHeader(pk[0], pk[1]);
						}
					}
				}
			}
			
			// Parameters go through the same key=value text round trip as the headers. Unlike
			// other keys, an auth_token entry is added even when its value is empty, because only
			// its prefix is stripped.
			RequestParams rp = new RequestParams();
			if (params != null) {
				Iterator<?> i = params.entrySet().iterator();
				while(i.hasNext()) {
					Object o = i.next();
					String key = o.toString();
					if (key.startsWith("auth_token=")) {
						rp.add("auth_token", key.replace("auth_token=", ""));
					}else{
						// a value keeps any "=" of its own; an empty value is left out
						String[] pk = key.split("=", 2);
						if (pk.length >= 2 && pk[1].length() > 0) {
							rp.add(pk[0], pk[1]);
						}
					}
				}
			}

			
			// Sent as a form body built from rp; the client gets no timeout of its own here.
			client.post (s, rp,
					
					new JsonHttpResponseHandler(){
						{ waiting.add(this); }
						
						ProgressDialog pd = null;
						@Override
						public void onStart() {
							super.onStart();
							if (showhub) {
								pd = UtiltyHelper.ShowLoadingDlg(context, "正在保存...");
							}
						}
						@Override
						public void onFinish() {
							super.onFinish();
							waiting.remove(this);
							Log.d("MyApp", "Done...");
							if (pd != null) {
								pd.cancel();
							}
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Finish;
							task.obj = null;
							handler.obtainMessage(1, task).sendToTarget();
						}
						
						@Override
						public void onSuccess(int statusCode, JSONArray response) {
							Log.d("MyApp", response.toString());
							super.onSuccess(statusCode, response);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Success;
							task.obj = response;
							handler.obtainMessage(1, task).sendToTarget();
						}
						
						// POST takes a JSON object through the two-argument overload, while
						// HttpGet and UploadFile override the one that also receives headers.
						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							super.onSuccess(statusCode, response);
							Log.d("MyApp", response.toString());
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Success;
							task.obj = response;
							handler.obtainMessage(1, task).sendToTarget();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable e) {
							super.onFailure(statusCode, headers, responseBody, e);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Failed;
							task.obj = responseBody;
							handler.obtainMessage(1, task).sendToTarget();
						}

						// When the error body parses as a JSON object, it lands here and obj is
						// that JSONObject, while the overload above gives a String. Receivers of
						// Failed must therefore handle both types, plus the "offline" string.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable e, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, e, errorResponse);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Failed;
							task.obj = errorResponse;
							handler.obtainMessage(1, task).sendToTarget();
						}
					}
					
			);
		}
	}
	/**
	 * Upload file method.
	 * @param filePath : Local file path.
	 * @param fileKey : field name of file.
	 * @param header : Http header for auth_token.
	 * @param url : API subURl
	 * @param context : Context of android Application Context.
	 * @param h : Handler for processing service result.
	 * @param showhub : If true, a progress hub will be displayed during requesting.
	 */
	public static void UploadFile(String filePath, String fileKey, HashMap<String, String> header, String url, final Context context, final Handler h, final boolean showhub)
	{
		if (!WSHttpRequest.IsValidNetwork(context)) {
			
			TTHttpTask task = new TTHttpTask();
			task.result = TTHttpResult.Failed;
			task.obj = "offline";
			h.obtainMessage(1, task).sendToTarget();
			UtiltyHelper.AlertMsg(context, "当前未链接到网络");
			
		}else{
			// If the file does not exist, put throws, the catch does nothing, and the request is
			// still sent without that field.
			File myFile = new File(filePath);
			RequestParams params = new RequestParams();
			
			try {
				params.put(fileKey, myFile);
			} catch (FileNotFoundException e1) {}
	
			AsyncHttpClient client= new AsyncHttpClient();
			
			ProgressDialog pd;
			pd = null;
			
			if (header != null) {
				Iterator<?> i = header.entrySet().iterator();
				while(i.hasNext()) {
					Object o = i.next();
					String key = o.toString();
					if (key.startsWith("auth_token=")) {
						client.addHeader("auth_token", key.replace("auth_token=", ""));
					}else{
						String[] pk = key.split("=");
						if (pk.length >= 2) {
							client.addHeader(pk[0], pk[1]);
						}
					}
				}
			}
			
			// The dialog is shown here, before the request is queued, rather than in onStart as in
			// HttpGet and HttpPost.
			if (showhub) {
				 pd = UtiltyHelper.ShowLoadingDlg(context, "文件上传中...");
			}
			
			final String s = BaseUrl + "/" + url;
			// The anonymous handler can only capture a final local, so pd, which is assigned
			// twice, is copied here.
			final ProgressDialog finalPd = pd;
			client.post (s, params,
					new JsonHttpResponseHandler(){
						{ waiting.add(this); }
						
						
						@Override
						public void onFinish() {
							super.onFinish();
							waiting.remove(this);
							if (finalPd != null) {
								finalPd.cancel();
							}
							// obj is left at its default of null, as in the other Finish messages.
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Finish;
							h.obtainMessage(1, task).sendToTarget();
						}
		
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Success;
							task.obj = response;
							h.obtainMessage(1, task).sendToTarget();
						}
		
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable e) {
							super.onFailure(statusCode, headers, responseBody, e);
							TTHttpTask task = new TTHttpTask();
							task.result = TTHttpResult.Failed;
							task.obj = responseBody;
							h.obtainMessage(1, task).sendToTarget();
						}
					}
					
			);
		}
	}
	/**
	 * Test if the network is available.
	 * @param context : Context of android Application Context.
	 */
	public static boolean IsValidNetwork(Context context)
	{
		// Passes the application context rather than the caller's context to ConnectionDetector,
		// whose answer is returned unchanged.
		ConnectionDetector cd = new ConnectionDetector(context.getApplicationContext());

		return cd.isConnectingToInternet();
	}
	/**
	 * Synchronous method for http get.
	 */
	public static JSONObject SyncHttpGet (String subUrl, HashMap<String, String> header) {
	
	
		// Starts as an empty object, and that is also what callers get for a non-200 status or any
		// exception, so a failure cannot be told apart from an empty server reply.
		JSONObject resultData = new JSONObject();
	
		try {
	
			// Blocks until the server answers, so this must not run on Android's main thread.
			HttpClient hc = new DefaultHttpClient();
	
			String url = BaseUrl + "/" + subUrl;
	
			HttpGet hg = new HttpGet(url);
	
			// Unlike the async methods, the token is read straight from the map's auth_token key;
			// a null map throws here and falls into the catch, giving the empty result.
			hg.setHeader("auth_token", header.get("auth_token"));
	
			HttpResponse rp = hc.execute(hg);
	
			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				InputStream inStream = rp.getEntity().getContent();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int BUFFER_SIZE = 4096;
				byte[] data = new byte[BUFFER_SIZE];
				int count = 0;
				// Copies the whole body into memory in chunks of 4096 bytes; toString then decodes
				// it with the platform's default charset.
				while((count = inStream.read(data,0,BUFFER_SIZE)) != -1)
				  outStream.write(data, 0, count);
	
				// A body that is not a JSON object throws here and also yields the empty result.
				resultData = new JSONObject(outStream.toString());
	
			}
		} catch (Exception e) {
			e.getMessage();
		}
		
		return resultData;
	}
	/**
	 * File downloading method.
	 * @throws Exception
	 */
	public static File SyncDownloadFile (String urlpath, String filepath, ProgressDialog pd) throws Exception{   
        // Returns null, with no network call, when external storage is not mounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
            // urlpath is used as a full URL and is not joined to BaseUrl.
            URL url = new URL(urlpath);   
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();   
            // Only connecting is limited, to 5000 ms; no read timeout is set here.
            conn.setConnectTimeout(5000);
            // The token comes from the UserHelper singleton instead of a header map.
            conn.setRequestProperty("auth_token", UserHelper.getInstance().getTokenstring());   
            if (pd != null) {
                // getContentLength gives -1 when the server sends no length, and that -1 then
                // becomes the dialog's maximum.
                pd.setMax(conn.getContentLength());   
			}
            InputStream is = conn.getInputStream();

    		File file = new File(filepath);
    		// Creates or overwrites the file at filepath; its directory must already exist, for
    		// example by calling GetDownloadPath first.
    		FileOutputStream fos = new FileOutputStream(file);   

    		BufferedInputStream bis = new BufferedInputStream(is);
    		byte[] buffer = new byte[1024];
    		int len;
    		int total=0;
    		while((len =bis.read(buffer))!=-1){
    			fos.write(buffer, 0, len);
    			// total counts the bytes written so far (after three full 1024-byte reads it is
    			// 3072) and drives the dialog's progress.
    			total+= len;
    			if (pd != null) {
                    pd.setProgress(total);
				}
    		}
    		fos.close();
    		bis.close();
    		is.close();
    		return file;
       }   
        
       return null;   
   }   

}
