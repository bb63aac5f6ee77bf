package com.umeng.xp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import com.umeng.xp.controller.ExchangeDataService;

/**
 * Stand-in for the "other products" ad screen: not available in this build; addView shows a toast.
 */
public class ExchangeViewManager {
	private final Context context;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
	}

	public void addView(ViewGroup parent, int type, String[] keywords) {
		Toast.makeText(context, "此版本没有推荐产品服务", Toast.LENGTH_SHORT).show();
	}
}
