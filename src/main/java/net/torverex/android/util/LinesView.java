/*
 * Draws one red straight line between two Position points, both starting as fresh Position
 * objects, in a custom View.
 */
package net.torverex.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.torverex.android.entity.Position;

/**
 * 
 *两点之间的连线
 */
public class LinesView extends View{
    Position startPosition = new Position();
	Position stopPosition =new Position();
	Paint paint=new Paint();
public LinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
}

	@Override
	protected void onDraw(Canvas canvas) {
		/**
		 * drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
		 * 开始点的X坐标,开始点的Y坐标,结束点的X坐标,结束点的Y坐标, 画笔对象
		 */
		super.onDraw(canvas);
		// Coordinates are used as given, in this view's own pixel space.
		canvas.drawLine(startPosition.getX(),
				startPosition.getY(), stopPosition.getX(),
				stopPosition.getY(), paint);
	}
		
	public Position getStartPosition() {
		return startPosition;
	}
	
	/**
	 * Setters only replace the stored point; the line moves on the next redraw, which the caller
	 * must trigger with invalidate.
	 */
	public void setStartPosition(Position startPosition) {
		this.startPosition = startPosition;
	}
	
	public Position getStopPosition() {
		return stopPosition;
	}
	
	public void setStopPosition(Position stopPosition) {
		this.stopPosition = stopPosition;
	}
	 
	
	 
}
