/*
 * Checks ArTool's three radar projections, ArUtils' radar dots and its area check around a fixed
 * position at 23° N, 113° E. The helpers build spots, sites and facility points offset from that
 * position by degrees north and east. In each case the expected pixel comes from the point's
 * bearing and its distance as a share of the farthest one.
 */
package net.torverex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.entity.Spot;
import net.torverex.android.service.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArToolTest {

	/**
	 * Dividing an east offset by COS makes a degree east as long on the ground as a degree north,
	 * so equal offsets give equal distances and 45° bearings.
	 */
	private static final double LAT = 23, LON = 113, COS = Math.cos(Math.toRadians(LAT));

	private static MyLocation here() {
		MyLocation l = new MyLocation();
		l.setLatitude(LAT);
		l.setLongitude(LON);
		return l;
	}

	/**
	 * The distance is passed in directly rather than derived from the offsets, so each expectation
	 * scales by it.
	 */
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
		// Spot 7 at 2 km is the farthest and goes the full 60 px straight up to (60, 0). Spot 8 at
		// 1 km due east goes half that, to (90, 60).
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

	@Test
	public void utilsDotsSouthwestLieAtTheirBearingAndTheAreaCheckMeasuresFromThePhone() {
		final List<float[]> dots = new ArrayList<float[]>();
		Canvas canvas = new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				dots.add(new float[] { x, y });
			}
		};
		// south by southwest, 1 km of 2 km on a radar of radius 100 (a site's distance is in m)
		ArUtils utils = new ArUtils();
		// The spot (1 km) and the site (1000 m) are both half of the 2000 m range, so each dot is
		// 50 px from the centre (100, 100) along the same bearing.
		utils.drawCircle(canvas, here(), Arrays.asList(spot(7, "", -0.01, -0.002, 1)), 100, 2000);
		PoiInfo p = site(5, -0.01, -0.002, 1000);
		utils.poiDrawCircle(canvas, here(), Arrays.asList(p), 100, 2000);
		// The test takes round's result as the bearing in degrees, clockwise from north. That
		// gives x = 100 + 50·sin b and y = 100 − 50·cos b, with y growing downward.
		double b = Math.toRadians(utils.round(LAT, LON, p.getC_latitude(), p.getC_longitude(), 2000));
		assertEquals(2, dots.size());
		for (float[] dot : dots) {
			assertEquals(100 + 50 * Math.sin(b), dot[0], 0.5);
			assertEquals(100 - 50 * Math.cos(b), dot[1], 0.5);
		}
		// the area check takes longitude, latitude: 0.95 degrees east is 98 km, north 106 km
		MyLocation phone = service.myLocation;
		service.myLocation = here();
		try {
			assertTrue(utils.getFlag(LON + 0.95, LAT));
			// The limit lies between 98 km and 106 km. The same 0.95° passes east but fails north
			// because getFlag reads its first argument as the longitude.
			assertFalse(utils.getFlag(LON, LAT + 0.95));
		} finally {
			service.myLocation = phone;
		}
	}
}
