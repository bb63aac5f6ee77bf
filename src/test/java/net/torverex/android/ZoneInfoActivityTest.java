/*
 * Tests a spot's page (ZoneInfoActivity): its tabs, JavaScript bridge, offline cache and
 * directions, plus the paged SceneryList of sites and SceneryInformation. It also holds the static
 * helpers SiteArActivityTest uses: spot builds the page's intent, tabs reads the tab labels, tap
 * clicks one and returns the started intent, and until polls the looper. phone() prepares a device
 * with the site pictures already in the picture cache. tearDown clears the vsapi.data property
 * that the paged-list test points at its own data file.
 */
package net.torverex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.fenmeto.jni.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.torverex.android.util.ImageFileHelper;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZoneInfoActivityTest {

	/** A phone connected to the server stand-in, after the app's start (traffic on), sites' pictures cached. */
	static Device phone() throws Exception {
		Device device = new Device();
		Device.connect(Robolectric.setupActivity(Activity.class));
		// A static flag that stays on for later tests.
		ProjectConfig.traffic = true;
		ImageFileHelper.md();
		// Each of the 8 site ids gets a picture written under the cache name derived from its
		// picture URL.
		for (String site : "30101 30102 30103 30104 30105 30201 30202 30203".split(" "))
			PhotoActivityTest.picture(ImageFileHelper.getFilename("http://" + vsapi.msServer + "/pic/site/" + site + ".jpg"));
		return device;
	}

	static void signIn() {
		// Signs in by email address with a password already hashed.
		vsapi.signIn(0, null, null, "xiaoming@example.com", null, "e10adc3949ba59abbe56e057f20f883e");
	}

	/** 白云山 as the nearby list (SpotsAdapter) opens it, once its sites tab is up. */
	static ZoneInfoActivity zone(Device device) throws InterruptedException {
		ZoneInfoActivity a = device.start(ZoneInfoActivity.class, spot(12654, "白云山"));
		// The tabs arrive after loading, so this waits until 景点 is among them.
		until(() -> tabs(a).contains("景点"));
		return a;
	}

	static Intent spot(int id, String name) {
		// ContentId is the id plus 100000, e.g. 112654 for 12654.
		return new Intent(Device.app(), ZoneInfoActivity.class).putExtra("name", name).putExtra("id", id)
				.putExtra("ContentId", 100000 + id).putExtra("address", "广州市白云区广园中路801号");
	}

	static List<String> tabs(Activity a) {
		ViewGroup vg = (ViewGroup) a.findViewById(R.id.vg);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < vg.getChildCount(); i++)
			out.add(((TextView) vg.getChildAt(i).findViewById(R.id.itemTv)).getText().toString());
		return out;
	}

	static Intent tap(Activity a, String tab) {
		((ViewGroup) a.findViewById(R.id.vg)).getChildAt(tabs(a).indexOf(tab)).performClick();
		return next(a);
	}

	static Intent next(Activity a) {
		// Pops the intent, so each started activity is read once.
		return shadowOf(a).getNextStartedActivity();
	}

	static String screen(Intent it) {
		// Gives names such as ".PhotoActivity".
		return it.getComponent().getShortClassName();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background work goes on, until done (at most about 5 s). */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Tries up to 500 times, idling the looper and sleeping 10 ms between checks.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
	}

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	static String url(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	@SuppressWarnings("unchecked")
	static <T> T bridge(Activity a, String name) {
		return (T) shadowOf(web(a)).getJavascriptInterface(name);
	}

	/** The user picks item id in the list (gallery, contacts) that the activity opened for a result. */
	static void pick(Activity a, String id) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The result's data is the picker's URI with the chosen id appended as the last path
		// segment.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), id)));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void tearDown() {
		// Drops the data file the paged-list test set, so later tests read the default data.
		System.clearProperty("vsapi.data");
	}

	@Test
	public void detailPageTabsBridgeAndMicroblogViewer() throws Exception {
		Device device = phone();
		signIn();
		ZoneInfoActivity a = zone(device);
		// The page URL carries session, zone id, the pixel size 240x320 and the URL-encoded name;
		// the title text is joined on so one assert covers both.
		assertEquals("http://" + vsapi.msServer + "/tsapi/html5/zonepage.php?session=" + vsapi.sSession
				+ "&zone=12654&pixel=240x320&fdName=%E7%99%BD%E4%BA%91%E5%B1%B1 白云山", url(a) + " " + Device.texts(a).get(0));
		ZoneInfoActivity.MyJavascriptInterface page = bridge(a, "SpotInfoActivity");
		// getTicket("1") adds the 订票 tab and makes the album tab pass tieckt 1.
		page.getTicket("1");
		idle();
		assertEquals("[详情, 相册, 交通, 地图, 景点, 订票]", tabs(a).toString());
		Intent photo = tap(a, "相册");
		assertEquals(".PhotoActivity 12654 1", screen(photo) + " " + photo.getIntExtra("id", 0) + " " + photo.getIntExtra("tieckt", 0));
		assertNull(tap(a, "详情")); // this screen's own tab opens nothing

		// save keeps the HTML as the file zone12654 on another thread; the info items of the JSON
		// are what the microblog viewer later steps through.
		page.save("{\"data\":{\"info\":[{\"time\":\"9:00\",\"from\":\"A\"},{\"time\":\"10:30\",\"from\":\"B's\"}]}}", "<html>zone</html>");
		idle();
		vsapiData html = new vsapiData();
		until(() -> vsapi.getFile("zone12654", html) == 0);
		assertEquals("<html>zone</html> " + a.getString(R.string.get_twitter_ed), new String(html.mData) + " " + toast());
		page.getTwitter(); // 小明's second microblog
		// The page is asked to run firstShow with "2", the zone id and the session.
		assertEquals("javascript:firstShow(\"2\",\"12654\",\"" + vsapi.sSession + "\")", url(a));
		LazyScrollView scroll = (LazyScrollView) a.findViewById(R.id.lazyS);
		ReflectionHelpers.setField(web(a), "mBottom", 5000); // the page's height (Robolectric's web view has none)
		// Scrolling to the page's bottom asks the page for more with show().
		scroll.scrollTo(0, 5000);
		idle();
		assertEquals("javascript:show()", url(a));
		// After noMore, reaching the bottom again only toasts last_page.
		page.noMore();
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 5000);
		idle();
		assertEquals(a.getString(R.string.last_page), toast());

		page.jump(1); // the microblog viewer (WeiboActivity) on the second item
		WeiboActivity weibo = (WeiboActivity) device.settle(100, 2000);
		assertEquals("http://" + vsapi.msServer + "/tsapi/html5/twitterinfo.html", url(weibo));
		WeiboActivity.MyJavascriptInterface item = bridge(weibo, "WeiboActivity");
		// getJsonData posts the load to the main thread, so the test joins the thread and then
		// idles.
		Thread bridgeThread = new Thread(item::getJsonData); // the page calls on its own thread
		bridgeThread.start();
		bridgeThread.join();
		idle();
		// The selected item's JSON is quoted into show(...) with its quotes escaped; the texts
		// show its time and from values.
		assertEquals("javascript:show(\"{\\\"time\\\":\\\"10:30\\\",\\\"from\\\":\\\"B's\\\"}\") [10:30, B's]",
				url(weibo) + " " + Device.texts(weibo).subList(0, 2));
		// next on the last item toasts; last twice moves to 9:00, then toasts because it is the
		// first item.
		weibo.findViewById(R.id.next).performClick();
		assertEquals("已经是最后一条微博", toast());
		weibo.findViewById(R.id.last).performClick();
		idle();
		weibo.findViewById(R.id.last).performClick();
		assertEquals("[9:00, A] 已经是第一条微博", Device.texts(weibo).subList(0, 2) + " " + toast());
		item.jump("http://pic.guide.example/t/1");
		Intent viewer = next(weibo);
		// jump opens ImageViewerActivity with .jpg appended to the given URL.
		assertEquals(".ImageViewerActivity http://pic.guide.example/t/1.jpg", screen(viewer) + " " + viewer.getStringExtra("image"));
	}


	@Test
	public void offlineTheCachedPageOrANetworkToast() throws Exception {
		Device device = phone();
		vsapiData html = new vsapiData();
		html.mData = "<html>白云山</html>".getBytes("UTF-8");
		// Caches the 白云山 page before going offline.
		vsapi.saveFile("zone12654", html);
		// No active network makes the activity treat the phone as offline.
		shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ZoneInfoActivity a = device.start(ZoneInfoActivity.class, spot(12654, "白云山"));
		until(() -> url(a) != null);
		assertEquals("<html>白云山</html>", new String(Files.readAllBytes(new File(url(a).replace("file://", "")).toPath()), "UTF-8"));
		// 沙面 (12656) has no cached page, so only the network_error toast appears.
		device.start(ZoneInfoActivity.class, spot(12656, "沙面"));
		until(() -> toast() != null);
		assertEquals(a.getString(R.string.network_error), toast());
	}

	@Test
	public void trafficTabsOpenDirectionsToTheSpot() throws Exception {
		Device device = phone();
		String address = Uri.encode("广州市白云区广园中路801号");
		ZoneInfoActivity zone = zone(device);
		// With no app for geo links, 交通 opens a Google Maps web URL with the encoded address as
		// daddr.
		assertEquals("http://maps.google.com/maps?daddr=" + address, tap(zone, "交通").getDataString()); // no map app
		// Registers an app for geo links; after that, the 交通 tab on the spot page, its album and
		// its site list all send geo:0,0?q= with the address.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Maps");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addDataScheme("geo");
		shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(maps, geo);
		for (Activity a : new Activity[] { zone, device.start(PhotoActivity.class, tap(zone, "相册")),
				device.start(SceneryList.class, tap(zone, "景点")) })
			assertEquals("geo:0,0?q=" + address, tap(a, "交通").getDataString());
	}

	static View row(SceneryList a, int i) {
		ListView list = (ListView) a.findViewById(R.id.scenery_list);
		// getView with a null convertView builds a fresh row each time, and the test clicks these
		// detached rows directly.
		return list.getAdapter().getView(i, null, list);
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.scenery_text)).getText().toString();
	}

	static ImageView image(View row) {
		return (ImageView) row.findViewById(R.id.scenery_image);
	}

	@Test
	public void sitesInPagesOfTwentyWithPicturesOpenTheirInformation() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/com/fenmeto/jni/vsapi-data.json").toPath()), "UTF-8"));
		for (int i = 1; i <= 36; i++) // 40 sites in 越秀公园
			data.getJSONArray("sites").put(new JSONObject().put("id", 30300 + i).put("zone", 12650).put("name", "园区" + i));
		// The enlarged data goes to a temporary file named by the vsapi.data property, which
		// tearDown clears.
		File f = File.createTempFile("vsapi-data", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), data.toString().getBytes("UTF-8"));
		System.setProperty("vsapi.data", f.getPath());
		Device device = phone();
		ZoneInfoActivity zone = device.start(ZoneInfoActivity.class, spot(12650, "越秀公园"));
		until(() -> tabs(zone).contains("景点"));
		SceneryList a = device.start(SceneryList.class, tap(zone, "景点"));
		ListAdapter rows = ((ListView) a.findViewById(R.id.scenery_list)).getAdapter();
		// Rows arrive in pages of 20 plus one footer row that loads more.
		until(() -> rows.getCount() == 20 + 1);
		View first = row(a, 0), stadium = row(a, 3), footer = row(a, 20);
		assertEquals("五羊石像 越秀山体育场 " + View.VISIBLE, name(first) + " " + name(stadium) + " " + footer.getVisibility());
		// The stadium row shows the ar_photo_bg placeholder until a picture loads; the first row's
		// picture arrives later.
		assertEquals(R.drawable.ar_photo_bg, shadowOf(image(stadium).getDrawable()).getCreatedFromResId());
		until(() -> image(first).getDrawable() != null);
		// Each footer click loads the next 20, giving 40 sites plus the footer.
		footer.performClick();
		until(() -> rows.getCount() == 40 + 1);
		assertEquals("园区36 " + View.VISIBLE, name(row(a, 39)) + " " + footer.getVisibility());
		// A third click finds no more sites: a toast appears and the count stays 41.
		footer.performClick();
		until(() -> toast() != null);
		assertEquals("没有更多的景点了 41", toast() + " " + rows.getCount());
		SceneryList shortList = device.start(SceneryList.class, tap(zone(device), "景点")); // 白云山: 6 sites
		until(() -> ((ListView) shortList.findViewById(R.id.scenery_list)).getCount() == 6 + 1);
		// With only 6 sites, fewer than a page, the footer is hidden.
		assertEquals(View.INVISIBLE, row(shortList, 6).getVisibility());

		first.performClick();
		SceneryInformation info = device.start(SceneryInformation.class, next(a));
		assertEquals("广州城标，五仙骑羊的传说。", Device.texts(info).get(1));
		ImageView picture = (ImageView) info.findViewById(R.id.sceneryinformation_img);
		until(() -> picture.getDrawable() != null);
		picture.performClick();
		assertEquals("http://" + vsapi.msServer + "/pic/site/30201.jpg", next(info).getStringExtra("image"));
		// The stadium's page shows 信息正在采集中 as its text.
		stadium.performClick();
		assertEquals("信息正在采集中", Device.texts(device.start(SceneryInformation.class, next(a))).get(1));
	}
}
