/*
 * Shows one zone's detail page in a WebView, with a bottom tab bar for photos, traffic, sites,
 * booking and a map. init reads the zone from the launching intent and loads a server-built HTML5
 * page, or, when offline, the copy of that page cached through vsapi under key. The page's script
 * calls MyJavascriptInterface on a WebView background thread to report ticket availability, store
 * tweet JSON in JsonDatas, cache the rendered HTML and drive paging. Those callbacks post numbered
 * messages to handler, which updates the dialog, toasts and tabs on the UI thread until onDestroy
 * clears isRun. Tab taps arrive in onClick and start the matching screen.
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
import com.fenmeto.jni.vsapiTwitter;

import net.torverex.android.maputils.MapUtil;
import net.torverex.android.util.JsonDatas;
import net.torverex.android.util.NetworkUtil;
import net.torverex.android.util.VsapiServer;

/*
 * 区的详细信息，标题，内容，地址，电话，图片，门票购买，景点，地图，交通  的链接集成
 */
public class ZoneInfoActivity extends BaseActivity implements OnCustomViewItemClickListener {
	
	private static final String TAG = "ZoneInfoActivity";
	private int ContentId;
	private CustomProgressDialog dialog; 
	private MenuLevel2 customView; //自定义底部图标栏
	private TextView TextView_title;
	private ImageButton leftBtn;
	private ImageButton rightBtn;
	private WebView webView;
	private LazyScrollView lazyScrollView;
	private static final String pixel = "240x320";
	private Intent intent2;
	private Intent intent_ticket;
	private Intent intent_weibo;
	private final int TICKET=7;
	private String sName;
	private int twitterId=0;
	/**
	 * Cache key "zone"+zoneId, set in init; the offline branch of init reads the page under it and
	 * save() writes the page under it.
	 */
	String key;
	
	private double latitude;
	private double longitude;
	private int zoneId;
	/**
	 * Static, so it holds the address of the zone opened most recently; the traffic tab passes it
	 * to MapUtil.goToTraffic.
	 */
	public static String address;
	
	/**
	 * Cleared in onDestroy so that messages which background tasks post later are ignored.
	 */
	private boolean isRun=true;
	private boolean isNoMore=false;//是否已是最后一页
	
	private int ticketFlag=0;//是否有门票，1或去
	/**
	 * Becomes 1 once sitesOpen reports at least one site; it is forwarded as the "spot" extra to
	 * the photo, site-list and booking screens.
	 */
	private int spotFlag=0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotinfo);
        
        // The dialog stays up until the page reaches 100% progress (message 2), save2 or beginLoad
        // runs, or the offline load fails.
        dialog = CustomProgressDialog.createDialog(this);
        dialog.show(null);
        // On restore, init is not called here; it runs only when handler receives
        // MSG_VSAPI_STARTED.
        if(savedInstanceState!=null){
				new VsapiServer(handler,this).execute(new Integer[]{zoneId});
		}else{
			init();
		}
    }
    
    /**
     * Message codes: 1 tweets-saved toast, 2 hide the dialog, 3 hide it and show a fetching toast,
     * 4 last-page toast, 5 ask the page for the next page, MSG_VSAPI_STARTED run init, TICKET add
     * the booking tab.
     */
    private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(isRun){
				switch (msg.what) {
				case 1:
					Toast.makeText(ZoneInfoActivity.this,getResources().getString(R.string.get_twitter_ed), Toast.LENGTH_SHORT).show();
					break;
				case 2:dialog.dismiss();
					break;
				case 3:dialog.dismiss();
					Toast.makeText(ZoneInfoActivity.this,getResources().getString(R.string.get_twitter_ing), Toast.LENGTH_SHORT).show();
					break;
				case 4:Toast.makeText(ZoneInfoActivity.this,getResources().getString(R.string.last_page), Toast.LENGTH_SHORT).show();	
					break;
				case 5:load();
					break;
				case StartActivity.MSG_VSAPI_STARTED:init();
					break;
				// Sent from getTicket, which runs off the UI thread, so the tab is added here
				// instead.
				case TICKET:	customView.addTab(getResources().getString(R.string.book), R.drawable.btn_buy, ZoneInfoActivity.this);
					break;
				}
			}
		}
	};

	private boolean restart=false;
    
	/**
	 * The intent extras are read before add() because add's background site check uses zoneId.
	 */
	private void init(){
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		address = getIntent().getStringExtra("address");
		zoneId=getIntent().getIntExtra("id", -1);
		ContentId=getIntent().getIntExtra("ContentId", -1);
		//缓存网页用的键
		key = "zone"+zoneId;
		add();
		TextView_title=(TextView) findViewById(R.id.TextView_title);
		sName=getIntent().getStringExtra("name");
		TextView_title.setText(sName);
		leftBtn=(ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		rightBtn=(ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setVisibility(View.GONE);
		webView=(WebView) findViewById(R.id.webview);
		lazyScrollView=(LazyScrollView) findViewById(R.id.lazyS);
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript has to be enabled for the page to call MyJavascriptInterface, which the page
		// sees under the name "SpotInfoActivity".
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);		
		webView.addJavascriptInterface(new MyJavascriptInterface(), "SpotInfoActivity");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100){
					Message msg=new Message();
					msg.what=2;
					handler.sendMessage(msg);
				}				
				super.onProgressChanged(view, newProgress);
			}
		});
		// sName is URI-encoded because zone names can hold spaces or non-ASCII characters that
		// would break the query string.
		String url = "http://"+vsapi.msServer + "/tsapi/html5/zonepage.php?" + "session="+ vsapi.sSession+"&zone=" + zoneId +"&pixel="+pixel+"&fdName="+Uri.encode(sName);
		Log.i(TAG, "zonepage zone=" + zoneId + "&pixel=" + pixel);
		if(NetworkUtil.isNetworkAvailable(this)){
			webView.loadUrl(url);
		}else{
			// Offline path: the cache read runs in the background, and onPostExecute loads
			// whatever location saveHtml returns.
			new AsyncTask<String, String, String>(){
				@Override
				protected String doInBackground(String... params) {
					String str = null;
					try {
						vsapiData mVsapiData = new vsapiData();
						vsapi.getFile(key, mVsapiData);
						// Any failure in getFile, the byte decode or saveHtml is caught, so str
						// stays null and onPostExecute shows the network error.
						str = NetworkUtil.saveHtml(new String(mVsapiData.mData), key);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return str;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (null != result) {
						webView.loadUrl(result);
					} else {
						Toast.makeText(ZoneInfoActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}
			}.execute("");
		}
		// Clears tweet data left by an earlier screen before the page's save and save2 callbacks
		// add new data.
		JsonDatas.clear();
	}
	private void load(){
		// Runs the page's show() function, which loads the next page of tweets.
		webView.loadUrl("javascript:show()");
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it cannot outlive the window.
		dialog.dismiss();
		super.onDestroy();		
		JsonDatas.clear();
		isRun=false;
	}
	
	/**
	 * The detail tab is added first and selected. The site tab is added only after the background
	 * check returns, so it can appear after the map tab; the booking tab comes even later, when
	 * the page reports tickets.
	 */
	private void add(){
		customView = (MenuLevel2) findViewById(R.id.cv3);
		customView.addTab(getResources().getString(R.string.detail), R.drawable.th_menu_item_p, ZoneInfoActivity.this, true);
		customView.addTab(getResources().getString(R.string.photo), R.drawable.btn_photo, ZoneInfoActivity.this);
		if(ProjectConfig.traffic){
			customView.addTab(getResources().getString(R.string.traffic), R.drawable.btn_traffic, ZoneInfoActivity.this);
		}
		new AsyncTask<Integer,Integer,Integer>(){
			@Override
			protected Integer doInBackground(Integer... params) {
				// A blocking native call, so it runs off the UI thread; any count above zero adds
				// the site tab.
				int liSites = vsapi.sitesOpen(zoneId, 0, 0, null, 0, 0, 0, 0, 0, 0, 1);
				Log.i(TAG, "是否有景点？"+liSites);
				return liSites;
			}
			protected void onPostExecute(Integer result) {
				if(result>0){
					spotFlag=1;
					customView.addTab(getResources().getString(R.string.site), R.drawable.btn_sides, ZoneInfoActivity.this);
				}
				super.onPostExecute(result);
			}
		}.execute(0);
		// The map tab is shown only for this one fixed zone id.
		if(zoneId==12654){
			customView.addTab(getResources().getString(R.string.map), R.drawable.th_menu_map, ZoneInfoActivity.this);
		}
	}
	
	/**
	 * Picks the target from the tapped tab's icon resource. The traffic tab starts nothing itself
	 * and only records MapUtil's result in restart; the map screen gets no extras.
	 */
	@Override
	public void onClick(CustomViewItemClickEvent event) {	
		int vid = event.getIcon();
		intent2=null;
		if(vid==R.drawable.btn_photo){
			intent2= new Intent(this, PhotoActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("tieckt", ticketFlag);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if(vid==R.drawable.btn_traffic){
			restart=MapUtil.goToTraffic(this, address);
			intent2=null;
		}
		if(vid==R.drawable.btn_sides){
			intent2=new Intent(this, SceneryList.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("tieckt", ticketFlag);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if(vid==R.drawable.btn_buy){
			intent2=new Intent(this, YudingListActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if(vid==R.drawable.th_menu_map){
			intent2=new Intent(this,ZoneMapActivity.class);
		}
		if(intent2 != null){
			startActivity(intent2);
			overridePendingTransition(R.anim.left_to_right,
					R.anim.right_to_left);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is written only when true, so a missing key means false.
		if(restart){
			outState.putBoolean("restart", restart);			
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Its public methods are called by page script on a WebView background thread, so UI work goes
	 * through handler or runOnUiThread.
	 */
	class MyJavascriptInterface {		
		
		public String getDomainName(){
			return vsapi.msServer;
		}
		
		public void getTicket(String flag){
			// The page passes the flag as text; anything that is not an integer throws
			// NumberFormatException.
			ticketFlag=Integer.parseInt(flag);
			if(ticketFlag==1){
				Log.e("Action  getTikeckt", "action  getTikeckt()------------------>");
				handler.sendEmptyMessage(TICKET);
			}
		}
		
		/**
		 * intent_weibo is reused, so each call overwrites the "who" and "index" extras before
		 * starting WeiboActivity.
		 */
		public void jump(int index) {
			if (intent_weibo == null) {
				intent_weibo = new Intent(ZoneInfoActivity.this, WeiboActivity.class);	
			}
			intent_weibo.putExtra("who", "weiboItems");
			intent_weibo.putExtra("index", index);
			startActivity(intent_weibo);
		}
		
		public void jump() {
			if(intent_ticket==null){
				intent_ticket=new Intent(ZoneInfoActivity.this, YudingListActivity.class);
			}
			intent_ticket.putExtra("id", zoneId);
			intent_ticket.putExtra("ContentId", ContentId);
			intent_ticket.putExtra("name", sName);
			startActivity(intent_ticket);
		}
		
		public void jump2(int index) {
			if (intent_weibo == null) {
				intent_weibo = new Intent(ZoneInfoActivity.this, WeiboActivity.class);	
			}
			intent_weibo.putExtra("who", "qwweiboItems");
			intent_weibo.putExtra("index", index);
			startActivity(intent_weibo);
		}

		/**
		 * The tweet JSON is stored at once. The HTML is written to the vsapi cache under key on a
		 * new thread, and that is the copy init loads when offline.
		 */
		public void save(String jsonData, final String html) {
			JsonDatas.addWeibojsonDatas(jsonData);
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (html != null) {
						vsapiData mVsapiData = new vsapiData();
						mVsapiData.mData = html.getBytes();
						vsapi.saveFile(key, mVsapiData);
						Log.i("js671", "缓存网页：zone" + zoneId);
					} else {
						Log.e("js671", "html is null");
					}
				}
			}).start();
		}
		
		/**
		 * Message 2 hides the progress dialog once this second batch of tweets arrives.
		 */
		public void save2(String jsonData) {
			Message msg=new Message();
			msg.what=2;
			handler.sendMessage(msg);
			JsonDatas.addQWWeibojsonDatas(jsonData);
		}
		
		public void getTwitter(){
			// When profile returns 2, the id of the first record from twittersRead is used;
			// otherwise twitterId defaults to 1.
			int liRet=vsapi.profile(0, null, null, -1, null, null, null, null, 2);
			if (liRet==2) {
				vsapiTwitter mTwitter=new vsapiTwitter();
				vsapi.twittersRead(1, mTwitter);
				twitterId=mTwitter.iTwitterID;
				Log.i(TAG, "twitterId="+twitterId+",zoneID="+zoneId);
				vsapi.twittersClose();
			}else{
				twitterId=1;
				Log.i(TAG, "twitterId="+twitterId+",zoneID="+zoneId);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes the tweet id, zone id and session into the page's firstShow().
					webView.loadUrl("javascript:firstShow(\""+twitterId+"\",\""+zoneId+"\",\""+vsapi.sSession+"\")");
				}
			});
			lazyScrollView.getView();
			lazyScrollView.setOnScrollListener(new LazyScrollView.OnScrollListener() {

				@Override
				public void onTop() {

				}

				@Override
				public void onScroll() {

				}

				// Reaching the bottom asks for another page (message 5) until noMore has run;
				// after that it shows the last-page toast (message 4).
				@Override
				public void onBottom() {
					if (!isNoMore) {
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onAutoScroll(int l, int t, int oldl, int oldt) {

				}
			});
		}
		
		public void debug(String s) {
			Log.d("js671", "TAG");
			Log.d("js671", s);
		}
		
		public void beginLoad(){
			//开始分页加载推文时掉用
			Message msg=new Message();
			// Message 3 hides the dialog and shows a fetching toast while the next page loads.
			msg.what=3;
			handler.sendMessage(msg);	
		}
		
		public void noMore(){
			// Only ever set to true; further bottom scrolls then show the last-page toast instead
			// of loading.
			isNoMore=true;
		}
		/**
		 * Sends the same extras as the photo tab in onClick.
		 */
		public void jump2photo() {
			Intent intent = new Intent(ZoneInfoActivity.this, PhotoActivity.class);
			intent.putExtra("id", zoneId);
			intent.putExtra("ContentId", ContentId);
			intent.putExtra("name", sName);
			intent.putExtra("tieckt", ticketFlag);
			intent.putExtra("spot", spotFlag);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivity(intent);
		}
	}
}
