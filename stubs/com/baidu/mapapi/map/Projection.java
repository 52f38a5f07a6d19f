// Stand-in for the Baidu map SDK's Projection: converts between points of the MapView (pixels from
// its top-left corner) and coordinates, from the map's current centre and zoom over the view's
// current size. At zoom z one pixel spans 2^(18-z) metres; a degree of latitude is 111320 metres,
// a degree of longitude 111320*cos(latitude of the centre) metres.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	private static final double METRES_PER_DEGREE = 111320;

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	/** The coordinate shown at the view point p. */
	public LatLng fromScreenLocation(Point p) {
		MapStatus s = map.status;
		double mpp = metresPerPixel(s);
		// This is a flat, linear approximation around the centre rather than the Baidu SDK's
		// Mercator projection, so positions far from the centre differ from the real map's.
		double lat = s.target.latitude - (p.y - map.view.mapHeight() / 2.0) * mpp / METRES_PER_DEGREE;
		double lng = s.target.longitude + (p.x - map.view.mapWidth() / 2.0) * mpp / lngMetres(s);
		return new LatLng(lat, lng);
	}

	/** The view point where ll is shown (outside the view when ll is not visible). */
	public Point toScreenLocation(LatLng ll) {
		MapStatus s = map.status;
		double mpp = metresPerPixel(s);
		double x = map.view.mapWidth() / 2.0 + (ll.longitude - s.target.longitude) * lngMetres(s) / mpp;
		double y = map.view.mapHeight() / 2.0 - (ll.latitude - s.target.latitude) * METRES_PER_DEGREE / mpp;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	private static double metresPerPixel(MapStatus s) {
		return Math.pow(2, 18 - s.zoom);
	}

	/** Metres in one degree of longitude at the centre's latitude. */
	private static double lngMetres(MapStatus s) {
		return METRES_PER_DEGREE * Math.cos(Math.toRadians(s.target.latitude));
	}
}
