package net.torverex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiColumn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.Spot;
import net.torverex.android.logic.SpotManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the nearby list rests on: SpotManager's paging and caching. */
@RunWith(RobolectricTestRunner.class)
public class SpotManagerTest {

	private SpotManager manager;
	private MyLocation here = new MyLocation();

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] { "spotsMap", "siftMap" }) {
			Field f = SpotManager.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		}
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Device.connect(activity);
		manager = new SpotManager(activity);
		here.setLatitude(23.1291);
		here.setLongitude(113.2644);
	}

	private List<Spot> page(int page, boolean refresh) {
		return manager.getNearbySpots(Device.app(), new int[] { 0 }, here, 0, 0, 0, 0, 5, page, 0, refresh);
	}

	@Test
	public void pagesNearestFirstUntilNoFarther() {
		List<Spot> all = new ArrayList<Spot>();
		for (int p = 0; p < 3; p++)
			all.addAll(page(p, false));
		assertEquals(13, all.size());
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.get(i - 1).getDistance() <= all.get(i).getDistance());
		assertEquals("中山纪念堂", all.get(0).getArea_name());
		assertEquals(0.4, all.get(0).getDistance(), 0.05);
		// prices come in hundredths: 1000 / -1 -> 10 / -1
		assertEquals("10/-1", all.get(0).getOriginalPrice() + "/" + all.get(0).getFavourablePrice());

		assertEquals(0, page(3, false).size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有更远的景区了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesAreCachedUntilRefreshed() {
		List<Spot> first = page(0, false);
		here.setLatitude(23.0);
		here.setLongitude(113.33);
		assertSame(first, page(0, false));
		List<Spot> fresh = page(0, true);
		assertEquals("长隆欢乐世界", fresh.get(0).getArea_name());
		assertSame(fresh, page(0, false));
	}

	@Test
	public void columnsComeFromServerOnceAndFixedWithoutRefresh() {
		List<vsapiColumn> fixed = manager.getAssortmentList(20, false);
		List<vsapiColumn> server = manager.getAssortmentList(20, true);
		assertEquals(11, fixed.size());
		assertEquals(11, server.size());
		for (int i = 0; i < 11; i++)
			assertEquals(server.get(i).id + server.get(i).sName, fixed.get(i).id + fixed.get(i).sName);
		vsapi.stop();
		assertSame(server, manager.getAssortmentList(20, true));
	}
}
