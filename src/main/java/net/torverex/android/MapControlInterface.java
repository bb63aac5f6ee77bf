/*
 * Contract for a map controller: moving the centre, zooming, converting map coordinates to screen
 * points and showing point-of-interest views. It also registers zoom, touch and POI-click
 * callbacks. Refresh requests take a coordinate range as raw doubles or as a GeoPoint pair from
 * either of two map libraries.
 */
package net.torverex.android;

import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;

import net.torverex.android.entity.Spot;
import net.torverex.android.maputils.CPoint;

public interface MapControlInterface {
	/**
	 * 移动地图中心点
	 */
	public void setCenter(long x, long y);

	/**
	 * 移动地图中心点
	 */
	public void setCenter(double x, double y, Handler handler);

	/**
	 * 移动地图中心点
	 */
	public void setCenter(CPoint c);

	public double[] getCenter();

	/**
	 * 设置缩放等级
	 */
	public boolean setZoom(int z);

	/**
	 * 获取缩放等级
	 */
	public int getZoom();

	/**
	 * 根据经纬度范围刷新poi的列表显示.返回poi的数量
	 */
	public int refreshPois(double pt1x, double pt1y, double pt2x, double pt2y);

	/**
	 * Same range refresh, with the corners given as AMap GeoPoints.
	 */
	public int refreshPois(GeoPoint GeoPoint1, GeoPoint GeoPoint2);

	/**
	 * Same range refresh, with Google Maps GeoPoint corners.
	 */
	public int refreshPois(com.google.android.maps.GeoPoint GeoPoint1, com.google.android.maps.GeoPoint GeoPoint2);

	/**
	 * 计算点的地图坐标
	 */
	public Point getWindow(CPoint cGeoPoint);

	interface OnZoomedListener {
		/**
		 * 地图放大缩小完成的回调函数
		 * 
		 * @param zin
		 *            :true / false
		 * @param zoomLevel
		 */
		public void onZoomedListener(boolean zin, int zoomLevel);
	}

	public void setOnZoomListener(OnZoomedListener o);

	interface OnPoiClickListener {

		/**
		 * 兴趣点点击事件的回调函数
		 */
		public void onPoiClick(View view, int id, Object para);

	}

	interface OnMyTouchListener {
		/**
		 * Touch callback given the action code and the x and y position.
		 */
		public boolean OnTouch(int action, float x, float y);
	}

	public void setMyOnTouchListener(OnMyTouchListener o);

	/**
	 * 兴趣点个数
	 */
	public int getPoiCount();

	/**
	 * 用兴趣点在地图上一次性显示用户兴趣点
	 * 
	 * @param plist
	 *            : 兴趣点集合
	 * 
	 */
	public void setPois(List<Spot> plist);

	/**
	 * 添加一个兴趣点到地图
	 */
	public View addPoiView(OnPoiClickListener ol, View v);

	public void addPoiView(View v);

	/**
	 * 添加多个兴趣点
	 */
	public void addPoiViews(List<View> list);

	/**
	 * 当前地图上显示的兴趣点个数
	 */
	public int getVisiblePoiCount();

	public void setWindow(int width, int height);
}
