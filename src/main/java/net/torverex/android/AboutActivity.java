/*
 * Shows the about screen: the title bar's left icon closes it, the right icon is hidden, one line
 * gives the app name, the version label and the package's versionName, and the agreement text
 * appears only when ProjectConfig.show_about is true.
 */
package net.torverex.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 关于：应用名称、版本号和服务协议
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.TextView_title)).setText(R.string.about);
		findViewById(R.id.rightIcon).setVisibility(View.GONE);
		findViewById(R.id.leftIcon).setOnClickListener(this);

		// app名称和版本号
		String version;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package is not found, the line ends right after the version label.
			version = "";
		}
		((TextView) findViewById(R.id.name)).setText(getString(R.string.app_name) + " " + getString(R.string.version) + version);

		// 服务协议
		findViewById(R.id.about_text).setVisibility(ProjectConfig.show_about ? View.VISIBLE : View.GONE);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.leftIcon)
			finish();
	}
}
