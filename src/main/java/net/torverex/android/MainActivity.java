/*
 * Shows nearby spots fetched through SpotManager for the device location, with paging, keyword
 * search and two filter lists (type and cost) that narrow the nearby query. onCreate builds the
 * views from the main layout and runs MyAsyncTask, which locates the device with
 * service.Location(), fills both filter lists and then calls refresh. refresh chooses by tag
 * between getNearSpots and searchSpots; each builds an AsyncTask that fetches one page in the
 * background and merges it into the shared spots list behind SpotsAdapter. page1 and page2 hold
 * the nearby and search pages, and the footer's tag (1 or 2) tells nextPage which of them to
 * advance. The Handler hides the location banner after a delay, reloads the type list on a worker
 * thread and pushes it to the filter adapter, while set() uses isBigPhoto and isSearch to toggle
 * photo mode or leave search.
 */
package net.torverex.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiColumn;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.adapter.SiftAdapter;
import net.torverex.android.adapter.SpotsAdapter;
import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.Spot;
import net.torverex.android.logic.SpotManager;
import net.torverex.android.map.AmapMapActivity;
import net.torverex.android.map.GoogleMapActivity;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;
import net.torverex.android.util.ArTool;
import net.torverex.android.util.Sensor;

public class MainActivity extends BaseActivity implements View.OnTouchListener {

	/**
	 * Message codes for the handler: lay_loc_msg hides the lay_loc banner, sift_mesg starts a
	 * background reload of the type list, and sift_view_msg pushes sList into sAdapter;
	 * lay_loc_time is the banner delay in milliseconds.
	 */
	private final static int lay_loc_msg = 2;
	private final static int sift_mesg = 3;
	private final static int lay_loc_time = 5000;
	private final static int sift_view_msg = 4;
	
	String TAG = MainActivity.class.getSimpleName();

	private ImageButton openSearch;
	private Button search;
	private ImageButton setting;
	private ImageButton refresh;
	private ListView listView;
	private SpotsAdapter adapter;
	private List<Spot> spots;
	private TranslateAnimation mHideAnimation;
	private TranslateAnimation mShowAnimation;
	private MenuLevel1 menuLevel1;
	private SpotManager spotManager;
	private ProgressBar progressBar;
	private View footer;

	private int lastItem;
	private TextView title;
	private TextView myAddresstitle;
	public TextView myAddress;
	private Intent intent1;
	private Intent intent2;
	private Intent intent3; 

	private EditText keyword;
	private RelativeLayout searchLayout;
	/**
	 * Set by the refresh button and by picking a filter, passed as the last argument to
	 * getNearbySpots, and cleared after every nearby result.
	 */
	private boolean isRefresh;
	private String keywordString;

	/**
	 * columnid and product are the current type and cost filters (0 means none); _columnid and
	 * _product keep the filters of the last finished nearby fetch so an empty result can tell
	 * whether the filter changed.
	 */
	private int columnid;
	private int product;
	private int _columnid;
	private int _product;
	private LayoutInflater inflater;
	private View convertView;
	private LinearLayout sift_lin;
	private TextView sift_text;
	private TextView sift_text1;
	private FrameLayout lay_loc;
	private ListView siftList;
	/**
	 * Spots per page; page1 (nearby) and page2 (search) are 1-based, and each is sent to
	 * SpotManager as page - 1.
	 */
	private int pageSize = 20;
	private int page1 = 1;
	private int page2 = 1;
	private boolean isBigPhoto = true;
	private TextView farther;
	InputMethodManager  imm;
	private CustomProgressDialog progressDialog;
	private MyLocation myLocation;
	private boolean isSearch = false;
	/**
	 * Type filter entries; MyAsyncTask and the handler both put an entry with id 0 and the
	 * all_type label at the front.
	 */
	private List<vsapiColumn> sList = new ArrayList<vsapiColumn>();
	private boolean sift_Flag = false;
	private SiftAdapter sAdapter ;
	
	private String[] data;
	/**
	 * Ids paired by index with the first three strings of the spot_cost array to build sList1;
	 * index 0 supplies the initial cost label.
	 */
	private int[] data1 = {0,-1,-2};
	private List<vsapiColumn> sList1 = new ArrayList<vsapiColumn>();
	private int loc;
	
	/**
	 * Exposed through getStop: false while a non-empty list is scrolling, true once it settles or
	 * the list is rebuilt.
	 */
	private boolean isStop = true;

	// handler类接收数据
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == lay_loc_msg) {

				lay_loc.setVisibility(View.GONE);

			} else if (msg.what == sift_mesg) {

				// The type list is fetched off the UI thread, and sList is only replaced when the
				// fetch returns entries, so an empty reply keeps the previous list; the adapter is
				// then updated through sift_view_msg on the main thread.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// 在这里进行 http request.网络请求相关操作

						List<vsapiColumn> tList = new ArrayList<vsapiColumn>();
						tList = spotManager.getAssortmentList(pageSize, true);
						if (tList.size() > 0) {
							synchronized (sList) {
								sList.clear();
								vsapiColumn asColumn = new vsapiColumn();
								asColumn.id = 0;
								asColumn.sName = getResources().getString(R.string.all_type);
								sList.add(asColumn);
								sList.addAll(tList);
								sList.notifyAll();
								handler.sendEmptyMessage(sift_view_msg);
							}

						}

						// With a non-empty session string the account info is reloaded on the same
						// worker thread.
						if (!TextUtils.isEmpty(vsapi.sSession)) {
							AccountUtils.getAccountInfo();
						}

					}
				};

				Thread t = new Thread(runnable);
				t.start();

			} else if (msg.what == sift_view_msg) {
				sAdapter.setSiftData(sList);
				sAdapter.notifyDataSetChanged();
			}
			
		}
	};

	/**
	 * The latest nearby and search tasks; each cancels the other at the start of its
	 * doInBackground, so a cancelled task's onPostExecute does not run and only the newer result
	 * reaches the list.
	 */
	AsyncTask<String, String, List<Spot>> task1,task2;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		 
		umengUpdate(this);
		
		// 初始化组键

		findView();
		
		// Read before MyAsyncTask starts, because its doInBackground indexes this array to build
		// the cost entries.
		data = getResources().getStringArray(R.array.spot_cost);

		spots = new ArrayList<Spot>();

		spotManager = new SpotManager(this);

		// 不加这行代码会出现错误
		footer.setTag(1);
		// Loads the next page only while the footer progress bar is hidden, that is, when no page
		// load is running.
		footer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (progressBar.getVisibility() == View.INVISIBLE) {
					nextPage();
				}

			}
		});
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		listView.addFooterView(footer);

		adapter = new SpotsAdapter(this, spots, this, isBigPhoto);
		listView.setAdapter(adapter);
		 
		sAdapter = new SiftAdapter(this);
        sAdapter.setSiftData(sList);
    	siftList.setAdapter(sAdapter);
		 
		progressDialog = CustomProgressDialog.createDialog(this);

		// convertView was inflated in findView; it becomes the content view only here, after all
		// listeners and adapters are wired to it.
		this.setContentView(convertView);

		listView.setOnTouchListener(this);

		// First load with tag 0: after a location fix MyAsyncTask calls refresh(3) and then
		// refresh(0), and both reach getNearSpots.
		new MyAsyncTask().execute(0);
		
		// Restarts nearby paging at page 1 with a forced refresh, shows the lay_loc banner, and
		// schedules lay_loc_msg to hide it after 5000 ms.
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				footer.setTag(1);
				page1 = 1;
				isRefresh = true;
				refresh(0);
				lay_loc.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(lay_loc_msg, lay_loc_time);
			}
		});

		openSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (sift_lin.getVisibility() == View.VISIBLE) {
					sift_lin.setVisibility(View.GONE);
				}
				
				// Only VISIBLE and INVISIBLE toggle the bar; onTouch hides it as INVISIBLE, so
				// repeated taps alternate, while GONE falls through to default and does nothing.
				switch (searchLayout.getVisibility()) {
					case View.VISIBLE://0
						ArTool.hide(searchLayout);
						imm.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
						
						break;
					case View.INVISIBLE://4
						searchLayout.setVisibility(View.VISIBLE);
						
			            keyword.setFocusable(true);
			            keyword.setFocusableInTouchMode(true);
			            keyword.requestFocus(); 
			            
			            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);  
			            ArTool.show(searchLayout);

						break;
					default:
						break;
				}
				
			}
		});
		
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 
				set();
				
			}
		});

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty keyword only shows a toast; otherwise search restarts at page 1, the
				// setting button shows btn_setting as the way back, and both filters return to 0
				// so a later nearby load runs unfiltered.
				keywordString = keyword.getText().toString().trim();
				if (keywordString.equals("")) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.input_keyword),
							Toast.LENGTH_SHORT).show();
				} else {
					page2 = 1;
					setting.setBackgroundResource(R.drawable.btn_setting);
					isSearch=true;
					imm.hideSoftInputFromWindow(convertView.getWindowToken(), 0);   
					refresh(2);
					product = 0;
					columnid = 0;
					 
				}

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 滚动停止时标记isStop并重绘列表
				
				if(scrollState==SCROLL_STATE_IDLE)
				{
					isStop = true;
					view.invalidateViews();
				}
				
				// The footer sits at index spots.size(), so this holds when the footer is the last
				// visible row; for example with 20 spots, first visible 12 and 9 visible rows,
				// lastItem is 20.
				if (lastItem == spots.size() && scrollState == SCROLL_STATE_IDLE) {

					if (progressBar.getVisibility() == View.INVISIBLE) {

						nextPage();
					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// With an empty adapter isStop stays true during scroll events.
				if (adapter.getCount() != 0) { 
					isStop = false;
				}
				
				lastItem = firstVisibleItem + visibleItemCount - 1;

			}
		});

		sift_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				imm.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
				
				if (sift_lin.getVisibility() == View.VISIBLE && sift_Flag) {
					sift_lin.setVisibility(View.GONE);
				} else {
					// The type list is sized to the spot list's current height; sift_Flag records
					// that the panel holds types, so tapping this header again closes it while
					// tapping the other header swaps the content.
					int height =  listView.getBottom()-listView.getTop() ;//listView的高度
					
					sAdapter.setSiftData(sList);
					sAdapter.notifyDataSetChanged();
					siftList.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, height));
					sift_lin.setVisibility(View.VISIBLE);
					sift_Flag = true;
				}

			}
		});
		
		sift_text1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				imm.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
				
				if (sift_lin.getVisibility() == View.VISIBLE && !sift_Flag) {
					sift_lin.setVisibility(View.GONE);
				} else {
					 
					// The cost list has three entries, so it is sized to its content; sift_Flag
					// false marks the panel as holding costs.
					sAdapter.setSiftData(sList1);
					sAdapter.notifyDataSetChanged();
					siftList.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					sift_lin.setVisibility(View.VISIBLE);
					sift_Flag = false;
				}
				
			}
		});
		
		siftList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// sift_Flag decides whether the pick sets the type header and columnid or the cost
				// header and product; the header ends up showing the entry's sName.
				TextView t = (TextView) ((ViewGroup) view).getChildAt(0); 
				vsapiColumn aColumn = (vsapiColumn)parent.getItemAtPosition(position);
				if(sift_Flag){
					sift_text.setText(t.getText().toString());
					sift_text.setText(aColumn.sName);
					columnid = aColumn.id;
				}else{
					sift_text1.setText(t.getText().toString());
					sift_text1.setText(aColumn.sName);
					product = aColumn.id; 
				}
				sift_lin.setVisibility(View.GONE);
				// Filters reload from page 1 with a forced refresh, calling getNearSpots directly
				// rather than through refresh, so myLocation is not checked on this path.
				page1 = 1;
				isRefresh = true;
				getNearSpots(1);
				
			}
		});
		
		sift_lin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sift_lin.setVisibility(View.GONE);
			}
		});
		
		title.setText("");
	 
	}
	
	public ListView getView(){
		
		return listView;
		
	}
	
	/**
	 * Reports isStop: true once scrolling has settled, false while the non-empty list is being
	 * scrolled.
	 */
	public boolean getStop(){
		
		return isStop;
		
	}
	
	/**
	 * Inflates the main layout with no parent and finds every view through convertView, since
	 * onCreate calls setContentView only later.
	 */
	private void findView() {

		inflater = LayoutInflater.from(this);

		convertView = inflater.inflate(R.layout.main, null);
		searchLayout = (RelativeLayout) convertView
				.findViewById(R.id.searchLayout);
		lay_loc = (FrameLayout) convertView.findViewById(R.id.lay_loc);
		sift_lin = (LinearLayout) convertView.findViewById(R.id.sift_lin);
		siftList = (ListView) convertView.findViewById(R.id.sift_list);
		sift_text = (TextView) convertView.findViewById(R.id.sift_edit);
		sift_text1 = (TextView) convertView.findViewById(R.id.sift_edit1);
		openSearch = (ImageButton) convertView.findViewById(R.id.rightIcon);
		listView = (ListView) convertView.findViewById(R.id.ListView_spots);
		title = (TextView) convertView.findViewById(R.id.TextView_title);
		myAddresstitle = (TextView) convertView.findViewById(R.id.TextView_yourLocation);
		myAddress = (TextView) convertView.findViewById(R.id.TextView_myLocation);
		search = (Button) convertView.findViewById(R.id.Button_search);
		setting = (ImageButton) convertView.findViewById(R.id.leftIcon);
		// Starts on btn_havephoto to match isBigPhoto being true.
		setting.setBackgroundResource(R.drawable.btn_havephoto);
		refresh = (ImageButton) convertView.findViewById(R.id.Button_refresh);
		keyword = (EditText) convertView.findViewById(R.id.EditText_keyword);
		footer = inflater.inflate(R.layout.listview_footer, null);
		progressBar = (ProgressBar) footer.findViewById(R.id.main_pb);
		farther = (TextView) footer.findViewById(R.id.TextView_farther);

		menuLevel1 = (MenuLevel1) convertView.findViewById(R.id.cusv);

		intent1 = new Intent(this, ArActivity.class);
		intent2 = new Intent(this,Setting.class);
		
		refresh.setVisibility(View.VISIBLE);

		// Without Sensor.flag the AR tab only shows a toast; with it, opening the AR screen needs
		// a location that is not (0,0), and this activity finishes after starting it.
		if (!Sensor.flag) {
			menuLevel1.addTab(getResources().getString(R.string.ar), R.drawable.menu_but_lead_n, new OnCustomViewItemClickListener() {
				
				@Override
				public void onClick(CustomViewItemClickEvent event) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.ar_disuse1), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			menuLevel1.addTab(getResources().getString(R.string.ar), R.drawable.btn_ar, new OnCustomViewItemClickListener() {
				
				@Override
				public void onClick(CustomViewItemClickEvent event) {
					
					if (myLocation != null && (myLocation.getLatitude() != 0 || myLocation.getLongitude() != 0)) {
						startActivity(intent1);
						overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
						finish();
					} else {
						Toast.makeText(MainActivity.this, getResources().getString(R.string.ar_disuse2), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		// The map screen is chosen by MapUtil.getMapType and started only when spots is non-empty;
		// the transition and finish run either way.
		menuLevel1.addTab(getResources().getString(R.string.map), R.drawable.th_menu_map, new OnCustomViewItemClickListener() {
			
			@Override
			public void onClick(CustomViewItemClickEvent event) {
				if (spots != null && spots.size() != 0) {
					if (MapUtil.getMapType(MainActivity.this).equals(MapUtil.MapType.google)) {
						intent3 = new Intent(MainActivity.this,GoogleMapActivity.class);
					} else {
						intent3 = new Intent(MainActivity.this,AmapMapActivity.class);
					}
					startActivity(intent3);
				}
				overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
				finish();
			}
		});
		menuLevel1.addTab(getResources().getString(R.string.more), R.drawable.btn_more, new OnCustomViewItemClickListener() {
			
			@Override
			public void onClick(CustomViewItemClickEvent event) {
				startActivity(intent2);
				overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
			}
		});
		// This tab's handler is empty, so tapping it does nothing.
		menuLevel1.addTab(getResources().getString(R.string.ambitus), R.drawable.btn_list_p, new OnCustomViewItemClickListener() {
			
			@Override
			public void onClick(CustomViewItemClickEvent event) {
				
			}
		},true);

	}

	@Override
	public void refresh(int tag) { // 重写BaseActivity的refresh方法

		// A missing location or (0,0) counts as no fix. page1 is then set back to 1 and locating is
		// retried through MyAsyncTask, which calls refresh again with the same tag.
		if (myLocation == null || (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)) {
			
			page1 = 1;
			new MyAsyncTask().execute(tag);

		} else {

			// Tag 1 pages nearby spots; tag 2 searches, or falls back to nearby when keywordString
			// is null (getNearSpots sets it null); tag 3 and the default also show the address
			// line when one is known.
			switch (tag) {
			case 1:
				getNearSpots(page1);

				break;
			case 2:
				if (keywordString == null) {
					getNearSpots(page1);
				} else {
					searchSpots(page2);
				}
				break;
			case 3:
				if (myLocation.getAddress() != null) {
					myAddresstitle.setVisibility(View.VISIBLE);
					myAddress.setText(myLocation.getAddress() + getResources().getString(R.string.nearby));
					getNearSpots(page1);

				} else {
					getNearSpots(page1);
				}
				break;
			default:
				getNearSpots(page1);
				if (myLocation.getAddress() != null) {
					myAddresstitle.setVisibility(View.VISIBLE);
					myAddress.setText(myLocation.getAddress() + getResources().getString(R.string.nearby));
				}
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touching the list hides the search bar; returning false lets the list still handle the
		// touch and scroll.
		if (searchLayout.getVisibility() == View.VISIBLE) {

			searchLayout.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/**
	 * Auto popup is off and updates are checked on any network; the listener shows the update
	 * dialog only for status 0, and download results 0 and 1 show failure and success toasts.
	 */
	private void umengUpdate(final Context context) {

		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(context);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {

				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(context, updateInfo);
					break;
				default:
					break;
				}
			}
		});

		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadEnd(int result) {
				switch (result) {
				case 0:
					Toast.makeText(context, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					Toast.makeText(context, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT)
							.show();
					break;
				}

			}

		});

	}

	/**
	 * Clears keywordString so a later refresh(2) goes to nearby spots; page 1 shows the progress
	 * dialog, while later pages show the footer spinner and hide the farther label.
	 */
	private void getNearSpots(final int page) {

		keywordString = null;

		if (page == 1) {
			if (progressDialog.isShowing()) {
				progressDialog.setMessage();
			} else {
				progressDialog.show(null);
			}

		} else {
			 progressBar.setVisibility(View.VISIBLE);
			 farther.setVisibility(View.INVISIBLE);
		}

		task1 = new AsyncTask<String, String, List<Spot>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if(footer.getVisibility()==View.INVISIBLE){
					
					footer.setVisibility(View.VISIBLE);

				}
			
			}

			@Override
			protected List<Spot> doInBackground(String... params) {

				// Stops any search still running so its results cannot overwrite these.
				if(task2!=null)
					task2.cancel(true);			 
				
				// A chosen type or cost filter forces a fresh fetch.
				if (columnid != 0 || product != 0) {
					
					isRefresh = true;
					
				}

				// page - 1 turns the 1-based page into the index SpotManager receives; the filter
				// is passed as a one-element array.
				List<Spot> result = spotManager.getNearbySpots(MainActivity.this,
						new int[] { columnid }, myLocation, 0, 0, 0, 0,
						pageSize, page - 1, product, isRefresh);					 
				
				return result;
			}

			@Override
			protected void onPostExecute(List<Spot> result) {
				super.onPostExecute(result);

				isRefresh = false;
				
				if (footer.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
					farther.setVisibility(View.VISIBLE);
				}

				// A non-empty result is appended, or replaces the list on page 1; an empty result
				// clears the list only when a filter changed since the last fetch. For example,
				// switching to a type with no spots empties the list, while an empty later page
				// leaves it as it is.
				if (result.size() > 0) {

					if (page == 1) {
						spots.clear();
					}

					spots.addAll(result);
					
					adapter.notifyDataSetChanged();

					listView.invalidateViews();

					if (page == 1) {
						listView.setSelection(0);
					}

					title.setText(getResources().getString(R.string.nearby_spots));
					if (menuLevel1.getVisibility() == View.GONE) {
						menuLevel1.setVisibility(View.VISIBLE);
					}

					// Marks the footer for nearby paging so nextPage advances page1.
					footer.setTag(1);
				} else if (columnid != _columnid || product != _product) {
					
					spots.clear();
					adapter.notifyDataSetChanged();
					
				}
				// The filter of the spots shown, for the empty-result check above.
				_columnid = columnid;
				_product = product;

				if (page == 1) {
					progressDialog.dismiss();
					if(searchLayout.getVisibility() == View.VISIBLE){
						searchLayout.setVisibility(View.INVISIBLE);
					}
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					farther.setVisibility(View.VISIBLE);
				}

			}
		};

		task1.execute("");
	}

	/**
	 * keywordString must be non-null here because equals is called on it; the search button and
	 * the AR guider intent set it before calling this.
	 */
	private void searchSpots(final int page) {

		if (keywordString.equals("")) {
			 Toast.makeText(this, getResources().getString(R.string.input_keyword),Toast.LENGTH_SHORT).show();
		} else {

			if (page == 1) {
				if (progressDialog.isShowing()) {
					progressDialog.setMessage();
				} else {
					progressDialog.show(null);
				}
			} else {
				progressBar.setVisibility(View.VISIBLE);
				farther.setVisibility(View.INVISIBLE);
			}

			task2 = new AsyncTask<String, String, List<Spot>>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected List<Spot> doInBackground(String... params) {
					
					// Stops any nearby load still running so its results cannot overwrite the
					// search.
					if(task1!=null)
						task1.cancel(true);				 

					List<Spot> result = spotManager.searchSpots(MainActivity.this,	keywordString, pageSize, page - 1);
					return result;
				}

				@Override
				protected void onPostExecute(List<Spot> result) {
					super.onPostExecute(result);

					if (footer.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.INVISIBLE);
						farther.setVisibility(View.VISIBLE);
					}

					if (result.size() > 0) {

						if (page == 1) {
							spots.clear();
						}
						// A page with fewer than 20 results (the page size) is taken as the last
						// one, so the footer is hidden and no further page is requested.
						if (result.size() < 20) {
							footer.setVisibility(View.INVISIBLE);
						}
						spots.addAll(result);

						adapter.notifyDataSetChanged();
						isStop = true;
						listView.invalidateViews();

						if (page == 1) {
							listView.setSelection(0);
						}

						title.setText(keywordString);

						// Marks the footer for search paging so nextPage advances page2.
						footer.setTag(2);
					}

					if (page == 1) {
						progressDialog.dismiss();
						if(searchLayout.getVisibility() == View.VISIBLE){
							searchLayout.setVisibility(View.INVISIBLE);
						}
					} else {
						if (footer.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.INVISIBLE);
							farther.setVisibility(View.VISIBLE);
						}
						
					}

					// The menu stays hidden during search; a nearby load that returns spots makes
					// it visible again.
					menuLevel1.setVisibility(View.GONE);
					setting.setVisibility(View.VISIBLE);

				}
			};

			task2.execute("");
		}
	}

	/**
	 * Advances the page for the footer's tag only when spots is non-empty, then reloads through
	 * refresh; for example tag 2 with page2 at 1 becomes searchSpots(2), which asks SpotManager
	 * for index 1.
	 */
	private void nextPage() {

		int tag = (Integer) footer.getTag();

		if (spots.size() != 0) {
			if (tag == 1) {
				page1++;
			} else if (tag == 2) {
				page2++;
			}
		}
		refresh(tag);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = false;

		// Back leaves search mode first, then closes the filter panel, and only then shows the
		// exit dialog; the key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSearch==true) {
				set();
			} else {

				if (sift_lin.getVisibility() == View.VISIBLE) {
					sift_lin.setVisibility(View.GONE);
				} else {
					ExitDialog dlg = new ExitDialog(this);
					dlg.show();
				}
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w("OnDestroy", "Call OnDestroy");
		// Dismisses the dialog so it does not outlive the activity.
		progressDialog.dismiss();

	}

	/**
	 * Outside search the call toggles between photo and no-photo rows: the adapter is set again so
	 * rows rebuild in the new mode, and the first visible position is restored. In search it
	 * leaves search mode, restores the mode's icon and reloads nearby spots from page 1.
	 */
	public void set() {

		if (sift_lin.getVisibility() == View.VISIBLE) {
			sift_lin.setVisibility(View.GONE);
		}

		if (isBigPhoto == false && isSearch == false) {

			int i = listView.getFirstVisiblePosition();

			setting.setBackgroundResource(R.drawable.btn_havephoto);
			isBigPhoto = true;
			isStop = true;
			listView.removeAllViewsInLayout();
			listView.setAdapter(adapter);
			
			adapter.setFlag(isBigPhoto, spots);

			listView.setSelection(i);
			adapter.notifyDataSetChanged();
			listView.invalidate();

		}

		else if (isBigPhoto == true && isSearch == false) {
			
			int i = listView.getFirstVisiblePosition();

			setting.setBackgroundResource(R.drawable.btn_nophoto);
			isBigPhoto = false;
			isStop = true;
			
			listView.removeAllViewsInLayout();
			listView.setAdapter(adapter);			
			adapter.setFlag(isBigPhoto, spots);
			        
			listView.setSelection(i);
			adapter.notifyDataSetChanged();
			listView.invalidate();

		}

		else if (isSearch == true) {

			isSearch = false;

			if (isBigPhoto) {
				setting.setBackgroundResource(R.drawable.btn_havephoto);
			} else {
				setting.setBackgroundResource(R.drawable.btn_nophoto);
			}

			footer.setTag(1);
			page1 = 1;
			isStop = true;
			refresh(0);

		}
		 
	}

	/**
	 * Shows the progress dialog, locates the device and rebuilds both filter lists in the
	 * background, then hands the tag it was given back to onPostExecute.
	 */
	class MyAsyncTask extends AsyncTask<Integer, String, Integer> {

		int num = 0;
		boolean chaoshi = false;

		@Override
		protected void onPreExecute() {
			progressDialog.show(null);
		  
		}

		@Override
		protected Integer doInBackground(Integer... params) {
 
			// Location status kept for onPostExecute: 1 means a fix, -1 and 0 mean a network
			// error.
			loc = service.Location();
			
			if (sList != null) {
				sList.clear();
			}
			
			vsapiColumn asColumn = new vsapiColumn();
			asColumn.id = 0;
			asColumn.sName = getResources().getString(R.string.all_type);
			sList.add(asColumn);
			
			List<vsapiColumn> tList = spotManager.getAssortmentList(pageSize,false);
			sList.addAll(tList);
			
			sList1.clear();
			for (int i = 0; i < 3; i++) {
				vsapiColumn aColumn = new vsapiColumn();
				aColumn.id = data1[i];
				aColumn.sName = data[i];
				aColumn.bFeed = false;
				sList1.add(aColumn);
			}

			return params[0];

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (sList.size() > 0) {
				sift_text.setText(getResources().getString(R.string.spot_type));
			}
			
			// The cost header starts on the first cost entry.
			sift_text1.setText(sList1.get(0).sName);
			
			 // On a fix the location is stored and refresh(3) runs; the inner task does no work in
			 // the background and only defers the second step. Without a "tag" extra it refreshes
			 // with the given tag and reloads the type list, with "ArGuiderActivity" it searches
			 // the passed keyword, and otherwise it only refreshes.
			 switch (loc) {
			case 1:
				//获取定位信息
				myLocation = service.myLocation;
				//定位后的提示
				refresh(3);

				new AsyncTask<Integer, String, Integer>() {

					@Override
					protected Integer doInBackground(Integer... arg0) {
						return arg0[0];
					}

					@Override
					protected void onPostExecute(Integer result) {

							Intent in = getIntent();
							if(in.getStringExtra("tag")==null){
								refresh(result);	
								
								handler.sendEmptyMessage(sift_mesg);							   
							}else if(in.getStringExtra("tag").equals("ArGuiderActivity")){							 
								keywordString = in.getStringExtra("keyword");
								searchSpots(page2);
								isSearch = true;
								setting.setBackgroundResource(R.drawable.btn_setting);
							}else{							
								refresh(result);														   
							}
						
						super.onPostExecute(result);
					}
				}.execute(result);				
					
				break;
			// Both failure codes dismiss the dialog and show a network error; any other value
			// leaves the dialog as it is.
			case -1:
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;

			case 0:
				
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

		}
	}
 
}
