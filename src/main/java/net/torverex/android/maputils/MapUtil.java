package net.torverex.android.maputils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.torverex.android.ProjectConfig;
import net.torverex.android.R;

/**
 * 地图工具. Both maps draw China in the offset (GCJ-02) coordinates, so GPS points are
 * rectified with Converter before they are put on either map.
 */
public class MapUtil
{
	public enum MapType
	{
		google,
		gaode
	}
	
	/**
	 * The map named by ProjectConfig.MapType (R.string.MapType when StartActivity has not set
	 * it yet): "google" gives google, anything else gaode (AMap).
	 */
	public static MapType getMapType(Context context)
	{
		String type = ProjectConfig.MapType;
		if (type == null)
			type = context.getResources().getString(R.string.MapType);
		if (MapType.google.name().equalsIgnoreCase(type.trim()))
			return MapType.google;
		return MapType.gaode;
	}
	
	/**
	 * 纠偏: GPS latitude and longitude (degrees) to the map's coordinates.
	 */
	public static CPoint getRectifyPoint(double latitude, double longitude)
	{
		return new Converter().getEncryPoint(longitude, latitude);
	}
	
	public static CPoint getRectifyPoint(com.google.android.maps.GeoPoint geoPoint)
	{
		return getRectifyPoint(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6);
	}
	
	public static CPoint getRectifyPoint(com.amap.mapapi.core.GeoPoint geoPoint)
	{
		return getRectifyPoint(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6);
	}
	
	/**
	 * 交通出行: shows the address in a map app (geo: intent), or the directions to it in the
	 * browser when no map app is installed. Returns true when another app was started.
	 */
	public static boolean goToTraffic(Activity activity, String address)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
		{
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(address)));
		}
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
