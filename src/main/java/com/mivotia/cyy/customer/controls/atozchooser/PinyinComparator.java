/*
 * Orders brands by their index letter alone. Brands with the same letter compare as equal.
 */
package com.mivotia.cyy.customer.controls.atozchooser;

import java.util.Comparator;

/**
 * 按索引字母排序品牌
 */
public class PinyinComparator implements Comparator<CarBrand> {

	@Override
	public int compare(CarBrand o1, CarBrand o2) {
		return o1.getLetter().compareTo(o2.getLetter());
	}
}
