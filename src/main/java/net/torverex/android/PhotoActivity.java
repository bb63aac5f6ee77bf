/*
 * Shows a scenic zone's photo album in a WebView, with a tab menu leading to the zone's other
 * screens and a button for uploading a photo. init reads the zone id, flags and coordinates from
 * the launching Intent, builds the tabs, and loads photo.html from the server or, offline, from
 * HTML cached under "photo" plus the zone id. The page talks back through the bridge registered as
 * "PhotoActivity": it reads server, session and id, stores per-page photo JSON it later fetches
 * back, opens a large-image view and reports its position. Bridge calls post codes to the handler,
 * which makes every UI change on the main thread and drops messages once onDestroy clears isRun.
 */
package net.torverex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverex.android.maputils.MapUtil;
import net.torverex.android.util.ArUtils;
import net.torverex.android.util.ImageFileHelper;
import net.torverex.android.util.NetworkUtil;
import net.torverex.android.util.Sensor;
import net.torverex.android.util.VsapiServer;

/**
 *  电子相册/相片界面
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener, OnCustomViewItemClickListener{
	/**
	 * MenuLevel2菜单
	 */
	private MenuLevel2 customView;
	/**
	 * Rebuilt on every tab click; it stays null when the clicked tab only shows a toast or hands
	 * off to the traffic screen.
	 */
	private Intent intent2;
	private Intent superintent;
	private ImageButton leftBtn;
	private ImageButton picUpload,rightBtn;
	private TextView TextView_title,leftmsg;
	/**
	 * onActivityResult treats code 1 as a camera result and code 2 as a gallery pick.
	 */
	int requestCode1 = 1;
	int requestCode2 = 2;
	private int zoneId, ContentId;
	private String sName;
	private int ticketFlag, spotFlag;
	private double latitude, longitude;
	/**
	 * These codes start at 1000, away from the codes 1 to 4 that the bridge sends to the same
	 * handler.
	 */
	private static final int dis_msg=1000;
	private static final int dis_show=1001;
	private static final int set_index=1002;
	private static final int set_zoom=1003;
	boolean isRun=true;//是否需要把消息发送给handler处理
	
	private WebView webView;
	
	/**
	 * Static, so one list is shared by every instance and outlives any single activity; onDestroy
	 * clears it.
	 */
	static List<String[]> imgs;
	private CustomProgressDialog dialog;
	private boolean ARflag=false;
	
	String key;
	
	/**
	 * index is stored one-based by setIndex, so a page reporting index 0 of 12 is shown as "1/12".
	 */
	private int index = 0, length = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		dialog = CustomProgressDialog.createDialog(PhotoActivity.this);
		dialog.show(null);

		// 杀死后重启流程
		if (savedInstanceState != null) {
			// Restore path: VsapiServer reports back through the handler, whose MSG_VSAPI_STARTED
			// case then runs init.
			new VsapiServer(handler,this).execute(zoneId);
		} else {
			init();
		}
	}

	private void init() {
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Kept for the bridge's screen-size calls; for example a 1080-pixel-wide WebView at
		// density 3.0 reports 360.
		density = metric.density;

		superintent = getIntent();
		ticketFlag = superintent.getIntExtra("tieckt", 0);
		spotFlag = superintent.getIntExtra("spot", 0);
		latitude = superintent.getDoubleExtra("latitude", 0);
		longitude = superintent.getDoubleExtra("longitude", 0);
		ArUtils arutils = new ArUtils();
		// Together with Sensor.flag this decides which guide-tab icon add uses, and that icon
		// decides what the tab does.
		ARflag = arutils.getFlag(longitude, latitude);

		// Both ids fall back to -1 when the Intent lacks them.
		zoneId = superintent.getIntExtra("id", -1);
		ContentId = getIntent().getIntExtra("ContentId", -1);

		key = "photo" + zoneId;

		// Must run after spotFlag, ticketFlag and ARflag are read, because add chooses which tabs
		// to create from them.
		add();

		sName = superintent.getStringExtra("name");

		TextView_title = (TextView) findViewById(R.id.TextView_title);
		TextView_title.setVisibility(View.GONE);
		leftmsg = (TextView) findViewById(R.id.leftmsg);
		leftmsg.setVisibility(View.VISIBLE);

		leftBtn = (ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(this);

		rightBtn = (ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// flag is still false here, so the album page starts without zoom controls; the
		// large-image view switches them on.
		settings.setBuiltInZoomControls(flag);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		webView.addJavascriptInterface(new MyJavascriptInterface(), "PhotoActivity");

		if(NetworkUtil.isNetworkAvailable(this)){
			String url = "http://" + vsapi.msServer
					+ "/tsapi/html5/photo.html?session=" + vsapi.sSession
					+ "&id=" + zoneId;
			webView.loadUrl(url);
			Log.i("applog","/tsapi/html5/photo.html?id=" + zoneId);
		} else {
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {

					String path = null;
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
						Toast.makeText(PhotoActivity.this, "暂无网络！",
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
	
			}.execute("");
		}
	}
	
	/**
	 * 添加MenuLevel2菜单
	 */
	private void add() {
		// 创建CustomView对象
		customView = (MenuLevel2) findViewById(R.id.cv3);
		// 添加Tab
		customView.addTab("详情",
				Integer.valueOf(R.drawable.btn_zoneinfo), this);
		customView.addTab("相册",
				Integer.valueOf(R.drawable.th_menu_photo_p), this, true);
		if(ProjectConfig.traffic){
			customView.addTab(getResources().getString(R.string.traffic),
					Integer.valueOf(R.drawable.btn_traffic), this);
		}
		// 判断景点详情是否要显示周围景点
		if (spotFlag == 1) {
			// The AR icon is chosen only when both ARflag and Sensor.flag hold; otherwise the tab
			// gets menu_gps_n, which merely shows a toast when tapped.
			customView.addTab("导览",
					Integer.valueOf(ARflag && Sensor.flag ? R.drawable.btn_ar2 : R.drawable.menu_gps_n), this);
			customView.addTab("景点",
					Integer.valueOf(R.drawable.btn_sides), this);
		}
		// 判断景点详情是否要显示购票
		if (ticketFlag == 1) {
			customView.addTab("订票",
					Integer.valueOf(R.drawable.btn_buy), this);
		}

		picUpload = (ImageButton) findViewById(R.id.picUpload);
		picUpload.setOnClickListener(this);
	}

	// 由那个网页来跳转那个网页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns from the large-image view to the album only while flag is set; dis_show
		// then restores the menu and turns zoom off.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && flag && webView.canGoBack()) {
			webView.goBack();
			handler.sendEmptyMessage(dis_show);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.leftIcon) {
			if (flag && webView.canGoBack()) {
				webView.goBack();
				handler.sendEmptyMessage(dis_show);
			} else {
				finish();
			}

		}

		if (vid == R.id.picUpload) {

			// Uploading requires a signed-in account; otherwise the sign-up dialog is shown
			// instead.
			if (!AccountUtils.isSignned()) {
				AccountUtils.showSignUpDialog(this);
			} else {
				Imagedeal.getdeal().choose(1, this);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			try {
				if(requestCode == requestCode2 && resultCode==RESULT_OK){ //选择相册
					// A gallery pick is turned into a file path and sent with ContentId to
					// PicUploadActivity.
					Uri originalUri = data.getData(); // 获得图片的uri
					if(originalUri !=null){
						
						Intent intent = new Intent(this, PicUploadActivity.class);
						intent.putExtra("uri",
								ImageFileHelper.uriToRealPath(originalUri, this));
						intent.putExtra("id", ContentId);
						startActivity(intent);
					}
				}else if(requestCode == requestCode1 && resultCode == RESULT_OK){ //拍照
					Intent intent = new Intent(this, PicUploadActivity.class);
					// For a camera shot the photo URI comes from the value stored under "URI"; an
					// empty value means nothing was stored and no upload screen opens.
					String p=vsapi.getString(null, "URI", "");
					if(!p.equals("")){
						intent.putExtra("uri",
								ImageFileHelper.uriToRealPath(Uri.parse(p), this));
						intent.putExtra("id", ContentId);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				// Any failure while resolving the image ends in an error toast instead of a crash.
				Log.e("TAG", "e" + e.getMessage());
				Toast.makeText(this, "选择图片错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(CustomViewItemClickEvent event) {
		// Tabs are told apart by their icon resource; each matching branch fills intent2 and the
		// single check at the end starts it.
		int eicon = event.getIcon();
		intent2 = null;
		if (eicon == R.drawable.btn_zoneinfo) {
			intent2 = new Intent(this, ZoneInfoActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);// 景点的名称
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if (eicon == R.drawable.btn_traffic) {//交通出行
			// The traffic hand-off records MapUtil's result in restart, which onSaveInstanceState
			// writes into the saved state.
			restart=MapUtil.goToTraffic(this, ZoneInfoActivity.address);
			intent2 = null;
		}
		if (eicon == R.drawable.btn_ar2) {
			intent2 = new Intent(this, SiteArActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);// 景点的名称
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);

		}
		if (eicon == R.drawable.menu_gps_n) {
			String st = "";
			// menu_gps_n appears either when the device is outside the zone or when the sensor is
			// unsupported, so ARflag picks which message applies.
			if (!ARflag) {
				st = "不在景区是不可以使用的!";
			} else {
				st = "您的手机暂不支持AR导览!";
			}
			Toast.makeText(this, st, Toast.LENGTH_SHORT).show();
		}

		if (eicon == R.drawable.btn_sides) {
			intent2 = new Intent(this, SceneryList.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);// 景点的名称
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if (eicon == R.drawable.btn_buy) {
			intent2 = new Intent(this, YudingListActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}

		if (intent2 != null) {
			startActivity(intent2);
			// 窗口切换动画
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a true value is written; a false restart leaves the key absent.
		if(restart){
			outState.putBoolean("restart", restart);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed and isRun cleared so that later bridge messages no longer touch
		// these views.
		webView.setVisibility(View.GONE);
		webView.destroy();
		dialog.dismiss();
		isRun=false;
		if(imgs!=null){
			imgs.clear();
		}
		super.onDestroy();
	}
	
	float density = 0.0f;
	private boolean flag = false;
	/**
	 * Maps an album page number to the JSON the page handed over through addImg, so getJson can
	 * return it later.
	 */
	private Map<Integer, String> jsonDataList = new HashMap<Integer, String>();
	
	/**
	 * 网页调用安卓端
	 */
	class MyJavascriptInterface {

		public void dismiss(final String html) {
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);

			// A null html still dismisses the dialog but skips caching.
			if (html != null) {

				// 缓存网页
				new Thread(new Runnable() {
					@Override
					public void run() {
						vsapiData data = new vsapiData();
						data.mData = html.getBytes();
						vsapi.saveFile(key, data);
						Log.i("applog", "缓存网页：photo" + zoneId);
					}
				}).start();
			}
		}

		// 获取域名
		public String getDomainName() {
			return vsapi.msServer;
		}

		// 获取session
		public String getSession() {
			return vsapi.sSession;
		}

		// 获取景点id
		public String getId() {
			return zoneId + "";
		}

		// 开始加载网页
		public void loading() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}

		// 加载更多，没有照片
		public void noMore(String page) {
			Log.i("applog","第" + page + "页没有照片");
			Message msg = new Message();
			// Page "0" having no photos means the album is empty (code 4, no photos); any later
			// page means the end was reached (code 3, last page).
			if (page.equals("0")) {
				msg.what = 4;
			} else {
				msg.what = 3;
			}
			handler.sendMessage(msg);
		}

		// 获取相册对应页的数据
		public void addImg(String img, int page) {

			// Only the first JSON stored for a page is kept; later calls for the same page are
			// ignored.
			if (!jsonDataList.containsKey(page)) {
				jsonDataList.put(page, img);
			}
			Log.i("applog","page:" + page);
		}

		// 切换到大图
		public void jump(int index) {
			// 隐藏菜单
			handler.sendEmptyMessage(dis_msg);

			// 加载大图网页
			final String _url = "http://" + vsapi.msServer
					+ "/tsapi/html5/photoImageView.html?session="
					+ vsapi.sSession + "&id=" + zoneId + "&index=" + index;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(_url);
				}
			});
			Log.i("applog","/tsapi/html5/photoImageView.html?id=" + zoneId + "&index=" + index);

			// flag marks the large-image view as open; set_zoom then applies it to the zoom
			// controls on the main thread.
			flag = true;
			handler.sendEmptyMessage(set_zoom);

		};

		// 获取指定页数的照片url
		public String getJson(int page) {
			Log.i("applog","" + page);
			String data = "";

			// A page with no stored JSON returns an empty string rather than null.
			if (jsonDataList.containsKey(page)) {
				Log.i("applog",jsonDataList.get(page));
				data = jsonDataList.get(page);
			} else {
				Log.i("applog","null");
			}

			return data;
		}

		public void debug(String json) {
			Log.i("applog",json);
		}
		
		public int getScreenWidth(){
			// Converts the WebView's pixel size into density-independent units for the page's
			// layout.
			return (int) (webView.getWidth()/density);
		}
		
		public int getScreenHeight(){
			return (int) (webView.getHeight()/density);
		}
		
		public void setIndex(int index, int length){
			// Converts the page's zero-based index to the one-based number shown in leftmsg.
			PhotoActivity.this.index = index + 1;
			PhotoActivity.this.length = length;
			handler.sendEmptyMessage(set_index);
		}
	}

	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isRun){
				switch (msg.what) {
				case 1:// 开始加载照片
					if (NetworkUtil.isNetworkAvailable(PhotoActivity.this) == false) {

					}
					break;
				case 2:// 加载完成
					dialog.dismiss();
					break;
				case 3:// 已经是最后一页！
					dialog.dismiss();
					Toast.makeText(PhotoActivity.this, "已经是最后一页！",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:// 暂无相片！
					dialog.dismiss();
					Toast.makeText(PhotoActivity.this, "暂无相片！",
							Toast.LENGTH_SHORT).show();
					break;
				// Completes the restore path started in onCreate by running the normal setup.
				case StartActivity.MSG_VSAPI_STARTED:
					init();
					break;
				case dis_msg:
					// Hides the tab menu and upload button while the large image is shown, and
					// clears the position counter.
					customView.setVisibility(View.GONE);
					picUpload.setVisibility(View.GONE);
					leftmsg.setText("");
					break;
				case dis_show:	
					// Return to the album: restores the menu, clears flag and turns zoom controls
					// back off.
					customView.setVisibility(View.VISIBLE);
					picUpload.setVisibility(View.VISIBLE);
					flag = false;
					webView.getSettings().setBuiltInZoomControls(flag);
					leftmsg.setText("");
					break;
				case set_index:
					leftmsg.setText(index+"/"+length);
					break;
				case set_zoom:
					webView.getSettings().setBuiltInZoomControls(flag);
					break;
				default:
					break;
				}
			}
		}
	};
	private boolean restart=false;
}
