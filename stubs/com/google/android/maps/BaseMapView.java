/*
 * Keeps a centre and zoom level and maps them to pixels for children, overlays and touches. A new
 * zoom or centre requests a layout and a redraw. onLayout places GeoLayoutParams children through
 * toPixelsE6, and drags recentre the map through fromPixelsE6. A release that was not a drag goes
 * to tapOverlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Shared base of the two map stand-ins (this package's MapView and com.amap.mapapi.map.MapView):
 * a view with no tiles that keeps a centre and a zoom level, projects Web-Mercator with 256-pixel
 * tiles at the zoom level around the view's centre, places children by their GeoLayoutParams,
 * draws the overlays under the children, pans when dragged and passes taps to tapOverlays.
 */
public abstract class BaseMapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 19;

	private int latE6, lonE6;
	private int zoom = 12;
	private float lastX, lastY, downX, downY;
	private boolean dragging;

	/** Children's layout params: a point (degrees x 1E6), a Gravity alignment and a pixel offset y. */
	public static class GeoLayoutParams extends ViewGroup.LayoutParams {
		public int latE6, lonE6, y, alignment;

		public GeoLayoutParams(int width, int height, int latE6, int lonE6, int alignment) {
			super(width, height);
			this.latE6 = latE6;
			this.lonE6 = lonE6;
			this.alignment = alignment;
		}
	}

	public BaseMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getZoomLevel() {
		return zoom;
	}

	protected boolean setZoomLevel(int z) {
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		if (z == zoom)
			return false;
		zoom = z;
		changed();
		return true;
	}

	protected void setCenterE6(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
		changed();
	}

	private void changed() {
		requestLayout();
		invalidate();
	}

	private double size() {
		return 256.0 * (1 << zoom);
	}

	private double worldX(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360 * size();
	}

	private double worldY(int latE6) {
		double s = Math.sin(Math.toRadians(latE6 / 1E6));
		s = Math.max(-0.9999, Math.min(0.9999, s));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size();
	}

	// Before its first layout the map has no size yet: it projects as if it filled the screen.
	private int width() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	protected Point toPixelsE6(int latE6, int lonE6, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(worldX(lonE6) - worldX(this.lonE6) + width() / 2.0);
		out.y = (int) Math.round(worldY(latE6) - worldY(this.latE6) + height() / 2.0);
		return out;
	}

	/** Answers {latE6, lonE6} of a pixel. */
	protected int[] fromPixelsE6(float x, float y) {
		double wx = worldX(lonE6) + x - width() / 2.0;
		double wy = worldY(latE6) + y - height() / 2.0;
		double lon = wx / size() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / size())));
		return new int[] { (int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6) };
	}

	protected abstract void drawOverlays(Canvas canvas);

	/**
	 * Does nothing here, whereas the SDK's MapView offers each tap to its overlays' onTap.
	 */
	protected void tapOverlays(int latE6, int lonE6) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof GeoLayoutParams) {
				GeoLayoutParams lp = (GeoLayoutParams) child.getLayoutParams();
				toPixelsE6(lp.latE6, lp.lonE6, p);
				x = p.x;
				y = p.y + lp.y;
				int ha = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int va = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (ha == Gravity.CENTER_HORIZONTAL)
					x -= w / 2;
				else if (ha == Gravity.RIGHT)
					x -= w;
				if (va == Gravity.CENTER_VERTICAL)
					y -= h / 2;
				else if (va == Gravity.BOTTOM)
					y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xffe8e4dc);
		drawOverlays(canvas);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!dragging && (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop))
				dragging = true;
			if (dragging) {
				int[] c = fromPixelsE6(getWidth() / 2f + lastX - x, getHeight() / 2f + lastY - y);
				setCenterE6(c[0], c[1]);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				int[] g = fromPixelsE6(x, y);
				tapOverlays(g[0], g[1]);
			}
			break;
		}
		return true;
	}
}
