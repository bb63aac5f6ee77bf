/*
 * Splash screen that reads build flags into ProjectConfig, may show a start picture saved on the
 * SD card, and starts VsapiServer in the background. When VsapiServer posts MSG_VSAPI_STARTED to
 * m_handler, the activity starts the background service. It then schedules MSG_GO_NEXT_PAGE so the
 * splash lasts at least MIN_START_TIME. That message may start a download of a newer start
 * picture, then opens the lead page on first run or the main page otherwise, and finishes.
 */
package net.torverex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiFile;

import java.io.File;

import net.torverex.android.service.service;
import net.torverex.android.util.ImageFileHelper;
import net.torverex.android.util.SdCardTool;
import net.torverex.android.util.VsapiServer;

public class StartActivity extends BaseActivity {
	
	private static final String TAG = "StartActivity";
	private static final int MSG_GO_NEXT_PAGE = 1001;
	public final static  int MSG_VSAPI_STARTED = 10001;
	/**
	 * Minimum splash time in milliseconds, measured from start_time, which onCreate sets.
	 */
	private static final int MIN_START_TIME = 3000;
	private Intent intent ;
	private View view;
	/**
	 * Stays 0 while show runs, so the picture read is startpicture/0.jpg, the same file
	 * downloadLogo writes; downloadLogo later sets this field to the stored id.
	 */
	private int aFileId = 0;
	private int aiContentID=77091;			//启动图id
	private int aiType=3;						//启动图类型
	private static final String aFileIdKey = "aFileId";
	private vsapiFile aFile;
	private Handler m_handler = null;
	private long start_time =0;
	/**
	 * Set by show when the picture file is missing, so getFileId resets the stored id and the next
	 * download is not skipped.
	 */
	private boolean startPhoto_isnohave = false;
	public  static final String STATUS  = "status";
	public static String  broadcastIntent = "service";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		readSetting();
		m_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what){
				case MSG_GO_NEXT_PAGE:{
					ImageFileHelper.md();
					if(ProjectConfig.download_start){
						downloadLogo();
					}
					startNextPage();
				}
					break;
				case MSG_VSAPI_STARTED:{
					Intent locService = new Intent(StartActivity.this,
							service.class);
					StartActivity.this.startService(locService);
					// The service is started even when the activity is finishing; only the page
					// switch is skipped.
					if(isFinishing())
						break;
					// Example: if vsapi became ready after 1200 ms, the next page is posted with
					// an 1800 ms delay; after 3500 ms it is posted at once.
					long vsapi_start_time = System.currentTimeMillis()  - start_time;
					if(MIN_START_TIME < vsapi_start_time){
						sendEmptyMessage(MSG_GO_NEXT_PAGE);
					}else
							sendEmptyMessageDelayed(MSG_GO_NEXT_PAGE, MIN_START_TIME - vsapi_start_time);
				}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
				
			}
		};
		view = findViewById(R.id.ImageView_logo);
		start_time = System.currentTimeMillis();
		if(ProjectConfig.show_start){
			show();
		}
		 new VsapiServer(m_handler, this).execute(new Integer[] {0});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending page switch so a destroyed splash does not open the next page.
		m_handler.removeMessages(MSG_GO_NEXT_PAGE);
		super.onDestroy();
	}
	
	/**
	 * 启动下一个页面
	 */
	private void startNextPage(){
		// An empty first_time value marks the first launch. The value is set before the lead page
		// opens, so later launches go to MainActivity. When show_lead is false the value is left
		// unwritten.
		if(vsapi.getString(STATUS, "first_time", "").equals("") && ProjectConfig.show_lead){//第一次，进入启动页
			vsapi.setString(STATUS, "first_time", "no_first_time");
			intent = new Intent(StartActivity.this, LeadPageActivity.class);
		}else{
			intent = new Intent(StartActivity.this, MainActivity.class);
		}
		startActivity(intent);
		StartActivity.this.overridePendingTransition(R.anim.left_to_right,  R.anim.right_to_left); 
		StartActivity.this.finish();	
		
	}
	
	/**
	 * 显示启动图片
	 */
	private void show(){
		String s = vsapi.sHomeDir;
		// Falls back to a fixed SD card path when vsapi has no home directory.
		String filePath = (s != null) ? s + "/startpicture/" + aFileId + ".jpg" : "/sdcard/android/startpicture/" + aFileId
				+ ".jpg";
		Log.i(TAG, "filePath=" + filePath);
		// 如果SD卡不存在或无法使用，则无法显示下载的启动图片
        if (SdCardTool.IsCanUseSdCard()) {
        	File file = new File(filePath);
        	if(file.exists()){
        		Log.i(TAG, "显示从服务器下载的启动图片：" + filePath);
        		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        		Drawable drawable = new BitmapDrawable(bitmap);
        		view.setBackgroundDrawable(drawable);
        	}else{
        		startPhoto_isnohave=true;
        	}
        }
		 		
	}
	
	/**
	 * 下载启动图片 
	 */
	private void downloadLogo(){
		aFileId = getFileId();
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				int ret = 0;
				// Reads the first file entry for the fixed content id and type. The picture is
				// downloaded only when its id differs from the one last stored; otherwise ret is
				// -1 and nothing is recorded.
				ret = vsapi.filesOpen(aiContentID, aiType);
				Log.i(TAG, "vsapi.filesOpen(" + aiContentID + "," + aiType + ")=" + ret);
				aFile = new vsapiFile();
				vsapi.filesRead(aFile);
				vsapi.filesClose();
				Log.i(TAG, "aFile.id=" + aFile.id);
				if (aFile.id != aFileId) {
					String s = vsapi.sHomeDir;
					String filePath = (s != null) ? s + "/startpicture/0.jpg" : "/sdcard/android/startpicture/0.jpg";
					Log.i(TAG, "filePath=" + filePath);
					ret = vsapi.httpGet(aFile.sURL, null, filePath, 1, 0);
					Log.i(TAG, "下载返回：" + ret);
				}else{
					ret = -1;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The new id is stored only when httpGet returns zero. A failed download leaves
				// the old id, so a later launch downloads again.
				if (result == 0) {
					vsapi.setString(STATUS, aFileIdKey,aFile.id+ "");
					Log.i(TAG, "update aFileId=" + aFile.id);
				}
				aFile=null;
			}
		}.execute(0);
	}
	
	private int getFileId() {
		int aFileId = 0;
		// A missing picture forces the stored id to "0" and returns 0, so downloadLogo fetches
		// again unless the server's id is also 0.
		if(startPhoto_isnohave){
			vsapi.setString("status", aFileIdKey, "0");
		}else{
			aFileId = Integer.parseInt(vsapi.getString("status", aFileIdKey, "0"));
		}
		Log.i(TAG, "aFileId=" + aFileId);
		return aFileId;
	}
	
	/**
	 * 读取配置文件
	 */
	private void readSetting(){
		// Must run before show and before the flag checks in onCreate and the handler, since they
		// read these ProjectConfig fields. The location bounds are loaded only when limit_location
		// is set.
		ProjectConfig.show_start = getResources().getBoolean(R.bool.show_start);
		ProjectConfig.download_start = getResources().getBoolean(R.bool.download_start);
		ProjectConfig.show_lead = getResources().getBoolean(R.bool.show_lead);
		ProjectConfig.show_about = getResources().getBoolean(R.bool.show_about);
		ProjectConfig.show_devote = getResources().getBoolean(R.bool.show_devote);
		ProjectConfig.show_roducts = getResources().getBoolean(R.bool.show_roducts);
		ProjectConfig.limit_location = getResources().getBoolean(R.bool.limit_location);
		if(ProjectConfig.limit_location ){
			ProjectConfig.limit_range = getResources().getString(R.string.limit_range);
			ProjectConfig.limit_lat_n = getResources().getString(R.string.limit_lat_n);
			ProjectConfig.limit_lon_w = getResources().getString(R.string.limit_lon_w);
			ProjectConfig.limit_lat_s = getResources().getString(R.string.limit_lat_s);
			ProjectConfig.limit_lon_e = getResources().getString(R.string.limit_lon_e);
			ProjectConfig.limit_lat = getResources().getString(R.string.limit_lat);
			ProjectConfig.limit_lon = getResources().getString(R.string.limit_lon);
			ProjectConfig.limit_addr = getResources().getString(R.string.limit_addr);
		}
		ProjectConfig.MapType = getResources().getString(R.string.MapType);
		ProjectConfig.traffic = getResources().getBoolean(R.bool.traffic);
	}

}
