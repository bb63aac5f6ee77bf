/*
 * Shows weibo entries one at a time inside a WebView page. onCreate loads the page from the server
 * when online, or offline from a copy cached with vsapi.getFile. The page calls back through
 * MyJavascriptInterface: getJsonData asks for the current entry, and dismiss hands over the page
 * HTML for caching. items comes from JsonDatas according to the "who" extra. index, shared by
 * onClick, show and handler, selects which JSON string is pushed to the page's show() function and
 * whose time and source fill the header.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;

import java.util.ArrayList;

import net.torverex.android.util.ImageFileHelper;
import net.torverex.android.util.JsonDatas;
import net.torverex.android.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboActivity extends BaseActivity implements View.OnClickListener {
	
	private WebView webView;
	private ImageButton leftBtn, rightBtn, last, next;
	private CustomProgressDialog dialog;
	private ArrayList<String> items;
	/**
	 * The same key is used to save the page HTML and to restore it offline.
	 */
	String key = "weibo";
	private int index;
	private Intent intent;
	private TextView wbTime, wbFrom;
	private String who;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weiboqingbao);
		dialog = CustomProgressDialog.createDialog(this);
		findView();		

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// A finished load only closes the progress dialog, through handler message 2.
				if(newProgress==100){
					handler.sendEmptyMessage(2);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// Page script reaches the methods of MyJavascriptInterface under the name "WeiboActivity".
		webView.addJavascriptInterface(new MyJavascriptInterface(), "WeiboActivity");
		if(NetworkUtil.isNetworkAvailable(this)){
			String url = "http://"+vsapi.msServer+"/tsapi/html5/twitterinfo.html";
			webView.loadUrl(url);	
		}else{
			// Offline path: the cached bytes are written out by NetworkUtil.saveHtml, and the
			// location it returns is loaded. Any exception yields null and the no-network toast.
			new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params) {
					try {
						vsapiData data = new vsapiData();
						vsapi.getFile(key, data);
						return NetworkUtil.saveHtml(new String(data.mData), key);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(result!=null){
						Log.e("js67", "result="+result);
						webView.loadUrl(result);
					}else{
						Toast.makeText(WeiboActivity.this, "暂无网络！", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
				
			}.execute("");
		}
		Intent intent = getIntent();
		who = intent.getStringExtra("who");
		// Any other or missing "who" leaves items null, so navigation taps only show a toast.
		if("weiboItems".equals(who)){
			items = JsonDatas.weiboItems;
		}else if("qwweiboItems".equals(who)){
			items = JsonDatas.qwweiboItems;
		}
		index = intent.getIntExtra("index", 0);
	}
	
	private void findView() {
		leftBtn = (ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);
		
		webView = (WebView) findViewById(R.id.webview);
		last = (ImageButton) findViewById(R.id.last);
		last.setOnClickListener(this);
		next = (ImageButton) findViewById(R.id.next);
		next.setOnClickListener(this);
		wbTime = (TextView) findViewById(R.id.wbTime);
		wbFrom = (TextView) findViewById(R.id.wbFrom);
	}

	@Override
	public void onClick(View v) {
		// The back icon still works when the list is empty.
		if((items==null||items.size()==0)&&v.getId()!=R.id.leftIcon){
			Toast.makeText(this, "暂无网络！", Toast.LENGTH_SHORT).show();
		}else{
			int vid = v.getId();
			if(vid==R.id.last){
				// index is clamped at both ends. For example, with 3 items, pressing next at index
				// 2 toasts and stays at 2, and pressing last at 0 stays at 0.
				index--;
				if(index<0){
					Toast.makeText(this, "已经是第一条微博", Toast.LENGTH_SHORT).show();
					index = 0;
				}else{
					show(index);
				}
			}
			if(vid==R.id.next){
				index++;
				if(index>=items.size()){
					Toast.makeText(this, "已经是最后一条微博", Toast.LENGTH_SHORT).show();
					index = items.size()-1;
			}else{
				show(index);
			}
		}
			if(vid==R.id.leftIcon){
				finish();
			}
		}
	}
	private void show(int index){
		if(items==null||items.size()==0){
			Toast.makeText(this, "暂无网络！", Toast.LENGTH_SHORT).show();
		}else{
			dialog.show(null);
			// JSONObject.quote turns the entry into a quoted, escaped JS string literal, so show()
			// receives the raw JSON text as one argument.
			webView.loadUrl("javascript:show("+JSONObject.quote(items.get(index))+")");
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 parses the current entry's "time" and "from". A missing key throws
			// JSONException and leaves the header as it was. Both cases end by dismissing the
			// dialog, so message 1 also closes the dialog that show() opened.
			switch (msg.what) {
			case 1:
				JSONObject object ;
				try {
					object = new JSONObject(items.get(index));
					wbTime.setText(object.getString("time"));
					wbFrom.setText(object.getString("from"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				dialog.dismiss();
				break;
			}
			Log.e("TAG", "G");
			dialog.dismiss();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		Log.i("js671","onDestroy");
	}
	/**
	 * Methods called from page script. Those that touch views go through runOnUiThread or the
	 * handler.
	 */
	class MyJavascriptInterface {
		
		
		public void getJsonData(){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show(index);
				}
			});
		}
		
		/**
		 * The HTML bytes (platform default charset) are saved on a new thread so the file write
		 * does not hold up the caller.
		 */
		public void dismiss(final String html){
			handler.sendEmptyMessage(2);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					vsapiData data = new vsapiData();
					data.mData = html.getBytes();
					vsapi.saveFile(key, data);
					Log.i("js671","缓存网页：weibo");
				}
			}).start();
			
		}
		
		public void debug(String s){
			Log.d("js671", s);
		}
		
		public void jump(String img){
			Log.i("js671", "himage:"+img);
			// One Intent is reused across taps, with its "image" extra overwritten each time. When
			// checkUrl fails, ".jpg" is appended; for example, "abc" becomes "abc.jpg".
			if(intent==null){
				intent = new Intent(WeiboActivity.this,ImageViewerActivity.class);
			}
			if(!ImageFileHelper.checkUrl(img)){
				intent.putExtra("image", img+".jpg");
			}else{
				intent.putExtra("image", img);
			}
			
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		}
	}
}
