/*
 * Extends the AMap POI overlay so that building a POI's popup first animates the map view passed
 * to the constructor toward that POI's point, then returns the inherited popup view.
 */
package net.torverex.android.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;

import java.util.List;

public class MyPoiOverlay extends PoiOverlay {

	
	MapView mapView;
	public MyPoiOverlay(Drawable defaultMarker, List<PoiItem> paramList, MapView mapView) {
		super(defaultMarker, paramList);
		this.mapView=mapView;
	}

	@Override
	protected View getPopupView(PoiItem paramPoiItem) {	
		mapView.getController().animateTo(paramPoiItem.getPoint());
		return super.getPopupView(paramPoiItem);
	}
	
	

}
