// Stand-in for the Baidu map SDK's BitmapDescriptor: names the drawable a marker is drawn with.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	/** The drawable resource id of the image. */
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
