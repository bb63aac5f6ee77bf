/*
 * Checks SpotManager's type columns and a nearby search. With refresh, getAssortmentList loads the
 * columns from the server and keeps them in the static siftMap; without refresh it gives a fixed
 * list with the same 11 ids and names. A failed load is not kept, and getNearbySpots honours a
 * fractional kilometre radius.
 */
package net.torverex.android;

import static org.junit.Assert.*;

import android.app.Activity;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiColumn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.logic.SpotManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the type filter rests on: SpotManager's columns. */
@RunWith(RobolectricTestRunner.class)
public class SpotManagerTest {

	private SpotManager manager;

	@Before
	public void setUp() throws Exception {
		// siftMap is static, so each test empties it by reflection to start without kept columns.
		Field f = SpotManager.class.getDeclaredField("siftMap");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Device.connect(activity);
		manager = new SpotManager(activity);
	}

	@Test
	public void columnsComeFromServerOnceAndFixedWithoutRefresh() {
		List<vsapiColumn> fixed = manager.getAssortmentList(20, false);
		List<vsapiColumn> server = manager.getAssortmentList(20, true);
		assertEquals(11, fixed.size());
		assertEquals(11, server.size());
		for (int i = 0; i < 11; i++)
			assertEquals(server.get(i).id + server.get(i).sName, fixed.get(i).id + fixed.get(i).sName);
		// After vsapi stops, refresh still returns the very same list object, so the kept copy is
		// served without a new load.
		vsapi.stop();
		assertSame(server, manager.getAssortmentList(20, true));
	}

	@Test
	public void failedColumnLoadIsNotKeptAndKilometreFractionsCount() {
		// A load with vsapi stopped gives an empty list, and after reconnecting the next refresh
		// loads all 11, so the empty result was not kept.
		vsapi.stop();
		assertEquals(0, manager.getAssortmentList(20, true).size());
		Device.connect(Robolectric.buildActivity(Activity.class).create().get());
		assertEquals(11, manager.getAssortmentList(20, true).size());
		// 2.5 km takes 陈家祠 (2.0 km) beside the three nearer spots
		MyLocation here = new MyLocation();
		here.setLatitude(23.1291);
		here.setLongitude(113.2644);
		assertEquals(4, manager.getNearbySpots(null, null, here, 2.5, 0, 0, 0, 20, 0, 0, true).size());
	}
}
