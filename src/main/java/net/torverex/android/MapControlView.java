/*
 * Builds the map screen overlay that sits on a MapControlInterface. It loads spots inside the
 * visible map area in a background task, places a price marker for each one, and offers a
 * spot-type list, a cost list, zoom and relocate buttons and a tab menu. Touches, clicks and
 * worker threads change the UI by posting the handler's message codes. refreshPoi debounces loads
 * by removing any queued RefreshData before queuing a new one. setControl must run after the
 * two-argument constructor: it measures the screen, sets the start zoom and begins the first
 * GetDataTask, whose first run also fills both filter lists.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapiColumn;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.adapter.SiftAdapter;
import net.torverex.android.entity.Spot;
import net.torverex.android.logic.SpotManager;
import net.torverex.android.maputils.CPoint;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;
import net.torverex.android.util.ArTool;
import net.torverex.android.util.Sensor;

public class MapControlView extends FrameLayout implements View.OnClickListener {
	public static final String TAG = "MyMapActivityView ";
	public static final int DefaultZoom = 13;
	private static final int Move = 1;
	private static final int Zoom = 2;
	/**
	 * Shares the value 2 with Zoom, so refreshPoi(RefreshData) takes refreshPoi's Zoom branch.
	 */
	public static final int RefreshData = 2;
	public static final long ShowDelayTime = 1000;
	public static final long TimerTaskDelayTime = 500;
	/**
	 * Shares the value 1 with Move; the handler reuses it as a message code, not a touch mode.
	 */
	public static final int ReturnToCenter = 1;
	private static final int sift_mesg = 3;
	private static final int sift_view_msg = 4;
	private static final int sift_text_show = 5;
	private static final int btn_msg_show = 6;
	private static final int btn_msg_diss = 7;
	/**
	 * Screen size in pixels, set by init and used by the drag threshold in the touch listener.
	 */
	private int heightPixels, widthPixels;
	private MapControlInterface control;
	private Context context;
	private float eventX, eventY;
	private boolean sift_Flag = false;
	private boolean isFirst_Flag = false;
	private List<Spot> spots;
	private SiftAdapter sAdapter;
	private LinearLayout sift_lin;
	private View locationView, zoomin, zoomout, ZoomIn;
	private ListView siftList;
	private LayoutInflater inflater;
	private SpotManager spotManager;
	private LinearLayout sift_lay;
	private RelativeLayout zoom_lay, header_lay;
	private TextView sift_text, sift_text1;
	private PopupWindow popupWindow;
	private int minCount;
	private Activity activity;
	private boolean btn_isShow = false;
	/** 模式 1 移动 2 放大缩小 */
	private int mode = 0;
	/** 标识类型 */
	private int columnid, product;
	/** 选项集合 */
	private String[] data;
	/**
	 * Ids paired by index with the first three entries of the spot_cost array when the cost list
	 * is built; the chosen id goes into product.
	 */
	private int[] data1 = { 0, -1, -2 };
	/** 选项集合 */
	private List<vsapiColumn> sList1 = new ArrayList<vsapiColumn>();
	/** 选项集合 */
	private List<vsapiColumn> sList = new ArrayList<vsapiColumn>();
	boolean isRefreshing = false;
	/**
	 * Stays true until a load returns spots; while true, an empty load zooms the map out a level.
	 */
	boolean isFirst = true;

	/**
	 * Runs on the thread that created the view, so worker threads and touch callbacks post codes
	 * here instead of touching views themselves.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ReturnToCenter:
				control.setCenter(null);
				refreshPoi(Move);
				handler.sendEmptyMessage(sift_mesg);
				break;

				case RefreshData:
					if(!isRefreshing){
						popupWindowDismiss();
						new GetDataTask().execute(RefreshData);
					}
					break;
				case sift_mesg:
					// Fetches the type list off the UI thread, then replaces sList under its lock
					// and posts sift_view_msg so the adapter is updated on the handler's thread;
					// an empty fetch leaves the old list in place.
					Runnable runnable=new Runnable(){

						@Override
						public void run() {
							List<vsapiColumn> tList=new ArrayList<vsapiColumn>();
								tList = spotManager.getAssortmentList(200, true);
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
						}
						
					};
					new Thread(runnable).start();
					break;
					
				case sift_view_msg:
					sAdapter.setSiftData(sList);
					sAdapter.notifyDataSetChanged();
					break;
				case sift_text_show:
					if (sList.size() > 0) {
						sift_text.setText(getResources().getString(R.string.spot_type));
					}
					// Reads sList1's first entry, which exists because this code is only sent
					// after GetDataTask has added the three cost entries.
					sift_text1.setText(sList1.get(0).sName);
					break;
				case btn_msg_show:
					menuLevel1.setVisibility(View.VISIBLE);
					sift_lay.setVisibility(View.VISIBLE);
					zoom_lay.setVisibility(View.VISIBLE);
					header_lay.setVisibility(View.VISIBLE);
					break;
				case btn_msg_diss:
					menuLevel1.setVisibility(View.GONE);
					sift_lay.setVisibility(View.GONE);
					zoom_lay.setVisibility(View.GONE);
					header_lay.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			
		};
		
		
	/**
	 * Only the two-argument constructor inflates the layout and sets activity and the views that
	 * the other methods read.
	 */
	public MapControlView(Context context) {
		super(context);
	}

	public MapControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		data = getResources().getStringArray(R.array.spot_cost);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity=(Activity)context;
		// The dialog shown here is dismissed at the end of the first GetDataTask.
		progressDialog=CustomProgressDialog.createDialog(activity);
		progressDialog.show(null);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mymapview, this);
		spotManager = new SpotManager(context);
		findViewById(R.id.leftIcon).setVisibility(View.GONE);
		findViewById(R.id.rightIcon).setVisibility(View.GONE);
		header_lay = (RelativeLayout) findViewById(R.id.header);
		zoom_lay = (RelativeLayout) findViewById(R.id.Map_zoom);
		sift_lay = (LinearLayout) findViewById(R.id.sift_lay);
		sift_lin = (LinearLayout) findViewById(R.id.sift_lin);
		siftList = (ListView) findViewById(R.id.sift_list);
		sift_text = (TextView) findViewById(R.id.sift_edit);
		sift_text1 = (TextView) findViewById(R.id.sift_edit1);

		sAdapter = new SiftAdapter(context);
		sAdapter.setSiftData(sList);
		siftList.setAdapter(sAdapter);
		locationView = (ImageView) findViewById(R.id.Map_location);
		locationView.setOnClickListener(this);
		zoomin = (ImageButton) findViewById(R.id.zoomin);
		zoomin.setOnClickListener(this);
		zoomout = (ImageButton) findViewById(R.id.zoomout);
		zoomout.setOnClickListener(this);
		sift_text.setOnClickListener(this);
		sift_text1.setOnClickListener(this);
		siftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewGroup vg = (ViewGroup) view;
				TextView t = (TextView) vg.getChildAt(0);
				vsapiColumn aColumn = (vsapiColumn) parent.getItemAtPosition(position);

				// sift_Flag tells which list is open: true for types, which sets columnid, false
				// for cost, which sets product.
				if (sift_Flag) {
					sift_text.setText(t.getText().toString());
					sift_text.setText(aColumn.sName);
					columnid = aColumn.id;
				} else {
					sift_text1.setText(t.getText().toString());
					sift_text1.setText(aColumn.sName);
					product = aColumn.id;
				}
				sift_lin.setVisibility(View.GONE);
				// Clears the flag so the RefreshData case will start a new task for the new filter
				// even if an earlier one left it set.
				isRefreshing = false;
				progressDialog.show(null);
				handler.sendEmptyMessage(RefreshData);
			}
		});
		sift_lin.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.TextView_title);
		title.setText(getResources().getString(R.string.ambitus)+getResources().getString(R.string.map));
		// menuLevel1 must be found before addTab, which adds its tabs to it.
		menuLevel1 = (MenuLevel1) findViewById(R.id.customview);
		addTab();
		ZoomIn=findViewById(R.id.zoomin);
		ZoomIn.setOnClickListener(this);
	}
	
	public void init(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels; // 屏幕宽（像素，如：800px）
		heightPixels = dm.heightPixels; // 屏幕高（像素，如：1280px）
		}
	/**
	 * init must come first so setWindow gets the measured screen size. Once zoom 13 and the start
	 * center are set, a GetDataTask starts; doInBackground never reads its argument.
	 */
	public void setControl(MapControlInterface _control) {
		init();		
		control = _control;
		control.setWindow(widthPixels, heightPixels);
		control.setOnZoomListener(new myOnZoomedListener());
		control.setMyOnTouchListener(new myOnTouchListener());
		control.setZoom(DefaultZoom);
		control.setCenter(0.0, 0.0, handler);
		new GetDataTask().execute(0);
	}

	private CustomProgressDialog progressDialog;
	
	/**
	 * 更新数据任务
	 */
	class GetDataTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			isRefreshing = true;
			// Expects at least four values from the control: east, north, west and south edges, in
			// that order.
			double[] d_data = control.getCenter();

			double e = d_data[0]; // 东
			double n = d_data[1]; // 北
			double w = d_data[2]; // 西
			double s = d_data[3]; // 南
			
			// Turns the north-east and south-west corners into corrected points and rebuilds the
			// four edges from them for the query.
			CPoint cp1=MapUtil.getRectifyPoint(n, e);
			CPoint cp2=MapUtil.getRectifyPoint(s, w);
			 e=cp1.getLongitude();//东
		     n=cp1.getLatitude();//北
		     s=cp2.getLatitude();  //南
		     w=cp2.getLongitude();//西
			Log.i(TAG, "开始更新数据" + s + "," + w + "," + n + "," + e);
			if (spots != null) {
				spots.clear();
			}
			// Runs once per view: the flag is set at the end, so later loads keep the lists and
			// the user's choices.
			if(!isFirst_Flag){
				// Held like the type-list thread that ReturnToCenter starts, which fills sList too.
				synchronized (sList) {
					if (sList != null) {
						sList.clear();
					}
					vsapiColumn asColumn = new vsapiColumn();
					asColumn.id = 0;
					asColumn.sName = getResources().getString(R.string.all_type);
					sList.add(asColumn);
					sList.addAll(spotManager.getAssortmentList(20, false));
				}

				for (int i = 0; i < 3; i++) {
					vsapiColumn aColumn = new vsapiColumn();
					aColumn.id = data1[i];
					aColumn.sName = data[i];
					aColumn.bFeed = false;
					sList1.add(aColumn);
				}
				handler.sendEmptyMessage(sift_text_show);
				isFirst_Flag=true;
			}

			if (columnid != 0 || product != 0) {
				isRefreshing = true;
			}
			// The filters chosen in the lists go into every load; columnid and product are 0 until
			// the user picks something.
			spots = spotManager.getNearbySpots(activity, new int[] { columnid }, service.myLocation, s, w, n, e, 15, 0, product, isRefreshing);
			return spots.size();
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Three outcomes: spots found are handed to the control and drawn; nothing found
			// before any success zooms out one level; nothing found with no markers left on screen
			// shows a toast.
			if (result > 0) {
				isFirst = false;
				control.setPois(spots);
				showPoi();
			} else if (result == 0 && isFirst) {
				Log.i(TAG, "该区域没有景区，缩小地图级别吧");
				control.setZoom(control.getZoom() - 1);
			}else if (result == 0&&control.getVisiblePoiCount()==0) {
				Toast.makeText(context, context.getResources().getString(R.string.ambitus_none), Toast.LENGTH_SHORT).show();
			}
			// Whatever the result, the relocate button is shown again, the flag cleared and the
			// dialog dismissed.
			locationView.setVisibility(View.VISIBLE);
			isRefreshing = false;
			progressDialog.dismiss();
			Log.i(TAG, "开始更新数据完成:" + result);
		}
	}
	
	/**
	 * 控制器相关事件的处理
	 */
	class myOnZoomedListener implements MapControlInterface.OnZoomedListener {
		@Override
		public void onZoomedListener(boolean bZoomIn, int iZoom) {
			refreshPoi(RefreshData);
		}
	}

	class myOnTouchListener implements MapControlInterface.OnMyTouchListener {
		@Override
		public boolean OnTouch(int action, float x, float y) {
			// Returns false for every action.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				popupWindowDismiss();
				eventX = x;
				eventY = y;
				mode = Move;
				// Hides the overlays while the map is touched and cancels a pending re-show.
				// ACTION_UP shows them again after ShowDelayTime.
				handler.sendEmptyMessage(btn_msg_diss);
				handler.removeMessages(btn_msg_show);
				if (zoom_lay.getVisibility() == View.GONE) {
				}
				break;
			case MotionEvent.ACTION_UP:
				float absX = Math.abs(x - eventX);
				float absY = Math.abs(y - eventY);
				if (absX < 10 && absY < 10) {

				}
				handler.sendEmptyMessageDelayed(btn_msg_show, ShowDelayTime);
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == Move) {
					// The drag must pass a fifth of the screen on either axis, for example 800 / 5
					// = 160 px wide, before refreshPoi(Move) is asked to reload.
					if (Math.abs(x - eventX) > widthPixels / 5 || Math.abs(y - eventY) > heightPixels / 5) {
						refreshPoi(Move);
					}
				} else {
					// After a second finger went down, every move queues a reload. Mode goes back
					// to Move only on the next ACTION_DOWN.
					refreshPoi(RefreshData);
				}
				break;

			// A second finger switches the gesture to zoom mode.
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = Zoom;
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * 界面事件
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.zoomin) {
			control.setZoom(control.getZoom() + 1);
		}
		if (vid == R.id.zoomout) {
			control.setZoom(control.getZoom() - 1);
		}
		// Tapping the type field closes the list if it already shows types; otherwise it opens it
		// at full height with sList.
		if (vid == R.id.sift_edit) {
			popupWindowDismiss();
			if (sift_lin.getVisibility() == View.VISIBLE && sift_Flag) {
				sift_lin.setVisibility(View.GONE);
				locationView.setVisibility(View.VISIBLE);
			} else {
				locationView.setVisibility(View.GONE);
				sAdapter.setSiftData(sList);
				sAdapter.notifyDataSetChanged();
				siftList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				sift_lin.setVisibility(View.VISIBLE);
				sift_Flag = true;
			}

		}
		// Tapping the list's backdrop closes it and brings the relocate button back.
		if (vid == R.id.sift_lin) {
			locationView.setVisibility(View.VISIBLE);
			sift_lin.setVisibility(View.GONE);
		}
		// Like the type field, but with the three cost entries and a list that only takes the
		// height of its content.
		if (vid == R.id.sift_edit1) {
			popupWindowDismiss();
			if (sift_lin.getVisibility() == View.VISIBLE && !sift_Flag) {
				sift_lin.setVisibility(View.GONE);
				locationView.setVisibility(View.VISIBLE);
			} else {
				locationView.setVisibility(View.GONE);
				sAdapter.setSiftData(sList1);
				sAdapter.notifyDataSetChanged();
				siftList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				sift_lin.setVisibility(View.VISIBLE);
				sift_Flag = false;
			}

		}
		/** 景区定位 */
		if (vid == R.id.Map_location) {
			 // ReturnToCenter recenters the map, asks refreshPoi(Move) whether to reload, and then
			 // fetches the type list again.
			 handler.sendEmptyMessage(ReturnToCenter);
		}
	}

	/**
	 * btn_isShow ends up false when a popup was closed and true when none was showing.
	 */
	private void popupWindowDismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			btn_isShow=false;
		}else{
			btn_isShow=true;
		}
	}

	private MenuLevel1 menuLevel1;

	private void addTab() {
		// The list tab opens MainActivity and finishes this activity.
		menuLevel1.addTab(getResources().getString(R.string.ambitus), R.drawable.btn_list, new OnCustomViewItemClickListener() {
			@Override
			public void onClick(CustomViewItemClickEvent event) {
				Intent it = new Intent(context, MainActivity.class);
				activity.startActivity(it);
				activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
				activity.finish();
			}
		});
		// Sensor.flag decides the AR tab: when false it only shows a toast; when true it opens
		// ArActivity and finishes this activity.
		if (!Sensor.flag) {
			menuLevel1.addTab(getResources().getString(R.string.ar), R.drawable.menu_but_lead_n, new OnCustomViewItemClickListener() {
				@Override
				public void onClick(CustomViewItemClickEvent event) {
					Toast.makeText(activity, getResources().getString(R.string.ar_disuse1), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			menuLevel1.addTab(getResources().getString(R.string.ar), R.drawable.btn_ar, new OnCustomViewItemClickListener() {
				@Override
				public void onClick(CustomViewItemClickEvent event) {
					activity.startActivity(new Intent(activity, ArActivity.class));
					activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
					activity.finish();
				}
			});
		}
		// Unlike the other tabs, More opens Setting without finishing this activity.
		menuLevel1.addTab(getResources().getString(R.string.more), R.drawable.btn_more, new OnCustomViewItemClickListener() {
			@Override
			public void onClick(CustomViewItemClickEvent event) {
				activity.startActivity(new Intent(activity, Setting.class));
				activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			}
		});
		menuLevel1.addTab(getResources().getString(R.string.map), R.drawable.th_menu_photo_p, null, true);
	}

	/**
	 * 刷新视图
	 * 
	 * @param tag
	 */
	public void refreshPoi(int tag) {
		// Dropping any queued RefreshData first means that calls made within 500 ms of each other
		// lead to one load.
		handler.removeMessages(RefreshData);
		switch (tag) {
		case Move:
			// Integer division: with 15 spots loaded minCount is 5, so a reload is queued once 5
			// or fewer markers are visible; with 2 spots it is 0, so only when none are.
			if (spots != null)
				minCount = spots.size() / 3;
			else
				minCount = 0;
			if (control.getVisiblePoiCount() <= minCount)
				handler.sendEmptyMessageDelayed(RefreshData, TimerTaskDelayTime);
			break;
		case Zoom:
			handler.sendEmptyMessageDelayed(RefreshData, TimerTaskDelayTime);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open list first, then an open popup (showing the overlays again), and
		// only then asks to exit; it is reported as handled. Other keys go to FrameLayout.
		boolean z = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sift_lin.getVisibility() == View.VISIBLE) {
				sift_lin.setVisibility(View.GONE);
			} else if (popupWindow != null && popupWindow.isShowing()) {
				popupWindowDismiss();
				handler.sendEmptyMessage(btn_msg_show);
			} else {
				new ExitDialog(activity).show();
			}
		} else {
			z = super.onKeyDown(keyCode, event);
		}
		return z;
	}
	
	/**
	 * 绘制景点
	 */
	public void showPoi() {
		// Reads the spots list, so it must only run after a load has set it, as onPostExecute
		// does.
		for (int i = 0; i < spots.size(); i++) {
			final Spot spot = spots.get(i);
			Log.i(TAG, !spot.getab_name().equals("") ? spot.getab_name() : spot.getArea_name());
			double lat = spot.getEnt_latitude();
			double lon = spot.getEnt_longitude();

			// Spots with a latitude or longitude of exactly 0 get no marker.
			if (lat == 0 || lon == 0)
				continue;
			final CPoint cPoint = MapUtil.getRectifyPoint(lat, lon);

			View poiView = LayoutInflater.from(activity).inflate(R.layout.poi, null);
			TextView originalPrice = (TextView) poiView.findViewById(R.id.Map_Spot_OriginalPrice);
			if (spot.getOriginalPrice() <= 0) {
				originalPrice.setText(getResources().getString(R.string.free));
			} else {
				originalPrice.setText(String.valueOf(spot.getOriginalPrice()));
			}
			// The corrected point is stored as the view's tag next to the view handed to the
			// control; the favourable-price label gets the same tag.
			poiView.setTag(cPoint);
			
			control.addPoiView(new MapControlInterface.OnPoiClickListener() {
				@Override
				public void onPoiClick(View v, int index, Object data) {
					handler.sendEmptyMessage(btn_msg_diss);
					int id = 0;
					// The open popup's tag holds the id of the spot it was built for. When a
					// different spot is tapped, the map is centered on that spot's screen point
					// before the new popup opens.
					if (popupWindow != null && popupWindow.getContentView().getTag() != null) {
						id = (Integer) popupWindow.getContentView().getTag();
					}
					if (spot.getId() != id) {
						CPoint _cPoint = new CPoint();
						_cPoint.setpoint(control.getWindow(cPoint));
						control.setCenter(_cPoint);
					}
					Intent it=new Intent(activity, ZoneInfoActivity.class);
					it.putExtra("id", spot.getId());
					// The short name is used when it is not empty; otherwise the area name.
					it.putExtra("name", !spot.getab_name().equals("") ? spot.getab_name() : spot.getArea_name());
					it.putExtra("address", spot.getAddress());
					popupWindow = ArTool.poiWindow(activity, spot,it);
					popupWindow.getContentView().setTag(spot.getId());
					popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
					popupWindow.showAtLocation(MapControlView.this, Gravity.CENTER, 0, -10);
				}
			}, poiView);
			// Only spots with a price above 0 get the second, red label.
			if (spot.getOriginalPrice() > 0) {
				TextView favourablePrice = new TextView(activity);
				// A favourable price of -1 means no sale. Otherwise the saving is shown, for
				// example 120 - 95 gives 25.
				if (spot.getFavourablePrice() == -1) {
					favourablePrice.setText(getResources().getString(R.string.no_sale));
				} else {
					favourablePrice.setText(getResources().getString(R.string.save) + String.valueOf(spot.getOriginalPrice() - spot.getFavourablePrice()));
				}
				favourablePrice.setTextColor(Color.RED);
				favourablePrice.setTag(cPoint);
				control.addPoiView(favourablePrice);
			}
		}
	}
}
