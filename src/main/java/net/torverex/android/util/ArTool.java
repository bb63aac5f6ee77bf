package net.torverex.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.R;
import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.entity.Spot;
import net.torverex.android.service.service;

/**
 * AR、雷达与弹出框工具. Screen coordinates are pixels with y growing downwards; a bearing is in
 * degrees clockwise from north, and north is up until rotatePoi turns the points.
 */
public class ArTool
{
	/**
	 * 隐藏搜索栏: slides it up out of sight; it is INVISIBLE at once.
	 */
	public static void hide(View view)
	{
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(300);
		view.startAnimation(animation);
		view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 显示搜索栏: VISIBLE at once, sliding down into place.
	 */
	public static void show(View view)
	{
		view.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}
	
	/**
	 * 地图上景区的弹出框: the same as the AR one.
	 */
	public static PopupWindow poiWindow(Activity activity, Spot spot, Intent intent)
	{
		return popupWindow(activity, spot, intent);
	}
	
	/**
	 * 景区弹出框: name, distance and price; a tap closes it and starts intent.
	 */
	public static PopupWindow popupWindow(Activity activity, Spot spot, Intent intent)
	{
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(text(activity, spotName(spot), 16));
		content.addView(text(activity, distanceText(spot.getDistance()), 13));
		String price;
		if (spot.getOriginalPrice() <= 0)
		{
			price = activity.getResources().getString(R.string.free);
		}
		else
		{
			price = activity.getResources().getString(R.string.original_ticket_price_head) + spot.getOriginalPrice();
			if (spot.getFavourablePrice() > 0)
				price = price + "  " + activity.getResources().getString(R.string.save)
						+ (spot.getOriginalPrice() - spot.getFavourablePrice());
		}
		content.addView(text(activity, price, 13));
		return window(activity, content, intent);
	}
	
	/**
	 * 景点弹出框: picture, name and distance; the content view is tagged with id. A tap closes
	 * it and starts intent.
	 */
	public static PopupWindow popupWindow(Activity activity, int id, String name, String distance,
			String imageUrl, Intent intent)
	{
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setTag(id);
		int size = (int) (80 * activity.getResources().getDisplayMetrics().density);
		final ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageResource(R.drawable.ar_photo_bg);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.rightMargin = size / 8;
		content.addView(image, lp);
		if (imageUrl != null && !imageUrl.equals(""))
		{
			new AsyncImageLoader(activity).loadDrawable(imageUrl, "", new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl, String flag)
				{
					if (imageDrawable != null)
						image.setImageDrawable(imageDrawable);
				}
				public void bmpLoaded(Bitmap bmp)
				{
				}
			}, false);
		}
		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.addView(text(activity, name, 16));
		texts.addView(text(activity, distance, 13));
		content.addView(texts);
		return window(activity, content, intent);
	}
	
	private static TextView text(Activity activity, String s, int size)
	{
		TextView tv = new TextView(activity);
		tv.setText(s);
		tv.setTextSize(size);
		tv.setTextColor(Color.WHITE);
		return tv;
	}
	
	private static PopupWindow window(final Activity activity, View content, final Intent intent)
	{
		int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(0xCC000000);
		final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				window.dismiss();
				activity.startActivity(intent);
			}
		});
		return window;
	}
	
	private static String spotName(Spot spot)
	{
		String name = spot.getab_name();
		if (name == null || name.equals(""))
			name = spot.getArea_name();
		return name;
	}
	
	/**
	 * "1.23KM" above 1000 m (cut to two decimals), "850M" up to it, "N/A" for 0 (unknown).
	 */
	private static String distanceText(double km)
	{
		double distance = km * 1000;
		if (distance == 0)
			return "N/A";
		if (distance > 1000)
			return (int) (distance / 10) / 100f + "KM";
		return (int) distance + "M";
	}
	
	/**
	 * 雷达上的景区: one point per spot, in order, at its bearing from location and at a radius
	 * proportional to its distance; the farthest lies max(cy, h - cy) from the centre.
	 */
	public static List<ScreenPoi> mapPoi2screenPoi(List<Spot> spots, int w, int h,
			MyLocation location, ScreenPoi centre)
	{
		double[][] rows = new double[spots.size()][];
		for (int i = 0; i < rows.length; i++)
		{
			Spot spot = spots.get(i);
			rows[i] = new double[] { spot.getId(), spot.getC_latitude(), spot.getC_longitude(), spot.getDistance() };
		}
		return screenPois(rows, h, location, centre);
	}
	
	/**
	 * The same for sites (PoiInfo).
	 */
	public static List<ScreenPoi> mapPoi2screenPoi2(List<PoiInfo> poiInfos, int w, int h,
			MyLocation location, ScreenPoi centre)
	{
		double[][] rows = new double[poiInfos.size()][];
		for (int i = 0; i < rows.length; i++)
		{
			PoiInfo poi = poiInfos.get(i);
			rows[i] = new double[] { poi.getId(), poi.getC_latitude(), poi.getC_longitude(), poi.getDistance() };
		}
		return screenPois(rows, h, location, centre);
	}
	
	/**
	 * The same for facility POIs (vsapiPoi, latitude and longitude in degrees); their distance is
	 * worked out from location.
	 */
	public static List<ScreenPoi> mapPoi2screenPoi3(List<vsapiPoi> vsapiPois, int w, int h,
			MyLocation location, ScreenPoi centre)
	{
		double[][] rows = new double[vsapiPois.size()][];
		for (int i = 0; i < rows.length; i++)
		{
			vsapiPoi poi = vsapiPois.get(i);
			rows[i] = new double[] { poi.id, poi.latitude, poi.longitude,
					getDistance(location.getLatitude(), location.getLongitude(), poi.latitude, poi.longitude) };
		}
		return screenPois(rows, h, location, centre);
	}
	
	/**
	 * rows hold id, latitude, longitude and km. Pixels per km: the farthest lies at the larger
	 * vertical room from the centre, half the height for a centred radar, the whole height for the
	 * bottom centre of the screen.
	 */
	private static List<ScreenPoi> screenPois(double[][] rows, int h, MyLocation location, ScreenPoi centre)
	{
		double max = 0;
		for (int i = 0; i < rows.length; i++)
			max = Math.max(max, rows[i][3]);
		double scale = max > 0 ? Math.max(centre.y, h - centre.y) / max : 0;
		List<ScreenPoi> pois = new ArrayList<ScreenPoi>();
		for (int i = 0; i < rows.length; i++)
		{
			double b = bearing(location.getLatitude(), location.getLongitude(), rows[i][1], rows[i][2]);
			pois.add(screenPoi((int) rows[i][0], b, rows[i][3] * scale, centre));
		}
		return pois;
	}
	
	private static ScreenPoi screenPoi(int id, double bearing, double radius, ScreenPoi centre)
	{
		double rad = Math.toRadians(bearing);
		return new ScreenPoi(id, centre.x + radius * Math.sin(rad), centre.y - radius * Math.cos(rad));
	}
	
	/**
	 * Bearing in degrees (-180..180, clockwise from north) from point 1 to point 2, on the local
	 * plane (east offsets shrunk by the cosine of the latitude).
	 */
	private static double bearing(double lat1, double lon1, double lat2, double lon2)
	{
		double east = (lon2 - lon1) * Math.cos(Math.toRadians(lat1));
		double north = lat2 - lat1;
		return Math.toDegrees(Math.atan2(east, north));
	}
	
	/**
	 * AR标签: one PlaceView per spot, in order, for a user at the bottom centre of the screen
	 * facing north. A spot lies at its bearing from service.myLocation, a quarter of the screen
	 * height up for the nearest (0 km) to three quarters for the farthest; x, y is the tag's
	 * bottom centre. The nearer third are level 1 (ar_poi_l_* size), the middle level 2
	 * (ar_poi_m_*), the farther level 3 (ar_poi_s_*).
	 */
	public static List<PlaceView> mapPoi2screenPoi4(Activity activity, List<Spot> spots)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		MyLocation location = service.myLocation;
		double max = 0;
		for (int i = 0; i < spots.size(); i++)
			max = Math.max(max, spots.get(i).getDistance());
		List<PlaceView> views = new ArrayList<PlaceView>();
		for (int i = 0; i < spots.size(); i++)
		{
			Spot spot = spots.get(i);
			double ratio = max > 0 ? spot.getDistance() / max : 0;
			PlaceView view = new PlaceView(activity);
			view.spotId = spot.getId();
			if (ratio <= 1 / 3.0)
			{
				view.level = 1;
				view.width = (int) activity.getResources().getDimension(R.dimen.ar_poi_l_width);
				view.height = (int) activity.getResources().getDimension(R.dimen.ar_poi_l_height);
			}
			else if (ratio <= 2 / 3.0)
			{
				view.level = 2;
				view.width = (int) activity.getResources().getDimension(R.dimen.ar_poi_m_width);
				view.height = (int) activity.getResources().getDimension(R.dimen.ar_poi_m_height);
			}
			else
			{
				view.level = 3;
				view.width = (int) activity.getResources().getDimension(R.dimen.ar_poi_s_width);
				view.height = (int) activity.getResources().getDimension(R.dimen.ar_poi_s_height);
			}
			view.setStyle(view.level);
			double b = bearing(location.getLatitude(), location.getLongitude(),
					spot.getC_latitude(), spot.getC_longitude());
			view.angle = (int) b;
			ScreenPoi p = screenPoi(0, b, h * (1 + 2 * ratio) / 4, new ScreenPoi(0, w / 2, h));
			view.x = (int) Math.round(p.x);
			view.y = (int) Math.round(p.y);
			view.setContent(spotName(spot), distanceText(spot.getDistance()));
			views.add(view);
		}
		return views;
	}
	
	/**
	 * Turns the tag's x, y about (cx, cy) by degree, clockwise on screen.
	 */
	public static void rotatePoi(int cx, int cy, PlaceView view, float degree)
	{
		ScreenPoi p = new ScreenPoi(0, view.x, view.y);
		rotatePoi(new ScreenPoi(0, cx, cy), p, degree);
		view.x = (int) Math.round(p.x);
		view.y = (int) Math.round(p.y);
	}
	
	/**
	 * Turns poi about centre by degree, clockwise on screen.
	 */
	public static void rotatePoi(ScreenPoi centre, ScreenPoi poi, float degree)
	{
		double rad = Math.toRadians(degree);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double dx = poi.x - centre.x;
		double dy = poi.y - centre.y;
		poi.x = centre.x + dx * cos - dy * sin;
		poi.y = centre.y + dx * sin + dy * cos;
	}
	
	/**
	 * 两点距离（公里）
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2)
	{
		return MapDistance.getDistance(lat1, lon1, lat2, lon2);
	}
	
	/**
	 * 最近的景点: the index of the smallest known (non-zero) distance, 0 when none is known.
	 */
	public static int getMinDistancePoiIndex(List<PoiInfo> poiInfos)
	{
		int index = 0;
		double min = 0;
		for (int i = 0; i < poiInfos.size(); i++)
		{
			double d = poiInfos.get(i).getDistance();
			if (d > 0 && (min == 0 || d < min))
			{
				min = d;
				index = i;
			}
		}
		return index;
	}
}
