package net.torverex.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torverex.android.R;
import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.entity.Spot;
import net.torverex.android.service.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	@Test
	public void arTagsStandByBearingFromTheBottomCentreSizedAndLabelledByDistance() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		service.myLocation.setLatitude(LAT);
		service.myLocation.setLongitude(LON);
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		List<PlaceView> tags = ArTool.mapPoi2screenPoi4(activity, Arrays.asList(spot(1, "白云山", 0.01, 0, 1.2345),
				spot(2, null, 0, 0.01, 0.7), spot(3, "", 0, -0.01, 0), spot(4, "塔", 0.01, 0, 1.0)));
		List<String> labels = new ArrayList<String>();
		for (PlaceView t : tags)
			labels.add(t.placeName.getText() + " " + ((TextView) t.findViewById(R.id.place_distance)).getText());
		assertEquals(Arrays.asList("白云山 1.23KM", "区2 700M", "区3 N/A", "塔 1000M"), labels);
		assertEquals(Arrays.asList(3, 2, 1, 3), Arrays.asList(tags.get(0).level, tags.get(1).level,
				tags.get(2).level, tags.get(3).level));
		assertEquals((int) activity.getResources().getDimension(R.dimen.ar_poi_s_width), tags.get(0).width);
		assertEquals((int) activity.getResources().getDimension(R.dimen.ar_poi_m_height), tags.get(1).height);
		assertEquals((int) activity.getResources().getDimension(R.dimen.ar_poi_l_width), tags.get(2).width);
		assertEquals(w / 2, tags.get(0).x, 1);
		assertEquals(h / 4, tags.get(0).y, 1);
		assertEquals(w / 2 + h * (1 + 2 * 0.7 / 1.2345) / 4, tags.get(1).x, 1);
		assertEquals(h, tags.get(1).y, 1);
		assertEquals(w / 2 - h / 4, tags.get(2).x, 1);
	}

	@Test
	public void rotatePoiTurnsClockwiseOnScreen() {
		ScreenPoi p = new ScreenPoi(1, 100, 50);
		ArTool.rotatePoi(new ScreenPoi(0, 100, 100), p, 90);
		assertAt(150, 100, p);
		ArTool.rotatePoi(new ScreenPoi(0, 100, 100), p, -45);
		assertAt(100 + 50 * Math.sqrt(0.5), 100 - 50 * Math.sqrt(0.5), p);
	}

	@Test
	public void nearestSiteIsTheSmallestKnownDistance() {
		assertEquals(2, ArTool.getMinDistancePoiIndex(Arrays.asList(site(1, 0, 0, 0), site(2, 0, 0, 3),
				site(3, 0, 0, 1.5), site(4, 0, 0, 2))));
		assertEquals(0, ArTool.getMinDistancePoiIndex(Arrays.asList(site(1, 0, 0, 0), site(2, 0, 0, 0))));
	}
}
