/*
 * ListView for use inside another scrolling container. It measures itself tall enough to show
 * every row, so the outer container does the scrolling.
 */
package com.mivotia.cyy.customer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView，按全部行的高度显示，自身不滚动
 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec packs the mode into the top two bits, so the largest size that fits is
		// Integer.MAX_VALUE >> 2. AT_MOST then lets ListView measure all its rows and take their
		// full height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
