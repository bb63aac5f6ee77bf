/*
 * Turns a GPS longitude and latitude into the shifted coordinates used by maps of China by adding
 * an offset to each. Points outside a fixed longitude/latitude box come back as given. The offsets
 * come from two series in the distance from (105, 35), which getEncryPoint then scales to degrees
 * with latitude-dependent terms.
 */
package net.torverex.android.maputils;

/**
 * GPS坐标(WGS-84)转火星坐标(GCJ-02), the offset coordinates of the maps of China. Points
 * outside China are returned unchanged.
 */
public class Converter
{
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;
	
	public CPoint getEncryPoint(double x, double y)
	{
		// x = 经度, y = 纬度
		CPoint point = new CPoint();
		// For example, longitude 2.35 and latitude 48.85 fall below 72.004, so the point comes
		// back unchanged.
		if (outOfChina(x, y))
		{
			point.setLongitude(x);
			point.setLatitude(y);
			return point;
		}
		double dLat = transformLat(x - 105.0, y - 35.0);
		double dLon = transformLon(x - 105.0, y - 35.0);
		// magic = 1 − ee·sin²(latitude); the two divisions below turn each offset into degrees,
		// and the longitude one also divides by cos(latitude), so dLon grows with latitude.
		double radLat = y / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		point.setLongitude(x + dLon);
		point.setLatitude(y + dLat);
		return point;
	}
	
	private static boolean outOfChina(double lon, double lat)
	{
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}
	
	private static double transformLat(double x, double y)
	{
		// x and y here are already offsets from longitude 105 and latitude 35.
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}
	
	private static double transformLon(double x, double y)
	{
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
