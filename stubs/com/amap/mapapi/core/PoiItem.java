package com.amap.mapapi.core;

/**
 * Stand-in for the second map SDK's POI: a point, a title and a snippet (the id is not kept).
 */
public class PoiItem {
	private final String title, snippet;
	private final GeoPoint point;

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
