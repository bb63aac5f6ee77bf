package net.torverex.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 关于：应用名称、版本号和服务协议
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton back, right;
	private TextView title, name, agreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		back = (ImageButton) findViewById(R.id.leftIcon);
		right = (ImageButton) findViewById(R.id.rightIcon);
		title = (TextView) findViewById(R.id.TextView_title);
		name = (TextView) findViewById(R.id.name);
		agreement = (TextView) findViewById(R.id.about_text);

		title.setText(R.string.about);
		right.setVisibility(View.GONE);
		back.setOnClickListener(this);

		// app名称和版本号
		String version;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}
		name.setText(getString(R.string.app_name) + " " + getString(R.string.version) + version);

		// 服务协议
		if (ProjectConfig.show_about) {
			agreement.setVisibility(View.VISIBLE);
		} else {
			agreement.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.leftIcon)
			finish();
	}
}
