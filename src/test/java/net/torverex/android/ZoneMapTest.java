/*
 * Checks that the zone info screen's 地图 tab opens ZoneMapActivity. That map must open at zoom 14,
 * centred between two corners, and draw the resource picture yh3 stretched over the rectangle
 * those corners project to. A 100 px drag to the left must carry the picture along by the same
 * amount.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The zone map of 白云山 (zone 12654), a picture between two corners on the map, dragged by touch. */
@RunWith(RobolectricTestRunner.class)
public class ZoneMapTest {

	@Test
	public void zoneMapTabShowsThePictureBetweenTheConvertedCorners() {
		Device device = new Device();
		Device.connect(Robolectric.buildActivity(Activity.class).get());
		Intent intent = new Intent(Device.app(), ZoneInfoActivity.class);
		intent.putExtra("id", 12654);
		intent.putExtra("name", "白云山");
		Activity zone = device.start(ZoneInfoActivity.class, intent);
		Intent next = ZoneInfoActivityTest.tap(zone, "地图");
		// tap returns the intent the tab fired, so the test starts that activity itself on the
		// next line.
		assertEquals(ZoneMapActivity.class.getName(), next.getComponent().getClassName());
		Activity zoneMap = device.start(ZoneMapActivity.class, next);
		MapView map = (MapView) zoneMap.findViewById(R.id.mapViewId);
		Projection projection = map.getProjection();
		// The corners 23.22225,113.26918 and 23.16150,113.31589 in map (GCJ-02) coordinates.
		Point begin = projection.toPixels(new GeoPoint(23219611, 113274519), null);
		Point end = projection.toPixels(new GeoPoint(23158903, 113321297), null);
		assertEquals(14, map.getZoomLevel());
		// The centre is the midpoint of the two corners: (23219611 + 23158903) / 2 = 23189257 and
		// (113274519 + 113321297) / 2 = 113297908.
		GeoPoint centre = projection.fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(23189257, centre.getLatitudeE6());
		assertEquals(113297908, centre.getLongitudeE6());
		final Bitmap[] drawn = new Bitmap[1];
		final Rect[] at = new Rect[1];
		// Only drawBitmap is recorded, and each call overwrites the slots, so after the loop they
		// hold the last picture drawn and its destination rectangle.
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn[0] = bitmap;
				at[0] = dst;
			}
		};
		for (Overlay overlay : map.getOverlays())
			overlay.draw(canvas, map, false);
		assertNotNull(drawn[0]);
		assertEquals(R.drawable.yh3, shadowOf(drawn[0]).getCreatedFromResId());
		// begin is the top-left and end the bottom-right, since the first corner lies north-west
		// of the second.
		assertEquals(new Rect(begin.x, begin.y, end.x, end.y), at[0]);
		// A drag from x 200 to x 100 at the same y moves the map content 100 px left. The corner
		// points taken before the drag are therefore shifted by -100 in x below.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
		for (Overlay overlay : map.getOverlays())
			overlay.draw(canvas, map, false);
		assertEquals(new Rect(begin.x - 100, begin.y, end.x - 100, end.y), at[0]);
	}
}
