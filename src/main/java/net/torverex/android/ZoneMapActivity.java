/*
 * Shows a Google map with the yh3 bitmap stretched over the rectangle between two fixed
 * coordinates. Each coordinate goes through Converter.getEncryPoint before it becomes a GeoPoint.
 * onCreate adds a BmpOverlay, centres the map on the midpoint and sets zoom 14. The overlays draw
 * with the projection and bitmaps that this activity keeps in its fields.
 */
package net.torverex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

import net.torverex.android.maputils.CPoint;
import net.torverex.android.maputils.Converter;

public class ZoneMapActivity extends MapActivity {
	private MapController mapController;
	private List<Overlay> overlays;
	private Projection projection;
	private GeoPoint beginGeoPoint;
	private GeoPoint endGeoPoint;
	/**
	 * Drawn by BmpOverlay, which scales it to fill the rectangle between the two points.
	 */
	Bitmap bmp;
	Bitmap bmp1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapview);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.yh3);
		// 模拟两点坐标
		Converter c = new Converter();
		CPoint p = c.getEncryPoint(113.26918, 23.22225);
		CPoint cp = c.getEncryPoint(113.31589, 23.16150);
		// GeoPoint takes microdegrees, so each degree value is multiplied by 1E6 and truncated;
		// for example, 23.5 becomes 23500000.
		beginGeoPoint = new GeoPoint((int) (p.getLatitude() * 1E6),
				(int) (p.getLongitude() * 1E6));
		Log.i("js671", "beginGeoPoint" + beginGeoPoint.getLatitudeE6() + ","
				+ beginGeoPoint.getLongitudeE6());
		endGeoPoint = new GeoPoint((int) (cp.getLatitude() * 1E6),
				(int) (cp.getLongitude() * 1E6));
		Log.i("js671", "endGeoPoint" + endGeoPoint.getLatitudeE6() + ","
				+ endGeoPoint.getLongitudeE6());
		MapView mapView = (MapView) findViewById(R.id.mapViewId);
		mapView.setBuiltInZoomControls(true);// 使用内置的缩放控件
		mapController = mapView.getController();
		overlays = mapView.getOverlays();
		projection = mapView.getProjection(); // 获取投影对象
		// 添加图片覆盖
		overlays.add(new BmpOverlay(beginGeoPoint, endGeoPoint));
		// 设置地图焦点
		mapController.animateTo(new GeoPoint(beginGeoPoint.getLatitudeE6()
				+ (endGeoPoint.getLatitudeE6() - beginGeoPoint.getLatitudeE6())
				/ 2, beginGeoPoint.getLongitudeE6()
				+ (endGeoPoint.getLongitudeE6() - beginGeoPoint
						.getLongitudeE6()) / 2));
		// 设置缩放
		mapController.setZoom(14);
		// 设置缩放按钮
		mapView.setBuiltInZoomControls(true);
		mapView.getZoomButtonsController().setOnZoomListener(
				new ZoomButtonsController.OnZoomListener() {
					@Override
					public void onVisibilityChanged(boolean arg0) {
					}

					@Override
					public void onZoom(boolean arg0) {
						Log.i("chengq", "" + arg0);
					}
				});

	}

	/**
	 * Draws bmp1 at the point's screen position, moved 16 pixels up from the projected y.
	 */
	class PointOverlay extends Overlay {
		private GeoPoint geoPoint;

		public PointOverlay() {

		}

		public PointOverlay(GeoPoint geoPoint) {
			this.geoPoint = geoPoint;
		}

		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {
			super.draw(canvas, mapv, shadow);
			Point point = new Point();
			projection.toPixels(geoPoint, point);
			Paint paint = new Paint();
			canvas.drawBitmap(bmp1, point.x, point.y - 16, paint);
		}

	}

	class BmpOverlay extends Overlay {
		private GeoPoint begin;
		private GeoPoint end;

		public BmpOverlay() {

		}

		public BmpOverlay(GeoPoint begin, GeoPoint end) {
			this.begin = begin;
			this.end = end;
		}

		/**
		 * Both corners are projected again on every draw, so the image follows pans and zooms. The
		 * Rect takes begin as its left/top and end as its right/bottom, and the null source rect
		 * means the whole bitmap is scaled into it.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {// 获取该经纬度对应的屏幕坐标
			super.draw(canvas, mapv, shadow);
			Point beginPoint = new Point();
			Point endPoint = new Point();
			projection.toPixels(begin, beginPoint);
			projection.toPixels(end, endPoint);
			Rect rect = new Rect(beginPoint.x, beginPoint.y, endPoint.x,
					endPoint.y);
			canvas.drawBitmap(bmp, null, rect, null);
		}

	}

	/**
	 * MapActivity requires this override; it returns false because this screen shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

}
