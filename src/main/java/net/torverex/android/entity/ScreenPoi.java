package net.torverex.android.entity;

/**
 * 屏幕上的点 (pixels, y grows downwards)
 */
public class ScreenPoi
{
	public int id;
	public double x;
	public double y;
	
	public ScreenPoi(int id, double x, double y)
	{
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
