// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes marker images from resources.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	/** An image taken from a drawable resource; safe to call off the main thread. */
	public static BitmapDescriptor fromResource(int resId) {
		// Only the id is kept and no image is decoded here, unlike the Baidu SDK.
		return new BitmapDescriptor(resId);
	}
}
