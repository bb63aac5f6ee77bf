/*
 * Runs a microblog account-binding flow, Sina or Tencent as chosen by the twitter_type extra,
 * inside a WebView that starts at a URL built from string resources, vsapi.msServer and
 * vsapi.sSession. Pages call back through a JavaScript interface registered as "author". getToken
 * turns the returned credentials JSON into a provider callback URL and posts it to the handler,
 * which loads it in the WebView. getName reads the server's result code, stores the account name,
 * shows the outcome and finishes the activity. A progress dialog is shown while each page loads
 * and is dismissed when the page finishes or the activity finishes.
 */
package net.torverex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity {
	
	Intent intent;
	WebView webView;
	String WebUrl = null;
	private static String TAG = "BindActivity";
	public static final int MSG_LOAD_URL = 1000;
	private Handler handler;
	ProgressDialog dialog;
	/**
	 * Read from the launching intent; the defaults are Sina, bind only, and no recommendation.
	 */
	int twitter_type;
	int bind_type;
	int rcmd_type;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		twitter_type=getIntent().getIntExtra("twitter_type", TwitterUtils.TWITTER_TYPE_SINA);
		bind_type=getIntent().getIntExtra("bind_type",TwitterUtils.BIND_TYPE_BIND_ONLY);
		rcmd_type=getIntent().getIntExtra("rcmd_type", TwitterUtils.RECOMMEND_TYPE_NONE);
		
		webView = new WebView(this);
		dialog = new ProgressDialog(this);
		WebSettings settings = webView.getSettings();
		// Window features must be requested before content is added, so this has to stay ahead of
		// setContentView further down.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true); 
		if(TwitterUtils.TWITTER_TYPE_TENCENT==twitter_type){
			WebUrl =getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_tencent_twitter)+ vsapi.sSession;
			webView.loadUrl(WebUrl);
		}else{
			WebUrl =getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_sina_twitter)+ vsapi.sSession;
			webView.loadUrl(WebUrl);
		}
		webView.setWebViewClient(new WebViewClient() {
			// Every navigation is loaded in this same WebView, and returning true keeps it from
			// being handed to another app.
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dialog.setMessage("读取信息中，请稍等");
				// The show call is guarded so that redirects, which start several pages in a row,
				// reuse the one dialog.
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler shandler, SslError error) {
				Message msg =new Message();
				msg.what =1;
				msg.obj=WebUrl;
				shandler.sendMessage(msg);
				shandler.cancel();
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

		});
		// Page scripts reach getToken and getName through this object under the name "author".
		webView.addJavascriptInterface(new MyJavascriptInterface(), "author");
		setContentView(webView);
		// The handler is created in onCreate on the main thread, so its messages run there, not on
		// the thread that invokes the JavaScript interface.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_LOAD_URL) {
					String url = (String) msg.obj;
					webView.loadUrl(url);
				}else if(msg.what==1){
					String webUrl =(String)msg.obj;
					webView.loadUrl(webUrl);
				}
			}

		};

	}
	class MyJavascriptInterface {
		/**
		 * The string "0" means the provider step failed: a toast is shown and the activity closes.
		 * Any other value is parsed as JSON.
		 */
		public void getToken(String st) {
			if (!st.equals("0")) {
				String url = null;
				if (TwitterUtils.TWITTER_TYPE_TENCENT==twitter_type) {
					try{
					String token=new JSONObject(st).getString("token");  
					String openid=new JSONObject(st).getString("openid");
					String openkey=new JSONObject(st).getString("openkey");
					// Tencent credentials are sent back as token, openid and openkey query
					// parameters appended after the session.
					url=getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_tencent_callback)+ vsapi.sSession+"&token="+token+"&openid="+openid+"&openkey="+openkey;
					}catch(JSONException e){
						Log.e("error", e.getMessage());
					}
				} else {
					try{
						String token=new JSONObject(st).getString("token");
						Integer expires_in=new JSONObject(st).getInt("expires_in");
						String expire_in=String.valueOf(expires_in);
						String uid=new JSONObject(st).getString("uid");
						// Example: {"token":"t","expires_in":3600,"uid":"9"} produces a URL ending
						// in the session followed by &token=t&expires_in=3600&uid=9.
						url=getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_sina_callback)+vsapi.sSession+"&token="+token+"&expires_in="+expire_in+"&uid="+uid;
					}catch(JSONException e){
						Log.e("error", e.getMessage());
				}
				}
				// Only a successfully built URL is posted, tagged MSG_LOAD_URL so handleMessage
				// loads it.
				if (!TextUtils.isEmpty(url)) {
					Message msg = new Message();
					msg.what = MSG_LOAD_URL;
					msg.obj = url;
					handler.sendMessage(msg);

				}
			} else {
				Toast.makeText(BindActivity.this, "绑定出错",Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		/**
		 * The outcome follows ret_code. "200" means bound, "201" means the account is already
		 * bound elsewhere, and anything else, including a parse failure that leaves ret_code null,
		 * counts as failure. Every branch ends in finish().
		 */
		public void getName(String st){
			String name=null;
			String ret_code=null;
			try {
				JSONObject object=new JSONObject(st);
				ret_code=object.getString("ret_code");
				// ret_code is read before name, so a reply carrying ret_code "200" but no name
				// still takes the success branch, with name null.
				name=object.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if("200".equals(ret_code)){
				// A login-type binding refreshes account info. Otherwise a recommendation step
				// runs only when rcmd_type is not RECOMMEND_TYPE_NONE. In both cases the name is
				// stored below.
				if(TwitterUtils.BIND_TYPE_BIND_LOGIN==bind_type){
					AccountUtils.isFirstGet=false;
					AccountUtils.getAccountInfo();
					Toast.makeText(BindActivity.this,"微博登录成功", Toast.LENGTH_SHORT).show();
				}else if(rcmd_type!=TwitterUtils.RECOMMEND_TYPE_NONE){
					Toast.makeText(BindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
					Log.e("js671","rcmd_type:"+rcmd_type);
					TwitterUtils.twitterRecommend(BindActivity.this, true, twitter_type,bind_type,rcmd_type);
				}
				if(TwitterUtils.TWITTER_TYPE_TENCENT==twitter_type){
				TwitterUtils.setTencentTwitterName(name);
				}else if(TwitterUtils.TWITTER_TYPE_SINA==twitter_type){
					TwitterUtils.setSinaTwitterName(name);
				}
			}else if("201".equals(ret_code)){
				Toast.makeText(BindActivity.this, "该微博帐号已经被绑定，请使用该微博直接登录！", Toast.LENGTH_SHORT).show();
				Intent it=new Intent(BindActivity.this,Setting.class);
				startActivity(it);
			}else{
				Toast.makeText(BindActivity.this, "绑定失败",Toast.LENGTH_SHORT).show();
				Intent it=new Intent(BindActivity.this,Setting.class);
				startActivity(it);
			}
			finish();
		}
	}
	
	/**
	 * The progress dialog is dismissed here as well, so it does not stay attached to a closing
	 * window when a binding ends mid-load.
	 */
	public void finish(){
		super.finish();
		if (dialog.isShowing()) {
			dialog.dismiss();}
	}


}
