/*
 * Non-collapsing tab strip that inflates its layout and appends tab items, each reporting a tap as
 * a CustomViewItemClickEvent carrying the tab's text and icon.
 */
package net.torverex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuLevel2 extends LinearLayout implements View.OnClickListener {
	
	private LayoutInflater inflater;
	
	private ViewGroup viewGroup;
	
	public MenuLevel2(Context context){
		this(context, null);
	}
	
	public MenuLevel2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menulevel2, this);
		
		viewGroup = (ViewGroup) findViewById(R.id.vg);
		
	}
	
	/**
	 * The listener is called without a null check, so it must be non-null. isSelected only colours
	 * the label, since this strip has no default view to update.
	 */
	public View addTab(final String text, final Integer icon, 
			final OnCustomViewItemClickListener listener,boolean isSelected){
		
		final View tabItem = inflater.inflate(R.layout.tab_item3, null);
		ImageButton button = (ImageButton) tabItem.findViewById(R.id.itemBtn);
		button.setBackgroundResource(icon);
		TextView textView = (TextView) tabItem.findViewById(R.id.itemTv);
		if(isSelected){
			
			textView.setTextColor(0xff7cfc00);
	
		}
		
		// One listener on the row, icon and label, giving one event per tap anywhere on the item.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomViewItemClickEvent event = new CustomViewItemClickEvent();
				event.setText(text);
				event.setIcon(icon);
				listener.onClick(event);
			}
			
		};
		tabItem.setOnClickListener(clickListener);
		button.setOnClickListener(clickListener);
		textView.setOnClickListener(clickListener);
		
		textView.setText(text);

		viewGroup.addView(tabItem);
		return tabItem;
	}
	
	/**
	 * Adds an unselected tab.
	 */
	public View addTab(String text, Integer icon, 
			OnCustomViewItemClickListener listener){
		
		return addTab(text, icon, listener,false);
	}

	@Override
	public void onClick(View v) {
		
	}

}
