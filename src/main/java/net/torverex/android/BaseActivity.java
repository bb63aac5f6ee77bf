package net.torverex.android;

import android.app.Activity;

/**
 * 各界面的基类
 */
public class BaseActivity extends Activity {

	/**
	 * 刷新界面数据，tag表示刷新的类型；需要刷新的界面重写此方法
	 */
	public void refresh(int tag) {
	}
}
