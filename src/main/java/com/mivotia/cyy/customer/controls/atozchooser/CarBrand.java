/*
 * Holds one car brand: code, display name and icon. Its index letter comes from the first
 * character of the code.
 */
package com.mivotia.cyy.customer.controls.atozchooser;

/**
 * 品牌：索引字母取自简码首字母
 */
public class CarBrand {
	private String simpleCode;
	private String name;
	private String icon;

	public CarBrand(String simpleCode, String name, String icon) {
		this.simpleCode = simpleCode;
		this.name = name;
		this.icon = icon;
	}

	public String getLetter() {
		// Upper-cases the first character of simpleCode. An empty code throws
		// StringIndexOutOfBoundsException.
		return simpleCode.substring(0, 1).toUpperCase();
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
