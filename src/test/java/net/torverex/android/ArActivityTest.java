/*
 * Robolectric tests drive ArActivity the way a user would, with each test starting from the same
 * fixed position. Before each test, setUp builds a Device, connects vsapi, empties SpotManager's
 * static spot map and places the phone by starting the location service with the
 * "location.position" system property; tearDown clears that property. open starts the activity
 * through the Device and runs the main looper until isLoading falls. Small helpers send
 * orientation events, read the next started intent and fetch the latest popup.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.torverex.android.logic.SpotManager;
import net.torverex.android.map.AmapMapActivity;
import net.torverex.android.map.GoogleMapActivity;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;
import net.torverex.android.util.PlaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {

	/**
	 * Holds every activity started through start, so activities.get(0) is the ArActivity that open
	 * starts.
	 */
	private Device device;
	/**
	 * ar and parent are set only by open, so each test calls open before using them.
	 */
	private ArActivity ar;
	private AbsoluteLayout parent;

	@Before
	public void setUp() {
		device = new Device();
		Device.connect(Robolectric.buildActivity(Activity.class).create().get());
		((Map<?, ?>) ReflectionHelpers.getStaticField(SpotManager.class, "spotsMap")).clear();
		// The default position; noSpotsAroundSaysLocateFailed calls at again before open to move
		// the phone elsewhere.
		at(23.1291, 113.2644);
	}

	@After
	public void tearDown() {
		// System properties live for the whole JVM, so a position left here would leak into later
		// tests.
		System.clearProperty("location.position");
	}

	/** The location service, started as StartActivity leaves it, finds the phone at lat, lon. */
	static void at(double lat, double lon) {
		// The value is "lat,lon", for example "23.1291,113.2644" for the default position.
		System.setProperty("location.position", lat + "," + lon);
		// Starting the service and idling the looper lets it publish the position before any
		// activity reads it.
		Robolectric.buildService(service.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the AR tab as the list does and waits for the spots. */
	private void open() {
		ar = device.start(ArActivity.class, new Intent(Device.app(), ArActivity.class));
		parent = (AbsoluteLayout) ar.findViewById(R.id.parent);
		load();
	}

	/**
	 * Returns once the activity's isLoading flag is false or the 20-second limit passes.
	 */
	private void load() {
		idleWhile(() -> ar.isLoading);
	}

	/** Runs the main looper without moving the clock (the bars' hide timers stay) while busy. */
	static void idleWhile(BooleanSupplier busy) {
		// The deadline is in real time, because idle() never moves the looper clock.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The 10 ms pause gives background loading threads time to post their results to the
			// main looper.
			LockSupport.parkNanos(10000000);
		} while (busy.getAsBoolean() && System.currentTimeMillis() < end);
		// One more pass runs whatever the last background step posted just before busy turned
		// false.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PlaceView tag(int i) {
		// parent holds one PlaceView per spot, in the order the activity added them.
		return (PlaceView) parent.getChildAt(i);
	}

	private void turn(float heading) {
		SensorManager sm = (SensorManager) ar.getSystemService(Activity.SENSOR_SERVICE);
		// values[0] of an orientation event is the azimuth in degrees, so 90 means facing east.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { heading, 0, 0 }).build());
	}

	private String next() {
		// getNextStartedActivity consumes the intent, so each call sees the next one.
		return shadowOf(ar).getNextStartedActivity().getComponent().getClassName();
	}

	private static PopupWindow popup() {
		return shadowOf(Device.app()).getLatestPopupWindow();
	}

	@Test
	public void showsTagsAndRadarOfNearbySpotsThatTurnWithThePhoneAndOpenTheSpot() {
		open();
		// Six tags for the spots near the default position.
		assertEquals(6, parent.getChildCount());
		assertTrue(Device.texts(ar).containsAll(Arrays.asList("中山纪念堂", "435M")));
		assertNotNull(ReflectionHelpers.getField(ar.findViewById(R.id.rd), "bgbmp"));

		PlaceView t = tag(1);
		// cx is the screen's horizontal centre and cy its bottom edge, the pivot the tags turn
		// about.
		int x = t.x, y = t.y, cx = ar.dm.widthPixels / 2, cy = ar.dm.heightPixels;
		turn(90);
		// turned right a quarter: the tag swings a quarter turn anticlockwise about the bottom centre
		assertEquals(cx + (y - cy), t.x, 1);
		assertEquals(cy - (x - cx), t.y, 1);
		// The layout top sits one tag height above t.y, so t.y is the tag's bottom edge.
		assertEquals(t.y - t.height, ((AbsoluteLayout.LayoutParams) t.getLayoutParams()).y);
		// The radar turns the other way: 360 minus the 90-degree heading.
		assertEquals(270f, (Float) ReflectionHelpers.getField(ar.findViewById(R.id.rd), "round"), 0);
		turn(94);
		// A further 4-degree turn leaves t.y within one pixel of its value at 90 degrees.
		assertEquals(cy - (x - cx), t.y, 1);

		t.performClick();
		assertTrue(popup().isShowing());
		// Tapping the popup opens the spot; the intent carries the tag's spotId and the spot's
		// name.
		popup().getContentView().performClick();
		Intent next = shadowOf(ar).getNextStartedActivity();
		assertEquals(ZoneInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(t.spotId + " 光孝寺", next.getIntExtra("id", 0) + " " + next.getStringExtra("name"));
	}

	@Test
	public void cameraPreviewRunsTurnedForPortraitUntilTheSurfaceGoes() {
		open();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ar.findViewById(R.id.sv)).getFakeSurfaceHolder();
		// The fake holder does not call back on its own, so each callback gets surfaceCreated by
		// hand.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		// Reporting the screen size through surfaceChanged is what starts the preview.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, ar.dm.widthPixels, ar.dm.heightPixels);
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(ar, "camera"));
		assertTrue(camera.isPreviewing());
		// A display orientation of 90 turns the camera's landscape frames upright on a portrait
		// screen.
		assertEquals(90, camera.getDisplayOrientation());
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceDestroyed(holder);
		assertTrue(camera.isReleased());
	}

	@Test
	public void distanceBarStepsAndButtonsReload() {
		open();
		int near = parent.getChildCount();
		SeekBar seek = (SeekBar) ar.findViewById(R.id.seek);
		TextView dis = (TextView) ar.findViewById(R.id.dis_text);
		// facing east while the bar reloads: the new tags, built facing north, turn with the phone
		turn(90);
		// Step 4 on the bar means 30 km, and a wider radius brings in more tags.
		seek.setProgress(4);
		load();
		assertEquals("30KM", dis.getText().toString());
		PlaceView t = tag(1);
		int x = t.x, y = t.y, cx = ar.dm.widthPixels / 2, cy = ar.dm.heightPixels;
		turn(90);
		assertEquals(cx + (y - cy), t.x, 1);
		assertEquals(cy - (x - cx), t.y, 1);
		int far = parent.getChildCount();
		assertTrue(far > near);
		// The left button goes back one step, from 30 to 20 km, and drops the farther tags.
		ar.findViewById(R.id.dis_left).performClick();
		load();
		assertEquals("20KM", dis.getText().toString());
		assertTrue(parent.getChildCount() < far);
		seek.setProgress(6);
		load();
		// Step 6 (100 km) is the top, so the right button leaves the bar where it is.
		ar.findViewById(R.id.dis_right).performClick();
		assertEquals(6, seek.getProgress());
		assertEquals("100KM", dis.getText().toString());
	}

	@Test
	public void searchNeedsAKeywordAndOpensTheListInSearchMode() {
		open();
		ar.findViewById(R.id.rightIcon).performClick();
		assertEquals(View.VISIBLE, ar.findViewById(R.id.searchLayout).getVisibility());
		// With the keyword empty, the search shows a toast and starts nothing.
		ar.findViewById(R.id.Button_search).performClick();
		assertEquals(ar.getString(R.string.cannot_no_input), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ar).getNextStartedActivity());
		((EditText) ar.findViewById(R.id.EditText_keyword)).setText(" 白云 ");
		ar.findViewById(R.id.Button_search).performClick();
		Intent next = shadowOf(ar).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ArGuiderActivity", next.getStringExtra("tag"));
		// The keyword reaches the list trimmed of the spaces typed around it.
		assertEquals("白云", next.getStringExtra("keyword"));
	}

	@Test
	public void tipShowsOnceAndBackClosesThePopupBeforeOfferingExit() {
		open();
		// Pausing and resuming the activity brings up the first-use tip and records "istip" in
		// vsapi's store.
		device.activities.get(0).pause().resume();
		PopupWindow tip = popup();
		assertTrue(tip.isShowing());
		assertEquals("istip", vsapi.getString("status", "tip", ""));
		tip.getContentView().performClick();
		// Once that key is stored, a later resume does not show the tip again.
		device.activities.get(0).pause().resume();
		assertFalse(popup().isShowing());

		tag(0).performClick();
		assertTrue(popup().isShowing());
		// The first Back only closes the open popup and raises no dialog.
		ar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(popup().isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With no popup left, Back asks through an alert dialog before leaving.
		ar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noSpotsAroundSaysLocateFailed() {
		// A position with no spots nearby: no tags are added and a toast reports the failure.
		at(39.9087, 116.3975);
		open();
		assertEquals(0, parent.getChildCount());
		assertEquals(ar.getString(R.string.locate_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsOpenTheListTheMapAndMore() {
		open();
		ViewGroup tabs = (ViewGroup) ar.findViewById(R.id.customview).findViewById(R.id.vg);
		tabs.getChildAt(2).performClick();
		assertEquals(Setting.class.getName(), next());
		tabs.getChildAt(1).performClick();
		// Which map activity opens depends on MapUtil's map type, so the test reads the type the
		// same way.
		Class<?> map = MapUtil.getMapType(ar) == MapUtil.MapType.google ? GoogleMapActivity.class : AmapMapActivity.class;
		assertEquals(map.getName(), next());
		tabs.getChildAt(0).performClick();
		Intent list = shadowOf(ar).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
		// The first tab goes back to the list with the AR flag set and finishes this activity.
		assertTrue(list.getBooleanExtra("AR", false));
		assertTrue(ar.isFinishing());
	}
}
