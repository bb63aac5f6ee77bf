/*
 * Opens SiteArActivity the way a user does, through a spot's page, its site list and the 导览 tab,
 * or starts it directly by spot id. Each test waits for the loading dialog, then reads the site
 * tags placed in the parent view. It also drives the facility bar (facilityView) and the lower bar
 * (cv3). Starting pages, tapping tabs, waiting and setting the location come from
 * ZoneInfoActivityTest and ArActivityTest. Static state is reset around every test so nothing
 * carries over: SpotManager's poiInfosMap, SiteArActivity's orientation and the location.position
 * property.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.torverex.android.logic.SpotManager;
import net.torverex.android.service.service;
import net.torverex.android.util.FacilityView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * AsyncTasks run side by side (as on 2.x phones): FacilityView's 5 s timer holds up no load. Each
 * test stops its timers, so that no toolbar slides out (and moves the clock) in a later test.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteArActivityTest {

	private Device device;
	private SiteArActivity ar;
	private ViewGroup parent;
	/**
	 * Created in setUp and shut down in stopTasks, so each test has its own pool.
	 */
	private ExecutorService tasks;

	@Before
	public void setUp() {
		tasks = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		device = new Device();
		Device.connect(Robolectric.buildActivity(Activity.class).create().get());
		((Map<?, ?>) ReflectionHelpers.getStaticField(SpotManager.class, "poiInfosMap")).clear();
		// Places the phone at 23.17, 113.29 before any page opens; stopTasks clears this location
		// afterwards.
		ArActivityTest.at(23.17, 113.29);
	}

	@After
	public void stopTasks() throws InterruptedException {
		// shutdownNow interrupts running tasks, and the wait of up to 10 s keeps them from running
		// into the next test.
		tasks.shutdownNow();
		tasks.awaitTermination(10, TimeUnit.SECONDS);
		System.clearProperty("location.position");
	}

	@Before
	@After
	public void portrait() {
		// Runs before and after each test: with orientation 0 a new SiteArActivity asks for
		// portrait, and the menu test changes this static field.
		ReflectionHelpers.setStaticField(SiteArActivity.class, "orientation", 0);
	}

	/** A spot's page as the nearby list opens it, once its sites tab is up. */
	private ZoneInfoActivity zone(int id, String name) throws InterruptedException {
		// The page gets a fixed location of 23.165, 113.296, as the nearby list would pass it.
		ZoneInfoActivity zone = device.start(ZoneInfoActivity.class,
				ZoneInfoActivityTest.spot(id, name).putExtra("latitude", 23.165).putExtra("longitude", 113.296));
		ZoneInfoActivityTest.until(() -> ZoneInfoActivityTest.tabs(zone).contains("景点"));
		return zone;
	}

	/** Opens a spot's AR: the spot, its sites (景点), then their tab 导览. */
	private void open(int id, String name, boolean wait) throws InterruptedException {
		// tap returns the intent the tab started, which is then started by hand.
		SceneryList sites = device.start(SceneryList.class, ZoneInfoActivityTest.tap(zone(id, name), "景点"));
		ar = device.start(SiteArActivity.class, ZoneInfoActivityTest.tap(sites, "导览"));
		parent = (ViewGroup) ar.findViewById(R.id.parent);
		// With wait false the caller can act while loading is still under way.
		if (wait)
			load();
	}

	private void load() {
		final Dialog dialog = ReflectionHelpers.getField(ar, "dialog");
		// Idles while the activity's loading dialog shows; every bar button shows it again, so
		// load() follows each click.
		ArActivityTest.idleWhile(() -> dialog.isShowing());
	}

	private List<String> tags() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++)
			out.add(((TextView) parent.getChildAt(i).findViewById(R.id.place_name)).getText() + " "
					+ ((TextView) parent.getChildAt(i).findViewById(R.id.place_distance)).getText());
		return out;
	}

	private View button(int view, int i) {
		// Returns the i-th button in the vg group inside the given bar.
		return ((ViewGroup) ar.findViewById(view).findViewById(R.id.vg)).getChildAt(i);
	}

	@Test
	public void firstVisitGuidesThenShowsSitesAndFacilitiesNearTheNearestSite() throws Exception {
		open(12654, "白云山", true);
		// A first visit opens Lead with the leadar layout and stores "isar" as the aractivity
		// status.
		Intent lead = shadowOf(ar).getNextStartedActivity();
		assertEquals(Lead.class.getName(), lead.getComponent().getClassName());
		assertEquals(R.layout.leadar, lead.getIntExtra("layout", 0));
		assertEquals("isar", vsapi.getString("status", "aractivity", ""));
		List<String> sites = tags();
		// Distances of a kilometre or more show in KM with two decimals, shorter ones in M.
		assertEquals(6, sites.size());
		assertEquals("摩星岭 1.72KM", sites.get(0));
		assertEquals("山顶公园 560M", sites.get(3));
		assertTrue(ReflectionHelpers.getField(ar.findViewById(R.id.rd), "bgbmp") != null);
		// Index 3 is the tag of 山顶公园 at 560M.
		assertEquals(3, ar.minDistancePoiIndex);

		// Tapping a tag shows a popup, and tapping the popup opens SceneryInformation with the
		// site's picture URL (id 30101) and text.
		parent.getChildAt(0).performClick();
		PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().performClick();
		Intent info = shadowOf(ar).getNextStartedActivity();
		assertEquals(SceneryInformation.class.getName(), info.getComponent().getClassName());
		assertEquals("http://" + vsapi.msServer + "/pic/site/30101.jpg", info.getStringExtra("image"));
		assertEquals("白云山主峰，海拔382米，登顶可远眺广州城区。", info.getStringExtra("text"));

		// Facility button 2 replaces the six sites with the two facilities found, the first being
		// the 鸣春谷洗手间 toilet.
		button(R.id.facilityView, 2).performClick();
		load();
		assertEquals(2, parent.getChildCount());
		assertTrue(tags().get(0).startsWith("鸣春谷洗手间 "));
		// cv3 button 2 brings back the same six site tags.
		button(R.id.cv3, 2).performClick();
		load();
		assertEquals(sites, tags());
		// With vsapi stopped, facility button 0 finds nothing: a toast appears and the site tags
		// stay.
		vsapi.stop();
		button(R.id.facilityView, 0).performClick();
		load();
		assertEquals("暂无此设施", ShadowToast.getTextOfLatestToast());
		assertEquals(sites, tags());
	}

	@Test
	public void withoutSitesTheButtonsLoadNothingAndTheGuideTabLoadsAgain() throws Exception {
		// 中山纪念堂 (12651) has no sites
		ar = device.start(SiteArActivity.class, new Intent(Device.app(), SiteArActivity.class).putExtra("id", 12651));
		parent = (ViewGroup) ar.findViewById(R.id.parent);
		load();
		// Neither the facility button nor reloading from cv3 puts any tag into parent.
		button(R.id.facilityView, 2).performClick();
		button(R.id.cv3, 2).performClick();
		load();
		assertEquals(0, parent.getChildCount());
		// a tab added as chosen shows its icon on the folded bar
		FacilityView bar = (FacilityView) ar.findViewById(R.id.facilityView);
		bar.addTab(R.drawable.btn_ar_facilitymenu_toilet, null, true);
		assertEquals(R.drawable.btn_ar_facilitymenu_toilet, shadowOf(bar.findViewById(R.id.btn1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void anotherSpotShowsItsOwnSites() throws Exception {
		// a visit to another spot's AR before
		new SpotManager(Device.app()).getNearbyFacility(service.myLocation, 12654, 20, 0);
		open(12650, "越秀公园", true);
		assertTrue(tags().get(0).startsWith("五羊石像 "));
	}

	@Test
	public void menuSwitchesToLandscapeAndTabsOpenTheSpotsPages() throws Exception {
		open(12654, "白云山", false);
		// Menu.FIRST switches the requested orientation from portrait to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ar.getRequestedOrientation());
		shadowOf(ar).clickMenuItem(Menu.FIRST);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ar.getRequestedOrientation());
		// pages is indexed by cv3 button; index 2 is this screen's own guide tab and is skipped,
		// and each page gets id 12654.
		Class<?>[] pages = { ZoneInfoActivity.class, PhotoActivity.class, null, SceneryList.class };
		for (int i : new int[] { 0, 1, 3 }) {
			button(R.id.cv3, i).performClick();
			Intent next = shadowOf(ar).getNextStartedActivity();
			assertEquals(pages[i].getName(), next.getComponent().getClassName());
			assertEquals(12654, next.getIntExtra("id", 0));
		}
	}

	@Test
	public void outsideTheSpotTheAlbumsGuideTabOnlySaysSo() throws Exception {
		// Moves the phone far from 白云山 before its album opens.
		ArActivityTest.at(39.9, 116.4);
		PhotoActivity album = device.start(PhotoActivity.class, ZoneInfoActivityTest.tap(zone(12654, "白云山"), "相册"));
		// A null intent means the guide tab started nothing.
		assertEquals(null, ZoneInfoActivityTest.tap(album, "导览"));
		assertEquals("不在景区是不可以使用的!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanGuideShowsItsSecondStepThenOpensAr() {
		Intent intent = new Intent(Device.app(), Lead.class);
		intent.putExtra("layout", R.layout.leadar);
		Lead lead = device.start(Lead.class, intent);
		// The first click only swaps in the second picture, leadar2; the second opens ArActivity
		// and finishes Lead.
		lead.view.performClick();
		assertEquals(R.drawable.leadar2, shadowOf(lead.view.getBackground()).getCreatedFromResId());
		assertEquals(null, shadowOf(lead).getNextStartedActivity());
		lead.view.performClick();
		assertEquals(ArActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lead.isFinishing());
	}
}
