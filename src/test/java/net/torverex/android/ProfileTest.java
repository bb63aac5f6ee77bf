/*
 * Robolectric tests for the profile screen and for contributing a spot. Each test starts from a
 * Setting screen that setUp opens after signing in and placing the phone at fixed coordinates.
 * open() clicks a Setting row and starts the activity it launched. choose() answers the
 * camera-or-gallery dialog and returns the result through the activity's controller, while
 * MediaStoreProvider records image paths so both sides find the same file. Results are checked in
 * vsapi's fields and in a JSON file under vsapi.sHomeDir.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.service.service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile (UserInformation) and contributing a spot, with pictures from camera or gallery. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Each test gets a new one; the activities it starts are kept in its activities list, which
	 * choose() and the quit test search.
	 */
	private Device device;
	/**
	 * The screen every test starts from; open() reads the next activity it started.
	 */
	private Setting setting;

	@Before
	public void setUp() {
		device = new Device();
		// The "media" authority is served by MediaStoreProvider, so camera and gallery Uris
		// resolve to rows it recorded.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Device.connect(Robolectric.buildActivity(Activity.class).get());
		TwitterUtils.clearIniTwitterName();
		// The password is hashed with MD5 before signing in.
		vsapi.signIn(0, null, null, "afang@example.com", null, Misc.encode("gz2012", "MD5"));
		// Loads the account's details, so the profile screen shows the account's name and gender.
		AccountUtils.getAccountInfo();
		// These coordinates are what the GPS button copies into the spot form.
		service.myLocation.setLatitude(23.1291);
		service.myLocation.setLongitude(113.2644);
		// Set before Setting starts, since the spot tests open its lay_devote row.
		ProjectConfig.show_devote = true;
		setting = device.start(Setting.class, new Intent(Device.app(), Setting.class));
	}

	@Test
	public void portraitFromCameraNameAndGenderSaved() throws Exception {
		UserInformation profile = open(R.id.lay_login, UserInformation.class);
		assertEquals("阿芳", text(profile, R.id.name));
		assertTrue(((RadioButton) profile.findViewById(R.id.woman)).isChecked());
		ImageView photo = (ImageView) profile.findViewById(R.id.update_view);
		// Before any picture is taken, the portrait shows the default head image.
		assertEquals(R.drawable.set_head_bg, shadowOf(photo.getDrawable()).getCreatedFromResId());
		profile.findViewById(R.id.lay_update).performClick();
		// A null name answers the dialog with the camera.
		choose(profile, null);
		profile.findViewById(R.id.lay_name).performClick();
		((EditText) profile.findViewById(R.id.newname)).setText("芳芳");
		// new_btn2 confirms the new name and writes it to the name field.
		profile.findViewById(R.id.new_btn2).performClick();
		assertEquals("芳芳", text(profile, R.id.name));
		profile.findViewById(R.id.man).performClick();
		profile.findViewById(R.id.rightIcon).performClick();
		waitForToast("用户资料修改成功");
		assertTrue(profile.isFinishing());
		// Choosing man is saved as gender 1.
		assertEquals("芳芳 1", vsapi.sName + " " + vsapi.iGender);
		// The portrait's actual value is the failure message, so a mismatch shows what was saved.
		assertTrue(vsapi.sPortrait, vsapi.sPortrait.matches("file://.*/uploads/.*\\.jpg"));
	}

	@Test
	public void quitSignsOutAndSettingShowsLogin() {
		Activity profile = open(R.id.lay_login, UserInformation.class);
		profile.findViewById(R.id.lay_quit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您确定要退出当前帐号吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm button posted, which finishes the profile screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(profile.isFinishing());
		// Pausing and resuming Setting's controller runs its resume path before the login label is
		// read.
		device.activities.get(0).pause().resume();
		assertEquals("登录", text(setting, R.id.logintxt));
	}

	@Test
	public void spotWithGpsPriceAndThreePhotosSent() throws Exception {
		Activity devote = open(R.id.lay_devote, DevoteSpotActivity.class);
		devote.findViewById(R.id.GPS).performClick();
		// Filled from service.myLocation as set in setUp.
		assertEquals("113.2644 23.1291", text(devote, R.id.Longitude) + " " + text(devote, R.id.Latitude));
		// Four pictures are offered, the second from the gallery as spot.png and the rest from the
		// camera; three are kept below.
		for (int i = 0; i < 4; i++) {
			devote.findViewById(R.id.addphoto).performClick();
			choose(devote, i == 1 ? "spot.png" : null);
		}
		assertEquals(3, ((Gallery) devote.findViewById(R.id.photoshow)).getAdapter().getCount());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) devote.findViewById(R.id.price)).getInputType());
		((EditText) devote.findViewById(R.id.price)).setText("12.5");
		submit(devote, "流花湖", "广州市越秀区东风西路");
		waitForToast("景区正在待审核…\n感谢分享，分享快乐！");
		assertEquals(Setting.class.getName(), shadowOf(devote).getNextStartedActivity().getComponent().getClassName());
		JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(vsapi.sHomeDir, "vsapi/server.json").toPath()), "UTF-8"));
		JSONObject spot = state.getJSONArray("contributions").getJSONObject(0);
		// 12.5 is stored as 1250, in hundredths. Longitude is rounded to four places before the
		// comparison.
		assertEquals("流花湖 113.2644 23.1291 1250", spot.getString("name") + " " + Math.round(spot.getDouble("lon") * 1e4) / 1e4
				+ " " + spot.getDouble("lat") + " " + spot.getInt("price"));
		// Splitting on "content":N gives one more piece than there are matches, so 4 pieces mean
		// three uploads name this contribution's content id.
		assertEquals(4, state.getJSONArray("uploads").toString().split("\"content\":" + spot.getInt("content")).length);
	}

	@Test
	public void spotChecksAndFailure() throws Exception {
		Activity devote = open(R.id.lay_devote, DevoteSpotActivity.class);
		// Checks run in order: name, then address, then price format.
		submit(devote, "", "");
		assertEquals("景区名称不能为空", ShadowToast.getTextOfLatestToast());
		submit(devote, "流花湖", "");
		assertEquals("景区地址不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) devote.findViewById(R.id.price)).setText(".");
		submit(devote, "流花湖", "广州");
		assertEquals("门票价格格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) devote.findViewById(R.id.price)).setText("");
		devote.findViewById(R.id.addphoto).performClick();
		choose(devote, "gone.png");
		// The picture is deleted after it was chosen, so sending it fails.
		new File(Environment.getExternalStorageDirectory() + "/DCIM/gone.png").delete();
		submit(devote, "流花湖", "广州");
		waitForToast("贡献未成功\n可能网络太差，再试一次吧");
		ShadowToast.reset();
		// With vsapi stopped, a submit without pictures also fails.
		vsapi.stop();
		submit(devote, "流花湖", "广州");
		waitForToast("贡献未成功\n可能网络太差，再试一次吧");
		// A failed submit keeps the form open.
		assertEquals(false, devote.isFinishing());
	}

	private <T extends Activity> T open(int row, Class<T> screen) {
		setting.findViewById(row).performClick();
		// The Setting row's intent is started through Device, so the new screen runs its full
		// lifecycle.
		return device.start(screen, shadowOf(setting).getNextStartedActivity());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void submit(Activity devote, String name, String address) {
		((EditText) devote.findViewById(R.id.spotname)).setText(name);
		((EditText) devote.findViewById(R.id.address)).setText(address);
		// The right header button submits the form.
		devote.findViewById(R.id.rightIcon).performClick();
	}

	/** Plays Imagedeal's camera (no name: writes to the output Uri) or gallery (picks a MediaStore picture). */
	private void choose(Activity activity, String name) throws Exception {
		// Null unless a gallery picture is made; then it is the Uri of the MediaStore row inserted
		// for it.
		Uri picked = null;
		if (name != null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, picture(Environment.getExternalStorageDirectory() + "/DCIM/" + name));
			picked = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		// Item 0 of the dialog is the camera and item 1 the gallery.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(name == null ? 0 : 1);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (name == null) {
			// The camera request carries its output Uri; its id locates the recorded path (id 1 is
			// rows index 0), and a picture is written there as the camera would.
			Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			picture(MediaStoreProvider.rows.get((int) ContentUris.parseId(output) - 1));
		}
		// The controller that owns this activity is found so the result arrives between pause and
		// resume, as when a real camera or gallery returns.
		for (ActivityController<? extends Activity> c : device.activities) {
			if (c.get() == activity) {
				c.pause();
				// The request's own intent identifies the request; gallery answers carry the
				// picked Uri as data, camera answers carry none.
				shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
				c.resume();
			}
		}
	}

	private static String picture(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// An 8 x 6 blank bitmap is saved as PNG at full quality.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	/** Runs the main looper while the background tasks work, until the toast shows (at most 5 s). */
	private static void waitForToast(String text) throws Exception {
		// At most 500 rounds of idle plus 10 ms sleep, about 5 s, before the final assertion
		// reports the toast actually shown.
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The phone's MediaStore: image rows and their files (DATA), as the camera and the gallery use them. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the provider and the tests share it; row i holds the path for id i + 1.
		 */
		static final List<String> rows = new ArrayList<String>();

		/**
		 * Emptied when the provider is created, which setUp does for each test.
		 */
		public boolean onCreate() { rows.clear(); return true; }

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values.getAsString(MediaStore.Images.Media.DATA));
			// Ids count from 1: the first insert returns the Uri with id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// The id picks the row at index id - 1; an id never inserted throws.
			cursor.addRow(new Object[] { rows.get((int) ContentUris.parseId(uri) - 1) });
			return cursor;
		}

		/**
		 * Every Uri reports a PNG image.
		 */
		public String getType(Uri uri) { return "image/png"; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
