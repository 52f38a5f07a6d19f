// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient reports fixes.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType = "bd09ll";
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** The coordinate system of the fixes; the stand-in's setting is already in bd09ll. */
	public void setCoorType(String coorType) {
		// The type is only stored; the stub never converts coordinates, unlike the Baidu SDK.
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; below 1000 only one fix is given. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
