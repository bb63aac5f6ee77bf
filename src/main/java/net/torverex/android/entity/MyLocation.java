/*
 * Serializable record of a position with an address. The latitude and longitude setters truncate
 * to six decimal places, while altitude is stored as given.
 */
package net.torverex.android.entity;

import java.io.Serializable;

public class MyLocation implements Serializable
{
	private static final long serialVersionUID = -7105886757879886712L;
	private double latitude;// 纬度
	private double longitude;// 经度
	private double altitude;// 高度
	private String address;// 地址
	
	public double getLatitude() 
	{
		return latitude;
	}
	public void setLatitude(double latitude) 
	{
		// This truncates toward zero: 39.9876549 becomes the int 39987654, then 39.987654. The int
		// holds values up to about 2147 in magnitude.
		int temp = (int) (latitude * 1E6);
		this.latitude = (double)temp / 1E6;
	}
	public double getLongitude() 
	{
		return longitude;
	}
	public void setLongitude(double longitude) 
	{
		int temp = (int) (longitude * 1E6);
		this.longitude = (double)temp / 1E6;
	}
	public double getAltitude() 
	{
		return altitude;
	}
	public void setAltitude(double altitude) 
	{
		this.altitude = altitude;
	}
	public String getAddress() 
	{
		return address;
	}
	public void setAddress(String address) 
	{
		this.address = address;
	}	
}
