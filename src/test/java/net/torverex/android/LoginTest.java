/*
 * Walks sign-in through real activities: a signed-out Setting screen opens LoginActivity, whose
 * rows open Loginre with extra flag 0 for registering or 1 for logging in. Text is typed into the
 * form's EditTexts and a button is clicked. Format errors show as toasts straight away, while
 * accepted input needs looper idling until the success or error toast appears. Success finishes
 * the form and starts Setting, and vsapi's static fields (uUserID, sName) show who is signed in.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering and logging in from Setting's login row (LoginActivity, Loginre) and their checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Both are set up again for each test; setting is the signed-out screen every open() starts
	 * from.
	 */
	private Device device;
	private Setting setting;

	@Before
	public void setUp() {
		device = new Device();
		Device.connect(Robolectric.buildActivity(Activity.class).get());
		// Clears the stored user name so that Setting opens signed out and its login row leads to
		// LoginActivity.
		TwitterUtils.clearIniTwitterName();
		setting = device.start(Setting.class, new Intent(Device.app(), Setting.class));
	}

	@Test
	public void registerByEmailThenSettingShowsTheNickname() throws Exception {
		Loginre form = open(R.id.lay_register, 0);
		submit(form, R.id.re_name, "Newbie@Example.com", R.id.re_pass, "abcdef", R.id.btn_re);
		Setting shown = device.start(Setting.class, opened(form));
		assertEquals("newbie", ((TextView) shown.findViewById(R.id.logintxt)).getText().toString());
		// Zeroing uUserID signs the app out, so the direct signIn call below really logs in; it
		// takes the MD5 of the password and is expected to return 0.
		vsapi.uUserID = 0;
		assertEquals(0, vsapi.signIn(0, null, null, "newbie@example.com", null, Misc.encode("abcdef", "MD5")));
	}

	@Test
	public void dottedAddressAndSpacedPasswordRegisterThenLogIn() throws Exception {
		Loginre form = open(R.id.lay_register, 0);
		// The spaces around the password are kept as typed: the same spaced text must log in
		// afterwards.
		submit(form, R.id.re_name, "first.last@mail.example.com", R.id.re_pass, " abcdef ", R.id.btn_re);
		opened(form);
		vsapi.uUserID = 0;
		// Without this reset the earlier success toast would still be the latest one, and the next
		// wait would pass at once.
		ShadowToast.reset();
		form = open(R.id.lay_imlogin, 1);
		submit(form, R.id.login_name, "first.last@mail.example.com", R.id.login_pass, " abcdef ", R.id.btn_log);
		opened(form);
		// The nickname is the part before the @, dots included.
		assertEquals("first.last", vsapi.sName);
	}

	@Test
	public void loginAfterAWrongPassword() throws Exception {
		Loginre form = open(R.id.lay_imlogin, 1);
		submit(form, R.id.login_name, "13912345678", R.id.login_pass, "gz201", R.id.btn_log);
		// A wrong password leaves the form open, so the second submit reuses it.
		waitForToast("id不存在或者密码错误");
		submit(form, R.id.login_name, "AFang@example.com", R.id.login_pass, "gz2012", R.id.btn_log);
		opened(form);
		assertEquals("阿芳", vsapi.sName);
	}

	@Test
	public void formChecksAndATakenId() throws Exception {
		Loginre form = open(R.id.lay_imlogin, 1);
		// Empty fields are rejected without any background work, so the toast can be read without
		// idling.
		submit(form, R.id.login_name, "", R.id.login_pass, "123456", R.id.btn_log);
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		submit(form, R.id.login_name, "13800138000", R.id.login_pass, "", R.id.btn_log);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// The register form is started directly with flag 0 instead of going through Setting.
		form = device.start(Loginre.class, new Intent(Device.app(), Loginre.class).putExtra("flag", 0));
		// In order: empty id, a five-character password, a password of six spaces, a number
		// starting 128 where 138 passes, and an email with no dot after the @.
		String[][] cases = { { "", "abcdef", "用户名不能为空" }, { "13800000001", "12345", "密码格式不正确" },
				{ "13800000001", "      ", "密码格式不正确" }, { "12800000001", "abcdef", "邮箱/手机号格式不对" },
				{ "a.b@example", "abcdef", "邮箱/手机号格式不对" } };
		for (String[] c : cases) {
			submit(form, R.id.re_name, c[0], R.id.re_pass, c[1], R.id.btn_re);
			// The id is the failure message, so a failing case names its input.
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
		}
		submit(form, R.id.re_name, "13800138000", R.id.re_pass, "abcdef", R.id.btn_re);
		// The id was accepted by the format checks and refused only by the background task, and no
		// user is signed in afterwards.
		waitForToast("邮箱/手机号已存在");
		assertEquals(0, vsapi.uUserID);
	}

	/** From Setting's login row (signed out) to LoginActivity, then its row to Loginre in that mode. */
	private Loginre open(int row, int flag) {
		// Setting starts LoginActivity through an intent that Robolectric records instead of
		// launching, so the test starts it itself; the same is done for Loginre.
		setting.findViewById(R.id.lay_login).performClick();
		LoginActivity login = device.start(LoginActivity.class, shadowOf(setting).getNextStartedActivity());
		login.findViewById(row).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		// The default of -1 makes a missing flag extra fail the check.
		assertEquals(flag, intent.getIntExtra("flag", -1));
		return device.start(Loginre.class, intent);
	}

	private static void submit(Loginre form, int id, String idText, int pass, String passText, int button) {
		((EditText) form.findViewById(id)).setText(idText);
		((EditText) form.findViewById(pass)).setText(passText);
		// The looper is not idled here, so when this returns only checks made during the click
		// have shown toasts.
		form.findViewById(button).performClick();
	}

	/** Waits for the signed-in toast; the form closes and opens Setting. */
	private static Intent opened(Loginre form) throws Exception {
		waitForToast("登录成功");
		assertEquals(true, form.isFinishing());
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper while the background task works, until the toast shows (at most 5 s). */
	private static void waitForToast(String text) throws Exception {
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Asserting again after the loop reports the actual latest toast if the expected one never
		// came.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
