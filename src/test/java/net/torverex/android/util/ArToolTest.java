package net.torverex.android.util;

import static org.junit.Assert.assertEquals;


import com.fenmeto.jni.vsapiPoi;

import java.util.Arrays;
import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.entity.Spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArToolTest {

	private static final double LAT = 23, LON = 113, COS = Math.cos(Math.toRadians(LAT));

	private static MyLocation here() {
		MyLocation l = new MyLocation();
		l.setLatitude(LAT);
		l.setLongitude(LON);
		return l;
	}

	private static Spot spot(int id, String ab, double north, double east, double km) {
		Spot s = new Spot();
		s.setId(id);
		s.setab_name(ab);
		s.setArea_name("区" + id);
		s.setC_latitude(LAT + north);
		s.setC_longitude(LON + east / COS);
		s.setDistance(km);
		return s;
	}

	private static PoiInfo site(int id, double north, double east, double km) {
		PoiInfo p = new PoiInfo();
		p.setId(id);
		p.setC_latitude(LAT + north);
		p.setC_longitude(LON + east / COS);
		p.setDistance(km);
		return p;
	}

	private static vsapiPoi poi(int id, double north, double east) {
		vsapiPoi p = new vsapiPoi();
		p.id = id;
		p.latitude = LAT + north;
		p.longitude = LON + east / COS;
		return p;
	}

	private static void assertAt(double x, double y, ScreenPoi p) {
		assertEquals(x, p.x, 0.5);
		assertEquals(y, p.y, 0.5);
	}

	@Test
	public void radarPointsLieAtTheirBearingWithTheFarthestAtTheLargerRoom() {
		// radar centre (60, 60) of 120 px: the farthest 60 px out
		ScreenPoi centre = new ScreenPoi(1, 60, 60);
		List<ScreenPoi> spots = ArTool.mapPoi2screenPoi(Arrays.asList(spot(7, "", 0.02, 0, 2),
				spot(8, "", 0, 0.01, 1)), 120, 120, here(), centre);
		assertEquals(7, spots.get(0).id);
		assertAt(60, 0, spots.get(0));
		assertAt(90, 60, spots.get(1));
		// camera layer: the user at the bottom centre, the farthest a screen height out
		List<ScreenPoi> sites = ArTool.mapPoi2screenPoi2(Arrays.asList(site(5, 0.01, 0.01, 1),
				site(6, -0.01, 0, 0.5)), 100, 200, here(), new ScreenPoi(1, 50, 200));
		assertAt(50 + 200 * Math.sqrt(0.5), 200 - 200 * Math.sqrt(0.5), sites.get(0));
		assertAt(50, 300, sites.get(1));
		// facilities: the distance is worked out from the coordinates
		List<ScreenPoi> pois = ArTool.mapPoi2screenPoi3(Arrays.asList(poi(3, -0.01, 0),
				poi(4, 0, -0.005)), 120, 120, here(), centre);
		assertEquals(3, pois.get(0).id);
		assertAt(60, 120, pois.get(0));
		assertAt(30, 60, pois.get(1));
	}
}
