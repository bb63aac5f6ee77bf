/*
 * Shows the user's order list in a WebView, loaded from the server when the network is available
 * and otherwise from a copy cached under "order" plus the user id. Page scripts call back through
 * the bridge registered as "OrderListActivity": jump opens an order's detail page, dismiss hides
 * the progress dialog and re-caches the page HTML, and abolish routes through the handler to
 * cancel the order on a worker thread. Bridge calls arrive off the main thread, so they post
 * message codes to the handler: 1 shows the dialog, 2 dismisses it and 3 starts the cancel.
 * order_id is shared state: jump sets it and the cancel request sends it.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torverex.android.util.NetworkUtil;

/**
 * 我的订单列表
 */
public class OrderListActivity extends Activity{

	private ImageButton leftBtn;
	private ImageButton rightBtn;
	WebView webView;
	/**
	 * Holds the id passed to the most recent jump call, so a cancel always applies to the last
	 * order whose detail page was opened.
	 */
	private String order_id;// 当前点击的订单id
	/**
	 * The same key is used to save the page in dismiss and to read it back offline, so each user
	 * id has its own cached list.
	 */
	String key;
	
	private CustomProgressDialog dialog;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the dialog and WebView.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				dialog.show(null);
				break;
			case 2:
				dialog.dismiss();
				break;
			case 3:// 取消订单
				// Runs on the main thread because abolish shows the dialog and starts an
				// AsyncTask, which bridge threads should not do directly.
				abolish();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		leftBtn = (ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		
		rightBtn = (ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);
		
		key = "order" + vsapi.uUserID;
		
		dialog = CustomProgressDialog.createDialog(this);
		// Posting the show request, rather than calling it here, lets it run after onCreate
		// returns.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
		
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				
				// Online loads end here when the page reaches full progress; the offline branch
				// dismisses the dialog in its own onPostExecute instead.
				if (progress == 100) {					
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				
				super.onProgressChanged(view, progress);

			}
		});
		webView.addJavascriptInterface(new MyJavascriptInterface(), "OrderListActivity");

		if(NetworkUtil.isNetworkAvailable(this)){
			String url = "http://" + vsapi.msServer
					+ "/tsapi/ticket/orderlist.php?session=" + vsapi.sSession;
			webView.loadUrl(url);
			Log.i("applog","uid="+vsapi.uUserID +",/tsapi/ticket/orderlist.php");
		} else {
			// Offline path: the cached HTML is read and written back out on a worker thread, and
			// only the resulting path is loaded on the main thread.
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {

					String path = null;
					// Any exception while reading or saving the cached copy becomes a null path,
					// which onPostExecute reports to the user as no network.
					try {
						vsapiData data = new vsapiData();
						vsapi.getFile(key, data);
						String html = new String(data.mData);
						path = NetworkUtil.saveHtml(html, key);
					} catch (Exception e) {
						e.printStackTrace();
						path = null;
					}
					return path;
				}
	
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
	
					if (result != null) {
						webView.loadUrl(result);
					} else {
						Toast.makeText(OrderListActivity.this, "暂无网络！",
								Toast.LENGTH_SHORT).show();
					}

					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
	
			}.execute("");
		}
	}

	// 取消订单
	private void abolish() {
		dialog.show("正在取消订单...");
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				String url = "http://" + vsapi.msServer
						+ "/tsapi/ticket/ordercancel.php?session="
						+ vsapi.sSession + "&order_id=" + order_id;
				Log.i("applog","/tsapi/ticket/ordercancel.php?order_id=" + order_id);
				HttpURLConnection connection = null;
				try {
					URL _url = new URL(url);
					connection = (HttpURLConnection)_url.openConnection();
					InputStream inputStream = connection.getInputStream();
					InputStreamReader reader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(reader);
					
					// Only the first line of the response is read; the cancel counts as done only
					// when it equals "success" exactly, and null after a failure falls into the
					// failure toast.
					result = bufferedReader.readLine();
					
					bufferedReader.close();
					reader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				return result;
			}

			protected void onPostExecute(String result) {
				if ("success".equals(result)) {
					Toast.makeText(OrderListActivity.this, "取消成功！",
							Toast.LENGTH_SHORT).show();
					// Leaves the detail page for the list and reloads it with the dialog up;
					// WebChromeClient dismisses the dialog once progress reaches 100.
					webView.goBack();
					dialog.show(null);
					webView.reload();
				} else {
					Toast.makeText(OrderListActivity.this, "取消失败！",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				super.onPostExecute(result);
			};

		}.execute("");
	}

	// 由那个网页来跳转那个网页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through WebView history first; only when there is none does the activity take
		// the default action.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyJavascriptInterface {
		// 网页跳转
		public void jump(String id) {

			order_id = id;
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			final String url = "http://" + vsapi.msServer
					+ "/tsapi/ticket/orderinfo.php?session=" + vsapi.sSession
					+ "&order_id=" + order_id;
			// The bridge method runs off the main thread, so the load is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url);
				}
			});
			Log.i("applog","/tsapi/ticket/orderinfo.php?order_id=" + order_id);
		}

		public void debug(String s) {
			Log.d("applog","json="+s);
		}
		
		/**
		 * 网页加载完成
		 */
		public void dismiss(final String html){
			
			Message msg = new Message();
			msg.what= 2;
			handler.sendMessage(msg);
			
			// 缓存网页
			new Thread(new Runnable() {
				@Override
				public void run() {
					vsapiData data = new vsapiData();
					data.mData = html.getBytes();
					vsapi.saveFile(key, data);
					Log.i("applog","缓存网页：order"+vsapi.uUserNumber);
				}
			}).start();
		}
		
		/**
		 * 拨打电话
		 */
		public void call(String number){
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
			startActivity(intent);
		}
		
		/**
		 * 取消订单
		 */
		public void abolish(){
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}
	
}
