package net.torverex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws bgbmp at the view's top-left, rotated round degrees about the bitmap's centre. Neither
 * setter calls invalidate, so callers must trigger the redraw themselves.
 */
public class Radar  extends View {
	private Bitmap bgbmp;
	private float round;
	public Radar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(bgbmp !=null){
			Matrix ma=new Matrix();
			// The pivot is the bitmap's centre; for example, a 200x100 bitmap turns about (100,
			// 50).
			ma.postRotate(round, bgbmp.getWidth()/2, bgbmp.getHeight()/2);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(bgbmp, ma,paint);
		}
	}
	public void setBgbmp(Bitmap bgbmp) {
		this.bgbmp = bgbmp;
	}
	public void setRound(float round)
	{
		this.round=round;
	}
}
