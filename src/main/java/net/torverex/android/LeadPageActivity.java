/*
 * Intro pager built from the three drawables in pictures: each becomes a full-screen page in
 * LeadPageScrollLayout and gets a matching dot in the indicator row. Only the last page shows its
 * button, which opens MainActivity and closes the intro. The scroll layout reports page changes
 * through OnViewChange, and the one disabled dot marks the current page.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 应用引导介绍页面
 */
public class LeadPageActivity extends Activity implements OnViewChangeListener {

	private int[] pictures = {R.drawable.p1, R.drawable.p2, R.drawable.p3} ;
	
	private LeadPageScrollLayout mScrollLayout;
	private LinearLayout pointLLayout;
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	private Intent intent;
	private LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.leadpage);
		initView();
		
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		mScrollLayout = (LeadPageScrollLayout) findViewById(R.id.ScrollLayout);

		RelativeLayout view = null;
		LinearLayout button = null;

		// 根据图片的张数，设置LeadPageScrollLayout的childView，以及其中的btn的点击事件
		for (int i = 0; i < pictures.length; i++) {
			inflater = getLayoutInflater();
			view = (RelativeLayout) inflater.inflate(R.layout.leadpage_item, null);
			view.setBackgroundResource(pictures[i]);
			button = (LinearLayout) view.findViewById(R.id.btn);
			
			//只有最后一张的btn显示
			if (i == (pictures.length - 1)) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//最后一张的btn点击将进入主界面
						intent = new Intent(LeadPageActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
						finish();
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
			mScrollLayout.addView(view);
		}
		
		
		//定义图片下方的圆点
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		for (int i = 0; i < pictures.length; i++) {
			ImageView view2 = new ImageView(this);
			view2.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view2.setImageResource(R.drawable.page_indicator_bg);
			view2.setPadding(10, 10, 10, 10);
			pointLLayout.addView(view2);
		}
		

		// Dots and pages are added in the same order, one per picture, so imgs[i] is read as the
		// dot of page i.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < imgs.length; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}

		currentItem = 0;
		// A disabled dot is the current-page marker; page 0 starts selected.
		imgs[currentItem].setEnabled(false);
	
		mScrollLayout.SetOnViewChangeListener(this);
	}

	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}

	private void setcurrentPoint(int position) {
		// Out-of-range positions and the already selected page are ignored, so exactly one dot
		// stays disabled: moving from 0 to position 2 re-enables dot 0 and disables dot 2.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);

		currentItem = position;
	}
}
