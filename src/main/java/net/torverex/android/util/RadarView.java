/*
 * Draws a bitmap rotated about its own centre at the view's top-left, the angle set through
 * setRound; the stored location is only kept for callers to read.
 */
package net.torverex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.torverex.android.entity.MyLocation;

public class RadarView extends View {
	private MyLocation location;
	private Bitmap bgbmp;
	private float round;

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadarView(Context context) {
		super(context);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bgbmp != null) {
			Matrix ma = new Matrix();

			// round is in degrees; the pivot is the bitmap's centre, so a 200x200 bitmap turns
			// about (100, 100) instead of its corner.
			ma.postRotate(round, bgbmp.getWidth() / 2, bgbmp.getHeight() / 2);
			Paint paint = new Paint();

			paint.setAntiAlias(true);
			canvas.drawBitmap(bgbmp, ma, paint);
		}
	}

	public MyLocation getLocation() {
		return location;
	}

	public void setLocation(MyLocation location) {
		this.location = location;
	}

	public Bitmap getBmp() {
		return bgbmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bgbmp = bmp;
	}

	public float getRound() {
		return round;
	}

	/**
	 * Storing a new angle does not redraw; the caller must invalidate.
	 */
	public void setRound(float round) {
		this.round = round;
	}

}
