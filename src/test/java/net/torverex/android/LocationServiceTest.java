/*
 * Tests the location service through its static members (service.myLocation,
 * service.mLocationClient and service.Location()). Positions arrive in two ways: a comma-separated
 * location.position system property read when the service starts, or BDLocation objects built by
 * reflection and handed straight to the client's listeners. Each test starts from a new MyLocation
 * and a zeroed private loc field. Teardown clears the property and the area limit, so no test
 * depends on another's leftovers.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fenmeto.jni.vsapi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.service.service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location service's fix handling and service.Location(). */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Before
	public void setUp() throws Exception {
		new Device();
		set(service.class, null, "loc", 0);
		// Together with loc set back to 0 above, these reset the static state every test reads
		// through where().
		service.myLocation = new MyLocation();
		service.isstop = false;
		Device.connect(Robolectric.buildActivity(Activity.class).create().get());
	}

	@After
	public void tearDown() {
		System.clearProperty("location.position");
		ProjectConfig.limit_location = false;
	}

	/**
	 * Sets a field of any visibility; a null target is used for static fields.
	 */
	private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * The property is set before the service is created, and the looper is idled after
	 * startCommand so the start-up work that reads the position runs before the caller asserts.
	 */
	private static void start(String position) {
		System.setProperty("location.position", position);
		Robolectric.buildService(service.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The location SDK reports a result of that type. */
	@SuppressWarnings("unchecked")
	private static void report(int type, double lat, double lon) throws Exception {
		// Fields are written directly because the test sets type and coordinates without SDK
		// setters; every listener registered on the current client then receives the object, as a
		// real result would be delivered.
		BDLocation b = new BDLocation();
		set(BDLocation.class, b, "locType", type);
		set(BDLocation.class, b, "latitude", lat);
		set(BDLocation.class, b, "longitude", lon);
		Field listeners = LocationClient.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		for (BDLocationListener l : (List<BDLocationListener>) listeners.get(service.mLocationClient))
			l.onReceiveLocation(b);
	}

	private static String where() {
		MyLocation m = service.myLocation;
		return m.getLatitude() + "," + m.getLongitude() + "," + m.getAddress();
	}

	@Test
	public void locationWaitsForFixThenTypesDecideWhatChanges() throws Exception {
		// service.Location() blocks until a position exists, so it runs on its own thread; the 300
		// ms sleep makes sure it is already waiting when the service starts.
		FutureTask<Integer> wait = new FutureTask<Integer>(() -> service.Location());
		new Thread(wait).start();
		Thread.sleep(300);
		start("23.12919876,113.26449999,21.5,广东省广州市越秀区");
		assertEquals(1, (int) wait.get(3, TimeUnit.SECONDS));
		// Coordinates are cut to six decimals, not rounded: 113.26449999 becomes 113.264499, where
		// rounding would give 113.2645.
		assertEquals("23.129198,113.264499,广东省广州市越秀区", where());

		// Type 65 replaces the coordinates but keeps the earlier address.
		report(65, 23.2, 113.3);
		assertEquals("23.2,113.3,广东省广州市越秀区", where());
		// Types 62, 63 and 162 change nothing, as the next assertion shows.
		for (int type : new int[] { 62, 63, 162 })
			report(type, 22.0, 114.0);
		assertEquals("23.2,113.3,广东省广州市越秀区", where());
		// Type 161 replaces the coordinates and also the address, which is null because this
		// BDLocation carries none.
		report(161, 23.1, 113.1);
		assertEquals("23.1,113.1,null", where());
	}

	@Test
	public void limitedAreaFallsBackOutsideBoxOrAddressAndStops() throws Exception {
		Resources r = Device.app().getResources();
		ProjectConfig.limit_location = true;
		// The limit values come from the app's string resources named limit_<name> and are copied
		// into ProjectConfig's public fields of the same names.
		for (String name : new String[] { "range", "lat_n", "lat_s", "lon_w", "lon_e", "lat", "lon", "addr" })
			ProjectConfig.class.getField("limit_" + name).set(null,
					r.getString(r.getIdentifier("limit_" + name, "string", Device.app().getPackageName())));
		String fallback = "23.1291,113.2644,广东省广州市越秀区中山四路";

		start("22.5431,114.0579,0,广东省深圳市福田区");
		assertEquals(fallback, where());
		// The property changes without a restart and 3 s of looper time pass; the fallback stays,
		// so the service takes no further positions after falling back.
		System.setProperty("location.position", "23.2,113.3,0,广东省广州市白云区");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(fallback, where());

		// A fresh start with this position also gets the fallback, while the last start, with a
		// position the limits accept, keeps what was reported.
		start("23.02,113.12,0,广东省佛山市禅城区");
		assertEquals(fallback, where());
		start("23.2,113.3,0,广东省广州市白云区");
		assertEquals("23.2,113.3,广东省广州市白云区", where());
	}

	/** A second start (as after the restart in onDestroy) stops the first client's updates. */
	@Test
	public void secondStartStopsFirstClient() throws Exception {
		start("23.2,113.3");
		final int[] fixes = { 0 };
		// This listener is registered on the first client; the second start replaces
		// service.mLocationClient, so only the first client would call it.
		service.mLocationClient.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				fixes[0]++;
			}

			public void onReceivePoi(BDLocation location) {
			}
		});
		start("23.2,113.3");
		// Ten minutes of looper time cover any periodic request, yet the first client's listener
		// is never called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(0, fixes[0]);
	}

	@Test
	public void withoutFixLocationFallsBackToStoredPosition() {
		// With no position reported, Location() returns 1 at once and copies these stored strings
		// into myLocation.
		vsapi.setString(null, "latitude", "23.1396");
		vsapi.setString(null, "longitude", "113.2665");
		vsapi.setString(null, "address", "广州市越秀区");
		assertEquals(1, service.Location());
		assertEquals("23.1396,113.2665,广州市越秀区", where());
	}
}
