/*
 * A toolbar that slides in and out from the right. The attribute constructor inflates the layout
 * and starts a 5 s timer. When the timer fires, the tab strip slides out and a collapsed default
 * view takes its place; tapping that view slides the strip back in, which starts the timer again.
 * Tabs added with addTab forward their clicks as events carrying the tab icon, and a selected
 * tab's icon is also shown on the collapsed button. isShow records which view is showing and
 * changes only when an animation ends.
 */
package net.torverex.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.torverex.android.CustomViewItemClickEvent;
import net.torverex.android.OnCustomViewItemClickListener;
import net.torverex.android.R;

/**
 * 工具栏显示
 *
 */
public class FacilityView extends LinearLayout implements View.OnClickListener{

	private View defaultView;
	private LayoutInflater inflater;
	private View animView;
	private TranslateAnimation mShowAnimation;
	private TranslateAnimation mHideAnimation;
	private ViewGroup viewGroup;
	/**
	 * Starts true to match the strip being visible before the first hide.
	 */
	private boolean isShow = true;
	private ImageButton defaultBtn;
	//屏幕宽度
	private int screenwidth;
	//屏幕高度
	private int screenheight;
	private float hideOffset;
	
	/**
	 * Only this constructor inflates the layout and sets inflater, viewGroup, defaultView and
	 * defaultBtn, which addTab, onClick and the animations rely on.
	 */
	public FacilityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.facilityview, this);
		animView = this.findViewById(R.id.animView);
		viewGroup = (ViewGroup) findViewById(R.id.vg);
		defaultView = findViewById(R.id.defaultView);
		defaultView.setOnClickListener(this);
		defaultBtn = (ImageButton) findViewById(R.id.btn1);
		defaultBtn.setOnClickListener(this);
		new ShowAsyncTask().execute("");

	}

	/**
	 * Leaves every view field null, so addTab and the animations cannot work on an instance made
	 * this way.
	 */
	public FacilityView(Context context) {
		super(context);
	
	}

	/**
	 * 添加tab
	 * @param icon
	 * @param listener
	 */
	public View addTab(Integer icon, OnCustomViewItemClickListener listener,boolean isSelected) {
		// Inflated without a parent, then added to viewGroup with wrap-content size and a 5 px top
		// margin.
		View tabItem = inflater.inflate(R.layout.ar_table_item,null);
		final ImageButton button = (ImageButton) tabItem.findViewById(R.id.itemBtn);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.topMargin = 5;
		button.setBackgroundResource(icon);
	    // The collapsed button takes the icon of the tab marked selected; if several are marked,
	    // the last one added wins.
	    if(isSelected){
	    	defaultBtn.setBackgroundResource(icon);
	    }
		// One listener serves both the row and its button, so a tap on either sends the same
		// event; a null listener makes the tap do nothing.
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				OnCustomViewItemClickListener iListener = listener;
				CustomViewItemClickEvent event = new CustomViewItemClickEvent();
				event.setIcon(icon);
				if (iListener != null) {
					iListener.onClick(event);
				}

			}
		};
		tabItem.setOnClickListener(clickListener);
		button.setOnClickListener(clickListener);
		viewGroup.addView(tabItem,lp1);
		return tabItem;
	}
	
	public View addTab(Integer icon, OnCustomViewItemClickListener listener) {
		return addTab(icon, listener, false);
	}
	
	private void show(){
		// Built on first use and reused. It slides the strip from one full width to the right back
		// into place over 500 ms and swaps the views as it starts.
		if (mShowAnimation == null) {
            mShowAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            mShowAnimation.setDuration(500);
            mShowAnimation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation arg0) {
					animView.setVisibility(View.VISIBLE);
					defaultView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Each completed show schedules another hide five seconds later.
					isShow = true;
					new ShowAsyncTask().execute("");
				}
            	
            });
        }
        animView.startAnimation(mShowAnimation);
	}
	
	private void hide(){
		// Built on first use. It moves the strip one full width to the right over 500 ms and swaps
		// the views only when it ends, so the strip stays visible while it slides.
		if (mHideAnimation == null) {
			Log.i("js671",animView.getWidth()+","+defaultView.getWidth());
			hideOffset = screenwidth - animView.getWidth();
			Log.i("js671",hideOffset+"");
            mHideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            mHideAnimation.setDuration(500);
            mHideAnimation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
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
		// Taps are ignored while the strip is showing and during the slide-out, because isShow is
		// still true then.
		if(!isShow){
			show();
		}
	}
	
	class ShowAsyncTask extends AsyncTask<String, String, String> { 
	    @Override 
	    protected String doInBackground(String... params) { 
	        try { 
	            // Runs off the main thread; onPostExecute then calls hide on the main thread, so
	            // the strip hides 5 s after each task starts.
	            Thread.sleep(5000);
	        } catch (InterruptedException e) { 
	            e.printStackTrace(); 
	        } 
	        return null; 
	    } 

	    @Override 
	    protected void onPostExecute(String result) { 
	        super.onPostExecute(result); 
	        hide();//5秒后隐藏工具栏
	    } 
	} 

	public int getScreenheight() {
		return screenheight;
	}

	public void setScreenheight(int screenheight) {
		this.screenheight = screenheight;
	}

	public int getScreenwidth() {
		return screenwidth;
	}

	public void setScreenwidth(int screenwidth) {
		this.screenwidth = screenwidth;
	}

}
