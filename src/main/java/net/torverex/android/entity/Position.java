/*
 * Holds one segment end point as float x and y in view pixels, 0 until set.
 */
package net.torverex.android.entity;

/**
 * 线段端点 (pixels of the view)
 */
public class Position
{
	private float x;
	private float y;
	
	public float getX() 
	{
		return x;
	}
	public void setX(float x) 
	{
		this.x = x;
	}
	public float getY() 
	{
		return y;
	}
	public void setY(float y) 
	{
		this.y = y;
	}
}
