/*
 * Drives a Google Maps view through the MapControlInterface calls made by the MapControlView in
 * its layout, which also receives every key press. onCreate hooks touches to the touch listener,
 * and zoom changes reach the zoom listener only from setZoom. setWindow supplies the screen size
 * for the visible-POI count, the corner bounds and the popup offset, and setCenter with a Handler
 * creates the location overlay that recentering and onDestroy depend on. POIs are child views
 * positioned by the CPoint in their tag, counted against the window and cleared by setPois.
 */
package net.torverex.android.map;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.MapControlInterface;
import net.torverex.android.MapControlView;
import net.torverex.android.ProjectConfig;
import net.torverex.android.R;
import net.torverex.android.entity.Spot;
import net.torverex.android.maputils.CPoint;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;

public class GoogleMapActivity extends MapActivity implements MapControlInterface {

	public static final String TAG = "GoogleMapActivity";

	/**
	 * Zero until setWindow is called; every screen-bounded computation below reads these.
	 */
	private int widthPixels, heightPixels;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private Animation poiShowAnimation;
	private ImageView map_center;
	/**
	 * Fixed id used to find the fallback location marker among the map's children.
	 */
	private static final int Map_center_id = 17;

	/**
	 * Both start null and are called without checks, so the control view must set them before
	 * touches or setZoom calls.
	 */
	private OnZoomedListener myZoomListener = null;
	private OnMyTouchListener myTouchListener = null;
	
	private MapControlView myview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.googlemap);
		myview=(MapControlView)findViewById(R.id.ControlView);
		mapView = (MapView) findViewById(R.id.mapview);
		myview.setControl(this);
		mapView.setOnTouchListener(new MyOnTouchListener());
		// Loaded once and shared by every POI view added through the listener variant of
		// addPoiView.
		poiShowAnimation = AnimationUtils.loadAnimation(this,
				R.anim.map_poi_show);		
	}
	
	// Not registered with the map view.
	class MyZoomListener implements ZoomButtonsController.OnZoomListener {
		@Override
		public void onZoom(boolean zoomIn) {
			Log.i(TAG, "缩放等级:" + mapView.getZoomLevel());
			myZoomListener.onZoomedListener(zoomIn, mapView.getZoomLevel());
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.i(TAG, "onVisibilityChanged:" + visible);
		}
	}

	class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes the masked action and coordinates on and logs each event, then returns false
			// so the map view still pans and zooms on it.
			myTouchListener.OnTouch(event.getActionMasked(), event.getX(),event.getY());
			Log.i(TAG, "move");
			
			return false;
		}

	}
	/**
	 * 获取当前屏幕可视范围内POI数量
	 * @return
	 */
	private int getPoiVisibleCount() {
		int count = 0;
		// 循环遍历所有子View
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Each child's tag is cast to CPoint; children without a tag, such as the fallback
			// marker, are skipped.
			CPoint po = (CPoint) mapView.getChildAt(i).getTag();
			if (po == null)
				continue;
			GeoPoint geoPoint = new GeoPoint((int) (po.getLatitude() * 1E6),
					(int) (po.getLongitude() * 1E6));
			Projection projection = this.mapView.getProjection();
			Point point = new Point();
			// The point is rectified through getConverter before projection, then counted when it
			// falls inside 0..widthPixels by 0..heightPixels inclusive.
			projection.toPixels(getConverter(geoPoint), point);
			// 如果View坐标在屏幕尺寸范围内，则进行统计
			if (point.x >= 0 && point.x <= widthPixels && point.y >= 0
					&& point.y <= heightPixels)
				count++;
		}
		Log.i(TAG, "当前屏幕可看到" + count + "个POI");
		return count;
	}
	
	/**
	 * 精确化地图点
	 * @param geoPoint
	 * @return
	 */
	public GeoPoint getConverter(GeoPoint geoPoint) {
		// Degrees are scaled by 1E6 and cast, which truncates toward zero: -33.8688197 becomes
		// -33868819.
		CPoint cPoint = MapUtil.getRectifyPoint(geoPoint);
		return new GeoPoint((int) (cPoint.getLatitude() * 1E6),
				(int) (cPoint.getLongitude() * 1E6));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is handled by the control view, and its result decides whether the event
		// is consumed.
		return myview.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; false reports that no route is shown.
		return false;
	}

	@Override
	public int getZoom() {
		return mapView.getZoomLevel();
	}

	@Override
	public boolean setZoom(int iZoom) {
		Log.i("chengq", "zoom="+iZoom);
		// A one-level difference steps with zoomIn or zoomOut, anything else jumps with setZoom:
		// from 10, a target of 11 calls zoomIn, while 10 itself calls setZoom(10).
		if (Math.abs(getZoom()-iZoom)==1) {
			if (getZoom()>iZoom) mapView.getController().zoomOut();
			else mapView.getController().zoomIn();
		}else{
			mapView.getController().setZoom(iZoom);
		}
		// Always reports false as the direction, with the level read right after, and always
		// returns false.
		myZoomListener.onZoomedListener(false, mapView.getZoomLevel());
		return false;
	}

	@Override
	public void setCenter(CPoint cPoint) {
		// Ignored until the location overlay has been created by setCenter with a Handler.
		if (mapView!=null&&myLocationOverlay!=null){
			if (cPoint!=null){
				// The CPoint is read as screen pixels and projected back to a geographic point;
				// null recenters on setMapCenter's choice.
				Point point=cPoint.getPoint();
				Projection projection=mapView.getProjection();
				GeoPoint nGeo=projection.fromPixels(point.x, point.y);
				mapView.getController().animateTo(nGeo);
			}else{
				mapView.getController().animateTo(setMapCenter());
			}
		}
	}

	public GeoPoint setMapCenter() {
		GeoPoint geoPoint;		
		// Prefers the overlay's live fix and removes the fallback marker. Otherwise it uses the
		// rectified location stored by the service and puts the marker on the map.
		if (myLocationOverlay.getMyLocation()!=null){
			View iam=mapView.findViewById(Map_center_id);
			if (iam!=null)
				mapView.removeView(iam);
			geoPoint=myLocationOverlay.getMyLocation();
		}
		else{
			CPoint point=MapUtil.getRectifyPoint(service.myLocation.getLatitude(), service.myLocation.getLongitude());
			geoPoint=new GeoPoint((int)( point.getLatitude()*1E6),(int)( point.getLongitude()*1E6));
			// The marker is built once, so its position stays at the first fallback point even
			// when later calls compute another.
			if (map_center==null){
				map_center=new ImageView(this);	
				map_center.setBackgroundResource(R.drawable.map_center_icon);					
				MapView.LayoutParams geoLP=new  MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT
						, geoPoint, MapView.LayoutParams.BOTTOM);	
				map_center.setLayoutParams(geoLP);									
				map_center.setId(Map_center_id);	
			}
			// The marker is re-added only when absent, for example after setPois has removed all
			// children.
			if (mapView.findViewById(Map_center_id)==null)
				mapView.addView(map_center);
		}
		return geoPoint;
	}

	@Override
	protected void onDestroy() {
		// Stops location updates on the overlay created by setCenter with a Handler.
		myLocationOverlay.disableMyLocation();
		super.onDestroy();
	}
	
	@Override
	public void setCenter(double longitudeImhere, double latitudeImhere,Handler handler) {
		
		// The stored location is used only when it exists and both coordinates are nonzero; the
		// two coordinate arguments are not read.
		if (service.myLocation!=null&&service.myLocation.getLatitude()!=0&&service.myLocation.getLongitude()!=0){
			CPoint myPoint=MapUtil.getRectifyPoint(service.myLocation.getLatitude(), service.myLocation.getLongitude());
			GeoPoint geoPoint=new GeoPoint((int)( myPoint.getLatitude()*1E6),(int)( myPoint.getLongitude()*1E6));
			mapView.getController().setCenter(geoPoint);
		}
				
    	// A fresh overlay is made on each call, so recentering works afterwards even when the
    	// return below leaves it disabled.
    	myLocationOverlay = new MyLocationOverlay(this, mapView);   
    	// With location limited and the service outside, the overlay is neither enabled nor added
    	// to the map.
    	if (ProjectConfig.limit_location&&!service.inside) return; 
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);
	    // After the first fix, MapControlView.ReturnToCenter is posted to the caller's handler.
	    myLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {								
				handler.sendEmptyMessage(MapControlView.ReturnToCenter);
			}
		});
	}

	@Override
	public void setCenter(long longitude, long latitude) {

	}

	@Override
	public double[] getCenter() {
		Projection projection=mapView.getProjection();
		// The bottom-left and top-right screen pixels map to the south-west and north-east
		// corners.
		GeoPoint geoPointMI = projection.fromPixels(0, heightPixels);
		GeoPoint geoPointMA = projection.fromPixels(widthPixels, 0);	
		
		// E6 values become degrees, e.g. 116397000 gives 116.397; the order is east, north, west,
		// south.
		double eastD = geoPointMA.getLongitudeE6() / 1E6;
		double northD = geoPointMA.getLatitudeE6() / 1E6;
		double westD = geoPointMI.getLongitudeE6() / 1E6;
		double southD = geoPointMI.getLatitudeE6() / 1E6;
		return new double[] { eastD, northD, westD, southD };
	}

	@Override
	public void setWindow(int width, int height) {
		// Needed before counting, bounds or offsets, which otherwise work with a zero-sized
		// screen.
		widthPixels=width;
		heightPixels=height;		
	}

	@Override
	public Point getWindow(CPoint cPoint) {
		GeoPoint geoPoint = new GeoPoint((int) (cPoint.getLatitude() * 1E6),
				(int) (cPoint.getLongitude() * 1E6));
		Projection projection = mapView.getProjection();
		Point temp = new Point();
		projection.toPixels(geoPoint, temp);
		// Shifts the point up by a fifth of the height with integer division: heightPixels 1280
		// moves it 256 pixels.
		temp.y = temp.y-heightPixels/5;
		return temp;
	}

	@Override
	public int getVisiblePoiCount() {
		return getPoiVisibleCount();
	}

	@Override
	public int getPoiCount() {
		// The field starts as an empty list, but setPois can store null, which counts as zero.
		return (spots != null) ? spots.size() : 0;
	}

	@Override
	public View addPoiView(OnPoiClickListener l, View v) {
		// The view's tag must be its CPoint in degrees; the position is used without
		// rectification.
		CPoint mPoint = (CPoint) v.getTag();
		GeoPoint geoPoint = new GeoPoint((int) (mPoint.getLatitude() * 1E6),
				(int) (mPoint.getLongitude() * 1E6));
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER);
		v.setLayoutParams(geoLP);
		v.startAnimation(poiShowAnimation);
		// Clicks are caught on the required Map_lay child, which is the view handed to the
		// listener.
		View tView = v.findViewById(R.id.Map_lay);
		tView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spot spot = new Spot();
				int poiId = 0;
				l.onPoiClick(v, poiId, spot);
			}
		});
		mapView.addView(v);
		return null;
	}

	@Override
	public void addPoiView(View v) {
		// The same placement without the show animation or click handling.
		CPoint mPoint = (CPoint) v.getTag();
		GeoPoint geoPoint = new GeoPoint((int) (mPoint.getLatitude() * 1E6),
				(int) (mPoint.getLongitude() * 1E6));
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.BOTTOM);
		v.setLayoutParams(geoLP);
		mapView.addView(v);
	}

	@Override
	public void addPoiViews(List<View> v) {

	}

	@Override
	public int refreshPois(GeoPoint ptLeftTop, GeoPoint ptRightBottom) {
		return 0;
	}

	@Override
	public int refreshPois(
			com.amap.mapapi.core.GeoPoint ptLeftTop,
			com.amap.mapapi.core.GeoPoint ptRightBottom) {
		
		return 0;
	}
	
	@Override
	public int refreshPois(double longitudeLeft, double latitudeTop,
			double longitudeRight, double latitudeBottom) {
		return 0;
	}

	private List<Spot> spots=new ArrayList<Spot>();
	@Override
	public void setPois(List<Spot> list) {
		spots=list;
		// Every child goes, including POI views and the fallback marker; callers re-add POI views
		// afterwards.
		mapView.removeAllViews();		
	}

	@Override
	public void setMyOnTouchListener(OnMyTouchListener l) {
		myTouchListener=l;		
	}


	@Override
	public void setOnZoomListener(OnZoomedListener l) {
		myZoomListener=l;
	}
}
