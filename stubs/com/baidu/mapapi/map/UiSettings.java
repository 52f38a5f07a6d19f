// Stand-in for the Baidu map SDK's UiSettings: the gesture switches of a map. The stand-in map
// has no gestures beyond taps, so the switches are only kept.
package com.baidu.mapapi.map;

public class UiSettings {

	boolean overlookingGesturesEnabled = true;
	boolean rotateGesturesEnabled = true;

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
