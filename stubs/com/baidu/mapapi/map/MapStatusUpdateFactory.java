// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds the status changes MapHome asks
// for.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

	/** Centres the map on ll at the given zoom level. */
	public static MapStatusUpdate newLatLngZoom(LatLng ll, float zoom) {
		return new MapStatusUpdate(ll, zoom);
	}
}
