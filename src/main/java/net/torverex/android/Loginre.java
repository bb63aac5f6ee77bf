/*
 * Registration and login screen that shows one of four panels, chosen by the int "flag" extra. For
 * registration and login it checks the input on the UI thread, then runs the vsapi calls in an
 * AsyncTask. SignupProgress signs up and then signs in with the same MD5-hashed password, while
 * LoginProgress only signs in. On success both tasks load the profile and open Setting, or
 * ReserveActivity when a "phone" extra was given. The shared dialog and handler are created in
 * onCreate and used by SignupProgress, so registration relies on onCreate having run first.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

public class Loginre extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "Loginre";

	/**
	 * 注册界面
	 */
	private RelativeLayout lay_re;

	/**
	 * 登陆界面
	 */
	private RelativeLayout lay_log;

	/**
	 *手机绑定
	 */
	private FrameLayout lay_tbd;

	/**
	 *邮箱绑定
	 */
	private FrameLayout lay_sbd;

	private EditText re_name;

	private EditText login_name;

	private EditText login_pass;

	private EditText re_pass;

	private EditText re_petname;

	private ImageButton back;

	private ImageButton right;

	private Button login;

	private Button re;

	private TextView title;

	/**
	 * Phone extra from the launching intent; when non-null it pre-fills both name fields and makes
	 * a successful sign-in open ReserveActivity instead of Setting.
	 */
	private String data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginre);

		// A missing flag reads as 0, so the registration panel is shown; values outside 0 to 3
		// change no panel visibility.
		int flag = getIntent().getIntExtra("flag", 0);
		data = getIntent().getStringExtra("phone");

		lay_tbd = (FrameLayout) findViewById(R.id.lay_tbd);
		lay_sbd = (FrameLayout) findViewById(R.id.lay_sbd);
		lay_re = (RelativeLayout) findViewById(R.id.lay_re);
		lay_log = (RelativeLayout) findViewById(R.id.lay_log);

		re_name = (EditText) findViewById(R.id.re_name);
		re_name.setInputType(224);

		re_pass = (EditText) findViewById(R.id.re_pass);
		re_pass.setRawInputType(192);
		re_petname = (EditText) findViewById(R.id.re_petname);

		login_name = (EditText) findViewById(R.id.login_name);
		if (data != null) {
			re_name.setText(data);
			login_name.setText(data);
		}
		login_name.setInputType(224);
		login_pass = (EditText) findViewById(R.id.login_pass);
		login_pass.setRawInputType(192);

		login = (Button) findViewById(R.id.btn_log);
		re = (Button) findViewById(R.id.btn_re);
		title = (TextView) findViewById(R.id.TextView_title);

		back = (ImageButton) findViewById(R.id.leftIcon);
		right = (ImageButton) findViewById(R.id.rightIcon);

		switch (flag) {
		case 0:
			lay_re.setVisibility(View.VISIBLE);
			break;
		case 1:
			lay_log.setVisibility(View.VISIBLE);
			break;
		case 2:
			lay_sbd.setVisibility(View.VISIBLE);
			break;
		case 3:
			lay_tbd.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		title.setVisibility(View.GONE);
		right.setVisibility(View.GONE);

		lay_tbd.setOnClickListener(this);
		lay_sbd.setOnClickListener(this);
		back.setOnClickListener(this);
		login.setOnClickListener(this);
		re.setOnClickListener(this);
		re_name.setOnClickListener(this);
		re_pass.setOnClickListener(this);
		re_petname.setOnClickListener(this);

		dialog = new ProgressDialog(this);
		// Created on the UI thread, so messages sent from SignupProgress.doInBackground are
		// handled there; message 0 swaps the registering dialog for a logging-in one between the
		// sign-up and sign-in calls.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				dialog.dismiss();
				switch (msg.what) {
				case 0:
					customToast(Loginre.this, "注册成功");
					dialog.setMessage("正在登录，请稍候");
					dialog.show();
					break;

				default:
					break;
				}
			}
		};

	}

	/* 自定义的 Toast 效果 */
	private void customToast(Context con, String text) {
		Toast t = Toast.makeText(con, text, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0); // 使提示框居中
		t.show();
	}

	/**
	 * 注册功能
	 */
	public void re() {
		int flag = 0; // 1为邮箱，0为电话
		String tid = re_name.getText().toString().toLowerCase().trim();
		int index = tid.indexOf('@');
		if (index >= 0)
			flag = 1;

		if (tid.equals("")) {
			customToast(this, "用户名不能为空");
		} else if (checkpass(re_pass.getText().toString())) {
			customToast(this, "密码格式不正确");
		} else if (!check(tid, flag)) {
			customToast(this, "邮箱/手机号格式不对");
		} else {
			String pass = re_pass.getText().toString();
			if (re_petname.getText().toString().equals("")) {
				if (index < 0)
					re_petname.setText(tid);
				else
					re_petname.setText(tid.substring(0, index));
			}
			String petname = re_petname.getText().toString();

			signupProgress = new SignupProgress(petname, pass, tid, flag);

			signupProgress.execute(this);
		}
	}

	private class SignupProgress extends AsyncTask<Activity, Integer, Integer> {

		public SignupProgress(String petname, String pass, String id, int flag) {
			this.id = id;
			this.pass = pass;
			this.petname = petname;
			this.flag = flag;

		}

		String Md5pass;

		int flag;

		String id;

		String pass;

		String petname;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("正在注册中，请稍候");
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Activity... params) {
			// Hashed on the worker thread; the same hash is reused for the follow-up sign-in.
			Md5pass = Misc.encode(pass.trim(), "MD5");
			int liRet;
			// An email goes in the fifth argument slot and a phone number in the fourth, for both
			// signUp and signIn.
			if (flag == 1)
				liRet = vsapi.signUp(petname, Md5pass, 0, null, id, 0);
			else
				liRet = vsapi.signUp(petname, Md5pass, 0, id, null, 0);
			Log.e(TAG, "liRet=" + liRet);

			// Only a zero sign-up result triggers the automatic sign-in, whose code then replaces
			// liRet, so onPostExecute sees the sign-in result; a non-zero sign-up code is returned
			// unchanged.
			if (liRet == 0) {
				handler.sendEmptyMessage(0);
				if (flag == 1)
					liRet = vsapi.signIn(0, null, null, id, null, Md5pass);
				else
					liRet = vsapi.signIn(0, null, null, null, id, Md5pass);
			}
			Log.e(TAG, "liRet=" + liRet);
			return liRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Here the profile is loaded on the UI thread, unlike LoginProgress, which loads it in
			// the background; vsapi.sName, iGender and sPortrait are read right after.
			if (result == 0) {
				Log.e("Loginre", "ok");
				vsapi.profile(0, null, null, -1, null, null, null, null, 0);
				Log.e("Loginre", "sName=" + vsapi.sName + "sex="
						+ vsapi.iGender + "photo=" + vsapi.sPortrait);
				dialog.dismiss();

				Toast.makeText(Loginre.this, "登录成功", Toast.LENGTH_SHORT).show();
				Intent it = null ;
				if(data==null){
					it = new Intent(Loginre.this, Setting.class);
				}
				else{
					it = new Intent(Loginre.this, ReserveActivity.class);
				}
				startActivity(it);
				finish();
				
			} else if (result == 501) // 邮箱/手机号已存在
				customToast(Loginre.this, "邮箱/手机号已存在");
			else
				customToast(Loginre.this, "网络不给力，试试重新连接网络");
			// Reached on the failure branches, where the dialog may still show the logging-in
			// message posted by the handler.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	/**
	 * 登录功能
	 */
	public void login() {

		int flag = 0;
		if (login_name.getText().toString().equals(""))
			customToast(this, "用户名不能为空");
		else if (login_pass.getText().toString().equals(""))
			customToast(this, "密码不能为空");
		else {

			String name = login_name.getText().toString().toLowerCase().trim();
			String pass = login_pass.getText().toString();
			// As in re(), an '@' anywhere selects the email slot; unlike re(), the name format is
			// not checked and the password only has to be non-empty.
			if (name.contains("@"))
				flag = 1;
			LoginProgress loginProgress = new LoginProgress(name, pass, flag);
			loginProgress.execute(this);
		}
	}

	private class LoginProgress extends AsyncTask<Activity, Integer, Integer> {

		String name;

		String pass;

		int flag = 0;

		String MD5pass;

		/**
		 * Per-task dialog, separate from the activity's shared one.
		 */
		ProgressDialog frmProgress;

		private LoginProgress(String name, String pass, int flag) {
			this.pass = pass;
			this.name = name;
			this.flag = flag;
			frmProgress = new ProgressDialog(Loginre.this);
		}

		@Override
		protected void onPreExecute() {
			frmProgress.setMessage("正在登录");
			frmProgress.show();
		}

		@Override
		protected Integer doInBackground(Activity... params) {
			MD5pass = Misc.encode(pass.trim(), "MD5");
			int liRet = 0;
			if (flag == 1)
				liRet = vsapi.signIn(0, null, null, name, null, MD5pass);
			else
				liRet = vsapi.signIn(0, null, null, null, name, MD5pass);
			// The profile is fetched on the worker thread only after a successful sign-in.
			if (liRet == 0)
				vsapi.profile(0, null, null, -1, null, null, null, null, 0);
			Log.e(TAG, "liRet=" + liRet);
			return liRet;
		}

		@Override
		protected void onPostExecute(Integer result) {

			frmProgress.dismiss();
			Intent it;
			// A 501 result is reported as an unknown id or a wrong password; any other non-zero
			// code is reported as a network problem.
			if (result == 0) {
				Log.e("Loginre",
						"sName=" + vsapi.sName + "sex=" + vsapi.iGender
								+ "photo=" + vsapi.sPortrait);
				Toast.makeText(Loginre.this, "登录成功", Toast.LENGTH_SHORT).show();
				if(data==null){
					it = new Intent(Loginre.this, Setting.class);
				}
				else{
					it = new Intent(Loginre.this, ReserveActivity.class);
				}
				startActivity(it);
				finish();
			} else if (result == 501) { // 用户名不存在或密码错误
				customToast(Loginre.this, "id不存在或者密码错误");
			} else
				customToast(Loginre.this, "网络不给力，试试重新连接网络");

		}
	}

	/**
	 * 手机绑定
	 */
	public void tbd() {
		// Finishes this screen after starting BindActivity, so Back does not return here; sbd()
		// does the same with flag 1.
		Intent intent = new Intent(this, BindActivity.class);
		intent.putExtra("flag", 0);// 0 表示 手机
		startActivity(intent);
		finish();
	}

	/**
	 * 邮箱绑定
	 */
	public void sbd() {
		Intent intent = new Intent(this, BindActivity.class);
		intent.putExtra("flag", 1);// 表示 邮箱
		startActivity(intent);
		finish();
	}

	private SignupProgress signupProgress;

	@Override
	public void onClick(View v) {
		// Tapping a registration field clears its hint text.
		int vid = v.getId();
		if (vid == R.id.leftIcon)
			finish();
		if (vid == R.id.btn_re) {
			re();
		}
		if (vid == R.id.btn_log) {
			login();
		}
		if (vid == R.id.lay_tbd) {
			tbd();
		}
		if (vid == R.id.lay_sbd) {
			sbd();
		}
		if (vid == R.id.re_name) {
			re_name.setHint("");
		}
		if (vid == R.id.re_pass) {
			re_pass.setHint("");
		}
		if (vid == R.id.re_petname) {
			re_petname.setHint("");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* 0 校验手机号，其他校验邮箱 */
	public boolean check(String value, int type) {
		// Type 0 accepts 11 digits starting with 1 and then 3, 5 or 8, e.g. "13812345678". Any
		// other type checks for an email with a 1 to 15 character local part of letters, digits,
		// '_' or '.', and a domain with at least one dot.
		if (type == 0)
			return value.matches("^1[358]\\d{9}$");
		else
			return value
					.matches("^[a-zA-Z0-9_.]{1,15}@[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+$");
	}

	/* 密码验证 */
	public boolean checkpass(String password) {
		// Rejects when the trimmed length is under 6, so "abcde " (six characters, five after
		// trimming) fails while "abcdef" passes.
		if (password.length() == 0 || password.trim().length() < 6)// 规定密码为6位以上
			return true;
		return false;
	}

	/**
	 * Shared by the handler and SignupProgress; LoginProgress uses its own dialog.
	 */
	private ProgressDialog dialog;

	private Handler handler;

}
