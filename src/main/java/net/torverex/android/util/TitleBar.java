/*
 * Inflates R.layout.aractivity into itself on construction, so the layout's views become this
 * LinearLayout's children and the bar can be placed in XML through the attrs constructor.
 */
package net.torverex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.torverex.android.R;

public class TitleBar extends LinearLayout {
	private LayoutInflater inflater;
	private View linear;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		linear = inflater.inflate(R.layout.aractivity, this);
	}
}
