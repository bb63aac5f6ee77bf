/*
 * Shows a zone's booking list in a WebView. Online, it loads the server's ticket-list page with
 * the zone id and session. Offline, it loads a copy cached under "yuding" plus the zone id. Page
 * script calls MyJavascriptInterface to open ReserveActivity for a product, open the dialer, or
 * hand back its HTML for caching. The progress dialog shown in onCreate is closed by handler
 * message 2, sent when loading finishes or the page calls dismiss.
 */
package net.torverex.android;

import android.content.Intent;
import android.net.Uri;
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

import net.torverex.android.util.NetworkUtil;

public class YudingListActivity extends BaseActivity {
	WebView webView;
	TextView TextView_title;
	CustomProgressDialog dialog;
	Intent intent;
	String key;
	private ImageButton leftBtn, rightBtn;

	/**
	 * Defaults to -1 when the "ContentId" extra is absent.
	 */
	int ContentId;
	int zoneId;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
	
		Intent intent = this.getIntent();
		String sName = intent.getStringExtra("name");
		TextView_title = (TextView) findViewById(R.id.TextView_title);
		TextView_title.setText(sName);
		
		leftBtn = (ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YudingListActivity.this.finish();
			}
		});
		rightBtn = (ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);
		
		webView = (WebView) findViewById(R.id.webview);
		dialog = CustomProgressDialog.createDialog(this);
		dialog.show(null);
		// A missing "id" extra gives zoneId 0 and the cache key "yuding0".
		zoneId = getIntent().getIntExtra("id", 0);
		ContentId = getIntent().getIntExtra("ContentId", -1);
		key = "yuding"+zoneId;

		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress==100){
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		webView.addJavascriptInterface(new MyJavascriptInterface(), "YudingListActivity");
		
		if(NetworkUtil.isNetworkAvailable(this)){
			// The session is passed as a query parameter. The logged URL omits it.
			String url = "http://"+vsapi.msServer+"/tsapi/ticket/ticketlist.php?zid="+zoneId+"&session="+vsapi.sSession;
			Log.e("TAG", "http://"+vsapi.msServer+"/tsapi/ticket/ticketlist.php?zid="+zoneId);	
			webView.loadUrl(url);
		}else{
			// Offline, the cached HTML is restored through NetworkUtil.saveHtml. Message 2 is sent
			// whether or not that worked, so the dialog never stays open.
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
						webView.loadUrl(result);
					}else{
						Toast.makeText(YudingListActivity.this, "暂无网络！", Toast.LENGTH_SHORT).show();
					}
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				
			}.execute("");
		}
	}
	
	/**
	 * Only message 2 is handled; it closes the progress dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 2:
				dialog.dismiss();
				break;
			}
		}
	};
	
	class MyJavascriptInterface {
		
		public void yuding(String productId){
			Log.i("js671",productId);	
			// One Intent is reused across bookings, and its "pid" extra is overwritten on each
			// call.
			if(intent == null){
				intent = new Intent(YudingListActivity.this,ReserveActivity.class);
			}
			intent.putExtra("pid", productId);
			startActivity(intent);

		}
		
		
		/**
		 * Closes the dialog and stores the page HTML under key on a new thread, for the offline
		 * path in onCreate.
		 */
		public void dismiss(final String html){
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					vsapiData data = new vsapiData();
					data.mData = html.getBytes();
					vsapi.saveFile(key, data);
					Log.i("js671","缓存网页：yuding"+zoneId);
				}
			}).start();
			
		}
		
		public void call(String number){
			Log.e("TAG", number);
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
			startActivity(intent);
			
		}
	}
}
