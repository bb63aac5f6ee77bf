/*
 * Serializable record of one site inside an area, filled through its setters. ArTool places it on
 * the radar by id, centre coordinates and distance, and getMinDistancePoiIndex picks the nearest
 * one.
 */
package net.torverex.android.entity;

import java.io.Serializable;

/**
 * 景点: coordinates in degrees, distance in km (0 = unknown).
 */
public class PoiInfo implements Serializable
{
	/**
	 * A fixed value, so serialized instances stay readable across compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = -2517894603318726450L;
	private int id;
	private int contentId;
	private String area_name;// 名称
	private String area_note;// 介绍
	private String imageUrl;
	private double c_latitude;// 纬度
	private double c_longitude;// 经度
	/**
	 * A value of 0 is skipped when finding the nearest site, e.g. distances 0, 2.5 and 1.2 give
	 * index 2; ArTool prints 1.234 as "1.23KM" and 0.85 as "850M".
	 */
	private double distance;// 距离（公里）
	
	public int getId() 
	{
		return id;
	}
	public void setId(int id) 
	{
		this.id = id;
	}
	public void setContentId(int contentId) 
	{
		this.contentId = contentId;
	}
	public String getArea_name() 
	{
		return area_name;
	}
	public void setArea_name(String area_name) 
	{
		this.area_name = area_name;
	}
	public String getArea_note() 
	{
		return area_note;
	}
	public void setArea_note(String area_note) 
	{
		this.area_note = area_note;
	}
	public String getImageUrl() 
	{
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) 
	{
		this.imageUrl = imageUrl;
	}
	public double getC_latitude() 
	{
		return c_latitude;
	}
	public void setC_latitude(double c_latitude) 
	{
		this.c_latitude = c_latitude;
	}
	public double getC_longitude() 
	{
		return c_longitude;
	}
	public void setC_longitude(double c_longitude) 
	{
		this.c_longitude = c_longitude;
	}
	public double getDistance() 
	{
		return distance;
	}
	public void setDistance(double distance) 
	{
		this.distance = distance;
	}
}
