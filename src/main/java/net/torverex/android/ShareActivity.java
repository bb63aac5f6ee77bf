/*
 * Shows a web page through which the user posts to the microblog account chosen by the caller,
 * then closes itself. onCreate reads the twitter and content_type extras. When the network is up
 * it loads the page from the server; otherwise it loads a locally saved copy, fetched from vsapi
 * storage on a background task. The page calls back through MyJavascriptInterface, which script
 * sees under the name "ShareActivity". Its methods post numbered messages to handler, which shows
 * or hides the progress dialog or finishes the activity on the main thread.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;

import net.torverex.android.util.NetworkUtil;

public class ShareActivity extends Activity{

	private TextView TextView_title;
	private ImageButton leftBtn ,rightBtn;
	private WebView webView;
	/**
	 * Storage key under which dismiss caches the page HTML and from which the offline path reads
	 * it back.
	 */
	private String key = "share";
	
    private CustomProgressDialog dialog;
    public static final String KEY_TWITTER = "twitter";//分享应用的索引

    public static final String KEY_CONTENT_TYPE = "content_type";
    public static final String CONTENT_TYPE_SINA_ACTIVITY_RECOMMEND = "activity_recommend_sina";//新浪活动推荐
    public static final String CONTENT_TYPE_SINA_SELF_RECOMMEND = "self_recommend_sina";//新浪自己推荐
    public static final String CONTENT_TYPE_TENCENT_ACTIVITY_RECOMMEND = "activity_recommend_tencent";//腾讯活动推荐
    public static final String CONTENT_TYPE_TENCENT_SELF_RECOMMEND = "self_recommend_tencent";//腾讯自己推荐
    /**
     * Twitter type from the intent; 0 means the extra was absent, and onCreate then closes the
     * activity at once.
     */
    private int twitter;
    String content_type = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		dialog = CustomProgressDialog.createDialog(this);
		// On the online path this spinner stays up until the page script calls dismiss; on the
		// offline path onPostExecute hides it.
		dialog.show(null);
		findView();
		Intent it = getIntent();
		twitter = it.getIntExtra(KEY_TWITTER, 0);
		if(twitter == 0){
			finish();
			return;
		}
		
		content_type = it.getStringExtra(KEY_CONTENT_TYPE);
        //显示分享页
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
		// Script in the page reaches the inner class's public methods under the name
		// ShareActivity, so these method names are part of the page's contract.
		webView.addJavascriptInterface(new MyJavascriptInterface(),"ShareActivity");	
		
		if(NetworkUtil.isNetworkAvailable(this)){
			String url = "http://"+vsapi.msServer+"/tsapi/html5/share.html";
			webView.loadUrl(url);
			Log.i("url", "url is " + url);
		}else{
			
			// With no network, reads the cached HTML off the main thread, writes it out through
			// NetworkUtil.saveHtml and loads the returned location. Any exception leaves url null,
			// which shows the no-network toast instead.
			new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {
					String url =null;
					try {
						vsapiData html = new vsapiData();
						vsapi.getFile(key,html);
						String h  = new String(html.mData);
						
						url = NetworkUtil.saveHtml(h, key);					
					} catch (Exception e) {
						e.printStackTrace();
					}			
					return url;
				}
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result!=null) {
						
						webView.loadUrl(result);
					}else{
						Toast.makeText(ShareActivity.this, "暂无网络！", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			}.execute("");
		}
		
	}
	
	private void findView(){
		
		TextView_title = (TextView)findViewById(R.id.TextView_title);
		TextView_title.setText("发布微博");
		leftBtn = (ImageButton)findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		});
		rightBtn = (ImageButton)findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);
		webView =(WebView)findViewById(R.id.webview);
	}
	
    /**
     * Script-bridge calls do not run on the UI thread, so the interface posts messages here: 1
     * hides the spinner, 2 finishes the activity, 3 shows the spinner again.
     */
    private Handler handler = new Handler(){

    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		// onDestroy clears isRun, so messages that arrive after teardown touch neither the
    		// dialog nor the activity.
    		if(isRun){
	    		switch (msg.what) {
				case 1:
					Log.e("TAG",msg.what+"");
					dialog.dismiss();
					break;
					
				case 2:
					finish();
					break;
				case 3:
					dialog.show(null);
					break;

				default:
					break;
				}
    		}
    	};
    };
    boolean isRun = true;
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		isRun = false;
	}
	
	class MyJavascriptInterface {   //ShareActivity
		
        public String getServer() {
        	return vsapi.msServer;
        }
        
        /**
         * Besides returning the session, this shows the spinner through message 3, so the page's
         * later dismiss call is what hides it.
         */
        public String getSession() {
        	Message msg = new Message();
        	msg.what=3;
        	handler.sendMessage(msg);
			Log.i("js671", "getsession");
        	return vsapi.sSession;
        }
        
        public String getTwitter() {
			Log.i("js671", "twitter:"+ twitter);
			return twitter+"";
        }
    	
        public String getContentKey() {
			Log.i("js671", "debug="+ content_type);
			return content_type;
        }
        
        //模态隐藏转圈
        public void dismiss(final String html) {
        	// Hides the spinner. When the page passes non-empty HTML, saves it under key on a new
        	// thread so the offline path in onCreate can load it next time.
        	Message msg = new Message();
        	msg.what=1;
        	Log.e("TAG","msg"+msg.what);
        	handler.sendMessage(msg);
        	if(html!=null && !"".equals(html)){//缓存网页
            	new Thread(new Runnable() {
					@Override
					public void run() {
						vsapiData vsapidata = new vsapiData();
		            	vsapidata.mData = html.getBytes();
		            	vsapi.saveFile(key, vsapidata);
						Log.i("js671", "缓存网页："+key);
					}
				}).start();

        	}
        }
        
        //完成提交后返回
        public void finish() {
        	// Message 2 makes handler call the activity's own finish, not this method.
        	Message msg = new Message();
        	msg.what=2;
        	handler.sendMessage(msg);
        }
                
        public void debug(String info) {
			Log.i("js671", "debug="+ info);
        }        
    }
}
