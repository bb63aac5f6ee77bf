/*
 * Hosts an AMap map view and drives it through the MapControlInterface calls made by the
 * MapControlView in its layout, which also receives every key press. onCreate hands this activity
 * to the control view, then init hooks the zoom buttons and touches to listeners that the control
 * view supplies through setOnZoomListener and setMyOnTouchListener. setWindow gives the screen
 * size used for visible-POI counting, bounds and popup offsets. setCenter with a Handler creates
 * the location overlay that recentering and onDestroy need. POIs are child views placed by the
 * CPoint in their tag, and setPois clears every child off the map.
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

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;
import com.amap.mapapi.map.ZoomButtonsController;

import java.util.List;

import net.torverex.android.MapControlInterface;
import net.torverex.android.MapControlView;
import net.torverex.android.ProjectConfig;
import net.torverex.android.R;
import net.torverex.android.entity.Spot;
import net.torverex.android.maputils.CPoint;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;

public class AmapMapActivity extends MapActivity implements MapControlInterface{
	public static final String TAG = "AmapMapActivity";
	
	private MapView mapView;
	private MyLocationOverlay   myLocationOverlay;
	/**
	 * Screen size in pixels, zero until setWindow is called; the visible count, getCenter bounds
	 * and getWindow offset all read it.
	 */
	private int          widthPixels,heightPixels;	
	private Animation poiShowAnimation;
	ImageView map_center;
	/**
	 * Fixed view id that lets setMapCenter find, add or remove the fallback location marker among
	 * the map's children.
	 */
	private static final int Map_center_id = 17;
	public static final long TimerTaskDelayTime=500;
	public static final int DefaultZoom = 13;
	/**
	 * Message code posted to the caller's Handler once the location overlay gets its first fix.
	 */
	public static final int ReturnToCenter = 1;
	public static final int RefreshData = 2;
    
	/**
	 * Both listeners start null and are called without checks, so they must be set before any zoom
	 * or touch event arrives.
	 */
	private OnZoomedListener myZoomListener=null;
	private OnMyTouchListener myTouchListener=null;
	/**
	 * Stays null until setPois; getPoiCount reports null as zero.
	 */
	private List<Spot> spots;
	private MapControlView myview;
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.amapmap);
        myview = (MapControlView)findViewById(R.id.ControlView);
        mapView = (MapView) findViewById(R.id.mapview);
        myview.setControl(this);
        init();
    }
    
	/**
	 * The built-in zoom buttons report to myZoomListener; so does setZoom.
	 */
	private void init() {
		mapView.getZoomButtonsController().setOnZoomListener(
				new MyZoomListener());
		mapView.setOnTouchListener(new MyOnTouchListener());
		// One Animation instance is loaded here and shared by every POI view added through the
		// listener variant of addPoiView.
		poiShowAnimation=AnimationUtils.loadAnimation(this, R.anim.map_poi_show);
	}

	/**
	 * 精确化地图点
	 * @param geoPoint
	 * @return
	 */
	public GeoPoint getConverter(GeoPoint geoPoint) {
		// The rectified point comes back in degrees; scaling by 1E6 and casting truncates toward
		// zero, so 39.9087654321 becomes 39908765.
		CPoint cPoint = MapUtil.getRectifyPoint(geoPoint);
		return new GeoPoint((int) (cPoint.getLatitude() * 1E6),
				(int) (cPoint.getLongitude() * 1E6));
	}

	/**
	 * 获取当前屏幕可视范围内POI数量
	 * @return
	 */
	private int getPoiVisibleCount() {
		int count = 0;
		// 循环遍历所有子View
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Every child's tag is cast to CPoint, so a child tagged with another type throws;
			// untagged children, such as the fallback marker built in setMapCenter, are skipped.
			CPoint mPoint = (CPoint) mapView.getChildAt(i).getTag();
			if (mPoint==null) continue;
			GeoPoint geoPoint = new GeoPoint((int) (mPoint.getLatitude() * 1E6),
					(int) (mPoint.getLongitude() * 1E6));
			Projection projection = this.mapView.getProjection();
			Point point = new Point();
			// The stored degrees pass through getConverter before projection, and the pixel counts
			// when it lies inside 0..widthPixels by 0..heightPixels inclusive; before setWindow
			// that box is the single pixel 0,0.
			projection.toPixels(getConverter(geoPoint), point);
			// 如果View坐标在屏幕尺寸范围内，则进行统计
			if (point.x >= 0 && point.x <= widthPixels && point.y >= 0
					&& point.y <= heightPixels)
				count++;
		}
		Log.i(TAG, "当前屏幕可看到" + count + "个POI");
		return count;
	}

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes to the control view, whose return value decides whether the event
		// is consumed.
		return myview.onKeyDown(keyCode, event);
	}

	/**
	 * 设置地图中心点
	 * @return
	 */
    public GeoPoint setMapCenter(){	
    	GeoPoint geoPoint;
		// A live fix from the overlay wins, and the fallback marker is taken off the map; the
		// overlay must already exist, which only setCenter with a Handler arranges.
		if (myLocationOverlay.getMyLocation()!=null){
			View iam=mapView.findViewById(Map_center_id);
			if (iam!=null)
				mapView.removeView(iam);
			geoPoint=myLocationOverlay.getMyLocation();
		}
		else{
			// Without a fix, the service's stored location is rectified instead. The marker view
			// is built only once and put back on the map whenever it is not there.
			CPoint point=MapUtil.getRectifyPoint(service.myLocation.getLatitude(), service.myLocation.getLongitude());
			geoPoint=new GeoPoint((int)( point.getLatitude()*1E6),(int)( point.getLongitude()*1E6));
			if (map_center==null){
				map_center=new ImageView(this);	
				map_center.setBackgroundResource(R.drawable.map_center_icon);					
				// Layout params are set only when the marker is first built, so later calls that
				// compute a different fallback point reuse the marker without moving it.
				MapView.LayoutParams geoLP=new  MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT
						, geoPoint, 80);	
				map_center.setLayoutParams(geoLP);									
				map_center.setId(Map_center_id);	
			}
			if (mapView.findViewById(Map_center_id)==null)
				mapView.addView(map_center);
		}
		return geoPoint;
	}

	
	@Override
	protected void onDestroy() {
		// Stops the overlay's location updates; the overlay exists only after setCenter with a
		// Handler has run.
		myLocationOverlay.disableMyLocation();
		super.onDestroy();
	}
	
	class MyZoomListener implements ZoomButtonsController.OnZoomListener {

		@Override
		public void onZoom(boolean zoomIn) {
			Log.i(TAG, "缩放等级:" + mapView.getZoomLevel());
			// Reports the direction of the button press together with the level read just after
			// it.
			myZoomListener.onZoomedListener(zoomIn, mapView.getZoomLevel());
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.i(TAG, "onVisibilityChanged:" + visible);
		}
	}
	
	class MyOnTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes the masked action and touch coordinates on, then returns false so the map
			// view still handles the event, for example to pan.
			myTouchListener.OnTouch(event.getActionMasked(), event.getX(), event.getY());
			return false;
		}
		
	}

	@Override
	public int getZoom() {
		return mapView.getZoomLevel();
	}

	@Override
	public boolean setZoom(int iZoom) {
		Log.i("chengq", "zoom="+iZoom);
		// A one-level difference steps with zoomIn or zoomOut; any other difference, including
		// zero, jumps with setZoom. From level 13, a target of 12 calls zoomOut while 15 calls
		// setZoom(15).
		if (Math.abs(getZoom()-iZoom)==1) {
			if (getZoom()>iZoom) mapView.getController().zoomOut();
			else mapView.getController().zoomIn();
		}else{
			mapView.getController().setZoom(iZoom);
		}
		// The listener always receives false as the direction, whatever the change, with the level
		// read right after; the method itself always returns false.
		myZoomListener.onZoomedListener(false, mapView.getZoomLevel());
		return false;
	}

	@Override
	public void setCenter(CPoint cPoint) {
		// Does nothing until both the map and the location overlay exist.
		if (mapView!=null&&myLocationOverlay!=null){
			if (cPoint!=null){
				// A given point is read as screen pixels and turned back into a geographic point
				// before animating; null recenters on the location chosen by setMapCenter.
				Point point=cPoint.getPoint();
				Projection projection=mapView.getProjection();
				GeoPoint nGeo=projection.fromPixels(point.x, point.y);
				mapView.getController().animateTo(nGeo);
			}else{
				mapView.getController().animateTo(setMapCenter());
			}
		}
	}

	@Override
	public void setCenter(long longitude, long latitude) {
		
	}

	@Override
	public double[] getCenter() {
		Projection projection=mapView.getProjection();
		// The bottom-left and top-right screen corners give the south-west and north-east corners
		// of the visible area.
		GeoPoint geoPointMI = projection.fromPixels(0, heightPixels);
		GeoPoint geoPointMA = projection.fromPixels(widthPixels, 0);	
		
		// E6 integers become degrees, so 116397000 turns into 116.397; the array order is east,
		// north, west, south.
		double eastD = geoPointMA.getLongitudeE6() / 1E6;
		double northD = geoPointMA.getLatitudeE6() / 1E6;
		double westD = geoPointMI.getLongitudeE6() / 1E6;
		double southD = geoPointMI.getLatitudeE6() / 1E6;
		return new double[] { eastD, northD, westD, southD };
	}

	@Override
	public void setWindow(int width, int height) {
		// Must be called before any pixel-bounded method, since both values otherwise stay zero.
		widthPixels=width;
		heightPixels=height;
	}

	@Override
	public View addPoiView(OnPoiClickListener l, View v) {		
		// The view's tag must be a CPoint in degrees; it is placed at that point without
		// rectification.
		CPoint mPoint=(CPoint)v.getTag();		
		GeoPoint geoPoint=new GeoPoint((int)( mPoint.getLatitude()*1E6),(int)( mPoint.getLongitude()*1E6));	
		MapView.LayoutParams geoLP=new  MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT
				, geoPoint, 81);	
		
		v.setLayoutParams(geoLP);					
		v.startAnimation(poiShowAnimation);
		// Clicks are caught on the Map_lay child, which every view passed here must contain, and
		// that child is what reaches the listener.
		View tView=v.findViewById(R.id.Map_lay);	
		tView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Spot spot=new Spot();
				int poiId=0;
				l.onPoiClick(v, poiId, spot);						
			}
		});
		
		mapView.addView(v);		
		return null;
	}

	@Override
	public void addPoiView(View v) {		
		// Placed the same way as in the listener variant, but with no animation and no click
		// handling.
		CPoint mPoint=(CPoint)v.getTag();		
		GeoPoint geoPoint=new GeoPoint((int)( mPoint.getLatitude()*1E6),(int)( mPoint.getLongitude()*1E6));		
		MapView.LayoutParams geoLP=new  MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT
				, geoPoint, 80);		
		v.setLayoutParams(geoLP);								
		mapView.addView(v);	
	}

	@Override
	public void addPoiViews(List<View> v) {

		
		
	}

	@Override
	public Point getWindow(CPoint cPoint) {
		GeoPoint geoPoint=new GeoPoint((int)( cPoint.getLatitude()*1E6),(int)( cPoint.getLongitude()*1E6));
		Projection projection=mapView.getProjection();
		Point temp=new Point();
		projection.toPixels(geoPoint,temp);
		// Lifts the point by a fifth of the screen height with integer division: with heightPixels
		// 800, y drops by 160.
		temp.y=temp.y-heightPixels/5;
		return temp;
	}
	
	@Override
	public int refreshPois(GeoPoint ptLeftTop, GeoPoint ptRightBottom) {
		
		return 0;
	}
	
	@Override
	public int refreshPois(
			com.google.android.maps.GeoPoint ptLeftTop,
			com.google.android.maps.GeoPoint ptRightBottom) {
		
		return 0;
	}
	
	@Override
	public int refreshPois(double longitudeLeft, double latitudeTop,
			double longitudeRight, double latitudeBottom) {
		return 0;
	}
	
	@Override
	public void setOnZoomListener(OnZoomedListener l) {
		myZoomListener=l;		
	}

	@Override
	public int getVisiblePoiCount() {
		return getPoiVisibleCount();
	}

	@Override
	public int getPoiCount() {
		return (spots!=null)?spots.size() : 0;
	}

	@Override
	public void setMyOnTouchListener(OnMyTouchListener l) {
		myTouchListener=l;
		
	}

	@Override
	public void setCenter(double longitudeImhere, double latitudeImhere,
			Handler handler) {
		
		// Centers at once on the rectified stored location, but only when it exists and both
		// coordinates are nonzero; the longitude and latitude arguments are not read.
		if (service.myLocation!=null&&service.myLocation.getLatitude()!=0&&service.myLocation.getLongitude()!=0){
			CPoint myPoint=MapUtil.getRectifyPoint(service.myLocation.getLatitude(), service.myLocation.getLongitude());
			GeoPoint geoPoint=new GeoPoint((int)( myPoint.getLatitude()*1E6),(int)( myPoint.getLongitude()*1E6));
			mapView.getController().setCenter(geoPoint);
		}
				
    	// A new overlay is created on every call, so setCenter(CPoint) and setMapCenter can run
    	// afterwards even when the return below skips enabling it.
    	myLocationOverlay = new MyLocationOverlay(this, mapView);   
    	// When location is limited and the service reports being outside, the overlay is left
    	// disabled and is never added to the map.
    	if (ProjectConfig.limit_location&&!service.inside) return; 
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);
	    // On the first fix, ReturnToCenter is posted to the caller's handler so that it can
	    // recenter the map.
	    myLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {								
				handler.sendEmptyMessage(ReturnToCenter);
			}
		});
	}

	@Override
	public void setPois(List<Spot> list) {
		// Removing all children also takes away the fallback marker and every POI view; callers
		// must add the POI views again.
		spots=list;
		mapView.removeAllViews();
	}

}
