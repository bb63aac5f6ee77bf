/*
 * Shows a paged list of the sites in one zone, plus a tab bar that opens other views of the same
 * zone. The zone id, coordinates and flags come from the launching intent in init, which builds
 * the tabs and the footer and then calls set. set creates the shared scenery list, adapter and
 * scroll listener, and starts the first load. Each get call fetches one page of 20 sites off the
 * main thread and appends it to scenery, and nextPage advances page before calling get again. On a
 * restored instance, init is deferred until the handler receives MSG_VSAPI_STARTED.
 */
package net.torverex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiSite;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.entity.PoiInfo;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.util.ArUtils;
import net.torverex.android.util.AsyncImageLoader;
import net.torverex.android.util.Sensor;
import net.torverex.android.util.VsapiServer;

public class SceneryList extends BaseActivity implements View.OnClickListener,
		OnCustomViewItemClickListener {
	private ListView list = null;
	private List<PoiInfo> scenery = null;
	private SceneryAdapter adapter = null;
	private Context context = null;
	/**
	 * One-based page number; get passes page - 1 to the site query, and nextPage is the only place
	 * it grows.
	 */
	private int page = 1;
	private View footer = null;
	private LayoutInflater inflater = null;
	private ProgressBar progressBar = null;
	private TextView farther = null;
	private MenuLevel2 customView = null;
	private TextView tv = null;
	private ImageButton back = null, search = null;
	/**
	 * Adapter position of the last visible row, written by onScroll. Because the footer is a list
	 * item, it equals scenery.size() when the footer is on screen.
	 */
	private int lastItem = 0;
	private Intent intent2 = null;
	private double latitude = 0;
	private double longitude = 0;
	private CustomProgressDialog dialog = null;
	/**
	 * Set from the "tieckt" extra; 1 adds the booking tab.
	 */
	private int ticketFlag = 0;
	/**
	 * Set from the "spot" extra; 1 adds the guide and sites tabs.
	 */
	private int spotFlag = 0;
	private int ContentId = 0;
	private int zoneId;
	private String sName;
	/**
	 * Holds what MapUtil.goToTraffic returned, and is saved into the instance state when true.
	 */
	private boolean restart = false;

	/**
	 * True when ArUtils accepts the intent's coordinates; it picks the guide tab icon and the
	 * message shown for its disabled form.
	 */
	private boolean ARflag = false;

	/**
	 * Runs init on the main thread once a MSG_VSAPI_STARTED message arrives; other message codes
	 * are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case StartActivity.MSG_VSAPI_STARTED:
				init();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scenery);
		
		// Shown before any data exists; get's first page reuses this dialog and dismisses it when
		// that page arrives.
		dialog = CustomProgressDialog.createDialog(this);
		dialog.show(null);	

		// A non-null bundle means the activity is being recreated, so a VsapiServer task is
		// started with this handler and init runs from the handler instead of here.
		if (null != savedInstanceState) {
			new VsapiServer(handler, this)
					.execute(new Integer[] { zoneId });
		} else {
			init();
		}
	}

	private void init() {

		context = this;
		latitude = getIntent().getDoubleExtra("latitude", 0.0);
		longitude = getIntent().getDoubleExtra("longitude", 0.0);
		ticketFlag = getIntent().getIntExtra("tieckt", 0);
		spotFlag = getIntent().getIntExtra("spot", 0);
		ARflag = new ArUtils().getFlag(longitude, latitude);
		// -1 marks a missing "id" extra. The toast and finish do not return, so the rest of init
		// still runs with -1.
		zoneId = getIntent().getIntExtra("id", -1);
		ContentId = getIntent().getIntExtra("ContentId", -1);

		if (zoneId == -1) {
			Toast.makeText(this, "无法获取景点ID", Toast.LENGTH_SHORT).show();
			finish();
		}
		sName = getIntent().getStringExtra("name");

		tv = (TextView) findViewById(R.id.TextView_title);

		back = (ImageButton) findViewById(R.id.leftIcon);
		search = (ImageButton) findViewById(R.id.rightIcon);

		list = (ListView) findViewById(R.id.scenery_list);
		customView = (MenuLevel2) findViewById(R.id.cv3);

		customView.addTab("详情", R.drawable.btn_zoneinfo, this);
		customView.addTab("相册", R.drawable.btn_photo, this);
		if (ProjectConfig.traffic) {
		customView.addTab(getResources().getString(R.string.traffic), R.drawable.btn_traffic, this);
		}
		// The guide tab shows the AR icon only when both ARflag and Sensor.flag are true.
		// Otherwise it shows menu_gps_n, which onClick answers with a toast.
		if (spotFlag == 1) {
			customView.addTab("导览", ARflag && Sensor.flag ? R.drawable.btn_ar2 : R.drawable.menu_gps_n, this);
			// The trailing true is passed only for the sites tab, which stands for this screen.
			customView.addTab("景点",
					R.drawable.th_menu_poin_p,
					this, true);
		}
		if (ticketFlag == 1) {
			customView.addTab("订票", R.drawable.btn_buy, this);
		}

		inflater = LayoutInflater.from(this);
		footer = inflater.inflate(R.layout.listview_footer, null);
		progressBar = (ProgressBar) footer.findViewById(R.id.main_pb);
		farther = (TextView) footer.findViewById(R.id.TextView_farther);
		farther.setText("远一点的景点");

		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible spinner means a page is still loading, so a click then does nothing
				// and overlapping requests are avoided.
				if (progressBar.getVisibility() == View.INVISIBLE) {
					
					nextPage();
				} else {
					return;
				}
			}
		});

		list.addFooterView(footer);

		search.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);

		this.set();
	}

	/**
	 * Loads page number page. The first page uses the full-screen dialog, and later pages use the
	 * footer spinner. It always re-shows the footer, and hides it again when fewer than 20 sites
	 * arrive, which ends further paging.
	 */
	public synchronized void get() {

		new AsyncTask<String, String, List<PoiInfo>>() {
			@Override
			protected void onPreExecute() {

				if (page == 1) {

					dialog.show(null);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					farther.setVisibility(View.INVISIBLE);
				}

				if (footer.getVisibility() == View.INVISIBLE) {
					footer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected List<PoiInfo> doInBackground(String... params) {

				// The last two arguments are the zero-based page index and the page size of 20.
				// For example, page 3 asks for index 2.
				int lisite = vsapi.sitesOpen(zoneId, 0, 0, null, 0L, 0L, 0L, 0L, 0L,
						page - 1, 20);
				Log.e("TAG", "lisite=" + lisite);
				List<PoiInfo> temp = new ArrayList<PoiInfo>();

				// lisite is the count returned by sitesOpen. Each site is read by its index in the
				// open result and copied into a PoiInfo. sitesClose runs only after the loop ends.
				for (int i = 0; i < lisite; i++) {
					vsapiSite site = new vsapiSite();
					PoiInfo info = new PoiInfo();
					vsapi.sitesRead(i, site);
					vsapi.siteFilesOpen(site, page - 1, 20);
					info.setArea_note(site.sDescription);
					info.setId(site.id);
					info.setArea_name(site.sName);
					info.setImageUrl(site.sImage);
					temp.add(info);
				}
				vsapi.sitesClose();

				return temp;
			}

			@Override
			protected void onPostExecute(List<PoiInfo> result) {
				if (page == 1) {
					dialog.dismiss();
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					farther.setVisibility(View.VISIBLE);
				}
				// A short page such as 13 results hides the footer, so neither the scroll trigger
				// nor a footer click can request more. An empty page leaves the footer as it is
				// and only shows a toast.
				if (result.size() != 0) {
					if (result.size() < 20) {
						footer.setVisibility(View.INVISIBLE);
					}
					scenery.addAll(result);

					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(SceneryList.this, "没有更多的景点了", 1000).show();
				}

			}

		}.execute("");

	}

	/**
	 * get is called before the adapter exists, but its onPostExecute runs later on the main
	 * thread, after this method has set adapter. scenery is created first because the task appends
	 * to it.
	 */
	public void set() {

		scenery = new ArrayList<PoiInfo>();

		get();

		adapter = new SceneryAdapter(scenery);
		list.setAdapter(adapter);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Loads the next page only when scrolling stops with the footer as the last
				// visible row and no load is running. Example: with 20 sites the footer is at
				// position 20; firstVisibleItem 12 plus 9 visible rows minus 1 gives 20, which
				// matches.
				if (lastItem == (scenery.size())
						&& footer.getVisibility() == View.VISIBLE
						&& progressBar.getVisibility() == View.INVISIBLE
						&& scrollState == SCROLL_STATE_IDLE) {
					progressBar.setVisibility(View.VISIBLE);
					farther.setVisibility(View.INVISIBLE);
					nextPage();
				} else {
					return;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});

		back.setOnClickListener(this);
	}

	/**
	 * page is incremented before get runs, so the task reads the new value.
	 */
	public void nextPage() {
		page++;
		get();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.foot && progressBar.getVisibility() == View.INVISIBLE) {
			nextPage();
		}
		if (vid == R.id.leftIcon) {
			finish();
		}

	}

	/**
	 * Wraps the same list object that get appends to, so notifyDataSetChanged is enough to show
	 * new rows.
	 */
	private class SceneryAdapter extends BaseAdapter {
		List<PoiInfo> scenerys = null;

		public SceneryAdapter(List<PoiInfo> scenerys) {
			super();
			this.scenerys = scenerys;
		}

		public class ViewHolder {
			ImageView image = null;
			TextView name = null;
		}

		@Override
		public int getCount() {
			return scenerys.size();
		}

		@Override
		public Object getItem(int position) {
			return scenerys.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through ViewHolder, so every per-row value below is set again for
			// each position.
			final PoiInfo scenery = scenerys.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.scenery_listview, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.scenery_image);
				holder.name = (TextView) convertView
						.findViewById(R.id.scenery_text);

				holder.name.setText(scenery.getArea_name());

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageDrawable(null);
			// The image view is tagged with this row's URL. The load callback draws only if the
			// tag still matches, so a recycled row never shows a late image meant for an earlier
			// position.
			holder.image.setTag(scenery.getImageUrl());

			if (scenery.getImageUrl() == null) {
				
				holder.image.setImageResource(R.drawable.ar_photo_bg);
			} else {
				AsyncImageLoader asl = new AsyncImageLoader(context);
				// the callback needs a final reference to the row's views
				final ViewHolder imageHolder = holder;
				
				asl.loadDrawable(scenery.getImageUrl(), "", new AsyncImageLoader.ImageCallback() {
					@Override
					public void bmpLoaded(Bitmap bmp) {}
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl, String id) {
						if(imageDrawable!=null&&imageUrl.equals(imageHolder.image.getTag())){
							imageHolder.image.setVisibility(View.VISIBLE);
							imageHolder.image.setImageDrawable(imageDrawable);
						}
					}
				},false);
			
			}

			// Opens SceneryInformation with the site's description and image URL.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(context, SceneryInformation.class);
					it.putExtra("text", scenery.getArea_note());
					it.putExtra("image", scenery.getImageUrl());
					context.startActivity(it);
				}
			});
			holder.name.setText(scenery.getArea_name());

			return convertView;
		}

	}

	@Override
	public void onClick(CustomViewItemClickEvent event) {
		
		int eicon = event.getIcon();
		if (eicon == R.drawable.btn_zoneinfo) {
			intent2 = new Intent(this, ZoneInfoActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
			
		}

		if (eicon == R.drawable.btn_photo) {
			intent2 = new Intent(this, PhotoActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
			
		}

		if (eicon == R.drawable.btn_traffic) {
			// Traffic hands off to MapUtil and clears intent2, so the shared tail starts nothing.
			restart = MapUtil.goToTraffic(this, ZoneInfoActivity.address);
			intent2 = null;
			
		}
		
		if (eicon == R.drawable.btn_ar2) {
			intent2 = new Intent(this, SiteArActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("spot", spotFlag);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
			
		}

		if (eicon == R.drawable.menu_gps_n) {
			String st = null;
			// This branch is reached only for the disabled guide icon. The message depends on
			// whether ARflag was false (outside the area) or the sensor check failed.
			if (!ARflag) {
				st = "不在景区是不可以使用的!";
			} else {
				st = "您的手机暂不支持AR导览!";
			}
			Toast.makeText(SceneryList.this, st, Toast.LENGTH_SHORT)
					.show();
		
		}

		if (eicon == R.drawable.th_menu_poin_p) {

		}

		if (eicon == R.drawable.btn_buy) {
			intent2 = new Intent(this, YudingListActivity.class);
			intent2.putExtra("id", zoneId);
			intent2.putExtra("ContentId", ContentId);
			intent2.putExtra("name", sName);
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
		}
		if (null != intent2) {
			startActivity(intent2);
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key is written only when true, so a missing key means restart was false.
		if (restart) {
			outState.putBoolean("restart", restart);
		}
		super.onSaveInstanceState(outState);
	}
}
