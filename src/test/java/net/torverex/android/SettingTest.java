/*
 * Drives the Setting screen under Robolectric, either signed out or signed in through
 * vsapi.signIn. Each step clicks a row, then reads the intent Setting started, the latest dialog
 * or the latest toast. Binding tests start BindActivity from the row's intent and invoke its
 * JavaScript bridge by reflection, then compare the URLs its web view loaded. The static
 * ProjectConfig flags and the stored microblog names outlive each test, so setUp restores them
 * before every test.
 */
package net.torverex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;
import com.fenmeto.util.Misc;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting's rows, about, microblog binding (BindActivity), sharing and recommending. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Starts activities and keeps their controllers; activities.get(0) is used as Setting's
	 * controller to pause and resume it.
	 */
	private Device device;
	private Setting setting;

	@Before
	public void setUp() {
		device = new Device();
		// Both rows show by default, and the first test turns these static flags off, so every
		// test sets them back on.
		ProjectConfig.show_devote = true;
		ProjectConfig.show_roducts = true;
		Device.connect(Robolectric.buildActivity(Activity.class).get());
		// Clears stored microblog names so a binding from an earlier test does not show in the
		// labels.
		TwitterUtils.clearIniTwitterName();
	}

	@Test
	public void updateFeedbackProductsAboutAndHiddenRows() {
		start(false);
		setting.findViewById(R.id.lay_renew).performClick();
		// Runs the posted version check so its toast exists before the assert.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		setting.findViewById(R.id.lay_about).performClick();
		// Robolectric only records the intent the About row started, so AboutActivity is started
		// from it by hand.
		AboutActivity about = device.start(AboutActivity.class, next());
		assertEquals(Arrays.asList("关于我们", "景区导游 版本1.0"), Device.texts(about).subList(0, 2));
		// With both flags off, a freshly started Setting hides the devote and products rows.
		ProjectConfig.show_devote = false;
		ProjectConfig.show_roducts = false;
		start(false);
		assertEquals(View.GONE, setting.findViewById(R.id.devote).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.lay_cproducts).getVisibility());
	}

	@Test
	public void signedOutRowsAskToSignIn() {
		start(false);
		// These are the login, Sina and Tencent labels joined with spaces; signed out, every one
		// shows its default text.
		assertEquals("登录 绑定 绑定", labels());
		// Every row that needs an account shows the same sign-in question, and its positive button
		// opens LoginActivity.
		for (int row : new int[] { R.id.lay_sbind, R.id.lay_tbind, R.id.lay_devote, R.id.lay_order, R.id.lay_share, R.id.lay_rest }) {
			setting.findViewById(row).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("该功能需要登录后才能使用，是否现在登录？", shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the click's posted work so the LoginActivity start is recorded before next()
			// reads it.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void signedInRowsShowNamesAndOpenScreens() {
		start(true);
		// Signed in, the labels show the account name, the Sina name that start() stored, and the
		// Tencent row still unbound.
		assertEquals("小明 小明新浪 绑定", labels());
		// rows and screens are paired by index; the Sina row is left out because with a stored
		// name it asks to unbind instead.
		int[] rows = { R.id.lay_login, R.id.lay_tbind, R.id.lay_devote, R.id.lay_order };
		Class<?>[] screens = { UserInformation.class, BindActivity.class, DevoteSpotActivity.class, OrderListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			setting.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void bindCallbackUrlsAndTheNameShownOnReturn() throws Exception {
		start(true);
		// Forgets the Sina name that start() stored, so the Sina row opens BindActivity rather
		// than the unbind question.
		TwitterUtils.clearIniTwitterName();
		BindActivity bind = bind(R.id.lay_sbind);
		// Every bind URL is the server's twitter path plus the session query. The token step
		// appends the JSON fields as query parameters, e.g. token t1, expires_in 7200 and uid u1
		// become "&token=t1&expires_in=7200&uid=u1".
		String server = "http://" + vsapi.msServer + "/tsapi/twitter/", session = ".php?session=" + vsapi.sSession;
		assertEquals(server + "bind_sina" + session, shadowOf(bind.webView).getLastLoadedUrl());
		call(bind, "getToken", "{\"token\":\"t1\",\"expires_in\":7200,\"uid\":\"u1\"}");
		assertEquals(server + "sina_callback" + session + "&token=t1&expires_in=7200&uid=u1", shadowOf(bind.webView).getLastLoadedUrl());
		// ret_code 200 counts as success: a toast appears, BindActivity finishes and the returned
		// name is kept.
		call(bind, "getName", "{\"ret_code\":\"200\",\"name\":\"新浪小明\"}");
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		// Pausing and resuming Setting makes it read the labels again, now with the new Sina name.
		device.activities.get(0).pause().resume();
		assertEquals("小明 新浪小明 绑定", labels());

		bind = bind(R.id.lay_tbind);
		assertEquals(server + "bind_tencent" + session, shadowOf(bind.webView).getLastLoadedUrl());
		// The Tencent callback carries token, openid and openkey, in the order the JSON gives
		// them.
		call(bind, "getToken", "{\"token\":\"t2\",\"openid\":\"o2\",\"openkey\":\"k2\"}");
		assertEquals(server + "tencent_callback" + session + "&token=t2&openid=o2&openkey=k2", shadowOf(bind.webView).getLastLoadedUrl());
	}

	@Test
	public void refusedBind() throws Exception {
		start(true);
		// Code 201 means the microblog account already belongs to a login, and 500 gives the plain
		// failure. Both return to Setting and finish BindActivity.
		String[][] answers = { { "201", "该微博帐号已经被绑定，请使用该微博直接登录！" }, { "500", "绑定失败" } };
		for (String[] a : answers) {
			BindActivity bind = bind(R.id.lay_tbind);
			call(bind, "getName", "{\"ret_code\":\"" + a[0] + "\",\"name\":\"x\"}");
			assertEquals(a[1], ShadowToast.getTextOfLatestToast());
			assertEquals(Setting.class.getName(), next().getComponent().getClassName());
			assertTrue(bind.isFinishing());
		}
		BindActivity bind = bind(R.id.lay_tbind);
		// A token answer that is not a JSON object ends the bind with an error toast.
		call(bind, "getToken", "0");
		assertEquals("绑定出错", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
	}

	@Test
	public void unbindAfterAsking() throws Exception {
		start(true);
		// With a Sina name stored, the Sina row asks to unbind instead of opening BindActivity.
		setting.findViewById(R.id.lay_sbind).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您确定要注销新浪微博吗 ?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The unbind finishes off the main thread, so the looper is idled with 10 ms sleeps until
		// both bind labels read 绑定, for up to about 5 s.
		for (int i = 0; i < 500 && !labels().endsWith("绑定 绑定"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("小明 绑定 绑定", labels());
		assertEquals(1, vsapi.profile(0, null, null, -1, null, null, null, null, 2));
	}

	@Test
	public void shareAndActivityRecommendChoices() {
		start(true);
		// Share offers four choices, and item 0 (Sina) opens ShareActivity with twitter type 2 and
		// the self-recommend content key.
		assertArrayEquals(new String[] { "新浪微博", "腾讯微博", "短信", "邮件" }, choose(R.id.lay_share, 0));
		Intent next = next();
		assertEquals(2, next.getIntExtra(ShareActivity.KEY_TWITTER, 0));
		assertEquals(ShareActivity.CONTENT_TYPE_SINA_SELF_RECOMMEND, next.getStringExtra(ShareActivity.KEY_CONTENT_TYPE));
		// Tencent's label still reads 绑定 here, and item 1 opens BindActivity instead of the share
		// page.
		choose(R.id.lay_share, 1);
		assertEquals(BindActivity.class.getName(), next().getComponent().getClassName());
		choose(R.id.lay_share, 2);
		assertEquals(Device.app().getString(R.string.SmsMessage), next().getStringExtra("sms_body"));
		choose(R.id.lay_share, 3);
		next = next();
		// Data, subject and text are joined so one assert covers the whole mail intent.
		assertEquals("mailto:" + Device.app().getString(R.string.EmailTitle) + Device.app().getString(R.string.EmailMessage),
				next.getDataString() + next.getStringExtra(Intent.EXTRA_SUBJECT) + next.getStringExtra(Intent.EXTRA_TEXT));

		// Recommending the activity offers only the two microblogs.
		assertArrayEquals(new String[] { "新浪微博", "腾讯微博" }, choose(R.id.lay_rest, 0));
		assertEquals(ShareActivity.CONTENT_TYPE_SINA_ACTIVITY_RECOMMEND, next().getStringExtra(ShareActivity.KEY_CONTENT_TYPE));
		choose(R.id.lay_rest, 1);
		next = next();
		// Item 1 passes twitter type 1 and recommend type 2.
		assertEquals("1 2", next.getIntExtra(TwitterUtils.KEY_TWITTER_TYPE, 0) + " " + next.getIntExtra(TwitterUtils.KEY_RECOMMEND_TYPE, 0));
	}

	@Test
	public void sharePageBridgeCacheAndFinish() throws Exception {
		start(true);
		choose(R.id.lay_share, 0);
		// Starts ShareActivity from the Sina share intent that choose() left queued.
		ShareActivity share = device.start(ShareActivity.class, next());
		WebView web = (WebView) share.findViewById(R.id.webview);
		assertEquals("http://" + vsapi.msServer + "/tsapi/html5/share.html", shadowOf(web).getLastLoadedUrl());
		// The page's bridge is registered as "ShareActivity", and its getters are called by name
		// as the page's script would.
		Object bridge = shadowOf(web).getJavascriptInterface("ShareActivity");
		String keys = "";
		for (String get : new String[] { "getServer", "getSession", "getTwitter", "getContentKey" }) {
			keys += bridge.getClass().getMethod(get).invoke(bridge) + " ";
		}
		assertEquals(vsapi.msServer + " " + vsapi.sSession + " 2 " + ShareActivity.CONTENT_TYPE_SINA_SELF_RECOMMEND + " ", keys);
		// dismiss keeps the given HTML as the file "share" on another thread, so the file is
		// polled up to 500 times 10 ms.
		bridge.getClass().getMethod("dismiss", String.class).invoke(bridge, "<html>share</html>");
		vsapiData page = new vsapiData();
		for (int i = 0; i < 500 && vsapi.getFile("share", page) != 0; i++) {
			Thread.sleep(10);
		}
		assertEquals("<html>share</html>", new String(page.mData, "UTF-8"));
		bridge.getClass().getMethod("finish").invoke(bridge);
		// finish is posted to the main thread, so the looper must run before isFinishing turns
		// true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(share.isFinishing());
		// Started without the share extras, ShareActivity finishes at once.
		assertTrue(device.start(ShareActivity.class, new Intent(Device.app(), ShareActivity.class)).isFinishing());
	}

	/** Brings up Setting, signed out or signed in as 小明 with his Sina name kept. */
	private void start(boolean signedIn) {
		if (signedIn) {
			// Signs in by phone number with the MD5 of the password, then loads the account so
			// Setting can show its name.
			vsapi.signIn(0, null, null, null, "13800138000", Misc.encode("123456", "MD5"));
			AccountUtils.getAccountInfo();
			TwitterUtils.setSinaTwitterName("小明新浪");
		}
		setting = device.start(Setting.class, new Intent(Device.app(), Setting.class));
	}

	private String labels() {
		String out = "";
		for (int id : new int[] { R.id.logintxt, R.id.sbindtxt, R.id.tbindtxt }) {
			// Builds the label string with a space only between labels, e.g. "登录 绑定 绑定".
			out += (out.length() > 0 ? " " : "") + ((TextView) setting.findViewById(id)).getText();
		}
		return out;
	}

	private Intent next() {
		// Each call removes the intent it returns, so every intent is read at most once.
		return shadowOf(setting).getNextStartedActivity();
	}

	/** Clicks the row, then the item of the dialog it shows; answers the dialog's items. */
	private String[] choose(int row, int item) {
		setting.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Picks the item first, then idles so the started intent is recorded; the items are read
		// from the same dialog afterwards.
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return Arrays.asList(shadowOf(dialog).getItems()).toArray(new String[0]);
	}

	private BindActivity bind(int row) {
		setting.findViewById(row).performClick();
		// The bind row only records its intent, so BindActivity is started from it explicitly.
		return device.start(BindActivity.class, next());
	}

	/** Calls the bind page's bridge as the page does. */
	private static void call(BindActivity bind, String method, String json) throws Exception {
		// The bind page's bridge is registered as "author"; idling afterwards runs whatever the
		// method posted to the main thread.
		Object bridge = shadowOf(bind.webView).getJavascriptInterface("author");
		bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
