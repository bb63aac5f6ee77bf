/*
 * Robolectric tests build the AR screen's custom views outside any activity flow and draw them.
 * They check what the lines view and radar paint, the strip size CutPhotoView cuts from landscape
 * and portrait pictures, and that tapping a POI overlay recentres its map. The draw helper
 * measures, lays out and draws each view onto a bitmap, so every drawing step runs.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torverex.android.entity.Position;
import net.torverex.android.map.MyPoiOverlay;
import net.torverex.android.util.CutPhotoCustomView;
import net.torverex.android.util.LinesView;
import net.torverex.android.util.RadarView;
import net.torverex.android.util.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArViewsTest {

	private static void draw(View view, int w, int h) {
		// EXACTLY specs make the view take w×h no matter what size it asks for.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void titleBarLinesRadarAndCutPhotoViewsBuildAndDraw() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		TitleBar bar = new TitleBar(activity, attrs);
		// The title text sits in the first child of the bar's first child.
		assertEquals("实景导航", ((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getText().toString());
		draw(bar, 320, 48);

		LinesView lines = new LinesView(activity, attrs);
		Position end = new Position();
		end.setX(100);
		end.setY(50);
		// Only the end point is set, so the line starts from the default (0,0).
		lines.setStopPosition(end);
		RadarView radar = new RadarView(activity, attrs);
		radar.setBmp(BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_bg));
		radar.setRound(90);
		final List<String> drawn = new ArrayList<String>();
		// The canvas records only drawLine and matrix drawBitmap calls, each as a string; other
		// drawing calls are not recorded.
		Canvas canvas = new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				drawn.add(startX + "," + startY + " " + stopX + "," + stopY);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				float[] corner = { 0, 0 };
				// The bitmap's top-left corner, run through the matrix, shows where and how the
				// bitmap is placed.
				matrix.mapPoints(corner);
				drawn.add(bitmap.getWidth() + " at " + corner[0] + "," + corner[1]);
			}
		};
		lines.draw(canvas);
		radar.draw(canvas);
		// the line from the default start to the end; the radar turned a quarter about its centre
		assertEquals("[0.0,0.0 100.0,50.0, 120 at 120.0,0.0]", drawn.toString());

		CutPhotoCustomView cut = new CutPhotoCustomView(activity);
		// A landscape 1000×800 and a portrait 600×900 picture both come back as a 240×120 strip.
		Bitmap strip = cut.setCanvasBackground(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
		assertEquals(240, strip.getWidth());
		assertEquals(120, strip.getHeight());
		strip = cut.setCanvasBackground(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888));
		assertEquals(240, strip.getWidth());
		assertEquals(120, strip.getHeight());
		draw(cut, 480, 240);
	}

	@Test
	public void poiOverlayTapCentresTheMapOnThePoi() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity, Robolectric.buildAttributeSet().build());
		// GeoPoint takes microdegrees, so 23129100 means 23.1291 degrees.
		map.getController().setCenter(new GeoPoint(23129100, 113264400));
		draw(map, 320, 480);
		PoiItem park = new PoiItem("12650", new GeoPoint(23139600, 113266500), "越秀公园", "免费");
		MyPoiOverlay overlay = new MyPoiOverlay(activity.getResources().getDrawable(R.drawable.price_icon),
				Arrays.asList(park), map);
		map.getOverlays().add(overlay);
		Point marker = map.getProjection().toPixels(park.getPoint(), null);
		// The tap lands 3 pixels above the marker's projected point.
		overlay.onTap(map.getProjection().fromPixels(marker.x, marker.y - 3), map);
		// After the tap the park projects to (160,240), the centre of the 320×480 map.
		assertEquals(new Point(160, 240), map.getProjection().toPixels(park.getPoint(), null));
	}
}
