/*
 * Serializable record of one scenic area, filled through its setters. ArTool labels it with
 * ab_name, or with area_name when ab_name is null or empty. It places the area by its centre
 * coordinates and distance, and builds the popup's price text from the two prices.
 */
package net.torverex.android.entity;

import java.io.Serializable;

/**
 * 景区: prices are in yuan (-1 = none), coordinates in degrees, distance in km.
 */
public class Spot implements Serializable
{
	/**
	 * A fixed value, so serialized instances stay readable across compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = 3820476115238472931L;
	private int id;
	private int contentId;
	private String area_name;// 名称
	private String ab_name;// 简称
	private String address;// 地址
	/**
	 * At or below 0, the popup shows the free text instead of a price.
	 */
	private int originalPrice;// 原价
	/**
	 * Counts only when above 0; the popup then shows the saving, original minus favourable, e.g.
	 * 120 and 90 give 30.
	 */
	private int favourablePrice;// 优惠价
	private double ent_latitude;// 入口纬度
	private double ent_longitude;// 入口经度
	/**
	 * The centre, not the entrance, is what the radar and AR views take bearings to.
	 */
	private double c_latitude;// 中心纬度
	private double c_longitude;// 中心经度
	private String iconUrl;
	private String imageUrl;
	private String label;// 标签
	/**
	 * Drives the radar radius and the AR tag size: the farthest spot sets the scale, and 0 shows
	 * as "N/A".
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
	public int getContentId() 
	{
		return contentId;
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
	public String getab_name() 
	{
		return ab_name;
	}
	public void setab_name(String ab_name) 
	{
		this.ab_name = ab_name;
	}
	public String getAddress() 
	{
		return address;
	}
	public void setAddress(String address) 
	{
		this.address = address;
	}
	public int getOriginalPrice() 
	{
		return originalPrice;
	}
	public void setOriginalPrice(int originalPrice) 
	{
		this.originalPrice = originalPrice;
	}
	public int getFavourablePrice() 
	{
		return favourablePrice;
	}
	public void setFavourablePrice(int favourablePrice) 
	{
		this.favourablePrice = favourablePrice;
	}
	public double getEnt_latitude() 
	{
		return ent_latitude;
	}
	public void setEnt_latitude(double ent_latitude) 
	{
		this.ent_latitude = ent_latitude;
	}
	public double getEnt_longitude() 
	{
		return ent_longitude;
	}
	public void setEnt_longitude(double ent_longitude) 
	{
		this.ent_longitude = ent_longitude;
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
	public String getIconUrl() 
	{
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) 
	{
		this.iconUrl = iconUrl;
	}
	public String getImageUrl() 
	{
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) 
	{
		this.imageUrl = imageUrl;
	}
	public String getLabel() 
	{
		return label;
	}
	public void setLabel(String label) 
	{
		this.label = label;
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
