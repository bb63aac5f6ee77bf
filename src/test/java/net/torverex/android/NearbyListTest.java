/*
 * Robolectric tests that drive MainActivity's nearby-spot list, its cost and type filters, paging,
 * search, row size and Back. Each test starts from the location service state and SpotManager
 * caches reset in setUp. It then opens screens through Device and acts by clicking, flinging or
 * sending keys. After each action, until() pumps the main looper and waits for background loading
 * to show an expected list, title or toast. Rows are read back through the list's adapter with
 * row() and names(), and filter options are chosen in the shared sift list with pick().
 */
package net.torverex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeto.jni.vsapiColumn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.torverex.android.adapter.SpotsAdapter;
import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.Spot;
import net.torverex.android.logic.SpotManager;
import net.torverex.android.service.service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The nearby list, its filters, search, row size and Back. */
@RunWith(RobolectricTestRunner.class)
public class NearbyListTest {

	/**
	 * Each test gets a new one; its start() launches the activities under test and returns them.
	 */
	private Device device;
	/**
	 * Set by open(), or directly by a test that skips open().
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// Cleared so a value of this property left by an earlier test is not read in this one.
		System.clearProperty("location.position");
		// The service's private static loc is reached by reflection and set to 0, so every test
		// starts the service from the same value.
		Field loc = service.class.getDeclaredField("loc");
		loc.setAccessible(true);
		loc.set(null, 0);
		// A new object, because tests move the phone by changing its latitude and longitude and
		// that must not carry into the next test.
		service.myLocation = new MyLocation();
		// Both static maps in SpotManager are emptied, so spots or filter results loaded by an
		// earlier test are not reused.
		for (String name : new String[] { "spotsMap", "siftMap" }) {
			Field f = SpotManager.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		}
		Device.connect(Robolectric.buildActivity(Activity.class).create().get());
	}

	/** The location service runs as StartActivity leaves it. */
	private void open() throws Exception {
		// create() then startCommand(0, 1) runs the service's start path with no flags and start
		// id 1. idle(0) then runs what it posted to the main looper before MainActivity starts.
		Robolectric.buildService(service.class).create().startCommand(0, 1);
		idle(0);
		main = device.start(MainActivity.class, new Intent(Device.app(), MainActivity.class));
		list = (ListView) main.findViewById(R.id.ListView_spots);
		// Waits until the list holds more than one entry and the title shows the nearby heading,
		// so the first page has arrived.
		until(() -> list.getCount() > 1 && "附近景区".equals(text(R.id.TextView_title)));
	}

	@Test
	public void listsNearbySpotsOpensOneRefreshesPagesAndSwitchesRowSize() throws Exception {
		open();
		assertEquals("广东省广州市越秀区中山四路附近", text(R.id.TextView_myLocation));
		// names() counts only non-null items, so it can be lower than list.getCount().
		assertEquals(13, names(list.getAdapter()).size());
		// distances cut to one decimal; price tags: original only, free, discount with struck original
		assertEquals("中山纪念堂 0.4KM 暂无优惠 ￥8 原价￥100", row(0));
		assertEquals("越秀公园 1.1KM 免费 ￥8 4", row(2));
		assertEquals("陈家祠 2.0KM 8 ￥0 原价￥100", row(3));
		View row = list.getAdapter().getView(3, null, list);
		// Non-zero when the strike-through bit is set on the original price's paint; the discount
		// row shows its original price struck.
		assertNotEquals(0, ((TextView) row.findViewById(R.id.original_price)).getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		// getCreatedFromResId tells which resource the row image came from; here it is still the
		// placeholder drawable, since no picture has loaded.
		assertEquals(R.drawable.ar_photo_load_bg, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertEquals("白云山", text(list.getAdapter().getView(6, null, list), R.id.TextView_name));
		// The first visible child is position 0, the spot checked above.
		list.getChildAt(0).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ZoneInfoActivity.class.getName(), it.getComponent().getClassName());
		// The extras are joined into one string, so one assertion shows every field that differs.
		assertEquals("中山纪念堂 12651 112651 23.133 113.2645 广州市越秀区东风中路259号", it.getStringExtra("name") + " " + it.getIntExtra("id", 0) + " " + it.getIntExtra("ContentId", 0)
				+ " " + it.getDoubleExtra("latitude", 0) + " " + it.getDoubleExtra("longitude", 0) + " " + it.getStringExtra("address"));

		// refresh asks again from where the phone now is (near 长隆)
		service.myLocation.setLatitude(23.0);
		service.myLocation.setLongitude(113.33);
		// Refresh reads service.myLocation again, so the new coordinates set just above decide the
		// new order.
		main.findViewById(R.id.Button_refresh).performClick();
		until(() -> "长隆欢乐世界".equals(names(list.getAdapter()).get(0)));

		// the footer and a scroll to the end ask for the next page: the data has one page only
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		until(() -> "没有更远的景区了".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// A fast fling reaches the end of the list and asks for the next page a second way.
		list.fling(20000);
		until(() -> "没有更远的景区了".equals(ShadowToast.getTextOfLatestToast()));
		// Still 14 after both requests: an empty next page adds no rows.
		assertEquals(14, list.getCount());

		// the left header button switches the row size and keeps the list's place
		list.setSelection(4);
		// Lets the ListView lay out after setSelection, so getChildAt(0) is the row at position 4.
		idle(0);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list.getChildAt(0)).getOrientation());
		// Two clicks: the first turns rows vertical and the second back to horizontal, and each
		// must keep position 4 first on screen.
		for (int orientation : new int[] { LinearLayout.VERTICAL, LinearLayout.HORIZONTAL }) {
			main.findViewById(R.id.leftIcon).performClick();
			idle(0);
			assertEquals(4, list.getFirstVisiblePosition());
			assertEquals(orientation, ((LinearLayout) list.getChildAt(0)).getOrientation());
		}
		// a row made in one size is not reused in the other
		SpotsAdapter adapter = (SpotsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		row = adapter.getView(0, null, list);
		adapter.setFlag(false, null);
		// The horizontal row is passed as convertView; getView still returns a vertical row, so a
		// size switch never reuses a row of the other size.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) adapter.getView(0, row, list)).getOrientation());
	}

	@Test
	public void noFixShowsNetworkErrorThenRefreshLoadsFirstPage() throws Exception {
		// No service is started, so there is no location fix and the network error toast must
		// show.
		main = device.start(MainActivity.class, new Intent(Device.app(), MainActivity.class));
		until(() -> "网络连接失败，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		// a fix comes, refresh locates again: page 1 is loaded and the dialog closed
		Robolectric.buildService(service.class).create().startCommand(0, 1);
		list = (ListView) main.findViewById(R.id.ListView_spots);
		main.findViewById(R.id.Button_refresh).performClick();
		// 14 entries and the dialog closed mean page 1 loaded after the refresh.
		until(() -> list.getCount() == 14 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void filtersByTypeAndCost() throws Exception {
		open();
		// The same list shows the options of whichever filter field was clicked.
		ListView sift = (ListView) main.findViewById(R.id.sift_list);
		main.findViewById(R.id.sift_edit1).performClick();
		assertEquals("[全部费用, 免费景区, 优惠景区]", names(sift.getAdapter()).toString());
		// Index 2 is the third cost option shown above.
		pick(sift, 2);
		// getCount() is one more than the five names, counting a row that names() leaves out.
		until(() -> list.getCount() == 6);
		assertEquals("[陈家祠, 广州动物园, 广州塔, 长隆欢乐世界, 莲花山]", names(list.getAdapter()).toString());

		main.findViewById(R.id.sift_edit).performClick();
		// The type options load in the background, so this waits for all 12.
		until(() -> sift.getAdapter().getCount() == 12);
		assertEquals("[全部类型, 自然风光, 城市公园, 历史古迹, 宗教寺庙, 博物展馆, 主题乐园, 动物园, 植物园, 名人纪念, 地标建筑, 休闲度假]",
				names(sift.getAdapter()).toString());
		// Index 3 is the third type after the "all" entry; it combines with the cost filter
		// already chosen.
		pick(sift, 3);
		until(() -> list.getCount() == 3);
		assertEquals("[陈家祠, 莲花山] 历史古迹 优惠景区", names(list.getAdapter()) + " " + text(R.id.sift_edit) + " " + text(R.id.sift_edit1));

		// free 历史古迹: 沙面; free 主题乐园: none, so the list empties
		main.findViewById(R.id.sift_edit1).performClick();
		// Index 1 is the second cost option.
		pick(sift, 1);
		until(() -> list.getCount() == 2);
		main.findViewById(R.id.sift_edit).performClick();
		// Index 6 is the sixth type; a count of 1 leaves only the row that names() skips, so no
		// spots match.
		pick(sift, 6);
		until(() -> list.getCount() == 1);
	}

	/** Pages 2 and 3 of the list, then a filter: its next page is its page 2. */
	@Test
	public void filterPagesFromItsFirstPage() throws Exception {
		open();
		// The private page size is set to 2 by reflection, and the refresh reloads page 1 with it:
		// two spots plus the extra row, 3 in all.
		Field size = MainActivity.class.getDeclaredField("pageSize");
		size.setAccessible(true);
		size.set(main, 2);
		main.findViewById(R.id.Button_refresh).performClick();
		until(() -> list.getCount() == 3);
		// Steps: footer click to 5, footer click to 7, a cost filter that restarts at its own
		// first page (3), then a footer click that loads the filter's page 2 (5).
		for (int n : new int[] { 5, 7, 3, 5 }) {
			if (n == 3) {
				main.findViewById(R.id.sift_edit1).performClick();
				pick((ListView) main.findViewById(R.id.sift_list), 2);
			} else
				list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
			until(() -> list.getCount() == n);
		}
		// Four spots, two filtered pages of two.
		assertEquals("[陈家祠, 广州动物园, 广州塔, 长隆欢乐世界]", names(list.getAdapter()).toString());
	}

	/** Tab bars built in code; two progress dialogs, each with its own text and close button. */
	@Test
	public void menusBuiltInCodeAndDialogsKeepTheirOwnText() throws Exception {
		// setup() runs the whole create-start-resume path, so views built in code can attach to a
		// live window.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MenuLevel1 m1 = new MenuLevel1(a);
		m1.addTab("地图", R.drawable.th_menu_map, null, true);
		assertEquals("地图", text(m1, R.id.tv1));
		MenuLevel2 m2 = new MenuLevel2(a);
		// addTab returns the tab's view, whose parent must be the bar's vg container.
		assertSame(m2.findViewById(R.id.vg), m2.addTab("地图", R.drawable.th_menu_map, null).getParent());

		CustomProgressDialog d1 = CustomProgressDialog.createDialog(a);
		// A second dialog is made but not shown, so the check proves d1 keeps its own text.
		CustomProgressDialog.createDialog(a);
		d1.show("加载中");
		assertEquals("加载中", text(d1.getWindow().getDecorView(), R.id.text));
		d1.findViewById(R.id.dialog_finish).performClick();
		assertFalse(d1.isShowing());
	}

	@Test
	public void searchesAndBackLeavesSearchThenOffersExit() throws Exception {
		open();
		// The right header button opens the search bar; an empty keyword only shows a toast.
		main.findViewById(R.id.rightIcon).performClick();
		main.findViewById(R.id.Button_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.EditText_keyword)).setText("广州");
		main.findViewById(R.id.Button_search).performClick();
		until(() -> "广州".equals(text(R.id.TextView_title)));
		assertEquals("[广州动物园, 广州塔]", names(list.getAdapter()).toString());

		back();
		// The first Back leaves the search results and reloads the nearby list; the second offers
		// the exit dialog.
		until(() -> "附近景区".equals(text(R.id.TextView_title)) && list.getCount() == 14);
		back();
		assertEquals("景区导游1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A row's name, distance and price tag: price, currency sign, original price (0 shown, 4 invisible, 8 gone). */
	private String row(int position) {
		// A null convertView makes the adapter build a new row.
		View row = list.getAdapter().getView(position, null, list);
		// Visibility values are appended as numbers: 0 visible, 4 invisible, 8 gone.
		return text(row, R.id.TextView_name) + " " + text(row, R.id.TextView_distance) + " " + text(row, R.id.favourable_price) + " ￥"
				+ row.findViewById(R.id.tvCurrency).getVisibility() + " " + text(row, R.id.original_price)
				+ row.findViewById(R.id.original_price).getVisibility();
	}

	private void back() {
		// Both the down and up events are sent, as a real key press does.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void pick(ListView sift, int position) {
		// Position is passed as both position and id, with a view built by the adapter, so the
		// list's item-click listener runs as on a tap.
		sift.performItemClick(sift.getAdapter().getView(position, null, sift), position, position);
	}

	private String text(int id) {
		// Looks up the id anywhere in MainActivity's window.
		return text(main.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Spot items give their ab_name, or their area name when that is empty. Other non-null items
	 * are read as vsapiColumn and give sName. Null items, such as a footer's, are left out.
	 */
	private static List<String> names(Adapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof Spot)
				out.add(((Spot) o).getab_name().length() > 0 ? ((Spot) o).getab_name() : ((Spot) o).getArea_name());
			else if (o != null)
				out.add(((vsapiColumn) o).sName);
		}
		return out;
	}

	/** Runs the main looper and lets background tasks work until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds, each running 100 ms of looper time and sleeping 20 ms of real time
		// so background threads can post results. That is about 8 s of real time before "timed
		// out".
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 400);
			idle(100);
			Thread.sleep(20);
		}
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due in that span;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
