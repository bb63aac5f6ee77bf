/*
 * Robolectric tests for the photo screens: the album web page and its JavaScript bridge, picture
 * upload, the full-screen viewer, and the helpers that fetch pictures from the server. The tests
 * use helpers imported from ZoneInfoActivityTest, such as phone, tap, url, bridge, toast, idle,
 * until and signIn, to start screens and read results. PhoneData answers every content query with
 * one fixed row. picture(), dcim() and shown() create files, find their paths and measure what an
 * ImageView displays, and touch() sends single motion events.
 */
package net.torverex.android;

import static net.torverex.android.ZoneInfoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.widget.*;

import com.fenmeto.jni.vsapi;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.ref.SoftReference;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import net.torverex.android.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

	/** The phone's gallery (MediaStore: lake.png) and address book (阿芳 13912345678). */
	public static class PhoneData extends ContentProvider {
		/**
		 * Uri, projection and selection are ignored. Every query returns the same single row,
		 * whose columns hold both an image path (_data) and contact fields (display_name, data1),
		 * so the row fits either kind of lookup.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data", "_id", "display_name", "data1" });
			c.addRow(new Object[] { dcim("lake.png"), "7", "阿芳", "13912345678" });
			return c;
		}

		/**
		 * Returning true tells the framework the provider started.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A picture (120 x 200) at path. */
	static String picture(String path) throws Exception {
		// Parent folders are made first; Files.copy without REPLACE_EXISTING throws if the target
		// file already exists.
		new File(path).getParentFile().mkdirs();
		// The source path is relative to the working directory of the test run.
		Files.copy(new File("res/drawable/p1.png").toPath(), new File(path).toPath());
		return path;
	}

	static String dcim(String name) {
		// Under Robolectric this is a folder on the test machine that stands for external storage.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + name;
	}

	static RectF shown(ImageView v) {
		// The drawable's bounds mapped through the image matrix give the on-screen rectangle after
		// scale, rotation and drag. For example, a 120 x 200 picture turned a quarter turn maps to
		// 200 wide by 120 high.
		RectF r = new RectF(v.getDrawable().getBounds());
		v.getImageMatrix().mapRect(r);
		return r;
	}

	static void touch(View v, int action, float x) {
		// Down and event times are 0, y is 0 and meta state is 0, so only action and x vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
	}

	@Test
	public void albumPagesBigPictureAndUploadChoice() throws Exception {
		Device device = phone();
		// Registered under the MediaStore authority, so the gallery pick below resolves to
		// lake.png.
		Robolectric.setupContentProvider(PhoneData.class, MediaStore.AUTHORITY);
		PhotoActivity a = device.start(PhotoActivity.class, tap(zone(device), "相册"));
		// The album page is addressed by server, session and id 12654.
		String album = "http://" + vsapi.msServer + "/tsapi/html5/photo.html?session=" + vsapi.sSession + "&id=12654";
		assertEquals(album + " [详情, 相册, 交通, 导览, 景点]", url(a) + " " + tabs(a));
		assertEquals(".ZoneInfoActivity", screen(tap(a, "详情")));
		assertNull(tap(a, "相册")); // this screen's own tab opens nothing
		PhotoActivity.MyJavascriptInterface page = bridge(a, "PhotoActivity");
		// addImg stores the JSON under page 1, and getJson returns it unchanged.
		page.addImg("[\"a.jpg\"]", 1);
		assertEquals("[\"a.jpg\"]", page.getJson(1));
		// "0" means no photos at all; "2" means the last page was reached.
		page.noMore("0");
		idle();
		assertEquals("暂无相片！", toast());
		page.noMore("2");
		idle();
		assertEquals("已经是最后一页！", toast());

		shadowOf(web(a)).pushEntryToHistory(album); // the browser's history
		page.jump(1);
		// setIndex(1, 2) shows "2/2" and puts index=1 in the URL, so the index counts from 0 and
		// the shown number from 1.
		page.setIndex(1, 2);
		idle();
		shadowOf(web(a)).pushEntryToHistory(url(a));
		// 8 & 8 = 8 while 0 & 8 = 0 and 4 & 8 = 0, so the result is GONE only if both views are
		// gone while a single picture is shown.
		assertEquals(album.replace("photo.html", "photoImageView.html") + "&index=1 2/2 " + View.GONE, url(a) + " "
				+ Device.texts(a).get(0) + " " + (a.findViewById(R.id.cv3).getVisibility() & a.findViewById(R.id.picUpload).getVisibility()));
		// The left header button goes back from the single picture to the album page.
		a.findViewById(R.id.leftIcon).performClick();
		idle();
		// The OR of two visibilities is VISIBLE (0) only if both are visible again.
		assertEquals(album + " " + View.VISIBLE, web(a).getOriginalUrl() + " " + (a.findViewById(R.id.cv3).getVisibility() | a.findViewById(R.id.picUpload).getVisibility()));

		// While signed out, upload asks to log in first.
		a.findViewById(R.id.picUpload).performClick();
		assertEquals("登录提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		signIn();
		a.findViewById(R.id.picUpload).performClick();
		// Item 1 of the choice dialog is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the gallery
		pick(a, "1");
		Intent upload = next(a);
		// The upload screen gets the picture's path and 112654, not the album's 12654.
		assertEquals(".PicUploadActivity " + dcim("lake.png") + " 112654", screen(upload) + " " + upload.getStringExtra("uri") + " " + upload.getIntExtra("id", 0));
	}

	@Test
	public void uploadTurnsNamesAndSendsThePicture() throws Exception {
		Device device = phone();
		// Opened with a copy of p1.png in DCIM.
		PicUploadActivity a = device.start(PicUploadActivity.class, new Intent(Device.app(), PicUploadActivity.class)
				.putExtra("uri", picture(dcim("p1.png"))).putExtra("id", 112654)); // as PhotoActivity opens it
		ImageView pic = (ImageView) a.findViewById(R.id.pic);
		// The picture loads in the background, so this waits until the view has a drawable.
		until(() -> pic.getDrawable() != null);
		a.findViewById(R.id.right).performClick();
		a.findViewById(R.id.left).performClick();
		a.findViewById(R.id.left).performClick();
		// Right, left, left is one net left turn. The 120 x 200 picture then shows 200 wide and
		// 120 high, so width * 120 / height = 200 * 120 / 120 = 200.
		assertEquals(200, shown(pic).width() * 120 / shown(pic).height(), 1e-3); // turned once

		a.findViewById(R.id.rightIcon).performClick(); // signed out: the server refuses
		until(() -> toast() != null);
		// The failure toast leaves the screen open.
		assertEquals("可能网络太差，再试一次吧! false", toast() + " " + a.isFinishing());
		signIn();
		((EditText) a.findViewById(R.id.name)).setText("lake");
		a.findViewById(R.id.rightIcon).performClick();
		until(() -> a.isFinishing());
		assertEquals("上传成功！感谢分享！", toast());
		// The picture is kept in the app's image folder under the name typed above.
		assertTrue(new File(vsapi.sHomeDir + "/cache/images/lake.png").isFile());

		// a second photo in the same run shows itself, not the first one's recycled picture
		Files.copy(new File("res/drawable/map_bg.png").toPath(), new File(dcim("square.png")).toPath());
		PicUploadActivity b = device.start(PicUploadActivity.class, new Intent(Device.app(), PicUploadActivity.class)
				.putExtra("uri", dcim("square.png")).putExtra("id", 112654));
		ImageView square = (ImageView) b.findViewById(R.id.pic);
		until(() -> square.getDrawable() != null);
		// Equal sides show the square picture was decoded, not the earlier 120 x 200 one.
		assertEquals(shown(square).height(), shown(square).width(), 1e-3);
	}

	@Test
	public void viewerLoadsTurnsZoomsDragsSavesAndHidesTheControls() throws Exception {
		Device device = phone();
		// Emptied so the viewer must fetch this picture rather than find it in the cache.
		AsyncImageLoader.imageCache.clear();
		String url = "http://" + vsapi.msServer + "/pic/site/30202.jpg"; // in the image cache
		ImageViewerActivity a = device.start(ImageViewerActivity.class, // as SceneryInformation opens it
				new Intent(Device.app(), ImageViewerActivity.class).putExtra("image", url));
		assertEquals("图片正在载入中", toast());
		ImageView img = (ImageView) a.findViewById(R.id.img);
		until(() -> img.getDrawable() != null);
		View controls = a.findViewById(R.id.lay_btn);
		// Three seconds of looper time pass with no touch, after which the controls are hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, controls.getVisibility() | a.findViewById(R.id.lay_head).getVisibility());
		touch(img, MotionEvent.ACTION_DOWN, 10);
		// An OR of 0 proves both the buttons and the header became visible after one touch.
		assertEquals(View.VISIBLE, controls.getVisibility() | a.findViewById(R.id.lay_head).getVisibility());
		RectF before = shown(img);
		touch(img, MotionEvent.ACTION_MOVE, 60);
		touch(img, MotionEvent.ACTION_UP, 60);
		// A drag from x 10 to x 60 moves the picture's left edge by 50.
		assertEquals(before.left + 50, shown(img).left, 1e-3);
		// Left, right, right is one net quarter turn; two zoom-ins and one zoom-out leave the net
		// zoom asserted below.
		for (int id : new int[] { R.id.trun_left, R.id.trun_right, R.id.trun_right, R.id.photo_zoomin, R.id.photo_zoomin, R.id.photo_zoomout })
			touch(a.findViewById(id), MotionEvent.ACTION_DOWN, 0);
		// After a quarter turn the shown width matches the former height, scaled by 1.25.
		assertEquals(before.height() * 1.25f, shown(img).width(), 1e-3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, controls.getVisibility());
		// Without an "image" extra the viewer has no address and shows the error toast.
		device.start(ImageViewerActivity.class, new Intent(Device.app(), ImageViewerActivity.class));
		assertEquals("获取图片异常", toast());
	}

	@Test
	public void viewerReloadsAPictureTheCollectorCleared() throws Exception {
		Device device = phone();
		String url = "http://" + vsapi.msServer + "/pic/site/30202.jpg"; // in the image cache
		// A SoftReference holding null is a cache entry whose drawable was cleared; the viewer
		// must still load a picture.
		AsyncImageLoader.imageCache.put(url, new SoftReference<Drawable>(null)); // its drawable collected
		ImageViewerActivity a = device.start(ImageViewerActivity.class, new Intent(Device.app(), ImageViewerActivity.class).putExtra("image", url));
		until(() -> ((ImageView) a.findViewById(R.id.img)).getDrawable() != null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a phone does
	public void picturesLoadFromTheServerWithAndWithoutTheCard() throws Exception {
		// The port of vsapi's running HttpServer is reused when there is one.
		HttpServer running = ReflectionHelpers.getStaticField(vsapi.class, "http");
		// Otherwise a ServerSocket on port 0 gets a free port from the system and is closed at
		// once, leaving the port for the server.
		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("vsapi.server", "127.0.0.1:" + (running != null ? running.getAddress().getPort() : free.getLocalPort()));
		// Saved so the finally block can restore it for later tests.
		boolean card = ImageFileHelper.hasSdcard();
		try {
			phone();
			String url = "http://" + vsapi.msServer + "/pic/site/9.jpg";
			// With a card present, the download is saved to the app's image folder as site9.jpg.
			ReflectionHelpers.setStaticField(ImageFileHelper.class, "hasSdcard", true);
			assertNotNull(SdCardTool.loadImageFromUrl(url, "site9", 1 << 20));
			assertTrue(new File(vsapi.sHomeDir + "/cache/images/site9.jpg").isFile()); // in the app's image folder
			ReflectionHelpers.setStaticField(ImageFileHelper.class, "hasSdcard", false); // no card when the app started
			assertNotNull(ImageFileHelper.loadImageFromUrl(url, url));
			// Port 1 on the loopback address has no listener, so the fetch fails and returns null.
			assertNull(ImageFileHelper.GetBitmapByUrl("http://127.0.0.1:1/pic/site/9.jpg")); // nothing answers
		} finally {
			// The card flag and server property are restored even when an assertion fails.
			ReflectionHelpers.setStaticField(ImageFileHelper.class, "hasSdcard", card);
			System.clearProperty("vsapi.server");
		}
	}
}
