package com.google.android.maps;

/**
 * Stand-in for the map SDK's controller: moves and zooms its MapView at once (no animation).
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenterE6(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}

	public boolean zoomIn() {
		return mapView.setZoomLevel(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mapView.setZoomLevel(mapView.getZoomLevel() - 1);
	}
}
