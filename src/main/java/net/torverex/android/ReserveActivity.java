/*
 * Shows the order page for the ticket id passed as "pid" in a WebView, loaded from the server when
 * the network is available and otherwise from a copy cached under the key "reserve"+pid. The page
 * drives the activity through MyJavascriptInterface. Its dismiss callbacks close the progress
 * dialog, store the day and time limits, compute the earliest bookable date with initDate, push
 * that date back through setMyTime and cache the page HTML. The date picker, the contact picker
 * and submit send values back into the page through javascript: URLs. Submit either posts the
 * order at once or first signs the user up with the phone number the page supplies.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;
import com.fenmeto.util.Misc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torverex.android.util.NetworkUtil;

public class ReserveActivity extends Activity {
	private WebView webView;
	private ImageButton back,btn_enter;
	/**
	 * mytime holds the date chosen in the picker as year-month-day with a trailing space; key
	 * names the cached page.
	 */
	private String mytime, key; // 预订时间
	private DatePickerDialog datePickerDialog;
	String number, pw, MD5Password, account;
	/**
	 * y, m and d hold the earliest bookable date computed by initDate, with m counted from 1;
	 * daylimit is how many days ahead a booking must be made.
	 */
	private int y, m, d, nowDay, daylimit = 0;
	private Intent intent;
	String defaultTime; // 预定的时间
	/**
	 * timelimit and time are both zero-padded "HH:mm" strings, so comparing them as strings orders
	 * them by time of day.
	 */
	private String pid, time, timelimit;
	/**
	 * Lets only the first dismiss callback push the default date into the page.
	 */
	boolean isFirst;
	/**
	 * Filled by the page through setUserInfo and read by autoRegist on a background thread.
	 */
	private Map<String, String> userInfos = new HashMap<String, String>();
	private CustomProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		back = (ImageButton) findViewById(R.id.leftIcon);
		back.setOnClickListener(new view());
		btn_enter = (ImageButton) findViewById(R.id.rightIcon);
		btn_enter.setVisibility(View.GONE);
		
		webView = (WebView) findViewById(R.id.webview);
		dialog = CustomProgressDialog.createDialog(this);
		dialog.show(null);
		// 设置支持JS
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 页面完成
		webView.setWebChromeClient(new WebChromeClient() {
			// Full progress closes the dialog shown above; the request goes through the handler so
			// the dismissal runs on the main thread.
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					Message msg = new Message();
					msg.what = DIS_DIALOG;
					handler.sendMessage(msg);
				}
				super.onProgressChanged(view, progress);
			}

		});

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links on the API server's host stay in this WebView and all other links open in
				// an external app; returning true keeps the WebView from loading the URL itself.
				if (Uri.parse("http://" + vsapi.msServer).getHost().equals(Uri.parse(url).getHost()))
					view.loadUrl(url);
				else // 别的网站交给浏览器
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				Log.i("js671", url);
				// 重要：让网页可以跳转，并且可以返回
				return true;
			}
		});

		/*
		 * 传值给网页，监听控件引用
		 */
		webView.addJavascriptInterface(new MyJavascriptInterface(), "DingpiaoActivity");
		/**
		 * 得到预定的门票id
		 */
		pid = getIntent().getStringExtra("pid");
		key = "reserve"+pid;
		isFirst = true;
	
		// Online, the live page is loaded with the current session; offline, the cached HTML is
		// read in the background and written out by NetworkUtil.saveHtml, and the URL it returns
		// is loaded.
		if (NetworkUtil.isNetworkAvailable(this)) {
			String url = "http://" + vsapi.msServer + "/tsapi/ticket/order.php?pid="
					+ pid + "&session=" + vsapi.sSession;
			webView.loadUrl(url);
			Log.i("js671", "http://" + vsapi.msServer + "/tsapi/ticket/order.php?pid=" + pid);
		}else {
			new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params) {
					// 加载缓存的预定页面，文件名为reserve+pid
					String url = null;
					try {
						vsapiData data = new vsapiData();
						vsapi.getFile(key, data);
						url = NetworkUtil.saveHtml(new String(data.mData), key);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return url;
				}
				
				// A null result means no cached page could be read, so the no-network message is
				// shown; the dialog is closed in either case.
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result != null) {
						webView.loadUrl(result);
					} else {
						Toast.makeText(ReserveActivity.this, "暂无网络！", Toast.LENGTH_SHORT).show();
					}
					
					Message msg = new Message();
					msg.what = DIS_DIALOG;
					handler.sendMessage(msg);
				};
			}.execute("");
		}
	}

	/**
	 * Computes the earliest bookable date as today plus num days. For example, on the 30th of a
	 * 31-day month at 15:00 with num 2 and timelimit "14:00", one day is added because the limit
	 * has passed. That makes num 3 and d 33, which rolls over to day 2 of the next month.
	 */
	private void initDate(int num, String timelimit) {
		Date date = new Date();
		y = date.getYear() + 1900;
		m = date.getMonth() + 1;
		nowDay = date.getDate();
		int h = date.getHours();
		String hour = "";
		if (h < 10) {
			hour = "0" + h;
		} else {
			hour = h + "";
		}
		int min = date.getMinutes();
		String minute = "";
		if (min < 10) {
			minute = "0" + min;
		} else {
			minute = min + "";
		}
		time = hour + ":" + minute;
		// The comparison is a string comparison, so a limit of "24:00" sorts after every real time
		// and never adds a day.
		if (timelimit != null && timelimit.compareTo(time) <= 0) {
			num++;
		}
		d = nowDay + num;
		int days = getDays(y, m);
		Log.i("js671", "本月一共有" + days + "天");
		// Carries overflow days into the following months and wraps December into January of the
		// next year, so num may span several months.
		while (d > days) {
			d -= days;
			m++;
			if (m > 12) {
				y++;
				m = 1;
			}
			days = getDays(y, m);
		}

		defaultTime = y + "-" + m + "-" + d;
		Log.i("js671", defaultTime);
	}

	/**
	 * 点击按钮，触发日历空间
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mytime = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " ";
			if (defaultTime != null) {
				// Both dates are packed as year*10000 + month*100 + day so that one integer
				// comparison orders them. An earlier choice only shows a warning, and the chosen
				// date is still sent to the page.
				if ((year * 100 + monthOfYear + 1) * 100 + dayOfMonth < (y * 100 + m) * 100 + d) {
					if (daylimit > 0)
						Toast.makeText(ReserveActivity.this,
								"请提前" + daylimit + "天," + timelimit + "之前预定",
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ReserveActivity.this,
								"请在今天的" + timelimit + "之前预定", Toast.LENGTH_SHORT)
								.show();
				}
			}
			webView.loadUrl("javascript:setMyTime(\"" + mytime + "\")");
		}

	};

	private final int DIS_DIALOG = 2;
	private final int TO_SUBMIT = 3;
	/**
	 * The JavaScript interface methods run off the main thread, so dialog work and order
	 * submission are posted here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DIS_DIALOG:
				dialog.dismiss();
				break;
			case TO_SUBMIT:
				toSubmit(true);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * The back arrow steps back through the WebView history and finishes the activity only when
	 * there is no page to go back to.
	 */
	class view implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		}
	}

	// ////////////// 以下为网页与应用js交互代码///////////////
	class MyJavascriptInterface {
		/**
		 * The dialog is built once, starting at the date from initDate; later calls reopen the
		 * same dialog.
		 */
		public void timeDialog() {

			if (datePickerDialog == null)
				datePickerDialog = new DatePickerDialog(ReserveActivity.this,
						onDateSetListener, y, m - 1, d);
			datePickerDialog.show();
		}

		/**
		 * js回调的方法dismiss()
		 * 
		 * @param daylimit
		 * @param timelimit
		 */
		public void dismiss(final String html, String daylimit,
				final String timelimit) {
			// A "00:00" limit is stored as "24:00" so that it sorts after every current time in
			// initDate.
			if ("00:00".equals(timelimit))
				ReserveActivity.this.timelimit = "24:00";
			else
				ReserveActivity.this.timelimit = timelimit;
			Log.i("js671", "此门票需要提前" + daylimit + "天、" + ReserveActivity.this.timelimit
					+ "之前预定");
			Message msg = new Message();
			msg.what = DIS_DIALOG;
			handler.sendMessage(msg);
			// An empty daylimit skips date setup; a value that doesn't parse counts as zero days.
			if (!"".equals(daylimit)) {
				try {
					ReserveActivity.this.daylimit = Integer.parseInt(daylimit);
				} catch (Exception e) {
					ReserveActivity.this.daylimit = 0;
				}
				initDate(ReserveActivity.this.daylimit, ReserveActivity.this.timelimit);
				// Only the first callback sets the page's date, and later callbacks leave it
				// alone.
				if (isFirst) {
					String defaultTime = y + "-" + m + "-" + d;
					Log.i("js671", "defaultTime=" + defaultTime);
					webView.loadUrl("javascript:setMyTime(\"" + defaultTime
							+ "\")");
					isFirst = false;
				}
			}
			// The HTML is written on its own thread under key, the same name onCreate reads from
			// when offline.
			if (!"".equals(html)) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						vsapiData mydata = new vsapiData();
						mydata.mData = html.getBytes();
						vsapi.saveFile(key, mydata);
						Log.i("js671", "缓存网页：reserve" + pid);
					}
				}).start();
			}
		}

		/**
		 * Same as the three-argument dismiss but with no time limit, so initDate never adds the
		 * extra day.
		 */
		public void dismiss(final String html, String daylimit) {
			Message msg = new Message();
			msg.what = DIS_DIALOG;
			handler.sendMessage(msg);
			if (!"".equals(daylimit)) {
				try {
					ReserveActivity.this.daylimit = Integer.parseInt(daylimit);
				} catch (Exception e) {
					ReserveActivity.this.daylimit = 0;
				}
				initDate(ReserveActivity.this.daylimit, null);
				if (isFirst) {
					String defaultTime = y + "-" + m + "-" + d;
					Log.i("js671", "defaultTime=" + defaultTime);
					webView.loadUrl("javascript:setMyTime(\"" + defaultTime
							+ "\")");
					isFirst = false;
				}
			}
			if (!"".equals(html)) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						vsapiData mydata = new vsapiData();
						mydata.mData = html.getBytes();
						vsapi.saveFile(key, mydata);
						Log.i("js671", "缓存网页：reserve" + pid);
					}
				}).start();
			}
		}

		public void toast(String toast) {
			Message msg = new Message();
			msg.what = DIS_DIALOG;
			handler.sendMessage(msg);
			Toast.makeText(ReserveActivity.this, toast, Toast.LENGTH_SHORT)
					.show();
		}

		/**
		 * "1" opens the order list and closes this screen; any other result opens the dialer with
		 * the fixed service number.
		 */
		public void jump(String result) {
			Log.i("js671", "result=" + result);
			if (result.equals("1")) {
				intent = new Intent(ReserveActivity.this, OrderListActivity.class);
				startActivity(intent);
				finish();
			} else {
				call("4001234567");
			}
		}

		/**
		 * The page stores values here, such as the userPhone entry that autoRegist asks for and
		 * then reads.
		 */
		public void setUserInfo(String key, String userinfo) {
			userInfos.put(key, userinfo);
		}

		/**
		 * 获取联系人
		 */
		public void getphone(int i) {

			// The picked contact comes back in onActivityResult under request code 0.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 0);
		}

		public void call(String number) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ number));
			startActivity(intent);
		}

		/**
		 * 提交订单
		 */
		public void submit() {
			// Goes through the handler so that toSubmit runs on the main thread with auto sign-up
			// enabled.
			Message msg = new Message();
			msg.what = TO_SUBMIT;
			handler.sendMessage(msg);
		}

		public String getAccount() {
			return account;
		}
	}

	/**
	 * 选择联系人后，把姓名和号码传给网页
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reads the picked contact's name and id, then every phone number stored for that id,
		// sending each number to the page separately as "name=number".
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor = contentResolver.query(contactData, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				String name = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				String id = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				// 获取手机联系方式
				Cursor phones = contentResolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				// 取得电话号码(可能存在多个号码)
				while (phones.moveToNext()) {
					String strPhoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					webView.loadUrl("javascript:setphone(\"" + name + "="
							+ strPhoneNumber + "\")");
				}
				phones.close();
			}
			cursor.close();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Month is counted from 1; February follows the Gregorian leap rule, so 1900 gives 28 and 2000
	 * gives 29.
	 */
	private int getDays(int y, int m) {
		// 1,3,5,7,8,10,12
		int[] n = { 1, 3, 5, 7, 8, 10, 12 };
		for (int i = 0; i < n.length; i++) {
			if (m == n[i])
				return 31;
		}
		if (m == 2) {
			// 如果能被4整除，且不能被100整除，则为闰年；如果能被400整除，则也是闰年。
			if ((y % 4 == 0 && y % 100 != 0) || (y % 400 == 0))
				return 29;
			else
				return 28;
		}
		// 30
		return 30;
	}

	/**
	 * 覆写系统的返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 提交订单
	 */
	private void toSubmit(boolean isAutoRegist) {
		// Submits directly when a user number is set or auto sign-up is off, handing the session
		// and pid to the page's toSubmit.
		if (vsapi.uUserNumber != 0 || !isAutoRegist) {
			dialog.show("正在提交订单...");
			webView.loadUrl("javascript:toSubmit(\"" + vsapi.sSession + "\",\""
					+ pid + "\")");
		} else {
			autoRegist();
		}

	}

	/*
	 * 自动注册
	 */
	private void autoRegist() {
		// The page answers through setUserInfo at its own pace, so the task below retries the
		// lookup once after 100 ms.
		webView.loadUrl("javascript:getUserInfo(\"userPhone\")");
		new AsyncTask<String, String, Integer>() {

			@Override
			protected void onPreExecute() {
				dialog.show(null);
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(String... params) {
				Integer result = null;
				number = userInfos.get("userPhone");
				if (number == null) {
					Log.w("js671", "点击太快了，等100毫秒再从网页中去手机号码");
					try {
						Thread.sleep(100);
						number = userInfos.get("userPhone");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (number != null) {
					number = number.trim();
				}
				// The password is the phone's 6th to 11th digits (substring 5..11), hashed with
				// MD5 before sign-up; a result of 0 also refreshes the account info.
				if (checkPhone(number)) {
					pw = number.substring(5, 11);
					Log.i("js671", "开始自动注册，用户名：" + number);
					MD5Password = Misc.encode(pw, "MD5");
					result = vsapi.signUp(number, MD5Password, 0, number,
							null, 0);
					Log.i("js671", "自动注册接口返回:" + result);
					if (result == 0)
						AccountUtils.getAccountInfo();
				}
				return result;
			}

			protected void onPostExecute(Integer result) {
				dialog.dismiss();
				// null means the phone failed validation; 0 keeps the account and submits; -7
				// shows the network message; 501 submits without storing an account; any other
				// code shows a generic error.
				if (result == null) {
					Toast.makeText(ReserveActivity.this, "您填写的信息不完整或者格式有误，请检查",
							Toast.LENGTH_SHORT).show();
				} else if (result == 0) {
					Log.i("js671", "自动注册成功，帐号:" + number);
					account = number + "+" + pw;
					toSubmit(false);
				} else if (result == -7) {
					Toast.makeText(ReserveActivity.this, "网络不给力，请稍候重试",
							Toast.LENGTH_LONG).show();
				} else if (result == 501) {
					toSubmit(false);
				} else {
					Toast.makeText(ReserveActivity.this, "发生异常，请稍候重试",
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.execute("");

	}

	/**
	 * Accepts only an 11-digit string whose first two digits are 13, 15 or 18 with an allowed
	 * third digit; null gives false.
	 */
	public boolean checkPhone(String phone) {
		boolean result = false;
		// 验证手机号码
		if (phone != null) {
			Pattern pattern = Pattern
					.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
			Matcher matcher = pattern.matcher(phone);
			if (matcher.matches()) {
				result = true;
			}
		}
		return result;
	}

}
