/*
 * Drives both map screens through their real layouts: ArActivityTest.at places the user, Device
 * starts the activity, and the helpers read results from the map view's children (markers and
 * saving labels), its projection and MapControlInterface. Time moves only when idle() advances the
 * main looper's clock, so a delayed reload can be checked just before and just after it is due.
 * Gestures are MotionEvents built here and dispatched straight to the map view. ProjectConfig and
 * Sensor hold static settings that setUp resets and some tests change.
 */
package net.torverex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import net.torverex.android.map.AmapMapActivity;
import net.torverex.android.map.GoogleMapActivity;
import net.torverex.android.maputils.CPoint;
import net.torverex.android.util.Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screens (AmapMapActivity, GoogleMapActivity) driven by MapControlView. The
 * screen is 320 x 470 px; its tasks run at once on the thread that starts them, so the 500 ms
 * refresh delay is counted on the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	// A user in Guangzhou; the map centres on the point in map (GCJ-02) coordinates.
	private static final double LAT = 23.1291, LON = 113.2644;
	/**
	 * Held sorted because markers() sorts what it reads, so the two lists compare by content.
	 */
	private static final List<String> NEAR = sorted("免费", "10", "暂无优惠", "5", "暂无优惠");
	private Device device;

	@Before
	public void setUp() {
		// Installed before any screen starts, so every load the activities start has finished by
		// the time the call returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		});
		device = new Device();
		// No area limit, the "gaode" map type (AmapMapActivity) and Sensor.flag true, which lets
		// the AR tab open ArActivity.
		ProjectConfig.limit_location = false;
		ProjectConfig.MapType = "gaode";
		Sensor.flag = true;
		Device.connect(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void tearDown() {
		System.clearProperty("location.position");
	}

	@Test
	public void listMapTabOpensTheScreenOfMapTypeWithTheSpotsInView() throws Exception {
		ArActivityTest.at(LAT, LON);
		Activity main = device.start(MainActivity.class, new Intent());
		// The main list screen gets a second to load before its map tab is tapped.
		idle(1000);
		tap(main, "地图");
		Intent amap = shadowOf(main).getNextStartedActivity();
		// The tab reads MapType at tap time, so the same tap opens GoogleMapActivity once the type
		// is "google".
		ProjectConfig.MapType = "google";
		tap(main, "地图");
		Intent google = shadowOf(main).getNextStartedActivity();
		assertEquals(AmapMapActivity.class.getName(), amap.getComponent().getClassName());
		assertEquals(GoogleMapActivity.class.getName(), google.getComponent().getClassName());
		for (Intent intent : new Intent[] { amap, google }) {
			Activity map = device.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			// 600 ms passes the 500 ms refresh delay, so the first load's markers are in place.
			idle(600);
			assertTrue(Device.texts(map).contains("周边地图"));
			assertEquals(13, zoom(map));
			// LAT and LON converted to map coordinates and scaled by 1E6: 23.1291 becomes 23126423
			// and 113.2644 becomes 113269729.
			assertArrayEquals(new int[] { 23126423, 113269729 }, centre(map));
			assertEquals(NEAR, markers(map));
		}
	}

	@Test
	public void zoomButtonsReloadAfterHalfASecondOnBothScreens() {
		for (Class<? extends Activity> cls : Arrays.asList(AmapMapActivity.class, GoogleMapActivity.class)) {
			Activity map = open(cls, LAT, LON);
			// The zoom level changes at once, but the markers are reloaded only after the delay:
			// still the old set at 499 ms, the new one at 500 ms.
			map.findViewById(R.id.zoomout).performClick();
			assertEquals(12, zoom(map));
			idle(499);
			assertEquals(NEAR, markers(map));
			idle(1);
			// 广州塔 (150 yuan, 128 with the discount) is in view one level out.
			assertTrue(markers(map).containsAll(Arrays.asList("150", "省22", "20", "省4")));
			// Zooming back in restores both the level and the near set after one more delay.
			map.findViewById(R.id.zoomin).performClick();
			idle(500);
			assertEquals(13, zoom(map));
			assertEquals(NEAR, markers(map));
		}
	}

	@Test
	public void costAndTypeFiltersReloadWithTheChoice() {
		Activity map = open(AmapMapActivity.class, LAT, LON);
		ListView list = (ListView) map.findViewById(R.id.sift_list);
		map.findViewById(R.id.sift_edit1).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.sift_lin).getVisibility());
		// The cost filter has three rows; row 1 keeps only the free spot, and row 0 brings back
		// all of them.
		assertEquals(3, list.getCount());
		// choose() idles for 0 ms only, so a filter choice reloads without the 500 ms refresh
		// delay.
		choose(list, 1);
		assertEquals("免费景区", text(map, R.id.sift_edit1));
		assertEquals(View.GONE, map.findViewById(R.id.sift_lin).getVisibility());
		assertEquals(sorted("免费"), markers(map));
		map.findViewById(R.id.sift_edit1).performClick();
		choose(list, 0);
		assertEquals(NEAR, markers(map));
		map.findViewById(R.id.sift_edit).performClick();
		// The type filter has twelve rows; row 3 leaves two labels.
		assertEquals(12, list.getCount());
		choose(list, 3);
		assertEquals("历史古迹", text(map, R.id.sift_edit));
		assertEquals(sorted("5", "暂无优惠"), markers(map));
	}

	@Test
	public void markerTapRecentresAboveItAndShowsThePopupThatOpensTheSpot() {
		Activity map = open(AmapMapActivity.class, LAT, LON);
		ViewGroup mapView = map(map);
		// The spot lands a fifth of the screen (94 px) below the centre, under the popup.
		int[] below = { mapView.getWidth() / 2, mapView.getHeight() / 2 + 94 };
		View memorial = marker(map, "10"), temple = marker(map, "5");
		memorial.performClick();
		idle(100);
		assertArrayEquals(below, anchor(memorial));
		PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's content view carries the tapped spot's id as its tag.
		assertEquals(12651, popup.getContentView().getTag());
		int[] centre = centre(map);
		// Tapping the marker whose popup is already open leaves the centre where it is.
		memorial.performClick();
		assertArrayEquals(centre, centre(map));
		temple.performClick();
		idle(100);
		assertArrayEquals(below, anchor(temple));
		popup = shadowOf(Device.app()).getLatestPopupWindow();
		assertEquals(12653, popup.getContentView().getTag());
		// Tapping the popup closes it and opens ZoneInfoActivity with the spot's id, name and
		// address as extras.
		popup.getContentView().performClick();
		assertFalse(popup.isShowing());
		Intent spot = shadowOf(map).getNextStartedActivity();
		assertEquals(ZoneInfoActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals("12653 光孝寺", spot.getIntExtra("id", 0) + " " + spot.getStringExtra("name"));
		assertEquals("广州市越秀区光孝路109号", spot.getStringExtra("address"));
	}

	@Test
	public void backClosesThePopupThenTheFilterListThenOffersExit() {
		Activity map = open(AmapMapActivity.class, LAT, LON);
		marker(map, "10").performClick();
		PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
		// Each back press closes the top layer only: first the popup, then the filter list, and
		// only the third press shows the exit dialog.
		back(map);
		assertFalse(popup.isShowing());
		map.findViewById(R.id.sift_edit1).performClick();
		back(map);
		assertEquals(View.GONE, map.findViewById(R.id.sift_lin).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		back(map);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void movesReloadOnceTheSpotsLeaveTheScreenAndTwoFingersAlways() {
		Activity map = open(AmapMapActivity.class, LAT, LON);
		MapControlInterface control = (MapControlInterface) map;
		// Kept to tell a reload from no reload: while this same view is still the first child, the
		// markers were not rebuilt.
		View first = map(map).getChildAt(0);
		// Visible: the 3 markers and 2 saving labels on the screen.
		assertEquals(5, control.getVisiblePoiCount());
		// A drag past a fifth of the screen with the spots still in view keeps them.
		drag(map, 100, 300, 100, 150, 100, 140);
		// After more than the delay, the first child is still the same view, so the drag caused no
		// reload.
		idle(600);
		assertSame(first, map(map).getChildAt(0));
		ShadowToast.reset();
		// Dragged 410 px up they are off the screen: reload; no spot in the area now in view.
		drag(map, 100, 450, 100, 440, 100, 40, 100, 30);
		// The visible count drops as soon as the drag ends; the reload and its empty-area toast
		// follow exactly 500 ms later.
		assertEquals(0, control.getVisiblePoiCount());
		idle(499);
		assertEquals(0, ShadowToast.shownToastCount());
		idle(1);
		assertEquals("周边没有景区", ShadowToast.getTextOfLatestToast());
		// A second finger switches to zooming: any move reloads.
		long t = SystemClock.uptimeMillis();
		// One finger goes down, then a second (pointer id 1), whose index is packed into the
		// action bits; a 10 px move of that finger is enough for a reload and a second toast.
		touch(map, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = pc[0].y = 100;
		pc[1].x = pc[1].y = 200;
		touch(map, MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		pc[1].x = pc[1].y = 210;
		touch(map, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(499);
		assertEquals(1, ShadowToast.shownToastCount());
		idle(1);
		assertEquals(2, ShadowToast.shownToastCount());
		// "Locate me" brings the user back to the centre, with the spots in view.
		map.findViewById(R.id.Map_location).performClick();
		idle(600);
		assertArrayEquals(new int[] { 23126423, 113269729 }, centre(map));
		assertEquals(5, control.getVisiblePoiCount());
		assertSame(first, map(map).getChildAt(0));
	}

	@Test
	public void locateMeWithoutTheMapsOwnFixMarksTheStoredPositionOnBothScreens() {
		for (Class<? extends Activity> cls : Arrays.asList(AmapMapActivity.class, GoogleMapActivity.class)) {
			Activity map = open(cls, LAT, LON);
			map.findViewById(R.id.Map_location).performClick();
			idle(600);
			ViewGroup mapView = map(map);
			// The user's marker is the map view's last child; its bottom-left corner sits on the
			// screen centre.
			View me = mapView.getChildAt(mapView.getChildCount() - 1);
			assertEquals(R.drawable.map_center_icon, shadowOf(me.getBackground()).getCreatedFromResId());
			assertArrayEquals(new int[] { mapView.getWidth() / 2, mapView.getHeight() / 2 }, new int[] { me.getLeft(), me.getBottom() });
		}
	}

	@Test
	public void emptyAreaZoomsOutUntilSpotsAtTheirConvertedPoints() {
		// The WGS-84 -> GCJ-02 reference point of Shenzhen: 22.540796131694766, 113.9171764808363.
		ArActivityTest.at(22.543847, 113.912316);
		Activity map = device.start(AmapMapActivity.class, new Intent());
		// The centre is the converted point from the comment above, cut to six decimals and scaled
		// by 1E6.
		assertArrayEquals(new int[] { 22540796, 113917176 }, centre(map));
		// No spot in view: one level out, and again after each empty reload.
		assertEquals(12, zoom(map));
		assertTrue(markers(map).isEmpty());
		idle(2500);
		assertEquals(9, zoom(map));
		assertEquals(sorted("54", "省9"), markers(map));
		CPoint lotus = (CPoint) map(map).getChildAt(0).getTag();
		// The first child's tag is its CPoint; scaling by 1E6 and casting to int cuts, as centre()
		// does.
		assertEquals(22993228, (int) (lotus.getLatitude() * 1E6));
		assertEquals(113517256, (int) (lotus.getLongitude() * 1E6));
	}

	@Test
	public void tabsGoToTheListArOrItsToastAndMore() {
		// With Sensor.flag false the AR tab only shows a toast; the last lines set it back to true
		// and the same tab starts ArActivity.
		Sensor.flag = false;
		Activity map = open(GoogleMapActivity.class, LAT, LON);
		tap(map, "实景");
		assertEquals("您的手机没有方向传感器，无法使用实景功能", ShadowToast.getTextOfLatestToast());
		tap(map, "更多");
		assertEquals(Setting.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		tap(map, "周边");
		// The nearby tab starts MainActivity and also finishes the map screen.
		assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
		Sensor.flag = true;
		map = open(AmapMapActivity.class, LAT, LON);
		tap(map, "实景");
		assertEquals(ArActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	private Activity open(Class<? extends Activity> cls, double lat, double lon) {
		ArActivityTest.at(lat, lon);
		// The screen starts from an empty intent; idling 600 ms lets the delayed first load finish
		// before the test looks.
		Activity map = device.start(cls, new Intent());
		idle(600);
		return map;
	}

	private static void idle(long ms) {
		// Runs every task due within the given time on the main looper, moving its clock forward
		// by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a row of the filter list. */
	private static void choose(ListView list, int position) {
		// The row view comes from the adapter, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(0);
	}

	private static ViewGroup map(Activity a) {
		return (ViewGroup) a.findViewById(R.id.mapview);
	}

	private static int zoom(Activity a) {
		return ((MapControlInterface) a).getZoom();
	}

	/** The map's centre, degrees x 1E6. */
	private static int[] centre(Activity a) {
		// The screen centre pixel is turned back into a point through whichever map library's
		// projection the view belongs to.
		View v = map(a);
		if (v instanceof com.amap.mapapi.map.MapView) {
			com.amap.mapapi.core.GeoPoint g = ((com.amap.mapapi.map.MapView) v).getProjection().fromPixels(v.getWidth() / 2, v.getHeight() / 2);
			return new int[] { g.getLatitudeE6(), g.getLongitudeE6() };
		}
		com.google.android.maps.GeoPoint g = ((com.google.android.maps.MapView) v).getProjection().fromPixels(v.getWidth() / 2, v.getHeight() / 2);
		return new int[] { g.getLatitudeE6(), g.getLongitudeE6() };
	}

	/** The texts of the markers and saving labels on the map, sorted. */
	private static List<String> markers(Activity a) {
		List<String> out = new ArrayList<String>();
		ViewGroup map = map(a);
		for (int i = 0; i < map.getChildCount(); i++)
			out.add(label(map.getChildAt(i)));
		Collections.sort(out);
		return out;
	}

	private static String label(View v) {
		// A marker is a group whose first child holds its text; any other child is read as a
		// TextView.
		if (v instanceof ViewGroup)
			v = ((ViewGroup) v).getChildAt(0);
		return ((TextView) v).getText().toString();
	}

	private static View marker(Activity a, String price) {
		// Only groups are checked, so a saving label with the same text is never returned; the
		// AssertionError names the missing price.
		ViewGroup map = map(a);
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ViewGroup && label(map.getChildAt(i)).equals(price))
				return map.getChildAt(i);
		throw new AssertionError(price);
	}

	/** Where a marker points: its bottom centre on the map. */
	private static int[] anchor(View marker) {
		return new int[] { (marker.getLeft() + marker.getRight()) / 2, marker.getBottom() };
	}

	private static List<String> sorted(String... texts) {
		List<String> out = new ArrayList<String>(Arrays.asList(texts));
		Collections.sort(out);
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tap(Activity a, String text) {
		// Taps the first view found with that exact text; if none is found the click fails with a
		// NullPointerException.
		find(a.getWindow().getDecorView(), text).performClick();
	}

	private static View find(View v, String text) {
		// Depth-first, parent before children, so the first match in layout order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void back(Activity a) {
		// Only the key-down event reaches the activity; no key-up is sent.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void touch(Activity a, MotionEvent e) {
		// Sent to the map view itself, and recycled at once because obtain() draws events from a
		// shared pool.
		map(a).dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger down at the first point, moved through the others and lifted. */
	private static void drag(Activity a, float... xy) {
		// All events share one timestamp; xy holds x,y pairs, each pair after the first is a move,
		// and the finger lifts at the last pair.
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			touch(a, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		touch(a, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}
}
