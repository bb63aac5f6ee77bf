/*
 * Guide screen that inflates the layout id passed in the layout extra and finishes at once when it
 * is missing (0). The leadar layout advances in two taps, first swapping its background to leadar2
 * and then opening ArActivity. Any other layout closes when its btn view is clicked.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 简单的引导界面
 * 
 */
public class Lead extends Activity {
	LayoutInflater inflater;
	View view;

	int layoutId;

	boolean firstStep = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取引导的布局XML 
		layoutId = getIntent().getIntExtra("layout", 0);
		// 若id为0，则finish()
		if (0 == layoutId){
			finish();
		}else{
			// 取得LayoutInflater
			inflater = getLayoutInflater();
			// 引入布局XML
			view = inflater.inflate(layoutId, null);
			setContentView(view);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (layoutId == R.layout.leadar) { 
				//扫一扫
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// firstStep makes the first tap only change the picture; the second
						// launches ArActivity and closes this guide.
						if (firstStep) {
							view.setBackgroundResource(R.drawable.leadar2);
							firstStep = false;
						} else {
							// 启动增强现实界面
							startActivity(new Intent(Lead.this,
									ArActivity.class));
							finish();
						}
					}
				});
			} else {
				//关闭
				LinearLayout button = (LinearLayout) findViewById(R.id.btn);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}
}
