/*
 * Collapsible tab strip that slides most of itself off to the left a few seconds after creation.
 * It leaves a compact default view showing the selected tab's icon and text. A Handler schedules
 * HIDE_ID and SHOW_ID messages; hide() and show() each build their TranslateAnimation once, swap
 * the visibility of animView and defaultView, and track the state in isShow. Tapping the compact
 * view cancels a pending hide and slides the strip back, after which the hide timer restarts. Tabs
 * are added into the inner group and report clicks through OnCustomViewItemClickListener.
 */
package net.torverex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuLevel1 extends LinearLayout implements View.OnClickListener {

	/**
	 * Delay in milliseconds before the auto-hide, both after construction and after each show.
	 */
	private static int STIME = 3000;

	private static int SHOW_ID = 1000;

	private static int HIDE_ID = 1001;

	/**
	 * True from construction until the first hide ends; set to true again only when a show
	 * animation ends.
	 */
	private boolean isShow = true;

	private LayoutInflater inflater;

	private ViewGroup viewGroup;

	private TranslateAnimation mHideAnimation;

	private TranslateAnimation mShowAnimation;

	private View animView;

	private View defaultView;

	private TextView defaultTv;

	private ImageButton defaultBtn;

    /**
     * Fraction of animView's own width to slide left, computed in hide(). show() reads it, which
     * works because show() only runs after a hide has finished.
     */
    private float hideDelta;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HIDE_ID) {
				hide();
			} else if (msg.what == SHOW_ID) {
				show();
			}
		}

	};

	public MenuLevel1(Context context) {
		this(context, null);
	}

	public MenuLevel1(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menulevel1, this);
		animView = findViewById(R.id.animView);
		viewGroup = (ViewGroup) findViewById(R.id.vg);
		defaultView = findViewById(R.id.defaultView);
		defaultView.setOnClickListener(this);
		defaultBtn = (ImageButton) findViewById(R.id.btn1);
		defaultBtn.setOnClickListener(this);
		defaultTv = (TextView) findViewById(R.id.tv1);
		defaultTv.setOnClickListener(this);
		// Starts the first auto-hide countdown as soon as the view is built.
		handler.sendEmptyMessageDelayed(HIDE_ID, STIME);
	}

	/**
	 * When isSelected is true, the tab's icon and text are also copied into the collapsed default
	 * view and its label gets the highlight colour. With a null listener, clicks do nothing.
	 */
	public View addTab(final String text, final Integer icon,
			final OnCustomViewItemClickListener listener, boolean isSelected) {

		final View tabItem = inflater.inflate(R.layout.tab_item, null);

		ImageButton button = (ImageButton) tabItem.findViewById(R.id.itemBtn);
		button.setBackgroundResource(icon);

		TextView textView = (TextView) tabItem.findViewById(R.id.itemTv);
		if(isSelected){
			
			defaultBtn.setBackgroundResource(icon);
			defaultTv.setText(text);
			textView.setTextColor(0xff7cfc00);
	
		}
		
		// One listener on the row, icon and label, so a tap anywhere on the item gives the same
		// event.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomViewItemClickEvent event = new CustomViewItemClickEvent();
				event.setText(text);
				event.setIcon(icon);
				if(listener != null){
					listener.onClick(event);
				}
			}
			
		};
		tabItem.setOnClickListener(clickListener);
		button.setOnClickListener(clickListener);
		textView.setOnClickListener(clickListener);
		
		textView.setText(text);

		viewGroup.addView(tabItem);
		return tabItem;
	}

	public View addTab(String text, Integer icon,
			OnCustomViewItemClickListener listener) {

		return addTab(text, icon, listener, false);
	}

	private void show() {
		// Built once and reused, so the hideDelta captured at the first show stays in effect.
		if (mShowAnimation == null) {
			mShowAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 
					-hideDelta, 
					TranslateAnimation.RELATIVE_TO_SELF, 
					0, 
					TranslateAnimation.RELATIVE_TO_SELF, 
					0, 
					TranslateAnimation.RELATIVE_TO_SELF, 
					0);
			mShowAnimation.setDuration(250);
			mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animView.setVisibility(View.VISIBLE);
					defaultView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isShow = true;
					handler.removeMessages(HIDE_ID);
					// Restarts the auto-hide countdown, replacing any earlier pending hide.
					handler.sendEmptyMessageDelayed(HIDE_ID, STIME);
				}

			});
		}
		animView.startAnimation(mShowAnimation);
	}

	private void hide() {
		if (mHideAnimation == null) {
			 // Example: an animView 400 px wide and a defaultView 100 px wide give (400 - 100) /
			 // 400 = 0.75, a 75% slide that leaves a 100 px strip in view. The widths are read
			 // only once, at the first hide.
			 hideDelta = (float) (animView.getWidth()-defaultView.getWidth()) / animView.getWidth();
			mHideAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 
					0, 
					TranslateAnimation.RELATIVE_TO_SELF, 
					-hideDelta,
					TranslateAnimation.RELATIVE_TO_SELF, 
					0, 
					TranslateAnimation.RELATIVE_TO_SELF, 
					0);
			mHideAnimation.setDuration(250);
			mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility is swapped only when the slide ends, so the strip is seen moving
					// before the compact view replaces it.
					defaultView.setVisibility(View.VISIBLE);
					animView.setVisibility(View.GONE);
					isShow = false;
				}

			});
		}
		animView.startAnimation(mHideAnimation);
	}

	@Override
	public void onClick(View v) {
		// Registered on the default view, its icon and its label. A click while the strip is shown
		// cancels the pending hide without rescheduling it.
		handler.removeMessages(HIDE_ID);
		if (!isShow) {
			handler.sendEmptyMessage(SHOW_ID);
		}
	}

}
