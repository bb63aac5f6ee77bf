package net.torverex.android.maputils;

import android.graphics.Point;

/**
 * 地图点: latitude and longitude in degrees, or a point on screen (pixels).
 */
public class CPoint
{
	private double latitude;// 纬度
	private double longitude;// 经度
	private Point point;// 屏幕坐标
	
	public double getLatitude() 
	{
		return latitude;
	}
	public void setLatitude(double latitude) 
	{
		this.latitude = latitude;
	}
	public double getLongitude() 
	{
		return longitude;
	}
	public void setLongitude(double longitude) 
	{
		this.longitude = longitude;
	}
	public Point getPoint() 
	{
		return point;
	}
	public void setpoint(Point point) 
	{
		this.point = point;
	}
}
