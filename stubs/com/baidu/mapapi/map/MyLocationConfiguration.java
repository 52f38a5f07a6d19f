// Stand-in for the Baidu map SDK's MyLocationConfiguration: only its LocationMode, which MapHome
// keeps.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	/** How the map follows the user's position. */
	public enum LocationMode {
		/**
		 * This is the only mode here; the Baidu SDK also has FOLLOWING and COMPASS.
		 */
		NORMAL
	}
}
